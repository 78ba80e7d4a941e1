/*
 * Shows a TV device's guide screen with the device name, a network status row, and a row of
 * focusable tutorial items built from the app's operation data. Moving focus onto an item enlarges
 * it and shows that tutorial's guide image. An optional trailing intro-video item instead slides a
 * second image in from the right, and clicking it pushes the intro video to a player. Item tags
 * index into screenTutorials, and one set of focus animators is shared by all items, re-targeted
 * on each focus change. The row is rebuilt whenever the operation data changes, and a pingback is
 * sent once focus has stayed put for 5 seconds.
 */
package com.landerel.app.guide;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.landerel.app.BaseStatusActivity;
import com.landerel.app.R;
import com.landerel.app.TvApplicationLike;
import com.landerel.app.model.OperationData;
import com.landerel.app.model.ScreenTutorial;
import com.landerel.app.utils.LanderelStateInfo;
import com.telledex.content.ContentUpdateReceiver;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.controller.RemoteController;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.StringEscapeUtils;
import com.telledex.utils.StringUtils;

import java.util.List;

/**
 * Serves as the focus listener for every item built by addScreenTutorials, and as the click
 * listener for the intro-video item only.
 */
public class UserGuideActivity extends BaseStatusActivity implements View.OnFocusChangeListener, View.OnClickListener {
    private static final String TAG = "UserGuideActivity";

    private TextView deviceNameTextView;
    private TextView networkTextView;
    private TextView tipsTextView;
    private LinearLayout supportListLayout;
    private ImageView guideImageView;
    private ImageView videoGuideImageView;

    /**
     * Null when there is no operation data. Position i matches the tag and id of the i-th item,
     * and an index equal to the list size marks the intro-video item.
     */
    private List<ScreenTutorial> screenTutorials;

    private DisplayImageOptions mOptions;
    private DisplayImageOptions mShadowOptions;
    private AnimatorSet mFocusInAnimator;
    private AnimatorSet mFocusOutAnimator;
    private AnimatorSet switchToVideoGuideAnimatorSet;
    private AnimatorSet switchToNormalGuideAnimatorSet;
    /**
     * Stays 0 until the first layout pass sets it to the screen width. It then parks
     * videoGuideImageView off-screen to the right and is the left-hand target for guideImageView.
     */
    private int maxTransX = 0;

    /**
     * These animators, like the shadow and text ones below, are created with a null target and get
     * their target set to the children of whichever item gains or loses focus, so one set serves
     * every item.
     */
    private ObjectAnimator imageScaleXInAnimator;
    private ObjectAnimator imageScaleYInAnimator;
    private ObjectAnimator imageTranslationYInAnimator;
    private ObjectAnimator imageScaleXOutAnimator;
    private ObjectAnimator imageScaleYOutAnimator;
    private ObjectAnimator imageTranslationYOutAnimator;

    private ObjectAnimator shadowScaleXInAnimator;
    private ObjectAnimator shadowScaleYInAnimator;
    private ObjectAnimator shadowScaleXOutAnimator;
    private ObjectAnimator shadowScaleYOutAnimator;

    private ObjectAnimator textScaleXInAnimator;
    private ObjectAnimator textScaleYInAnimator;
    private ObjectAnimator textScaleXOutAnimator;
    private ObjectAnimator textScaleYOutAnimator;

    /**
     * While true, the next focus animation runs with zero duration, so the first focused item
     * appears already in its final state. It is set back to true on each data refresh.
     */
    private boolean firstFocus = true;
    /**
     * Set by onClick when the intro video is pushed; onStart consumes it once to send the stop
     * pingback when the screen comes back.
     */
    private boolean stopForTutorialVideo = false;

