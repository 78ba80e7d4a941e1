/*
 * Shows a floating dialog of poster tiles in a ViewPager and lets callers on any thread drive it.
 * Public methods turn requests into messages for a Handler on the main looper, which does all view
 * work: lazy window creation, showing, dismissing, paging by five and installing downloaded
 * covers. updatePosterList builds one PosterView per PosterInfo and starts a download for each.
 * Each download returns as an UPDATE_POSTER message carrying the list position and the URL. A page
 * transformer and a fixed-duration scroller shape how pages look and move.
 */
package com.telledex.ai.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.utils.CompatUtils;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class VideoListWindow {
    private String TAG = "VideoListWindow";
    /**
     * Message codes for mHandler; each public action sends one so that its view work runs on the
     * main thread.
     */
    private final int SCROLL_LEFT = 0;
    private final int SCROLL_RIGHT = 1;
    private final int UPDATE_POSTER = 2;
    private final int SHOW = 3;
    private final int DISMISS = 4;

    /**
     * Created lazily by getInstance from ContextUtil.getContext().
     */
    private static VideoListWindow instance;
    private Dialog mDialog;
    private Window mWindow;
    private ViewPager mPosterViewPager;
    private ViewPagerAdapter mPosterAdapter;
    /**
     * Written by updatePosterList on the caller's thread and read by the main-thread Handler,
     * hence volatile; the whole list is replaced on each update, never edited in place.
     */
    private volatile List<PosterView> mPosterViewList;
    private Handler mHandler;
    private Context mContext;
    /**
     * Set once by initWindow. Dismiss and scroll requests are dropped until then, while SHOW and
     * list updates call initWindow themselves.
     */
    private boolean isInitialized = false;
    private TextView mAITextInfo1,mAITextInfo2,mAITextInfo3;

    public VideoListWindow(Context context){
        // Bound to the main looper, so every case below runs on the UI thread whatever thread sent
        // the message.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int currentItem;
                switch (msg.what){
                    case SCROLL_LEFT:
                        currentItem = mPosterViewPager.getCurrentItem();
                        // Pages move by five, one screen of posters, matching the transformer's
                        // full-size range of positions 0 to 4. Moving left needs current ≥ 5 (7 →
                        // 2). Moving right needs current < size−5: with 12 posters, 5 → 10, but 10
                        // stays.
                        if (currentItem > 4) mPosterViewPager.setCurrentItem(currentItem - 5 , true);
                        break;
                    case SCROLL_RIGHT:
                        currentItem = mPosterViewPager.getCurrentItem();
                        if (currentItem < mPosterViewList.size() - 5) mPosterViewPager.setCurrentItem(currentItem + 5, true);
                        break;
                    case UPDATE_POSTER:
                        PosterDrawable posterDrawable = (PosterDrawable) msg.obj;
                        // A result is accepted only if its position still exists and the list's
                        // view there still expects this URL, so covers from a replaced list are
                        // dropped. Example: position 3 held URL A and a new list puts URL B there;
                        // A's late result arrives with arg1 3, B ≠ A, so it is ignored.
                        if(posterDrawable != null && msg.arg1 < mPosterViewList.size() && posterDrawable.url.equals(mPosterViewList.get(msg.arg1).getPosterInfo().posterUrl) && posterDrawable.drawable != null) {
                            if(mPosterAdapter == null){
                                mPosterViewList.get(msg.arg1).setPosterDrawable(posterDrawable.drawable);
                            } else {
                                // With an adapter, its instantiated positions decide the target: a
                                // position the pager currently holds is looked up in the pager by
                                // its Integer tag, and any other position gets the drawable on the
                                // list's view.
                                List<Integer> mVisibleViewList = mPosterAdapter.getInstantiatedList();
                                if(mVisibleViewList.contains(msg.arg1)){
                                    PosterView posterView = (PosterView) mPosterViewPager.findViewWithTag(msg.arg1);
                                    posterView.setPosterDrawable(posterDrawable.drawable);
                                } else {
                                    mPosterViewList.get(msg.arg1).setPosterDrawable(posterDrawable.drawable);
                                }
                            }
                        } else {
                            Log.d(TAG, "Poster Drawable not valid, ignore update!");
                        }
                        break;
                    case SHOW:
                        // The first SHOW builds the dialog lazily; the background drawable is
                        // applied on every show and removed again on dismiss.
                        if(!isInitialized) initWindow();
                        Drawable backgroundPic = mContext.getResources().getDrawable(R.drawable.window_video_list_bg);
                        CompatUtils.setBackgroundCompat(mWindow.findViewById(android.R.id.content), backgroundPic);
                        mDialog.show();
                        break;
                    case DISMISS:
                        CompatUtils.setBackgroundCompat(mWindow.findViewById(android.R.id.content), null);
                        mDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized VideoListWindow getInstance() {
        if (instance == null) {
            instance = new VideoListWindow(ContextUtil.getContext());
        }
        return instance;
    }

    /**
     * Runs only from the Handler or from a runnable posted to it, so all window creation happens
     * on the main thread.
     */
    private void initWindow(){
        View mainView = View.inflate(mContext, R.layout.window_video_list, null);
        mDialog = new Dialog(mContext, R.style.video_list_dialog);
        mDialog.setContentView(mainView);
        mWindow = mDialog.getWindow();
        mWindow.setType(WindowManager.LayoutParams.TYPE_TOAST);
        WindowManager.LayoutParams params = mWindow.getAttributes();
        // Centred, full width, content height and zero dim make the dialog an undimmed strip over
        // the current screen.
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.0f;
        mWindow.setAttributes(params);
        mAITextInfo1 = (TextView) mWindow.findViewById(R.id.idVideoListWindowInfoText1);
        mAITextInfo2 = (TextView) mWindow.findViewById(R.id.idVideoListWindowInfoText2);
        mAITextInfo3 = (TextView) mWindow.findViewById(R.id.idVideoListWindowInfoText3);
        mPosterViewPager = (ViewPager)mainView.findViewById(R.id.idVideoListWindowViewPager);
        mPosterViewPager.setPageTransformer(true, new ViewpagerTransformAnim());
        // Keeps nine pages alive on each side, so up to 19 pages around the current one stay
        // attached and can be found by tag.
        mPosterViewPager.setOffscreenPageLimit(9);
        // Every page change animates over 2000 ms through FixedSpeedScroller, whatever duration
        // ViewPager requests.
        setScrollerDuration(2000);
        isInitialized = true;
    }

    public void updatePosterList(List<PosterInfo> posterInfoList){
        // A null or empty list is ignored, leaving the previous posters in place.
        if (posterInfoList == null || posterInfoList.size() == 0){
            return;
        }
        final List<PosterView> posterViewList = new ArrayList<>();
        for (int i = 0; i < posterInfoList.size(); i++){
            PosterView posterView = new PosterView(mContext);
            PosterInfo posterInfo = posterInfoList.get(i);
            posterView.setPosterInfo(posterInfo);
            posterViewList.add(posterView);
        }
        // Published before the downloads start, so every UPDATE_POSTER check compares against this
        // new list.
        mPosterViewList = posterViewList;
        for (int i = 0; i < posterViewList.size(); i++){
            updatePosterDrawable(i, posterViewList.get(i), posterInfoList.get(i).posterUrl);
        }

        // Adapter and prompt-text changes are posted to the main thread, creating the window first
        // if SHOW has not done so yet.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!isInitialized) initWindow();
                mPosterAdapter = new ViewPagerAdapter(posterViewList);
                mPosterViewPager.setAdapter(mPosterAdapter);
                setInfoTextView();
            }
        });
    }

    private void updatePosterDrawable(final int position, PosterView posterView, String posterUrl) {
        posterView.setPosterUrl(posterUrl, new PosterView.PosterViewCallback() {
            @Override
            public void onPosterDrawableUpdated(Drawable posterDrawable, String url) {
                // Runs on PosterView's download thread; the message hands the drawable to the main
                // thread together with the requested slot and URL for the staleness check.
                Message msg = mHandler.obtainMessage();
                msg.what = UPDATE_POSTER;
                msg.arg1 = position;
                PosterDrawable postDrawable = new PosterDrawable();
                postDrawable.drawable = posterDrawable;
                postDrawable.url = url;
                msg.obj = postDrawable;
                mHandler.sendMessage(msg);
                return;
            }
        });
    }
    /**
     * Fills the three prompt lines. The first shows the next-page prompt when there are more than
     * five posters and the back prompt otherwise. The second and third show two different entries
     * in random order, taken from a second-item prompt, the first poster's title and, if one of
     * the first five posters is an episode album, its title with its released count.
     */
    private void setInfoTextView(){
        if (mPosterViewList == null || mPosterViewList.size() == 0){
            return;
        }
        //"第一个"
        if ( mPosterViewList.size()>5) {
            mAITextInfo1.setText(StringUtils.getString(R.string.ai_quot_content, mContext.getResources().getString(R.string.ai_next_page)));
        }else{
            mAITextInfo1.setText(StringUtils.getString(R.string.ai_quot_content, mContext.getResources().getString(R.string.ai_back)));
        }
        //“第二个”和第一个
        String albumEpisodeInfo = null;
        // Only the first five posters (one screen) are searched, and the first episode-type match
        // wins.
        for(int i=0; i < Math.min(5, mPosterViewList.size()); i++){
            if (mPosterViewList.get(i).getPosterInfo().albumType == PosterInfo.ALBUM_TYPE_EPISODE) {
                int releasedNumber = mPosterViewList.get(i).getPosterInfo().releasedNumber;
                String title = mPosterViewList.get(i).getPosterInfo().title;
                albumEpisodeInfo = StringUtils.getString(R.string.ai_album_episode_prompt_info, title, releasedNumber);
                break;
            }
        }
        if (StringUtils.isEmpty(albumEpisodeInfo)){
            String second = "",third = "";
            String[] varInfo = {StringUtils.getString(R.string.ai_quot_content, mContext.getResources().getString(R.string.ai_second_item)), StringUtils.getString(R.string.ai_quot_content, mPosterViewList.get(0).getPosterInfo().title)};
            // p1 is 0 or 1 and p2 is the other, so both prompts always appear, only swapped at
            // random.
            int p1 = (int)(Math.random()*2);
            int p2 = 1 - p1;
            second = varInfo[p1];
            third = varInfo[p2];
            mAITextInfo2.setText(second);
            mAITextInfo3.setText(third);
        } else {
            String second = "",third = "";
            String[] varInfo = {StringUtils.getString(R.string.ai_quot_content, mContext.getResources().getString(R.string.ai_second_item)), StringUtils.getString(R.string.ai_quot_content, mPosterViewList.get(0).getPosterInfo().title), StringUtils.getString(R.string.ai_quot_content, albumEpisodeInfo)};
            int p1 = (int)(Math.random()*3);
            // Two distinct indices out of three: p2 is redrawn until it differs. For example, p1 =
            // 2 and p2 = 2 forces a redraw that gives 0, which shows the episode prompt and then
            // the second-item prompt.
            int p2 = (int)(Math.random()*3);
            while (p1 == p2){
                p2 = (int)(Math.random()*3);
            }
            second = varInfo[p1];
            third = varInfo[p2];
            mAITextInfo2.setText(second);
            mAITextInfo3.setText(third);
        }
    }
    public void show(){
        Log.d(TAG, "show");
        Message msg = mHandler.obtainMessage();
        msg.what = SHOW;
        mHandler.sendMessage(msg);
    }

    public void dismiss(){
        Log.d(TAG, "dismiss");
        // Checked on the caller's thread; before initWindow, mDialog is null and the request is
        // dropped rather than queued.
        if (isInitialized && mDialog.isShowing()) {
            Message msg = mHandler.obtainMessage();
            msg.what = DISMISS;
            mHandler.sendMessage(msg);
        }
    }

    public void scrollLeft(){
        Log.d(TAG, "onScrollLeft");
        // Paging happens only while the dialog is visible; a hidden or uninitialised window
        // ignores scroll requests.
        if (isInitialized && mDialog.isShowing()) {
            Message msg = mHandler.obtainMessage();
            msg.what = SCROLL_LEFT;
            mHandler.sendMessage(msg);
        }
    }

    public void scrollRight(){
        Log.d(TAG, "onScrollRight");
        if(isInitialized && mDialog.isShowing()) {
            Message msg = mHandler.obtainMessage();
            msg.what = SCROLL_RIGHT;
            mHandler.sendMessage(msg);
        }
    }

    public PosterInfo getPosterInfoAtIndex(int position){
        // Finds only pages the pager currently holds, by Integer tag, and returns null for any
        // other position; it needs initWindow to have created mPosterViewPager.
        PosterView view = (PosterView)mPosterViewPager.findViewWithTag(position);
        return  view != null ? view.getPosterInfo() : null;
    }

    private void setScrollerDuration(int time){
        try {
            // Replaces ViewPager's private mScroller through reflection; if the field is missing
            // or cannot be set, the exception is printed and the default scroller stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mPosterViewPager.getContext(), new AccelerateDecelerateInterpolator());
            field.set(mPosterViewPager, scroller);
            scroller.setmDuration(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A 1500 ms default applies until setmDuration changes it; setScrollerDuration sets it right
     * after installing the scroller.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 1500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }
    }

    /**
     * Styles pages by their offset from the pager's left edge, measured in pages. Positions 0 to 4
     * are opaque and full size, and the one-page band beyond each side fades and shrinks linearly.
     * Pages farther out sit at 0.5 alpha and 0.85 scale, so the values meet the band edges without
     * a jump.
     */
    public class ViewpagerTransformAnim implements ViewPager.PageTransformer{
        public void transformPage(View page, float position) {
            Log.d(TAG, "position: " + position);
            float scaleFactor = 1.0f;
            float alpha = 0.5f;
            if (0.0f <= position && position <= 4.0f){
                alpha = 1.0f;
                scaleFactor = 1.0f;
            } else if (-1.0f <= position && position < 0.0f){
                // Alpha runs from 0.5 at −1 up to 1.5 at 0 and is capped later; for example, −0.4
                // gives alpha 1.1, capped to 1.0, and scale 0.94.
                alpha = position + 1.5f;
                scaleFactor = 1.0f + 0.15f * position;
            } else if (position > 4.0f && position <= 5.0f){
                // Mirror of the left band: at 4.5, alpha is 1.0 and scale 0.925; at 5 they reach
                // 0.5 and 0.85.
                alpha = 5.5f - position;
                scaleFactor = 1.0f - 0.15f * (position - 4.0f);
            } else if (position < -0.1f || position > 5.0f){
                alpha = 0.5f;
                scaleFactor = 0.85f;
            }
            if (alpha > 1.0f) alpha = 1.0f;
            page.setAlpha(alpha);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }

    /**
     * Pairs a downloaded drawable with the URL it came from, for the UPDATE_POSTER staleness
     * check.
     */
    public class PosterDrawable{
        public Drawable drawable;
        public String url;
    }
}
