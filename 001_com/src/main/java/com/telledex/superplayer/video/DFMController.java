/*
 * Drives a DanmakuView, the library's scrolling-comment overlay, on top of a video player. It
 * places the view in a FrameLayout, builds a parser from comment text fetched for a source type,
 * prepares the view with a DanmakuContext built from DanmuSPUtil settings, and passes playback
 * calls on to the view. doInitialize must run before doPrepare, because doPrepare uses
 * mDanmakuView without a null check; doDestory releases the view and unregisters the broadcast
 * receiver. The shared config is created in doPrepare and later changed by doShow, the receiver
 * and dirUpdateAlpha. The inherited hasContent is set while the parser is built and overwritten in
 * prepared() from the parsed count.
 */
package com.telledex.superplayer.video;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.telledex.mediacenter.R;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import master.flame.danmaku.changeDanmakuInfo.DanmakuConfigInfo;
import master.flame.danmaku.changeDanmakuInfo.TheFinalDanmakuConfig;
import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.AcFunDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;
import master.flame.danmaku.danmaku.util.DanmuSPUtil;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Implements DrawHandler.Callback so the view can report back; prepared() is the only callback
 * here with a body.
 */
public class DFMController extends DanmakuController implements DrawHandler.Callback {
    private static final String TAG = "DFMController";

    private Context mContext;
    private FrameLayout mContainer;
    private DanmakuContentFetcher mDanmakuFetcher;

    private DanmakuView mDanmakuView;
    /**
     * Bound to the main looper, so runInMainThread can post view-tree changes from any thread onto
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the first doPrepare; until then doShow, the receiver and dirUpdateAlpha
     * skip their live speed and transparency changes.
     */
    private DanmakuContext config = null;
    public interface DanmakuContentFetcher {
        /**
         * Returns raw comment text for a web URL, a source name and a cookie; the parser builders
         * turn it into bytes for a library loader.
         */
        String getDanmaku(String webUrl, String source, String cookie);
    }

    // 下列的速度针对的是弹幕从开始的出现到消失一共的时间
    private static final Float lowFrameRateFactor = 1.0f;
    /**
     * Either factor replaces the scroll speed factor in doShow and in the receiver. The logged
     * duration is factor times getDefDuration() / 1000; if the default were 6000 ms, 0.66 would
     * log 3.96 seconds.
     */
    private static final Float highFrameRateFactor = 0.66f;
    /**
     * Holds the parser handed to the view, so prepared() can count what it actually produced.
     */
    private BaseDanmakuParser mParser;

    /**
     * Null whenever no receiver is registered; doInitialize registers one only while this is null,
     * and doDestory unregisters it and clears the field.
     */
    public DanmuFrameRateReceiver danmuFrameRateReceiver = null;
    /**
     * Only stores its arguments; no view exists until doInitialize runs.
     */
    public DFMController(Context context, DanmakuController.Callback callback,
                         DanmakuContentFetcher fetcher) {
        super(callback);
        Log.d(TAG, "constructor");
        mContext = context;
        mDanmakuFetcher = fetcher;
    }