    /**
     * Rebuilds the item row when operation data changes: it clears the old items, re-arms the
     * instant first-focus animation, and gives focus to the first new item once the row has been
     * laid out.
     */
    private ContentUpdateReceiver mOperationDataChangeReceiver = new ContentUpdateReceiver() {
        @Override
        protected void onOperationDateChanged() {
            Log.d(TAG, "Operation data changed");
            supportListLayout.removeAllViews();
            firstFocus = true;
            initSupportList();
            if(supportListLayout.getChildCount()>0){
                supportListLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the listener runs once per refresh and does not fire
                        // again on later layout passes caused by the focus change.
                        supportListLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Focusing here goes through onFocusChange, which enlarges the item and
                        // loads the guide image for tag 0.
                        supportListLayout.getChildAt(0).requestFocus();
                        supportListLayout.getChildAt(0).requestFocusFromTouch();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        deviceNameTextView = (TextView) findViewById(R.id.tv_landerel_name);
        networkTextView = (TextView) findViewById(R.id.tv_internet);
        tipsTextView = (TextView) findViewById(R.id.tv_tips);
        supportListLayout = (LinearLayout) findViewById(R.id.layout_support_list);
        // Items are added before the focus animators exist, so nothing here may start a focus
        // animation.
        initSupportList();
        guideImageView = (ImageView) findViewById(R.id.iv_guide);
        videoGuideImageView = (ImageView) findViewById(R.id.iv_guide_video);
        // Deferred to the first layout pass. After it, the video image sits one screen width to
        // the right, so switchToVideoGuide can slide it to 0 while guideImageView moves to
        // -maxTransX.
        guideImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                guideImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                maxTransX = getResources().getDisplayMetrics().widthPixels;
                videoGuideImageView.setTranslationX(maxTransX);
            }
        });

        updateDeviceName();
        updateNetworkInfo();

