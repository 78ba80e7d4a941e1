/*
 * Runs a background check-and-redeem sequence for a video coupon. When started with media info, a
 * main user and a backup user, a worker thread asks LandeRelClient whether the main user holds
 * coupons and reports a two-minute countdown. It then checks whether the backup user is already
 * authorized for the media and, if not, spends one of the main user's coupons. The Callback
 * receives, in order, the query result, countdown ticks, the use result and, after a successful
 * use, a restart request. Cancelling or restarting works by replacing mThread: the worker checks
 * that it is still the current thread before each step and quits otherwise.
 */
package com.telledex.superplayer.video;

import android.util.Log;

import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.pushscreen.qimo.util.QimoInfo;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.qimo.info.QimoAlbumInfo;
import com.telledex.multiscreen.qimo.info.QimoAuthInfo;
import com.telledex.multiscreen.qimo.info.QimoLiveAuthInfo;
import com.telledex.multiscreen.qimo.info.UseVodCouponInfo;
import com.telledex.multiscreen.qimo.info.VodCouponInfo;
import com.telledex.simpleplayer.UserInfo;

import master.flame.danmaku.danmaku.util.SystemClock;

public class LandeRelCouponUtil {

    private static final String TAG = "LandeRelCouponUtil";

    /**
     * An albumId ending in either suffix takes the live-authority query in checkBackupUserUsage
     * instead of the album-authority query.
     */
    private static final String LIVE_CHANNEL = "22";
    private static final String LIVE_EPISODE = "23";

    /**
     * Both are counted in one-second sleeps: 120 ticks before the backup check, and 5 after a
     * successful use before onRestartVideo.
     */
    private static final int COUNT_DOWN = 2 * 60;
    private static final int RESTART_DELAY = 5;

    public enum UseCouponResult {
        USE_SUCCESS, // 使用成功
        USE_FAIL, // 使用失败（请重试）
        NO_NEED, // 不需要使用（已经在“子账号”播放）
    }

    /**
     * Every method here is called on the worker thread started by startAutoUse, despite the UI
     * callback notes, so a receiver that touches views must post to its own thread.
     */
    public interface Callback {

        void onQueryCouponResult(boolean haveCoupon);

        void onCountDown(int seconds);

        void onUseCoupon(UseCouponResult result);

        void onRestartVideo();
    }

    private Callback mCallback;
    private volatile UserInfo mMainUser;
    private volatile UserInfo mBackupUser;
    private boolean mNeedAutoUse;
    private volatile MediaInfo.QiyiInfo mQiyiInfo;
    private volatile boolean mPaused;
    /**
     * Identity token of the current worker; startAutoUse replaces it and cancelAutoUse nulls it,
     * so any older worker sees a mismatch at its next check and stops.
     */
    private volatile Thread mThread;
    /**
     * Set on the worker once a coupon use succeeds, before the five-second delay starts, and
     * cleared only by the next startAutoUse; needRestartVideo reads it.
     */
    private boolean mNeedRestart;

    public void setCallback(Callback callback) {
        Log.d(TAG, "setCallback");
        mCallback = callback;
    }

    public void setMainUser(UserInfo userInfo) {
        Log.d(TAG, "setMainUser: " + userInfo);
        mMainUser = userInfo;
    }

    public void setBackupUser(UserInfo userInfo) {
        Log.d(TAG, "setBackupUser: " + userInfo);
        mBackupUser = userInfo;
    }

    public void setNeedAutoUse(boolean needAutoUse) {
        Log.d(TAG, "setNeedAutoUse: " + needAutoUse);
        mNeedAutoUse = needAutoUse;
    }

    public void startAutoUse(MediaInfo.QiyiInfo qiyiInfo) {
        Log.d(TAG, "startAutoUse: " + qiyiInfo);
        // If any precondition fails nothing changes, so a worker that is already running keeps
        // going.
        if (mNeedAutoUse && qiyiInfo != null && mMainUser != null && mBackupUser != null) {
            // Invalidating the previous worker first means only the new thread passes the identity
            // checks.
            cancelAutoUse();
            mQiyiInfo = qiyiInfo;
            mPaused = false;
            mNeedRestart = false;
            mThread = new Thread() {
                @Override
                public void run() {
                    autoUseInternal();
                }
            };
            mThread.start();
        }
    }

    public void pause() {
        Log.d(TAG, "pause");
        mPaused = true;
    }

    public void resume() {
        Log.d(TAG, "resume");
        mPaused = false;
    }

    public void cancelAutoUse() {
        Log.d(TAG, "cancelAutoUse");
        mQiyiInfo = null;
        // The worker is not interrupted; it sees the cleared token at its next check, which during
        // a countdown comes after the current one-second sleep.
        mThread = null;
        mPaused = false;
    }

    public boolean needRestartVideo() {
        return mNeedRestart;
    }