    @Override
    protected void doSetContainter(final FrameLayout container) {
        Log.d(TAG, "setContainter, container: " + container);
        // Skips the work when the same container is passed again. The old container is captured
        // before the field changes, because the posted runnable may run later. Inside the runnable
        // mContainer is read at run time, so it uses whichever container is current then.
        if (mContainer != container) {
            final FrameLayout oldContainer = mContainer;
            mContainer = container;
            runInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (oldContainer != null) {
                        oldContainer.removeAllViews();
                    }
                    if (mContainer != null) {
                        mContainer.removeAllViews();
                        if (mDanmakuView != null) {
                            mContainer.addView(mDanmakuView, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void doInitialize() {
        Log.d(TAG, "initialize");
        // Releases any earlier view before replacing it, so calling initialize again does not
        // leave the old view running.
        if (mDanmakuView != null) {
            mDanmakuView.release();
        }
        if (danmuFrameRateReceiver == null) {
            danmuFrameRateReceiver = new DanmuFrameRateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.landerel.setting.res");
            intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
            // Registered on ContextUtil.getContext() rather than mContext; doDestory unregisters
            // through the same context.
            ContextUtil.getContext().registerReceiver(danmuFrameRateReceiver, intentFilter);
            Log.i(TAG, "注册弹幕帧率监听器");
        }
        // The view is built on the calling thread; only attaching it to the container is moved
        // onto the main thread.
        mDanmakuView = new DanmakuView(mContext);
        mDanmakuView.setCallback(this);
        mDanmakuView.enableDanmakuDrawingCache(true);
        runInMainThread(new Runnable() {

            @Override
            public void run() {
                if (mContainer != null) {
                    mContainer.removeAllViews();
                    mContainer.addView(mDanmakuView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    @Override
    protected void doDestory() {
        Log.d(TAG, "destory");
        if (mDanmakuView != null) {
            mDanmakuView.release();
        }
        mDanmakuView = null;
        if (danmuFrameRateReceiver != null) {
            ContextUtil.getContext().unregisterReceiver(danmuFrameRateReceiver);
            danmuFrameRateReceiver = null;
            Log.i(TAG, "反注册并将弹幕广播接收器变成null");
        }
        // Clears the old container. If no container was set, the equality check makes this a
        // no-op.
        doSetContainter(null);
    }

    @Override
    protected void doPrepare(String vid, String type, String cookie) {
        Log.d(TAG, "prepare, vid: " + vid + ", source: " + type);

        // The static setIsIqiyi flag must be set in every branch before createDanmakuContext runs,
        // because that method picks its settings from DanmakuView.isIqiyi.
        BaseDanmakuParser parser;

        // 设置弹幕解析开关
        if ("bilibili".equals(type)) {
            parser = createBiliBiliParser(vid, cookie);
            DanmakuView.setIsIqiyi(false);
        } else if ("acfun".equals(type)) {
            parser = createAcfunParser(vid, cookie);
            DanmakuView.setIsIqiyi(false);
        } else if ("iqiyi".equals(type)) {
            DanmakuView.setIsIqiyi(true);
            // This branch takes its parser from the QiyiDanmakuLoader singleton and its initial
            // hasContent from the same loader. prepared() later replaces that value with the
            // parsed count.
            parser = QiyiDanmakuLoader.getInstance().start(vid, mDanmakuView);
            hasContent = QiyiDanmakuLoader.getInstance().hasContent();
        } else {
            DanmakuView.setIsIqiyi(false);
            // Any other type gets a parser that yields an empty collection, so prepare still
            // completes and prepared() reports no content.
            parser = new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }

        // A fresh context is built on each prepare, replacing the reference used afterwards by
        // doShow, the receiver and dirUpdateAlpha.
        config = createDanmakuContext();

        // Kept so prepared() can count what was actually parsed; set first, as prepared() may
        // come from the view's thread before prepare returns.
        mParser = parser;

        mDanmakuView.prepare(parser, config);
    }

    @Override
    protected void doStart(long position) {
        Log.d(TAG, "start");
        if (mDanmakuView != null) {
            mDanmakuView.start(position);
        }
    }

    @Override
    protected void doStop() {
        Log.d(TAG, "stop");
        if (mDanmakuView != null) {
            mDanmakuView.stop();
        }
        // The loader singleton is stopped whatever the source type, even when no view exists.
        QiyiDanmakuLoader.getInstance().stop();
    }

    @Override
    protected void doPause() {
        Log.d(TAG, "pause");
        if (mDanmakuView != null) {
            mDanmakuView.pause();
        }
    }

    @Override
    protected void doResume() {
        Log.d(TAG, "resume");
        if (mDanmakuView != null) {
            mDanmakuView.resume();
        }
    }

    @Override
    protected void doSeekTo(long pos) {
        Log.d(TAG, "seekTo, pos: " + pos);
        if (mDanmakuView != null) {
            mDanmakuView.seekTo(pos);
        }
    }

    /**
     * Empty bodies satisfy DrawHandler.Callback; timer ticks and shown items are not used here.
     */
    @Override
    public void updateTimer(DanmakuTimer timer) {
    }

    @Override
    public void danmakuShown(BaseDanmaku danmaku) {
    }

    @Override
    public void prepared() {
        Log.d(TAG, "prepared");

        // Overwrites any hasContent set while the parser was built. For example, non-empty fetched
        // text that parses to zero items ends as false.
        if(mParser != null && mParser.getDanmakus() != null) {
            hasContent = (mParser.getDanmakus().size() > 0);
        }
        else {
            hasContent = false;
        }

        // Called only after hasContent is final, so the base class sees the parsed result.
        onPrepared();
    }

    @Override
    public void drawingFinished() {

    }

    /**
     * Runs inline when already on the main thread, keeping the order synchronous there; otherwise
     * the runnable is queued on mHandler.
     */
    private void runInMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    @SuppressLint("UseSparseArrays")
    private DanmakuContext createDanmakuContext() {

        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        DanmakuContext danmakuContext = DanmakuContext.create();
        // Right-to-left scrolling items and key 5 both get overlap prevention enabled, in both
        // branches below.
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(5, true);
        // Only the flagged source type reads the user's stored settings; every other type uses
        // fixed defaults with five lines.
        if (DanmakuView.isIqiyi) {
            Log.i(TAG, "初始获取弹幕字体大小是: " + DanmuSPUtil.getInstance().getFont());
            Log.i(TAG, "初始获取弹幕速度是: " + DanmuSPUtil.getInstance().getDuration());
            Log.i(TAG, "初始获取弹幕密度是: " + DanmuSPUtil.getInstance().getDensity());
            Log.i(TAG, "初始获取弹幕透明度是: " + DanmuSPUtil.getInstance().getAlpha());
            Log.i(TAG, "初始获取弹幕是否屏蔽区域: " + DanmuSPUtil.getInstance().getBlockArea());
            Log.i(TAG, "初始获取弹幕是屏蔽表情: " + DanmuSPUtil.getInstance().getFilterEmoji());
            Log.i(TAG, "初始获取弹幕是否屏蔽颜色: " + DanmuSPUtil.getInstance().getFilterColorText());
            Log.i(TAG, "初始获取弹幕行数: " + DanmuSPUtil.getInstance().getDensity() / (int) (DanmuSPUtil.getInstance().getDuration() / 1000f));
            // Stored alpha is scaled from 0–255 to 0–1; for example, 193 gives about 0.76.
            danmakuContext.setDanmakuTransparency(DanmuSPUtil.getInstance().getAlpha() / 255f);
            // Limits right-to-left scrolling to 3 lines in this branch, against 5 in the default
            // branch.
            maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 3);
            // Hides the bottom-fixed, top-fixed, special and left-to-right types, leaving only
            // right-to-left scrolling items.
            danmakuContext.setFBDanmakuVisibility(false).setFTDanmakuVisibility(false).setSpecialDanmakuVisibility(false).setL2RDanmakuVisibility(false);
            // 描边样式
            danmakuContext.setDanmakuStyle(2, 3.0f);
            // The speed and text-size factors are ratios of stored value to default, so a stored
            // duration twice the default gives a factor of 2. doShow later replaces the speed
            // factor with a fixed one.
            danmakuContext
                    .setDuplicateMergingEnabled(false)
                    .setScrollSpeedFactor(DanmuSPUtil.getInstance().getDuration() / DanmuSPUtil.getInstance().getDefDuration())
                    .setScaleTextSize(DanmuSPUtil.getInstance().getFont() / DanmuSPUtil.getInstance().getDefFont())
                    .setMaximumLines(maxLinesPair)
                    .preventOverlapping(overlappingEnablePair);
        } else {
            maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5);
            danmakuContext.setDanmakuStyle(2, 3.0f);
            danmakuContext
                    .setDuplicateMergingEnabled(false)
                    .setScrollSpeedFactor(1f)
                    .setScaleTextSize(1.0f)
                    .setMaximumLines(maxLinesPair)
                    .preventOverlapping(overlappingEnablePair);
        }
        return danmakuContext;
    }

    /**
     * Any exception falls back to an empty parser with hasContent false. That includes null text
     * from the fetcher, which fails at getBytes.
     */
    private BaseDanmakuParser createBiliBiliParser(final String webUrl, final String cookie) {
        BaseDanmakuParser parser;
        try {
            String danmakuContent =
                    mDanmakuFetcher.getDanmaku(webUrl, "bilibili", cookie);

            ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
            // getBytes() uses the platform default charset to encode the fetched text before the
            // loader reads it.
            loader.load(new ByteArrayInputStream(danmakuContent.getBytes()));
            parser = new BiliDanmukuParser();
            IDataSource<?> dataSource = loader.getDataSource();
            parser.load(dataSource);
            hasContent = (null != danmakuContent && danmakuContent.length() > 0);
        } catch (Exception e) {
            Log.w(TAG, "load danmaku exception", e);
            hasContent = false;
            parser =  new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }
        return parser;
    }

    /**
     * Same flow as createBiliBiliParser, but with the acfun loader tag and parser, and failures
     * are logged at error level.
     */
    private BaseDanmakuParser createAcfunParser(final String webUrl, final String cookie) {
        BaseDanmakuParser parser;
        try {
            String danmakuContent =
                    mDanmakuFetcher.getDanmaku(webUrl, "acfun", cookie);
            ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_ACFUN);
            loader.load(new ByteArrayInputStream(danmakuContent.getBytes()));
            parser = new AcFunDanmakuParser();
            IDataSource<?> dataSource = loader.getDataSource();
            parser.load(dataSource);
            hasContent = (null != danmakuContent && danmakuContent.length() > 0);
        } catch (Exception e) {
            Log.e(TAG, "load danmaku exception", e);
            hasContent = false;
            parser = new BaseDanmakuParser() {
                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }
        return parser;
    }

    @Override
    protected void doHide() {
        if (mDanmakuView != null) {
            mDanmakuView.hide();
        }
    }

    @Override
    protected void doShow() {
        if (mDanmakuView != null) {
            // isShown() is checked after show(), so the tip only appears once the view is actually
            // visible. Once the stored flag is set, later calls skip the toast.
            mDanmakuView.show();
            if (null != config) {
                if (CommonUtil.isLowRefreshRate()) {
                    if (mDanmakuView.isShown() && SharePrefereceUtil.getInstance().getDanmuToastShowedFlag() == false) {
                        LandeRelToast.makeText(mContext, StringUtils.getString(R.string.danmaku_in_low_rate_tip), 5000L).show();
                        SharePrefereceUtil.getInstance().setDanmuToastShowedFlag(true);
                    }
                    // Replaces the ratio-based factor from createDanmakuContext with a fixed value
                    // chosen by the current refresh rate.
                    config.setScrollSpeedFactor(lowFrameRateFactor);
                    Log.i(TAG, "低帧修改弹幕速度参数:" + lowFrameRateFactor + " 弹幕速度为:" + ((float) lowFrameRateFactor) * DanmuSPUtil.getInstance().getDefDuration() / 1000 + "秒");
                } else {
                    config.setScrollSpeedFactor(highFrameRateFactor);
                    Log.i(TAG, "高帧修改弹幕速度参数:" + highFrameRateFactor + " 弹幕速度为:" + ((float) highFrameRateFactor) * DanmuSPUtil.getInstance().getDefDuration() / 1000 + "秒");
                }
            }
        }
    }

    /**
     * A non-static inner class, so it reads the outer config and mDanmakuView. It does nothing
     * while config is null. It applies the same refresh-rate speed choice as doShow, but shows the
     * toast only for the HDMI plug action.
     */
    public class DanmuFrameRateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != config) {
                Log.i(TAG, "收到了广播:" + intent.getAction());
                if (CommonUtil.isLowRefreshRate()) {
                    if ((mDanmakuView != null) && (mDanmakuView.isShown()) && (SharePrefereceUtil.getInstance().getDanmuToastShowedFlag() == false) && "android.intent.action.HDMI_PLUGGED".equals(intent.getAction())) {
                        LandeRelToast.makeText(mContext, StringUtils.getString(R.string.danmaku_in_low_rate_tip), 5000L).show();
                        SharePrefereceUtil.getInstance().setDanmuToastShowedFlag(true);
                    }
                    config.setScrollSpeedFactor(lowFrameRateFactor);
                    Log.i(TAG, "收到广播,低帧修改弹幕速度参数:" + lowFrameRateFactor + " 弹幕速度为:" + ((float) lowFrameRateFactor) * DanmuSPUtil.getInstance().getDefDuration() / 1000 + "秒");
                } else {
                    config.setScrollSpeedFactor(highFrameRateFactor);
                    Log.i(TAG, "收到广播,高帧修改弹幕速度参数:" + highFrameRateFactor + " 弹幕速度为:" + ((float) highFrameRateFactor) * DanmuSPUtil.getInstance().getDefDuration() / 1000 + "秒");
                }
            }
        }
    }

    @Override
    protected void doChangeDanmakuConfig() {
        if (mDanmakuView != null) {
            // Hands the change request to the view.
            mDanmakuView.execChangeDanmakuConfig();
        }
    }

    @Override
    protected void dirUpdateDanmukuConfig(boolean isUpdateAlpha) {
        // Copies the latest values from TheFinalDanmakuConfig into DanmuSPUtil; alpha is copied
        // only when isUpdateAlpha is true. The live config is not touched here.
        // createDanmakuContext reads these values on the next doPrepare.
        DanmakuConfigInfo mConfigInfo = new DanmakuConfigInfo();
        TheFinalDanmakuConfig.getInstance().getConfig(mConfigInfo, true);
        if (isUpdateAlpha) {
            DanmuSPUtil.getInstance().setAlpha(mConfigInfo.getAlpha());
        }
        DanmuSPUtil.getInstance()
                .setFont(mConfigInfo.getFont())
                .setDuration(mConfigInfo.getDuration())
                .setDensity(mConfigInfo.getDensity())
                .setFilterEmoji(mConfigInfo.getFilterEmoji())
                .setBlockArea(mConfigInfo.getBlockArea())
                .setFilterColorText(mConfigInfo.getFilterColortext());
    }

    @Override
    protected boolean isNeedConfigUpdate() {
        // Reports false when there is no view.
        return (mDanmakuView != null) ? mDanmakuView.getIsNeedUpdateConfigFlag() : false;
    }

    @Override
    protected void updateConfigBefExit(DanmakuConfigInfo mDanmakuConfigInfo) {
        if (mDanmakuView != null) {
            mDanmakuView.updateLastestConfig(mDanmakuConfigInfo);
        }
    }

    @Override
    protected void dirUpdateAlpha(DanmakuConfigInfo mInfo) {
        // The comparison has to happen before the setAlpha call below, or it would always find the
        // values equal. The live transparency changes only when a config exists and the alpha
        // differs; the new value is stored in every case.
        if (config != null && mInfo.getAlpha() != DanmuSPUtil.getInstance().getAlpha()) {
            Log.i(TAG, "将透明度改变为: " + mInfo.getAlpha());
            config.setDanmakuTransparency(mInfo.getAlpha() / 255f);
        } else {
            Log.i(TAG, "不显式的改变弹幕的透明度，直接更新给弹幕配置表");
        }
        DanmuSPUtil.getInstance().setAlpha(mInfo.getAlpha());
    }

    @Override
    protected void notifyVSChanged(boolean b) {
        if (mDanmakuView != null) {
            mDanmakuView.notifyVideoSpeedChanged(b);
        }
    }

    @Override
    protected void resetFirstTime(boolean isFirstTime) {
        // These setters forward to the view and do nothing while no view exists.
        if(mDanmakuView != null) mDanmakuView.resetFTFlags(isFirstTime);
    }

    /**
     *
     * @param position 当前播放时间位置
     */
    @Override
    protected void recordPosition(long position) {
        if(mDanmakuView != null) mDanmakuView.recordDanmuPosition(position);
    }

    @Override
    protected void setFilterPosition(long filterPosition) {
        if (mDanmakuView != null) {
            mDanmakuView.setDanmuFilterTime(filterPosition);
        }
    }

    private void test() {
        // Writes a fixed set of values into DanmuSPUtil; with them, createDanmakuContext's
        // settings branch would set transparency 193/255, about 0.76.
        DanmuSPUtil.getInstance().setAlpha(193);
        DanmuSPUtil.getInstance().setBlockArea(true);
        DanmuSPUtil.getInstance().setDensity(30);
        DanmuSPUtil.getInstance().setDuration(10000);
        DanmuSPUtil.getInstance().setFilterColorText(true);
        DanmuSPUtil.getInstance().setFilterEmoji(true);
        DanmuSPUtil.getInstance().setFont(26);
    }

}
