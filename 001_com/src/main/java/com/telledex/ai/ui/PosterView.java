/*
 * Compound poster tile built from an inflated layout holding a cover image, a corner badge, an
 * episode caption and a title. setPosterInfo copies a PosterInfo's fields into those views.
 * setPosterUrl downloads the cover on a new background thread and reports the Drawable through
 * PosterViewCallback only when decoding succeeds. The callback runs on that worker thread, so the
 * receiver must move any view update to the UI thread itself.
 */
package com.telledex.ai.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PosterView extends LinearLayout {

    private static final String TAG = PosterView.class.getSimpleName();
    private ImageView mPosterIV;
    private ImageView mSuperscriptIV;
    private TextView mSubscriptTV;
    private TextView mTitleTV;
    private PosterInfo mPosterInfo;

    public PosterView(Context context) {
        super(context);
        initView(context);
    }

    public PosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PosterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.poster_view_layout, this);
        mPosterIV = (ImageView)findViewById(R.id.idPosterViewPoster);
        mSuperscriptIV = (ImageView)findViewById(R.id.idPosterViewSuperscript);
        mSubscriptTV = (TextView)findViewById(R.id.idPosteViewSubscript);
        mTitleTV = (TextView)findViewById(R.id.idPosterViewTitle);
        // Starts with an empty PosterInfo so setPosterUrl can record a URL even before
        // setPosterInfo supplies real data.
        mPosterInfo = new PosterInfo();
    }

    public void setPosterInfo(PosterInfo posterInfo){
        // Keeps the caller's object itself, so a later setPosterUrl writes posterUrl into that
        // same PosterInfo.
        mPosterInfo = posterInfo;
        setSubscriptText(mPosterInfo.releasedNumber, mPosterInfo.isAllReleased);
        setTitleText(mPosterInfo.title);
        // The badge is cleared first because setSuperscriptType only sets an image for VIP and
        // coupon types; without this, a view that once showed a VIP title would keep its badge for
        // a free or charged one.
        mSuperscriptIV.setImageDrawable(null);
        setSuperscriptType(mPosterInfo.vipType);
    }

    public PosterInfo getPosterInfo(){
        return mPosterInfo;
    }

    public void setSubscriptText(int resID) {
        mSubscriptTV.setText(resID);
    }

    public void setSubscriptText(CharSequence text) {
        mSubscriptTV.setText(text);
    }

    /**
     * 设置下角标信息
     * @param episodeNo 已更新集数
     * @param isAllReleased 是否已全部更新
     */
    public void setSubscriptText(int episodeNo, boolean isAllReleased){
        // Both branches format the episode count into a string resource: 12 with isAllReleased
        // true uses the all-released pattern, and 12 with false uses the recent-update pattern.
        if (isAllReleased){
            mSubscriptTV.setText(String.format(StringUtils.getString(R.string.ai_episode_all_released), String.valueOf(episodeNo)));
        } else {
            mSubscriptTV.setText(String.format(StringUtils.getString(R.string.ai_episode_recent_update), String.valueOf(episodeNo)));
        }
    }

    public void setTitleText(CharSequence text) {
        mTitleTV.setText(text);
    }

    public void setPosterDrawable(Drawable poster) {
        mPosterIV.setImageDrawable(poster);
    }

    public void setPosterDrawable(int resID) {
        mPosterIV.setImageResource(resID);
    }

    /**
     * 设置角标
     * @param type VIPTYPE 来设置角标类型
     */
    public void setSuperscriptType(int type) {
        // Only VIPTYPE_VIP_FREE and VIPTYPE_COUPON map to badges; ALL_FREE, CHARGE and any other
        // value leave the current image untouched.
        if (type == PosterInfo.VIPTYPE_VIP_FREE){
            mSuperscriptIV.setImageResource(R.drawable.superscript_vip);
        } else if (type == PosterInfo.VIPTYPE_COUPON){
            mSuperscriptIV.setImageResource(R.drawable.superscript_coupon);
        }
    }

    /**
     * 根据Posterview中的图片url加载图片
     * @param url 图片地址
     * @param cb 图片加载成功后的回调
     */
    public void setPosterUrl(final String url, final PosterViewCallback cb){
        // The URL is recorded before the download so a receiver can compare the callback's url
        // with this field and drop results from a superseded request.
        mPosterInfo.posterUrl = url;
        new Thread(){
            @Override
            public void run() {
                super.run();
                // This runs on the new thread, keeping the blocking network read off the UI
                // thread.
                Drawable drawable = getDrawableFromUrl(url);
                if(drawable != null){
                    // Failures produce no callback, so callers get no error signal; cb must be
                    // non-null for a successful load.
                    cb.onPosterDrawableUpdated(drawable, url);
                }
            }
        }.start();
    }

    private Drawable getDrawableFromUrl(String url) {
        Drawable drawable = null;
        URL aURL;
        try {
            aURL = new URL(url);
            InputStream is = aURL.openStream();
            try {
                // The stream is closed in finally even if decoding throws; a stream that cannot be
                // decoded yields null, which is returned as the result.
                drawable = Drawable.createFromStream(is, "image.jpg");
            } finally {
                is.close();
            }
            Log.d(TAG, "get poster drawable success!!");
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
        return drawable;
    }

    public interface PosterViewCallback{
        public void onPosterDrawableUpdated(Drawable posterDrawable, String url);
    }

}