    private void autoUseInternal() {
        // The identity check is repeated after every blocking network call or sleep, because
        // cancelAutoUse or a new startAutoUse may have run in the meantime.
        if (mThread == Thread.currentThread()) {
            boolean checkMainUser = checkMainUserCoupon();
            Log.d(TAG, "canAutoUse: " + checkMainUser);

            if (mThread == Thread.currentThread()) {
                // UI callback
                if (mCallback != null) {
                    mCallback.onQueryCouponResult(checkMainUser);
                }

                if (checkMainUser && mThread == Thread.currentThread()) {
                    // Unpaused, the loop reports 120, 119, ..., 1 with a one-second sleep after
                    // each, then the explicit 0 below, about 120 seconds in all.
                    int count = COUNT_DOWN;
                    do {
                        // While paused the loop still sleeps but neither reports nor decrements,
                        // so paused time stretches the countdown.
                        if (!mPaused) {
                            // UI callback
                            if (mCallback != null) {
                                mCallback.onCountDown(count);
                            }
                            Log.d(TAG, "count down: " + count);
                            --count;
                        }

                        SystemClock.sleep(1000);
                        if (mThread != Thread.currentThread()) {
                            return;
                        }
                    } while (count > 0);

                    // UI callback
                    if (mCallback != null) {
                        mCallback.onCountDown(0);
                    }
                    Log.d(TAG, "count down: " + 0);

                    if (mThread == Thread.currentThread()) {
                        // A true result means the backup user can already play the media, so no
                        // coupon is spent and NO_NEED is reported.
                        boolean alreadyUsed = checkBackupUserUsage();
                        Log.d(TAG, "alreadyUsed: " + alreadyUsed);

                        if (mThread == Thread.currentThread()) {
                            if (alreadyUsed) {
                                // UI callback
                                if (mCallback != null) {
                                    mCallback.onUseCoupon(UseCouponResult.NO_NEED);
                                }
                            } else {
                                if (mThread == Thread.currentThread()) {
                                    boolean useResult = useMainUserCoupon();
                                    Log.d(TAG, "useResult: " + useResult);

                                    if (mThread == Thread.currentThread()) {
                                        // UI callback
                                        if (mCallback != null) {
                                            mCallback.onUseCoupon(useResult ? UseCouponResult.USE_SUCCESS
                                                    : UseCouponResult.USE_FAIL);
                                        }

                                        // Only a successful use schedules the restart; USE_FAIL
                                        // ends the worker with mNeedRestart still false.
                                        if (mThread == Thread.currentThread() && useResult) {
                                            mNeedRestart = true;

                                            // Five rounds of decrement-then-sleep give about five
                                            // seconds before onRestartVideo, aborted if the worker
                                            // is replaced during any sleep.
                                            count = RESTART_DELAY;
                                            do {
                                                --count;

                                                SystemClock.sleep(1000);
                                                if (mThread != Thread.currentThread()) {
                                                    return;
                                                }
                                            } while (count > 0);

                                            // UI callback
                                            if (mCallback != null) {
                                                mCallback.onRestartVideo();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns true only for a non-null response whose code equals A00000 and whose data reports a
     * total above zero; a null response or data, another code or a total of 0 all give false.
     */
    private boolean checkMainUserCoupon() {
        Log.d(TAG, "checkMainUserCoupon");

        if (mQiyiInfo != null && mMainUser != null) {
            VodCouponInfo info = LandeRelClient.getVodCouponInfo(mMainUser.getPassportCookie(), "0");

            if (info != null && "A00000".equals(info.code) && info.data != null
                    && info.data.total > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Spends a coupon for mQiyiInfo.albumId with the main user's passport cookie; success is
     * judged only by the response code, matched the same way as in checkMainUserCoupon.
     */
    private boolean useMainUserCoupon() {
        Log.d(TAG, "useMainUserCoupon");

        if (mQiyiInfo != null && mMainUser != null) {
            UseVodCouponInfo info = LandeRelClient.useVodCoupon(mMainUser.getPassportCookie(),
                    mQiyiInfo.albumId);

            if (info != null && "A00000".equals(info.code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the query by the albumId suffix: live ids go to getLiveAuthorityInfo with the backup
     * cookie, others build an album request; in both branches a false result lets the main user's
     * coupon be used.
     */
    private boolean checkBackupUserUsage() {
        Log.d(TAG, "checkBackupUserUsage");

        if (mQiyiInfo != null && mBackupUser != null) {
            QimoInfo qimoInfo = new QimoInfo();

            if (String.valueOf(mQiyiInfo.albumId).endsWith(LIVE_CHANNEL)
                    || String.valueOf(mQiyiInfo.albumId).endsWith(LIVE_EPISODE)) {
                QimoLiveAuthInfo authInfo = LandeRelClient.getLiveAuthorityInfo(mQiyiInfo.albumId,
                        mBackupUser.getPassportCookie());

                if (authInfo != null && "A00000".equals(authInfo.code)) {
                    return true;
                }
            } else {
                // This path needs a numeric albumId, since Long.parseLong throws
                // NumberFormatException otherwise; the request carries the vid, the uuid as key
                // and the backup cookie as auth.
                QimoAlbumInfo albumInfo = new QimoAlbumInfo();
                albumInfo.data = new QimoAlbumInfo.AlbumInfo();
                albumInfo.data.vid = mQiyiInfo.vId;
                albumInfo.data.albumId = Long.parseLong(mQiyiInfo.albumId);
                QimoInfo.Value value = new QimoInfo.Value();
                value.key = mQiyiInfo.uuid;
                value.auth = mBackupUser.getPassportCookie();
                com.telledex.multiscreen.qimo.info.UserInfo userInfo = new com.telledex.multiscreen.qimo.info.UserInfo();
                userInfo.data = new com.telledex.multiscreen.qimo.info.UserInfo.Data();
                userInfo.data.userinfo = new com.telledex.multiscreen.qimo.info.UserInfo.Userinfo();
                userInfo.data.userinfo.uid = mBackupUser.getPassportId();

                QimoAuthInfo info = LandeRelClient.getAuthorityInfo(albumInfo, value, null);

                // Besides the code check, data.prv must equal "0" for a true result.
                if (info != null && "A00000".equals(info.code) && "0".equals(info.data.prv)) {
                    return true;
                }
            }
        }

        return false;
    }

}
