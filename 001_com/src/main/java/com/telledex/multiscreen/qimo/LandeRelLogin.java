/*
 * Runs a QR-code login on its own looper thread. loginQR stores the width and callback, quits the
 * previous thread's looper, and starts a new thread. That thread prepares a Looper and binds
 * mHandler to it, then calls loginQRThread. loginQRThread fetches a token, renders the login URL
 * as a bitmap, hands the bitmap to the callback, and posts a 2-second poll and a 60-second expiry
 * on mHandler. A successful poll, the expiry or a failed token fetch quits the looper, which ends
 * the thread. mLock and mTid keep an overtaken thread from publishing its bitmap or scheduling
 * polls.
 */
package com.telledex.multiscreen.qimo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.telledex.multiscreen.qimo.info.LoginInfo;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.MLog;
import com.telledex.utils.QRCodeUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * login management, support login by QR
 * that's the only login supported, just for simple
 *
 */
public class LandeRelLogin {
    private String TAG = "LandeRelLogin";

    /**
     * Token from the last getQRLoginToken call; the poll reads its token on every check.
     */
    private LoginInfo.QRLoginTokenInfo mQRToken;
    private LoginInfo.IsTokenLoginInfo mIsTokenLogin;

    private Handler mHandler;
    private LoginCallback mLoginCallback;

    /**
     * Expiry task; built once and reused by every later login thread.
     */
    private Runnable mQRLoginCallback;
    private Runnable mQRLoginCheck;

    private Thread mLoginQRThread;
    /**
     * Looper of the newest login thread; loginQR quits it so the old thread's pending poll and
     * expiry never run.
     */
    private Looper mLoginQRThreadLooper;

    private int mWidth;

    private ReentrantLock mLock;
    /**
     * Id of the most recently started login thread, written without the lock at thread start and
     * compared after the bitmap is built.
     */
    private long mTid;

    public interface LoginCallback {
        void onQRBitmapUpdate(Bitmap bitmap);
        void onQRLoginSuccess(String authCookie);
        void onQRTokenExpired();
    }

    public LandeRelLogin() {
        mLock = new ReentrantLock();
    }

    public void resetLoginQRThread() {
        MLog.d(TAG, "resetLoginQRTread");
        if (mLoginQRThread != null) {
            // Interrupting makes a thread blocked in lockInterruptibly leave at once. The new
            // thread is only created here; loginQR starts it.
            mLoginQRThread.interrupt();
        }
        mLoginQRThread = new Thread() {
            public void run() {
                super.run();
                // The Looper must be prepared before new Handler() binds to it. loginQRThread runs
                // before loop(), so its posts only execute once loop() starts.
                Looper.prepare();
                mLoginQRThreadLooper = Looper.myLooper();
                mHandler = new Handler();
                loginQRThread();
                Looper.loop();
            }
        };
    }

    /*
     * try login by QR
     *
     * @param width, the width of QR bitmap
     * @param callback, callback for user to refresh login page
     *
     */
    public void loginQR(int width, LoginCallback callback){
        MLog.d(TAG, "try login by QR");
        mWidth = width;
        mLoginCallback = callback;

        // Quitting the old looper drops its queued poll and expiry tasks before a new attempt
        // begins.
        if (mLoginQRThreadLooper != null) {
            mLoginQRThreadLooper.quit();
        }

        resetLoginQRThread();
        mLoginQRThread.start();
    }

    /*
     * create an individual thread for login by QR, especially
     * for callback mechanism. announce that only one thread for
     * login by QR is at the same time.
     *
     */
    private void loginQRThread() {
        mTid = Thread.currentThread().getId();
        MLog.d(TAG, "start loginQRThread, tid = " + mTid);

        try {
            mLock.lockInterruptibly();
        } catch (InterruptedException e) {
            MLog.d(TAG, "Lock interrupted, exit current thread, tid = " + Thread.currentThread().getId());
            Thread.currentThread().interrupt();
            return;
        }

        // The runnables read mHandler at run time, so they always post to the newest thread's
        // handler; stale pending copies are removed first.
        if (mQRLoginCallback != null) {
            mHandler.removeCallbacks(mQRLoginCallback);
        } else {
            mQRLoginCallback = new Runnable() {
                public void run() {
                    mHandler.removeCallbacks(mQRLoginCheck);
                    mHandler.getLooper().quit();
                    mLoginCallback.onQRTokenExpired();
                }
            };
        }

        if (mQRLoginCheck!= null) {
            mHandler.removeCallbacks(mQRLoginCheck);
        } else {
            mQRLoginCheck = new Runnable() {
                @Override
                public void run() {
                    // Asks the server whether the token has been used, passing the device id. On
                    // the success code it stops polling, ends the loop and reports the auth
                    // cookie; otherwise it reposts itself 2000 ms later until expiry.
                    mIsTokenLogin = LandeRelClient.getIsTokenLogin(mQRToken.data.token, CommonUtil.getDeviceId());
                    if (mIsTokenLogin != null && "A00000".equals(mIsTokenLogin.code)) {
                        mHandler.removeCallbacks(mQRLoginCheck);
                        mHandler.getLooper().quit();
                        mLoginCallback.onQRLoginSuccess(mIsTokenLogin.data.authcookie);
                    } else {
                        mHandler.postDelayed(mQRLoginCheck, 2000);
                    }
                }
            };
        }

        mQRToken = LandeRelClient.getQRLoginToken();
        // On failure the callback hears nothing; quitting before loop() makes loop() return at
        // once, so the thread exits.
        if (mQRToken == null) {
            MLog.d(TAG, "get QR login token failed, tid = " + Thread.currentThread().getId());
            mLock.unlock();
            mHandler.getLooper().quit();
            return;
        }
        String agentType = "190";
        String ptid = "06022001010000000000";
        String qrCodeUrl = Config.getPassportServer() + "/apis/qrcode/token_login.action?" +
                "token=" + mQRToken.data.token + "&agenttype=" + agentType + "&ptid=" + ptid;

        Bitmap qrBitmap = QRCodeUtils.createQRImage(qrCodeUrl, mWidth, mWidth);
        MLog.d(TAG, "verify ThreadID, tid = " + Thread.currentThread().getId());

        // A newer thread overwrote mTid, so this one releases the lock without publishing its
        // bitmap.
        if (mTid != Thread.currentThread().getId()) {
            mLock.unlock();
            return;
        }

        mLoginCallback.onQRBitmapUpdate(qrBitmap);

        // 60000 ms expiry against a 2000 ms poll interval allows roughly 30 checks per token.
        mHandler.postDelayed(mQRLoginCallback, 60 * 1000);
        mHandler.postDelayed(mQRLoginCheck, 2000);

        mLock.unlock();
    }

    /*
     * refresh mechanism, API available to user: refreshes the QR Bitmap
     * and re-checks QR login with the last width and callback
     *
     * @param login, not used
     *
     */
    public void continueLoginQR(boolean login) {
        // Starts the whole flow again with a fresh token, using the stored width and callback.
        loginQR(mWidth, mLoginCallback);
    }
}
