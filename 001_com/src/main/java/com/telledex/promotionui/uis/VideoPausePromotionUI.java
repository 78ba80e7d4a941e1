/*
 * Shows a full-screen promotion over paused video. An image is picked from a cache directory
 * chosen by the current video source, or a save-worry tip is shown instead.
 * onPausePromotionShowChanged, bound to the "pause_promotion_show" property, either hides the
 * overlay or starts a show. For a picture, the file is decoded on a background thread under mLock
 * while a delayed main-looper message waits, then reads the result and fades the overlay in.
 * Per-source static slot counters, advanced each time a picture is shown, rotate through the
 * slot-numbered files across pauses and across view instances. disableView unregisters the view
 * and drops the cached picture.
 */
package com.telledex.promotionui.uis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telledex.mediacenter.R;
import com.telledex.promotionui.EmbeddedPromotionUI;
import com.telledex.superplayer.PlayerPropStaticAccesser;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.SharePrefereceUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class VideoPausePromotionUI extends EmbeddedPromotionUI {
    /**
     * Last shown slot per source directory ("images", "airplay", "dlna"); -1 means none yet, so
     * the first pick is the lowest slot above -1. They are written from the main thread in
     * showPromotionReally and from the loader thread when decoding fails.
     */
    private static volatile int sQiyiSlot = -1;
    private static volatile int sAirplaySlot = -1;
    private static volatile int sDlnaSlot = -1;

    public VideoPausePromotionUI(StateProperties prop) {
        super(prop);
    }

    @Override
    public String getKey() {
        return "pause";
    }

    @Override
    public View createView(Context context) {
        // Each view registers itself as an observer of the shared properties in init, so every
        // view created here must later go through disableView.
        return new PausePromotionView(context);
    }

    @Override
    public void disableView(View view) {
        // Views of any other type are ignored.
        if (view instanceof PausePromotionView) {
            ((PausePromotionView) view).disableUI();
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void destory() {
        super.destory();
    }

    /**
     * Inner (non-static) class, so it reaches the outer UI's getProp() and the shared static slot
     * counters.
     */
    private class PausePromotionView extends FrameLayout implements StateProperties.PropObserver {

        private static final String TAG = "PausePromotionView";

        private static final int MSG_SHOW_PROMOTION = 1;
        private static final int MSG_SHOW_SAVEWORRY = 2;
        private static final int MSG_CLEAN_NOTIFY = 3;

        private static final int SHOW_SAVEWORRY_DELAY = 1000;

        private static final String IMAGE_FILE_PREFIX = "PausePicture";

        private ImageView mPromotionView;
        private LinearLayout mSaveWorryLayout;

        private Animation mBackgroundAnima;
        private Animation mImageAnima;

        /**
         * mLoadTid is the OS thread id, written by the loader thread itself so
         * hastenBgPictureLoading can raise its priority. mLoadThread is non-null only while a load
         * is running.
         */
        private volatile int mLoadTid;
        private volatile Thread mLoadThread;

        /**
         * One candidate image file, with slot and sequence parsed from its name and the parent
         * directory name as its type. Equality is by file, so loadPicture can spot a repeat
         * choice.
         */
        private class Picture {

            private File mFile;

            private String mType;
            private int mSlot;
            private long mSequence;

            private Drawable mDrawable;

            public Picture(File file) {
                mFile = file;

                buildSlotAndSequence();
            }

            private void buildSlotAndSequence() {
                mType = "none";
                try {
                    // The parent directory name is what updateSlot matches on. If there is no
                    // parent, the NullPointerException leaves the type as "none", and no slot
                    // counter is then updated.
                    mType = mFile.getParentFile().getName();
                } catch (NullPointerException e) {
                }

                String name = mFile.getName();
                // Example: "PausePicture3_17.png" becomes "3_17.png", then "3_17", giving slot 3
                // and sequence 17. "PausePicture17.jpg" gives slot -1 and sequence 17.
                name = name.replace(IMAGE_FILE_PREFIX, "");
                int dot = name.lastIndexOf('.');
                if (dot >= 0) {
                    name = name.substring(0, dot);
                }
                String[] s = name.split("_");

                // name.xxx: sequence
                // slot_name.xxx: slot sequence
                mSlot = -1;
                mSequence = -1;
                // Three or more underscore-separated parts leave both values at -1. A part that is
                // not a number leaves only its own value at -1.
                switch (s.length) {
                    case 1:
                        try {
                            mSequence = Long.parseLong(s[0]);
                        } catch (NumberFormatException e) {
                        }
                        break;
                    case 2:
                        try {
                            mSlot = Integer.parseInt(s[0]);
                        } catch (NumberFormatException e) {
                        }
                        try {
                            mSequence = Long.parseLong(s[1]);
                        } catch (NumberFormatException e) {
                        }
                        break;
                }
            }

            // decoding is retried once before giving up
            public boolean buildDrawable() {
                Log.d(TAG, "decode image file: " + mFile.getAbsolutePath());
                Bitmap b = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                if (b == null) {
                    b = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                }
                if (b == null) {
                    return false;
                }
                // The drawable is kept until the next decode or reset, so a repeat choice needs no
                // second decode.
                mDrawable = new BitmapDrawable(getResources(), b);
                return true;
            }

            public int getSlot() {
                return mSlot;
            }

            public long getSequence() {
                return mSequence;
            }

            public String getType() {
                return mType;
            }

            public Drawable getDrawable() {
                return mDrawable;
            }

            public boolean equals(Object p) {
                if (p != null && p instanceof Picture) {
                    return mFile.equals(((Picture) p).mFile);
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                return mFile.hashCode();
            }

            public String toString() {
                return mFile.getName();
            }
        }

        /**
         * Guards mPicture and makes loadPicture, resetPicture and getPicture exclusive. getPicture
         * on the main thread therefore waits for any load in progress.
         */
        private Object mLock = new Object();
        private Picture mPicture = null;

        public PausePromotionView(Context context) {
            super(context);

            init();
        }

        private void init() {
            mImageAnima = AnimationUtils.loadAnimation(getContext(), R.anim.pause_show_image);
            mBackgroundAnima = AnimationUtils.loadAnimation(getContext(), R.anim.pause_show_bg);

            inflate(getContext(), R.layout.promotion_video_pause, this);
            mPromotionView = (ImageView) findViewById(R.id.video_pause_promotion_image);
            mSaveWorryLayout = (LinearLayout) findViewById(R.id.video_pause_saveworry_layout);
            setBackgroundColor(getResources().getColor(R.color.pause_background_color));
            setVisibility(View.INVISIBLE);
            mPromotionView.setVisibility(View.INVISIBLE);
            mSaveWorryLayout.setVisibility(View.INVISIBLE);
            getProp().addObserver(this);
        }

        /**
         * Returns null when the directory is missing or holds no prefixed files. Otherwise the
         * list is sorted by ascending slot, with one picture per slot: the one with the highest
         * sequence. Trace for files 1_5, 1_7, 0_2: [1/5], then 1_7 replaces it giving [1/7], then
         * 0_2 is inserted before it giving [0/2, 1/7].
         */
        private ArrayList<Picture> buildCandidatePictures(File dir) {
            ArrayList<Picture> candidatePictures = null;
            if (dir != null && dir.exists()) {
                // Only the prefix is checked, so any extension passes here, and bad images fail
                // later in buildDrawable.
                File[] PictureFiles = dir.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith(IMAGE_FILE_PREFIX);
                    }

                });
                // listFiles returns null on an I/O error, which is handled like an empty
                // directory.
                if (PictureFiles != null && PictureFiles.length > 0) {
                    candidatePictures = new ArrayList<Picture>();
                    for (File f : PictureFiles) {
                        Picture p = new Picture(f);
                        int pos = 0;
                        while (pos < candidatePictures.size()) {
                            if (candidatePictures.get(pos).getSlot() < p.getSlot()) {
                                pos++;
                                continue;
                            } else {
                                // Same slot with a higher sequence replaces the entry. Same slot
                                // with an equal or lower sequence breaks without inserting, and
                                // the pos check below then skips the append too.
                                if (candidatePictures.get(pos).getSlot() == p.getSlot()
                                        && candidatePictures.get(pos).getSequence() < p.getSequence()) {
                                    candidatePictures.remove(pos);
                                } else if (candidatePictures.get(pos).getSlot() == p.getSlot()) {
                                    break;
                                }
                                candidatePictures.add(pos, p);
                                break;
                            }
                        }
                        // Reached only when the loop ran past every entry, meaning every existing
                        // slot is smaller, so the picture goes at the end.
                        if (pos >= candidatePictures.size()) {
                            candidatePictures.add(p);
                        }
                    }
                    // a picture without slot (-1) is dropped when others exist
                    if (candidatePictures.size() > 1 && candidatePictures.get(0).getSlot() == -1) {
                        candidatePictures.remove(0);
                    }
                } else {
                    Log.d(TAG, "'" + IMAGE_FILE_PREFIX +"*' file not found");
                }
            } else {
                Log.d(TAG, "picture dir not exist, path: " + (dir == null ? "null" : dir.getAbsolutePath()));
            }
            return candidatePictures;
        }

        /**
         * Chooses the first candidate whose slot is above the last shown slot, wrapping to the
         * first candidate when none is. With slots [0, 2, 5]: current 2 picks 5, current 5 wraps
         * to 0, current -1 picks 0.
         */
        private Picture findSuitablePicture(File dir) {
            int slot;
            if ("images".equals(dir.getName())) {
                slot = sQiyiSlot;
            } else if ("airplay".equals(dir.getName())) {
                slot = sAirplaySlot;
            } else if ("dlna".equals(dir.getName())) {
                slot = sDlnaSlot;
            } else {
                Log.d(TAG, "no suitable slot");
                return null;
            }
            ArrayList<Picture> candidatePictures = buildCandidatePictures(dir);
            if (candidatePictures == null || candidatePictures.size() <= 0) {
                return null;
            }

            Log.d(TAG, "candidate pictures:");
            for( Picture picture : candidatePictures) {
                Log.d(TAG, picture.toString());
            }
            Log.d(TAG, "current slot: " + slot);

            int i = 0;
            Picture picture = null;
            while (i < candidatePictures.size()) {
                picture = candidatePictures.get(i);
                if (picture.getSlot() > slot) {
                    break;
                }
                i++;
            }
            if (i >= candidatePictures.size()) {
                picture = candidatePictures.get(0);
            }
            return picture;
        }

        private void updateSlot(Picture p) {
            Log.d(TAG, "update " + p.getType() + " slot to " + p.getSlot());
            if ("images".equals(p.getType())) {
                sQiyiSlot = p.getSlot();
            } else if ("airplay".equals(p.getType())) {
                sAirplaySlot = p.getSlot();
            } else if ("dlna".equals(p.getType())) {
                sDlnaSlot = p.getSlot();
            }
        }

        /**
         * Decoding happens while the lock is held, so the main thread's getPicture blocks until it
         * ends. The slot is not advanced on success here; that waits until the picture is actually
         * shown.
         */
        private void loadPicture(String dirPath) {
            synchronized (mLock) {
                long start = SystemClock.uptimeMillis();
                Log.d(TAG, "load picture from " + dirPath);

                Picture suitablePicture = findSuitablePicture(new File(dirPath));
                if (suitablePicture == null) {
                    Log.d(TAG, "suitable picture not exist");
                    mPicture = null;
                } else {
                    Log.d(TAG, "choosed picture: " + suitablePicture);
                    // Reuses the drawable already decoded for the same file instead of decoding it
                    // again.
                    if (mPicture != null && mPicture.equals(suitablePicture)) {
                        Log.d(TAG, "picture not change");
                    } else {
                        if (!suitablePicture.buildDrawable()) {
                            Log.d(TAG, "picture cant be decoded");
                            mPicture = null;
                            updateSlot(suitablePicture); // if not update slot, the wrong picture will be loaded always
                        } else {
                            mPicture = suitablePicture;
                            Log.d(TAG, "picture load used: " + (SystemClock.uptimeMillis() - start) + "ms");
                        }
                    }
                }
            }
        }

        private void resetPicture() {
            synchronized (mLock) {
                mPicture = null;
            }
        }

        private Picture getPicture() {
            synchronized (mLock) {
                return mPicture;
            }
        }

        /**
         * Only one load runs at a time. A request made while a load is running is dropped, even if
         * it names another directory.
         */
        private void loadPictureInBg(final String dirPath) {
            if (mLoadThread != null) {
                Log.d(TAG, "already load pic in bg");
            } else {
                Log.d(TAG, "start load pic in bg");

                mLoadThread = new Thread() {

                    @Override
                    public void run() {
                        mLoadTid = Process.myTid();
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        loadPicture(dirPath);
                        // Clearing the field at the end lets the next show start a new load.
                        mLoadThread = null;
                    }

                };
                mLoadThread.start();
            }
        }

        /**
         * Called just before getPicture blocks on mLock, so a still-running background load gets
         * foreground priority and ends sooner.
         */
        private void hastenBgPictureLoading() {
            if (mLoadThread != null) {
                Process.setThreadPriority(mLoadTid, Process.THREAD_PRIORITY_FOREGROUND);
            }
        }

        /**
         * Runs on the main looper once the configured delay has passed. With no decoded picture,
         * the background still shows with an empty image.
         */
        private void showPromotionReally() {
            setDisplaying(true);
            hastenBgPictureLoading();

            Picture p = getPicture();
            if (p != null) {
                mPromotionView.setImageDrawable(p.getDrawable());
                // The rotation advances only when a picture really reaches the screen.
                updateSlot(p);
            } else {
                mPromotionView.setImageDrawable(null);
            }
            setVisibility(View.VISIBLE);
            startAnimation(mBackgroundAnima);
            mPromotionView.setVisibility(View.VISIBLE);
            mPromotionView.startAnimation(mImageAnima);
        }

        /**
         * Loading starts at once, so decoding overlaps the display delay. Removing both pending
         * messages means only the latest show request fires.
         */
        private void showPromotion() {
            final String TVOS_MultiScreen = "/TVOS_MultiScreen/";
            // Only an explicit "0" turns pictures off; any other value, including null, leaves
            // them on.
            boolean enable = !"0".equals(SharePrefereceUtil.getInstance().getPicSwitch());
            Log.d(TAG, "show, enable pic: " + enable);
            if (enable) {
                // Source 0 maps to "dlna" and 6 to "airplay". Any other value, including the
                // default 9 when the property is unset, uses "images", which findSuitablePicture
                // pairs with sQiyiSlot.
                int videoSource = PlayerPropStaticAccesser.getProp().getInt("v_source", 9);
                String path;
                switch (videoSource) {
                    case 0:
                        path = getContext().getCacheDir().getAbsolutePath() + TVOS_MultiScreen + "cloud/images/dlna";
                        break;
                    case 6:
                        path = getContext().getCacheDir().getAbsolutePath() + TVOS_MultiScreen + "cloud/images/airplay";
                        break;
                    default:
                        path = getContext().getCacheDir().getAbsolutePath() + TVOS_MultiScreen + "cloud/images";
                        break;
                }
                loadPictureInBg(path);
                // The stored delay is in seconds; for example, 3 becomes a 3000 ms message delay.
                int delay = SharePrefereceUtil.getInstance().getCloudPicDelay() * 1000;
                mHandler.removeMessages(MSG_SHOW_PROMOTION);
                mHandler.removeMessages(MSG_SHOW_SAVEWORRY);
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROMOTION, delay);
            }
        }

        private void showSaveWorryReally() {
            setDisplaying(true);
            setVisibility(View.VISIBLE);
            startAnimation(mBackgroundAnima);
            mSaveWorryLayout.setVisibility(View.VISIBLE);
            mSaveWorryLayout.startAnimation(mImageAnima);
        }


        /**
         * PromotionUIPreference.showSaveWorryPause is called at scheduling time, so it runs even
         * if hide cancels the message within SHOW_SAVEWORRY_DELAY.
         */
        private void showSaveWorry() {
            Log.d(TAG, "showSaveWorryPause");
            PromotionUIPreference.getInstance().showSaveWorryPause();
            mHandler.removeMessages(MSG_SHOW_PROMOTION);
            mHandler.removeMessages(MSG_SHOW_SAVEWORRY);
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_SAVEWORRY, SHOW_SAVEWORRY_DELAY);
        }

        /**
         * Cancels only the two show messages. A pending MSG_CLEAN_NOTIFY still fires, and the
         * cached picture is kept for the next pause.
         */
        private void hide() {
            setDisplaying(false);
            mHandler.removeMessages(MSG_SHOW_PROMOTION);
            mHandler.removeMessages(MSG_SHOW_SAVEWORRY);
            clearAnimation();
            setVisibility(View.INVISIBLE);
            mPromotionView.clearAnimation();
            mPromotionView.setVisibility(View.INVISIBLE);
            mSaveWorryLayout.clearAnimation();
            mSaveWorryLayout.setVisibility(View.INVISIBLE);
        }

        /**
         * The tip needs all of these: the Letv pause tip setting "1"; an app-remote user setting
         * that is not "true", and either is "false" or has getAppRemote false; provider "letv" or
         * "letvsport"; and is_qimo_pause false. That property defaults to true, so when it is
         * unset no tip is shown. The final decision is left to PromotionUIPreference.
         */
        private boolean needShowSaveWorry() {
            boolean needShowSaveWorry = false;
            if ("1".equals(SharePrefereceUtil.getInstance().getLetvPauseTip())) {
                String appRemote = SharePrefereceUtil.getInstance().getUserSetAppRemote();
                if (!"true".equals(appRemote)) {
                    if ("false".equals(appRemote) || !SharePrefereceUtil.getInstance().getAppRemote()) {
                        String videoProvider = PlayerPropStaticAccesser.getProp().getString("v_provider", null);
                        //only letv should show save worry tip
                        if ("letv".equals(videoProvider) || "letvsport".equals(videoProvider)) {
                            //not qimo
                            if (!getProp().getBoolean("is_qimo_pause", true)) {
                                needShowSaveWorry = PromotionUIPreference.getInstance().canShowSaveWorryPause();
                            }
                        }
                    }
                }
            }
            return needShowSaveWorry;
        }

        /**
         * Publishes the state on the shared properties: "2" when the tip is shown, and "" 30
         * seconds later.
         */
        private void notifySaveWrongState(String state) {
            getProp().set("promotion_change", state);
        }

        /**
         * Declared before mHandler because field initializers run in order. Swapping them would
         * hand the Handler a null callback.
         */
        private Handler.Callback mCallback = new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    boolean ret = true;
                    switch (msg.what) {
                        case MSG_SHOW_PROMOTION:
                            showPromotionReally();
                            break;
                        case MSG_SHOW_SAVEWORRY:
                            showSaveWorryReally();
                            notifySaveWrongState("2");
                            // The clear is scheduled only after the tip is actually shown, and
                            // hide does not cancel it.
                            mHandler.sendEmptyMessageDelayed(MSG_CLEAN_NOTIFY, 30 * 1000);
                            break;
                        case MSG_CLEAN_NOTIFY:
                            notifySaveWrongState("");
                            break;
                        default:
                            // Returning false lets the Handler treat unknown messages itself.
                            ret = false;
                            break;
                    }
                    return ret;
                }

            };

        /**
         * Bound to the main looper, so every show and notify step runs on the UI thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);

        /**
         * True picks either the save-worry tip or a picture; false hides the overlay and cancels
         * pending shows.
         */
        @BindProp("pause_promotion_show")
        public void onPausePromotionShowChanged(boolean show) {
            if (show) {
                if (needShowSaveWorry()) {
                    showSaveWorry();
                } else {
                    showPromotion();
                }
            } else {
                hide();
            }
        }

        /**
         * The observer is removed first so no property change can re-show the overlay during
         * teardown. Dropping the picture lets its drawable go.
         */
        public void disableUI() {
            getProp().removeObserver(this);
            hide();
            resetPicture();
        }

    }
}