        initFocusInAnimatorSet();
        initFocusOutAnimatorSet();
        // Paired with unRegister in onDestroy.
        mOperationDataChangeReceiver.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // True only after onClick pushed the intro video, so the stop pingback is sent once when
        // the user returns.
        if(stopForTutorialVideo){
            stopForTutorialVideo = false;
            PingbackManager.getInstance().sendTutorialStopPingbackInfo(PingbackUtils.getNetworkStatus());
        }
    }

    /**
     * With 3 tutorials and an intro picture plus video, items get tags 0, 1, 2 and 3, and focusing
     * tag 3 switches to the video guide. Null data gives size 0 and no tutorial items.
     */
    private void initSupportList(){
        OperationData data = TvApplicationLike.getInstance().getOperationData();
        screenTutorials = data==null?null:data.course;
        int size = screenTutorials==null? 0:screenTutorials.size();
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.dimen_71dp);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.dimen_105dp);
        int shadowSize = getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
        int marginSize = getResources().getDimensionPixelSize(R.dimen.dimen_5dp);
        for(int i = 0; i< size; i++){
            addScreenTutorials(itemWidth, itemHeight, shadowSize, marginSize, i, screenTutorials.get(i).icon, screenTutorials.get(i).name);
        }
        // The intro video entry is appended after the tutorials, at index == size
        if(data!=null && !TextUtils.isEmpty(data.intropic) && !TextUtils.isEmpty(data.getIntroVideo())){
            // Only this item gets the click listener; the tutorial items react to focus alone.
            View view = addScreenTutorials(itemWidth, itemHeight, shadowSize, marginSize, size, "assets://video.png", StringUtils.getString(R.string.introduce_video));
            view.setOnClickListener(this);
        }
    }

    /**
     * Builds one item whose children are, in order, a shadow View, an icon ImageView and a title
     * TextView, all bottom-aligned. The focus animations choose their animators by these child
     * types, so adding a child of another type would change which animators it receives.
     */
    private View addScreenTutorials(int itemWidth, int itemHeight, int shadowSize, int marginSize, int index, String iconUrl, String title){
        RelativeLayout itemLayout = new RelativeLayout(this);
        // Clipping is off so children scaled up on focus, by up to 1.63 times, can draw past the
        // item's bounds.
        itemLayout.setClipChildren(false);
        itemLayout.setClipToPadding(false);
        itemLayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        itemLayout.setFocusable(true);
        itemLayout.setFocusableInTouchMode(true);
        itemLayout.setOnFocusChangeListener(this);
        // onFocusChange parses this tag back into the index passed to changeGuideImage.
        itemLayout.setTag(index);
        itemLayout.setId(index);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        params1.leftMargin = marginSize;
        params1.rightMargin = marginSize;
        supportListLayout.addView(itemLayout, params1);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(shadowSize, shadowSize);
        View shadowView = new View(this);
        shadowView.setBackgroundResource(R.drawable.app_icon_shadow);
        params2.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dimen_24dp);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        itemLayout.addView(shadowView, params2);
        ImageView iconView = new ImageView(this);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(shadowSize, shadowSize);
        params3.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dimen_24dp);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        itemLayout.addView(iconView, params3);
        ImageLoader.getInstance().displayImage(iconUrl, iconView, getOptions());
        TextView titleView = new TextView(this);
        titleView.setTextColor(getResources().getColorStateList(R.color.icon_text_color));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_11sp));
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setText(title);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        itemLayout.addView(titleView, params4);
        return itemLayout;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange: "+v.getTag()+"/"+hasFocus);
        if (hasFocus) {
            startFocusInAnimation((ViewGroup)v);
            changeGuideImage(Integer.parseInt(v.getTag().toString()));
        } else {
            startFocusOutAnimation((ViewGroup)v);
        }
        guideImageView.removeCallbacks(pingbackRunnable);
        guideImageView.postDelayed(pingbackRunnable, 5 * 1000);
    }

    private Runnable pingbackRunnable = new Runnable() {
        @Override
        public void run() {
            PingbackManager.getInstance().sendGuideShowedPingbackInfo(PingbackUtils.getNetworkStatus());
        }
    };

    /**
     * An index equal to the tutorial count selects the video guide. Otherwise any pending load
     * into guideImageView is cancelled first, so an earlier slow load cannot replace the newly
     * focused tutorial's image.
     */
    private void changeGuideImage(int picIndex){
        int size = screenTutorials==null? 0:screenTutorials.size();
        if(picIndex == size){
            switchToVideoGuide();
        }else{
            ImageLoader.getInstance().cancelDisplayTask(guideImageView);
            switchToNormalGuide();
            ImageLoader.getInstance().displayImage(screenTutorials.get(picIndex).image, guideImageView, getOptions());
        }
    }

    /**
     * Slides guideImageView left off-screen and videoGuideImageView in from the right over 300 ms.
     * The set is built lazily on first use, with start values read at that moment, and the intro
     * picture is loaded into the video view only at that time.
     */
    private void switchToVideoGuide(){
        // A translation of 0 or less means the video image is already in place, so the method only
        // finishes any reverse slide and returns.
        if(videoGuideImageView.getTranslationX()<=0){
            if(switchToNormalGuideAnimatorSet!=null){
                switchToNormalGuideAnimatorSet.end();
            }
            return;
        }
        // A slide already running in this direction is left alone, so repeated focus on the video
        // item does not restart it.
        if(switchToVideoGuideAnimatorSet!=null && switchToVideoGuideAnimatorSet.isRunning()){
            return;
        }
        if(switchToVideoGuideAnimatorSet==null){
            switchToVideoGuideAnimatorSet = new AnimatorSet();
            ObjectAnimator guide2NoPic = ObjectAnimator.ofFloat(guideImageView, View.TRANSLATION_X, guideImageView.getTranslationX(), -maxTransX);
            ObjectAnimator noPic2Guide = ObjectAnimator.ofFloat(videoGuideImageView, View.TRANSLATION_X, videoGuideImageView.getTranslationX(), 0);
            switchToVideoGuideAnimatorSet.playTogether(guide2NoPic, noPic2Guide);
            switchToVideoGuideAnimatorSet.setDuration(300);
            ImageLoader.getInstance().displayImage(TvApplicationLike.getInstance().getOperationData().intropic, videoGuideImageView, getShadowOptions());
        }else{
            switchToVideoGuideAnimatorSet.end();
        }
        // Ending the opposite set snaps both views to its final positions, so the two sets never
        // drive the same properties at once.
        if(switchToNormalGuideAnimatorSet!=null){
            switchToNormalGuideAnimatorSet.end();
        }
        switchToVideoGuideAnimatorSet.start();
    }

    /**
     * Mirror of switchToVideoGuide: brings guideImageView back to 0 and pushes the video image
     * back to maxTransX over 300 ms.
     */
    private void switchToNormalGuide(){
        // A translation of 0 or more means the normal guide image is already on-screen, so the
        // method only finishes any pending video slide.
        if(guideImageView.getTranslationX()>=0){
            if(switchToVideoGuideAnimatorSet!=null){
                switchToVideoGuideAnimatorSet.end();
            }
            return;
        }
        if(switchToNormalGuideAnimatorSet!=null && switchToNormalGuideAnimatorSet.isRunning()){
            return;
        }
        if(switchToNormalGuideAnimatorSet==null){
            switchToNormalGuideAnimatorSet = new AnimatorSet();
            ObjectAnimator guide2NoPic = ObjectAnimator.ofFloat(guideImageView, View.TRANSLATION_X, guideImageView.getTranslationX(), 0);
            ObjectAnimator noPic2Guide = ObjectAnimator.ofFloat(videoGuideImageView, View.TRANSLATION_X, videoGuideImageView.getTranslationX(), maxTransX);
            switchToNormalGuideAnimatorSet.playTogether(guide2NoPic, noPic2Guide);
            switchToNormalGuideAnimatorSet.setDuration(300);
        }else{
            switchToNormalGuideAnimatorSet.end();
        }
        if(switchToVideoGuideAnimatorSet!=null){
            switchToVideoGuideAnimatorSet.end();
        }
        switchToNormalGuideAnimatorSet.start();
    }

    /**
     * Built once and shared by the icons and guide images. It caches in memory only, shows the
     * placeholder while loading and on an empty URI or failure, downsamples by powers of two, and
     * keeps the old image until the new one arrives.
     */
    private DisplayImageOptions getOptions(){
        if(mOptions == null){
            mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.place_holder)
                    .showImageOnFail(R.drawable.place_holder)
                    .showImageOnLoading(R.drawable.place_holder)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .resetViewBeforeLoading(false)
                    .build();
        }
        return mOptions;
    }

    /**
     * Same settings as getOptions plus shadowProcessor; it is used only for the intro picture.
     */
    private DisplayImageOptions getShadowOptions(){
        if(mShadowOptions == null){
            mShadowOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.place_holder)
                    .showImageOnFail(R.drawable.place_holder)
                    .showImageOnLoading(R.drawable.place_holder)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .resetViewBeforeLoading(false)
                    .postProcessor(shadowProcessor)
                    .build();
        }
        return mShadowOptions;
    }

    // Scales the image to the guide view height and draws a shadow strip below it
    private BitmapProcessor shadowProcessor = new BitmapProcessor() {
        @Override
        public Bitmap process(Bitmap bitmap) {
            Bitmap resultBitmap = bitmap;
            if(bitmap != null && !bitmap.isRecycled()){
                int desHeight = guideImageView.getMeasuredHeight();
                int desWidth = bitmap.getWidth() * desHeight / bitmap.getHeight();
                int shadowHeight = getResources().getDimensionPixelSize(R.dimen.dimen_31dp);
                resultBitmap = Bitmap.createBitmap(desWidth, desHeight + shadowHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                Drawable drawable = getResources().getDrawable(R.drawable.video_pic_shadow);
                drawable.setBounds(0, desHeight, desWidth, resultBitmap.getHeight());
                drawable.draw(canvas);
                // The input is recycled once copied, and the new bitmap is returned in its place.
                Bitmap bitmapSwap = bitmap.copy(Bitmap.Config.RGB_565, true);
                bitmap.recycle();
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, desWidth, desHeight);
                canvas.drawBitmap(bitmapSwap, src, dst, null);
                bitmapSwap.recycle();
            }
            return resultBitmap;
        }
    };

    @Override
    protected void onNetworkInfoChanged() {
        updateNetworkInfo();
    }

    @Override
    protected void onLanderelNameChanged() {
        updateDeviceName();
    }

    /**
     * Wi-Fi shows a signal icon and the SSID. Ethernet or type 17 shows the wired icon, or its
     * limited variant when isLimit is true. Any other type shows the no-network icon, and only
     * this branch makes the tip visible.
     */
    private void updateNetworkInfo(){
        int networkType = LanderelStateInfo.getInstance().getNetworkType();
        if(networkType== ConnectivityManager.TYPE_WIFI){
            updateWifiRSSI();
            hideTips();
        }else if(networkType==ConnectivityManager.TYPE_ETHERNET || networkType==17){
            if(LanderelStateInfo.getInstance().isLimit()){
                networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_ethernet_limit_icon, 0, 0, 0);
            }else{
                networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_ethernet_icon, 0, 0, 0);
            }
            networkTextView.setText(StringUtils.getString(R.string.wired_network));
            hideTips();
        }else{
            networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_nowifi_icon, 0, 0, 0);
            networkTextView.setText(StringUtils.getString(R.string.no_network));
            showTips(StringUtils.getString(R.string.no_network_toast));
        }
    }

    private void updateWifiRSSI() {
        String ssid = LanderelStateInfo.getInstance().getNetworkName();
        int resId;
        // When the connection is limited, RSSI is not read and the limit icon is shown instead.
        if(LanderelStateInfo.getInstance().isLimit()){
            networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi_signal_limit, 0, 0, 0);
            networkTextView.setText(ssid);
        }else{
            int rssi = LanderelStateInfo.getInstance().getRssi();
            // Bands run from strongest to weakest. For example, -45 falls in (-50, -30] and gives
            // wifi_signal_3, while -100 or lower gives wifi_signal_0.
            if(rssi > -30){
                resId = R.drawable.wifi_signal_4;
            }else if(rssi > -50 && rssi <= -30){
                resId = R.drawable.wifi_signal_3;
            }else if(rssi > -70 && rssi <= -50){
                resId = R.drawable.wifi_signal_2;
            }else if(rssi > -100 && rssi <= -70){
                resId = R.drawable.wifi_signal_1;
            }else{
                resId = R.drawable.wifi_signal_0;
            }
            networkTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            networkTextView.setText(ssid);
        }
    }

    private void updateDeviceName(){
        String tvName = LanderelStateInfo.getInstance().getLanderelName();
        deviceNameTextView.setText(tvName);
    }

    protected void showTips(String tips) {
        tipsTextView.setText(tips);
        tipsTextView.setVisibility(View.VISIBLE);
    }

    protected void hideTips() {
        tipsTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the field is cleared, so the receiver is no longer called.
        mOperationDataChangeReceiver.unRegister(this);
        mOperationDataChangeReceiver = null;
        // Drops a pending pingback and an in-flight guide image load so neither runs against the
        // destroyed activity.
        guideImageView.removeCallbacks(pingbackRunnable);
        ImageLoader.getInstance().cancelDisplayTask(guideImageView);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Nothing happens unless CommonUtil.isEnable returns true.
        if(CommonUtil.isEnable(getApplicationContext())){
            OperationData data = TvApplicationLike.getInstance().getOperationData();
            // Missing data yields an empty URI rather than a null.
            String video = data==null?"":data.getIntroVideo();
            QimoDebug.getInstance().showInfo("PUSH VIDEO --> DLNA, " + video);
            MediaInfo mMediaItem = new MediaInfo(0, 0);
            // HTML entities in the stored video URL are unescaped before the URL is handed to the
            // player.
            mMediaItem.videoInfo.uri = StringEscapeUtils.unescapeHtml4(video);
            mMediaItem.videoInfo.name = StringUtils.getString(R.string.introduce_video_title);
            Log.d(TAG, "parse url: " + mMediaItem.videoInfo.uri);
            // The player is booted, then started with the same MediaInfo.
            RemoteController.getInstance(getApplicationContext()).bootPlayer(mMediaItem);
            RemoteController.getInstance(getApplicationContext()).startPlayer(mMediaItem);
            stopForTutorialVideo = true;
            PingbackManager.getInstance().sendTutorialStartPingbackInfo(PingbackUtils.getNetworkStatus());
        }
    }

    /**
     * Focus-in scales the icon 1 to 1.39 and moves it down by dimen_011dp. The shadow scales 1 to
     * 1.47 across and 1 to 1.63 down, and the title scales 1 to 1.5, all together over 300 ms.
     */
    private void initFocusInAnimatorSet(){
        float scaleXYIn = 1.39f;
        mFocusInAnimator = new AnimatorSet();
        imageScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, scaleXYIn);
        imageScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, scaleXYIn);
        imageTranslationYInAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, 0f, getResources().getDimensionPixelSize(R.dimen.dimen_011dp));
        shadowScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.47f);
        shadowScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.63f);
        textScaleXInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.0f, 1.5f);
        textScaleYInAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.0f, 1.5f);
        mFocusInAnimator.playTogether(imageScaleXInAnimator, imageScaleYInAnimator, imageTranslationYInAnimator, shadowScaleXInAnimator, shadowScaleYInAnimator, textScaleXInAnimator, textScaleYInAnimator);
        mFocusInAnimator.setDuration(300);
    }

    /**
     * Reverses the exact end values of initFocusInAnimatorSet; if the two drift apart, an item
     * would jump when it loses focus.
     */
    private void initFocusOutAnimatorSet(){
        float scaleXYOut = 1.39f;
        mFocusOutAnimator = new AnimatorSet();
        imageScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, scaleXYOut, 1.0f);
        imageScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, scaleXYOut, 1.0f);
        imageTranslationYOutAnimator = ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, getResources().getDimensionPixelSize(R.dimen.dimen_011dp), 0f);
        shadowScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.47f, 1.0f);
        shadowScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.63f, 1.0f);
        textScaleXOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_X, 1.5f, 1.0f);
        textScaleYOutAnimator = ObjectAnimator.ofFloat(null, View.SCALE_Y, 1.5f, 1.0f);
        mFocusOutAnimator.playTogether(imageScaleXOutAnimator, imageScaleYOutAnimator, imageTranslationYOutAnimator, shadowScaleXOutAnimator, shadowScaleYOutAnimator, textScaleXOutAnimator, textScaleYOutAnimator);
        mFocusOutAnimator.setDuration(300);
    }

    /**
     * Ending any running focus-in first moves its previous targets to their final values before
     * the animators are given new targets.
     */
    private void startFocusInAnimation(ViewGroup item) {
        if (item == null) {
            return;
        }
        if (mFocusInAnimator != null) {
            mFocusInAnimator.end();
        }
        int childCount = item.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = item.getChildAt(i);
            // Pivot at the bottom centre, so each child grows upward from the item's base.
            child.setPivotX(child.getMeasuredWidth()/2);
            child.setPivotY(child.getMeasuredHeight());
            // Selected state feeds the title's color state list.
            child.setSelected(true);
            if(child instanceof TextView){
                textScaleXInAnimator.setTarget(child);
                textScaleYInAnimator.setTarget(child);
            }else if(child instanceof ImageView){
                imageScaleXInAnimator.setTarget(child);
                imageScaleYInAnimator.setTarget(child);
                imageTranslationYInAnimator.setTarget(child);
            }else{
                shadowScaleXInAnimator.setTarget(child);
                shadowScaleYInAnimator.setTarget(child);
            }
        }
        // firstFocus is shared with startFocusOutAnimation, so whichever animation runs first
        // consumes it.
        if(firstFocus){
            firstFocus = false;
            mFocusInAnimator.setDuration(0);
        }else{
            mFocusInAnimator.setDuration(300);
        }
        mFocusInAnimator.start();
    }

    /**
     * Mirror of startFocusInAnimation: it clears the selected state and returns each child to
     * scale 1 and zero offset.
     */
    private void startFocusOutAnimation(ViewGroup item) {
        if (item == null) {
            return;
        }
        if (mFocusOutAnimator != null) {
            mFocusOutAnimator.end();
        }
        int childCount = item.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = item.getChildAt(i);
            child.setPivotX(child.getMeasuredWidth()/2);
            child.setPivotY(child.getMeasuredHeight());
            child.setSelected(false);
            if(child instanceof TextView){
                textScaleXOutAnimator.setTarget(child);
                textScaleYOutAnimator.setTarget(child);
            }else if(child instanceof ImageView){
                imageScaleXOutAnimator.setTarget(child);
                imageScaleYOutAnimator.setTarget(child);
                imageTranslationYOutAnimator.setTarget(child);
            }else{
                shadowScaleXOutAnimator.setTarget(child);
                shadowScaleYOutAnimator.setTarget(child);
            }
        }
        if(firstFocus){
            firstFocus = false;
            mFocusOutAnimator.setDuration(0);
        }else{
            mFocusOutAnimator.setDuration(300);
        }
        mFocusOutAnimator.start();
    }

}
