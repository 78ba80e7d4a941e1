/*
 * Takes screenshots through a single shared instance with one worker thread. Each capture runs the
 * shell screencap command and writes the image to one fixed JPEG path on external storage. It then
 * registers the file with SimpleHttpServerProxy and shows a ScreenshotWindow preview on the main
 * thread. Before each capture, queued work is dropped and the previous preview and served content
 * are cleared. Callers read the result as a session#uri string, where the session is whatever
 * updateSession last set.
 */
package com.telledex.mediacenter.screenshot;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.server.SimpleHttpServerProxy;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.ShellUtil;

import java.io.File;

public class ScreenshotCapturer {

    private static final String SCREENSHOT_SUFFIX = "jpg";

    private static final String TAG = "ScreenshotCapturer";

    /**
     * Created lazily; getSingleton is synchronized, so concurrent first calls still create only
     * one instance.
     */
    private static ScreenshotCapturer mCapturer = null;
    /**
     * The same path is reused for every capture, so each capture overwrites the previous file.
     */
    private String  screenshotSavePath = null;
    private Screenshot screenshot = null;
    private String session = null;
    private SoundPool mSoundPool = null;
    private Handler mWorkHandler = null;
    private Handler mUIHandler = null;
    private ScreenshotWindow mScreenshotWindow = null;

    public static synchronized ScreenshotCapturer getSingleton() {
        if (null == mCapturer) {
            mCapturer = new ScreenshotCapturer();
        }
        return mCapturer;
    }

    private ScreenshotCapturer() {
        screenshotSavePath = Environment.getExternalStorageDirectory()
                + File.separator + "screenshot." + SCREENSHOT_SUFFIX;
        // The thread is started once for the instance's lifetime, and captures run one at a time
        // on it.
        HandlerThread hd = new HandlerThread("screencap");
        hd.start();
        mWorkHandler = new Handler(hd.getLooper());
        mUIHandler = new Handler(Looper.getMainLooper());
    }


    public void capture() {
    	// Drops captures that are queued but not yet started, so several rapid calls leave at most
    	// one pending capture.
    	mWorkHandler.removeCallbacksAndMessages(null);
		mWorkHandler.post(new Runnable() {
			
			@Override
			public void run() {
		        // Reset runs first so the previous URI is removed from the server before the new
		        // file is added.
		        reset();
			    doCapture();
            }
		});
   }

    private void doCapture() {
        long st = System.currentTimeMillis();
        // The shutter sound is skipped while the earphone special mode is on.
        if (false == MediaCenterStateMachine.getInstance().isSpecialModeOn(
                MediaCenterStateMachine.SpecialMode.EARPHONEMODE)) {
            playSoundEffect();
            Log.d(TAG, "playSoundEffect take time: " + (System.currentTimeMillis() - st));
        }

        st = System.currentTimeMillis();
        ShellUtil.CommandResult cr = ShellUtil.execCommand("screencap -j "
                + screenshotSavePath, false);
        Log.d(TAG, "screenshot take time: " + (System.currentTimeMillis() - st));
        Log.i(TAG, cr.toString());
        // An exit code of 0 counts as success. On failure, CAPTURE_SCREEN_FINISH is sent here; on
        // success, the preview window sends it after its animation.
        if (0 == cr.result) {
            File f = new File(screenshotSavePath);
            String uri = SimpleHttpServerProxy.getInstance().addFileContent(f,
                    SCREENSHOT_SUFFIX, this);
            // Records the session as it is at capture time; a later updateSession does not change
            // this Screenshot.
            screenshot = new Screenshot(session, uri);
            showPreview();
        } else {
            MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.CAPTURE_SCREEN_FINISH);
        }
    }

    /**
     * Example: with no screenshot and session "abc" the result is "abc#"; with no screenshot and
     * an empty or null session it is ""; otherwise it is the Screenshot's session#uri.
     */
    public String getScreenshot() {
        return null == screenshot ? (TextUtils.isEmpty(session) ? ""
                : session + "#") : screenshot.toString();
    }

    public String getScreenshotPath() {
        return screenshotSavePath;
    }

    /**
     * Any earlier pool is released and a new one built on every call; the sample plays from the
     * load-complete listener, once loading has finished.
     */
    private void playSoundEffect() {
        if (null != mSoundPool) {
            mSoundPool.release();
            mSoundPool = null;
        }

        mSoundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        mSoundPool
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId,
                            int status) {
                        Log.i(TAG, "sound loaded, status: " + status);
                        int streamId = mSoundPool.play(sampleId, 1, 1, 1, 0, 1);
                        Log.d(TAG, "play stream id " + streamId);
                    }
                });
        mSoundPool.load(ContextUtil.getContext(),
                R.raw.screenshot, 1);
    }

    public void updateSession(String session) {
        this.session = session;
    }

    /**
     * A new window is created on the main thread for each capture, replacing the field's previous
     * reference.
     */
    private void showPreview() {
        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                mScreenshotWindow = new ScreenshotWindow(ContextUtil.getContext());
                mScreenshotWindow.show();
            }
        });
    }

    /**
     * The old window's reset is posted to the main thread rather than called here, since this runs
     * on the worker thread.
     */
    private void reset() {
        if (mScreenshotWindow != null) {
            mUIHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    mScreenshotWindow.reset();
                    
                }
            });
        }
        if (null != screenshot) {
            SimpleHttpServerProxy.getInstance().removeContent(screenshot.uri);
        }
        screenshot = null;
    }

    /**
     * Pairs a session with a served URI; toString joins them with "#", and a null session is
     * written as the text "null".
     */
    public class Screenshot {

        private String session = null;
        private String uri = null;

        public Screenshot(String session, String uri) {
            this.session = session;
            this.uri = uri;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(session).append("#").append(uri);
            return sb.toString();
        }

    }

}
