/*
 * Runs a background over-the-air update flow as a started Android service. Start commands and
 * broadcasts become messages for a five-state machine (idle, check, double-check, download,
 * install) that runs on its own handler. A check tries a RomUpdate first, then a ModemUpdate when
 * mobile data is supported or else an McUpdate, and a found update passes through the double-check
 * before download and install. The current AbstractUpdate in mUpdate is shared by the states, the
 * UpdateListener callbacks, the download listener and helper threads, and callbacks from any other
 * update object are ignored. Progress and results leave as broadcasts, and after five quiet
 * minutes in idle the machine halts and the process exits.
 */
package com.telledex.miscservice.ota;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.miscutil.State;
import com.android.miscutil.StateMachine;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.ota.OTAUpdateDetail;
import com.telledex.tvguotools.download.DownloadManager;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.IOException;

/**
 * onCreate must run before any start command or broadcast is handled, because every entry point
 * posts to mStateMachine.
 */
public class OTAService extends Service {
    private static final String TAG = CommonUtils.getTag("OTAService");
    private static final long SECOND = 1000;
    public static final long MINIUTE = 60 * SECOND;
    /**
     * Delay before a failed download is retried from idle: 5 minutes (300000 ms) normally, or 5
     * seconds (5000 ms) whenever the sys.ota.retry.test property holds any non-empty value.
     */
    private static final long RETRY_SPACE = TextUtils.isEmpty(SystemProperties.get("sys.ota.retry.test")) ? 5 * MINIUTE : 5 * SECOND;
    // conditional
    // State Transform
    private static final int MSG_CHECK_ROOM = 1001;
    private static final int MSG_DOWNLOAD_RETRY = 1002;
    private static final int MSG_IDLE_EXIT = 1003;
    private static final int MSG_RESUME_LAST = 1004;

    // unconditional, mostly sent by statemachine
    private static final int MSG_CHECK_APK = 2001;
    /**
     * Results of one check step, sent by UpdateListener and handled by CheckState or
     * DoubleCheckState; CHECK_MODEM and CHECK_APK move the check on to the next update type.
     */
    private static final int MSG_CHECK_END = 2002;
    private static final int MSG_CHECK_FAILED = 2003;
    private static final int MSG_CHECK_SUCESS = 2004;
    private static final int MSG_CHECK_MODEM = 2005;

    /**
     * Download control; RESUME_FULL and RESUME_LIMIT also make IdleState resume a held download,
     * and DOWNLOAD_FINISH carries 1 in arg1 for success and 0 for an error.
     */
    private static final int MSG_RESUME_FULL = 3001;
    private static final int MSG_RESUME_LIMIT = 3002;
    private static final int MSG_PAUSE_DOWNLOAD = 3003;
    private static final int MSG_CANCEL_DOWNLOAD = 3004;
    private static final int MSG_DOWNLOAD_FINISH = 3005;

    /**
     * InstallState handles OTA_FINISH (arg1 1 for success, 0 for failure), APK_INSTALLED,
     * MODEM_INSTALLED and INSTALL_TIMEOUT.
     */
    private static final int MSG_OTA_FINISH = 4001;
    private static final int MSG_APK_INSTALL = 4002;
    private static final int MSG_APK_INSTALLED = 4003;
    private static final int MSG_CANCEL_INSTALL = 4004;
    private static final int MSG_MODEM_INSTALLED = 4005;
    private static final int MSG_INSTALL_TIMEOUT = 4006;

    /**
     * Handled in IdleState exactly like MSG_IDLE_EXIT.
     */
    private static final int MSG_CHECK_BULLET = 5001;

    /**
     * Cap passed to the download handler in speed-limited mode: 20 * 1024 = 20480; passing -1
     * removes the cap.
     */
    private static final long LIMIT_SPEED = 20 * 1024;

    public static final String ACTION_OTA_PROGRESS = "com.telledex.progress";
    public static final String ACTION_OTA_FINISH = "com.telledex.ota.complete";

    private OTAStateMachine mStateMachine;
    private OTAReceiver mOTAReceiver;
    /**
     * Set by any pause and by a limited resume, and cleared only by a full-speed resume. While it
     * is true and the mode is not speed limited, download() starts nothing, and an McUpdate is
     * neither downloaded nor installed.
     */
    private boolean mInVideoPlay;
    /**
     * Taken from the "maunal" extra of a check request; any pause or limited resume clears it. It
     * is passed along in progress broadcasts and install polling.
     */
    private boolean mUserMaunnal;
    /**
     * Update currently being checked, downloaded or installed, or null when nothing is in
     * progress; every callback compares against this reference to drop stale results.
     */
    private AbstractUpdate mUpdate = null;
    /**
     * Mode from the last pause or resume broadcast; download() reads it to pick the speed cap.
     */
    private boolean mSpeedLimit = false;
    /**
     * Rom detail found by a background bullet check; CheckState falls back to it when its own rom
     * check fails.
     */
    private OTAUpdateDetail mDetailRom;
    /**
     * Nothing clears this flag, so once set, every later progress broadcast and install poll
     * forces isBulletbox to "0".
     */
    private boolean mEverPaused = false; //tag for pause

    private AbstractUpdate.IUpdateResult mUpdateListener = new UpdateListener();
    /**
     * Non-null while checkBullet's background check runs; IdleState postpones exiting for as long
     * as it stays set.
     */
    private Thread mCheckThread = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The machine must exist and be started before the receiver is registered, since received
        // broadcasts are forwarded to it.
        mStateMachine = new OTAStateMachine(TAG);
        mStateMachine.start();
        registerReceiver();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mOTAReceiver);
        // Drops pending delayed messages such as the idle exit or a download retry before the
        // machine's looper is quit.
        mStateMachine.getHandler().removeCallbacksAndMessages(null);
        mStateMachine.getHandler().getLooper().quit();
        mStateMachine = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // The reason extra picks the entry point: "check" starts a full check, "resume" reloads a
        // stored update and continues it, and "landerel" answers a bullet-box query. Any other
        // value does nothing.
        String reason = intent.getStringExtra("reason");
        Log.d(TAG, "on bind for " + reason);
        if ("check".equals(reason)) {
            mUserMaunnal = intent.getBooleanExtra("maunal", false);
            check();
        } else if ("resume".equals(reason)) {
            mStateMachine.sendMessage(MSG_RESUME_LAST);
        } else if ("landerel".equals(reason)) {
            checkBullet();
        }
        // START_NOT_STICKY means the system does not restart the service after the process dies;
        // work resumes only on the next explicit start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Only IdleState starts a check. DownloadState and InstallState defer the message, and
     * CheckState and DoubleCheckState do not handle it.
     */
    public void check() {
        mStateMachine.sendMessage(MSG_CHECK_ROOM);
    }

    /**
     * Answers a bullet query with a "com.bullet.check.res" broadcast: res is 1 when a rom update
     * is available, 0 when there is none, and -1 when the check failed.
     */
    private void notifyBulletResult(int result, String description, String version) {
        Intent intent = new Intent("com.bullet.check.res");
        intent.putExtra("res", result);
        intent.putExtra("desc", description);
        intent.putExtra("version", version);
        sendBroadcast(intent);
    }

    /**
     * Answers from the cheapest source first: the update already held, then the stored description
     * of a rom that is already applied, and only then a new RomUpdate check on a background
     * thread.
     */
    private void checkBullet() {
        String ver = SystemProperties.get("sys.rom.avail.version");
        AbstractUpdate u = mUpdate;
        Log.d(TAG, "checkBullet ver: " + ver + "," + u);
        if (u != null) {
            // A modem or app update in progress is answered with 0. A rom update that has a detail
            // is answered with that detail's description and version.
            if (!(u instanceof RomUpdate)) {
                notifyBulletResult(0, "", "");
                return;
            } else if (u.getDetail() != null){
                notifyBulletResult(1, u.getDetail().getDescription(), u.getDetail().orgfmt_version);
                return;
            }
        }

        // With a known available version, and the rom already applied or the updater's md5 check
        // reporting success, the saved updateinfo.txt in the misc directory supplies the
        // description. If that file is missing, a new check runs instead.
        if (!TextUtils.isEmpty(ver)
                && (OTAHelper.roomUpdated()
                || "success".equals(SystemProperties.get("sys.supdater.md5sum")))) {
            String p = CommonUtils.getMiscDir() + File.separator + "updateinfo.txt";
            if (new File(p).exists()) {
                notifyBulletResult(1, FileUtils.File2Str(p), ver);
                return;
            }
        }
        // syncCheckUpdate returns its result directly, so it runs on a new thread rather than on
        // the main thread that delivered the start command; the broadcast is sent from that
        // thread.
        mCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                OTAUpdateDetail detail = new RomUpdate().syncCheckUpdate();
                if (detail == null) {
                    notifyBulletResult(-1, "check fail", null);
                } else if (detail == OTAUpdateDetail.NOUPDATE) {
                    notifyBulletResult(0, "", "");
                } else {
                    notifyBulletResult(1, detail.getDescription(), detail.orgfmt_version);
                    // Kept for CheckState, which uses it when its own rom check fails.
                    mDetailRom = detail;
                }
                // Clearing the field lets the next idle exit message halt the machine.
                mCheckThread = null;
            }
        });
        mCheckThread.start();
    }

    /**
     * Both resume messages arrive 5 seconds later. In DownloadState they restart the handler with
     * or without the 20480 cap; in IdleState they try to resume a held download. A limited resume
     * still counts as video play.
     */
    public void resume(boolean speedLimit) {
        mSpeedLimit = speedLimit;
        if (speedLimit) {
            mInVideoPlay = true;
            mUserMaunnal = false;
            mStateMachine.sendMessageDelayed(MSG_RESUME_LIMIT, 5 * SECOND);
        } else {
            mInVideoPlay = false;
            mStateMachine.sendMessageDelayed(MSG_RESUME_FULL, 5 * SECOND);
        }
    }

    /**
     * The pause itself reaches the handler 5 seconds later, and only DownloadState acts on it.
     * mEverPaused stays true for the rest of the process.
     */
    public void pause(boolean speedLimit) {
        mSpeedLimit = speedLimit;
        mInVideoPlay = true;
        mUserMaunnal = false; //auto ota if user still not start it
        mStateMachine.sendMessageDelayed(MSG_PAUSE_DOWNLOAD, 5 * SECOND);
        mEverPaused = true;
    }

    /**
     * Packs the result into arg1 (1 for success, 0 for failure); only InstallState handles
     * MSG_OTA_FINISH.
     */
    public void complete(boolean success) {
        mStateMachine.obtainMessage(MSG_OTA_FINISH, success ? 1 : 0).sendToTarget();
    }

    private void registerReceiver() {
        mOTAReceiver = new OTAReceiver();
        IntentFilter filter  = new IntentFilter();
        filter.addAction("com.telledex.ota.notify");
        // The playback notice is sticky, and a sticky is replayed only to a receiver without a
        // permission; the updater's result is taken only from holders of the signature permission.
        registerReceiver(mOTAReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("com.telledex.ota.supdater");
        registerReceiver(mOTAReceiver, filter, "com.telledex.miscservice.permission.BROADCAST", null);
    }

    /**
     * Posted to the main looper, so the receiver is unregistered on the main thread.
     * System.exit(0) then ends the whole process rather than only stopping the service.
     */
    private void exit() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "on exit");
                unregisterReceiver(mOTAReceiver);
                System.exit(0);
            }
        });
    }

    /**
     * Maps the playback notice to pause or resume, passing its speedLimit extra along. An updater
     * status of "complete" becomes a successful finish. Other events and statuses are ignored.
     */
    private class OTAReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telledex.ota.notify".equals(action)) {
                String event = intent.getStringExtra("event");
                boolean speedLimit = intent.getBooleanExtra("speedLimit", false);

                Log.d(TAG, "event: " + event + ",speedLimit:" + speedLimit);

                if ("resume".equals(event)) {
                    OTAService.this.resume(speedLimit);
                } else if ("pause".equals(event)) {
                    OTAService.this.pause(speedLimit);
                }
            } else if ("com.telledex.ota.supdater".equals(action)) {
                String status = intent.getStringExtra("status");
                if ("complete".equals(status)) {
                    complete(true);
                }
            }

        }
    }

    /**
     * Turns callbacks from update objects into state machine messages. Each callback acts only
     * when the update is the current mUpdate, so a checker that was replaced cannot drive the
     * machine.
     */
    private class UpdateListener implements AbstractUpdate.IUpdateResult {

        @Override
        public void onCheckResult(AbstractUpdate update, boolean noupdate) {
            Log.d(TAG, "mUpdate: " + OTAService.this.mUpdate + ", noupdate: " + noupdate + ", equals:" + (OTAService.this.mUpdate == update));
            if (OTAService.this.mUpdate != null && update == OTAService.this.mUpdate) {
                // No update of this type moves the check along a chain: rom, then modem when
                // mobile data is supported or else app; modem is followed by app, and the chain
                // ends after app.
                if (noupdate) {
                    if (OTAService.this.mUpdate instanceof RomUpdate) {
                        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
                            mStateMachine.sendMessage(MSG_CHECK_MODEM);
                        } else {
                            mStateMachine.sendMessage(MSG_CHECK_APK);
                        }
                    } else if (OTAService.this.mUpdate instanceof ModemUpdate) {
                        mStateMachine.sendMessage(MSG_CHECK_APK);
                    } else {
                        mStateMachine.sendMessage(MSG_CHECK_END);
                    }
                } else {
                    // A found update is usable only if its detail has both an md5 and a zip URL;
                    // anything less counts as a failed check.
                    if (OTAService.this.mUpdate.getDetail() == null ||
                            TextUtils.isEmpty(OTAService.this.mUpdate.getDetail().md5)
                            || TextUtils.isEmpty(OTAService.this.mUpdate.getDetail().zipurl)) {
                        mStateMachine.sendMessage(MSG_CHECK_FAILED);
                    } else {
                        mStateMachine.sendMessage(MSG_CHECK_SUCESS);
                    }
                }
            }
        }

        @Override
        public void onInstallResult(AbstractUpdate update, boolean succ) {
            Log.d(TAG, "mUpdate: " + OTAService.this.mUpdate + ", equals:" + (OTAService.this.mUpdate == update)
                    + ", succ " + succ);
            if (OTAService.this.mUpdate != null && update == OTAService.this.mUpdate) {
                // A rom result goes through complete() into MSG_OTA_FINISH with its success flag.
                // Modem and app results send a plain installed message whatever succ is.
                if (OTAService.this.mUpdate instanceof RomUpdate) {
                    complete(succ);
                } else if (OTAService.this.mUpdate instanceof ModemUpdate) {
                    mStateMachine.sendMessage(MSG_MODEM_INSTALLED);
                } else {
                    mStateMachine.sendMessage(MSG_APK_INSTALLED);
                }
            }
        }

        @Override
        public void onProgress(AbstractUpdate update, int verifyProgress) {
            if (OTAService.this.mUpdate != null && update == OTAService.this.mUpdate) {
                //just for verify progress currently
                if (OTAService.this.mUpdate instanceof RomUpdate) {
                    // Verification is mapped onto the range after the download's share. Download
                    // broadcasts run from 0 to 100 * DOWNLOAD_FACTOR, and verification adds up to
                    // 100 * VERIFY_FACTOR on top, so verifyProgress 0 gives exactly the end of the
                    // download range.
                    int progress = (int) (verifyProgress * OTAHelper.VERIFY_FACTOR) + (int) (100 * OTAHelper.DOWNLOAD_FACTOR);
                    Intent intent = new Intent(ACTION_OTA_PROGRESS);
                    intent.putExtra("progress", progress);
                    intent.putExtra("usermannual", mUserMaunnal);
                    // After any pause, the bullet box is switched off before it is broadcast.
                    if (mEverPaused) {
                        mUpdate.getDetail().isBulletbox = "0";
                    }
                    intent.putExtra("isBulletbox", update.getDetail().isBulletbox);
                    intent.putExtra("bulletboxInfo", update.getDetail().bulletboxInfo);
                    sendBroadcast(intent);
                    // Once verification reaches 100, install polling starts on its own thread;
                    // each onProgress call at 100 or above starts another poller.
                    if (verifyProgress >= 100) {
                        Log.e(TAG, "verifiey finished");
                        //waiting for update installed
                        pollInstallStatus();
                    }
                }
            }
        }
    }

    /**
     * Calls OTAHelper.checkInstallStatus up to 100 times, sleeping 200 ms after each 0 result, so
     * it waits about 20 seconds at most. A result of -1 reports "fail". Any other non-zero result
     * ends polling without a report, and running out of polls also reports nothing.
     */
    private void pollInstallStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int res;
                final int maxTime = 100; // polled every 200ms
                for (int i = 0; i < maxTime; i++) {
                    if (mEverPaused) {
                        mUpdate.getDetail().isBulletbox = "0";
                    }
                    res = OTAHelper.checkInstallStatus(mUserMaunnal, mUpdate.getDetail().isBulletbox, mUpdate.getDetail().bulletboxInfo);
                    if (res == 0) {
                        SystemClock.sleep(200);
                    } else {
                        if (res == -1) OTAHelper.notifyOTAResult("fail");
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * All five states are added at top level with no parent, so a message one state does not
     * handle is not handed to another state. Idle is the starting state and the one most failure
     * paths return to.
     */
    private class OTAStateMachine extends StateMachine {
        private final IdleState mIdleState = new IdleState();
        private final CheckState mCheckState = new CheckState();
        private final DownloadState mDownloadState = new DownloadState();
        private final InstallState mInstallState = new InstallState();
        private final DoubleCheckState mDoubleCheckState = new DoubleCheckState();

        protected OTAStateMachine(String name) {
            super(name);
            addState(mIdleState);
            addState(mCheckState);
            addState(mDownloadState);
            addState(mInstallState);
            addState(mDoubleCheckState);
            setInitialState(mIdleState);
        }

        /**
         * Used only for logging; a code not listed gives an empty string.
         */
        private String msgDescription(int msg) {
            String des = "";
            switch (msg) {
                case MSG_CHECK_ROOM:
                    des = "MSG_CHECK_ROOM";
                    break;
                case MSG_DOWNLOAD_RETRY:
                    des = "MSG_DOWNLOAD_RETRY";
                    break;
                case MSG_IDLE_EXIT:
                    des = "MSG_IDLE_EXIT";
                    break;
                case MSG_RESUME_LAST:
                    des = "MSG_RESUME_LAST";
                    break;
                case MSG_CHECK_APK:
                    des = "MSG_CHECK_APK";
                    break;
                case MSG_CHECK_END:
                    des = "MSG_CHECK_END";
                    break;
                case MSG_CHECK_FAILED:
                    des = "MSG_CHECK_FAILED";
                    break;
                case MSG_CHECK_SUCESS:
                    des = "MSG_CHECK_SUCESS";
                    break;
                case MSG_CHECK_MODEM:
                    des = "MSG_CHECK_MODEM";
                    break;
                case MSG_RESUME_FULL:
                    des = "MSG_RESUME_FULL";
                    break;
                case MSG_RESUME_LIMIT:
                    des = "MSG_RESUME_LIMIT";
                    break;
                case MSG_PAUSE_DOWNLOAD:
                    des = "MSG_PAUSE_DOWNLOAD";
                    break;
                case MSG_CANCEL_DOWNLOAD:
                    des = "MSG_CANCEL_DOWNLOAD";
                    break;
                case MSG_DOWNLOAD_FINISH:
                    des = "MSG_DOWNLOAD_FINISH";
                    break;
                case MSG_OTA_FINISH:
                    des = "MSG_OTA_FINISH";
                    break;
                case MSG_APK_INSTALL:
                    des = "MSG_APK_INSTALL";
                    break;
                case MSG_APK_INSTALLED:
                    des = "MSG_APK_INSTALLED";
                    break;
                case MSG_CANCEL_INSTALL:
                    des = "MSG_CANCEL_INSTALL";
                    break;
                case MSG_MODEM_INSTALLED:
                    des = "MSG_MODEM_INSTALLED";
                    break;
                case MSG_INSTALL_TIMEOUT:
                    des = "MSG_INSTALL_TIMEOUT";
                    break;
                case MSG_CHECK_BULLET:
                    des = "MSG_CHECK_BULLET";
                    break;
            }
            return des;
        }

        /**
         * Reached after IdleState calls transitionToHaltingState; the process is ended from here.
         */
        @Override
        public void onHalting() {
            Log.d(TAG, "onHalting");
            OTAService.this.exit();
        }

        /**
         * Waiting state: it starts checks, resumes held downloads, and halts the machine after
         * five minutes with nothing else happening.
         */
        private class IdleState extends State {
            /**
             * Decides how to continue the current update. A missing detail, an already applied
             * update or an empty path drops mUpdate. An existing file that passes baseCheck goes
             * straight to install. Otherwise a download starts only when a network is present.
             * Without a network mUpdate is kept, so a later retry or resume can try again.
             */
            private void resumeDownload() {
                if (mUpdate == null || mUpdate.getDetail() == null) {
                    Log.d(TAG, "find no file to download");
                    mUpdate = null;
                }  else if (mUpdate.updated()) {
                    Log.d(TAG, "already updated, skip!!!");
                    mUpdate = null;
                } else {
                    final String path = mUpdate.getUpdatePath();
                    if (TextUtils.isEmpty(path)) {
                        Log.d(TAG, "impossible null path");
                        mUpdate = null;
                    } else {
                        File file = new File(path);
                        if (file.exists()) {
                            Log.d(TAG, "file already exists");
                            if (mUpdate.baseCheck()) {
                                transitionTo(mInstallState);
                            } else if (NetProfile.getNetworkType() != -1){
                                transitionTo(mDownloadState);
                            } else {
                                Log.d(TAG, "net not ok, wait for next check");
                            }
                        } else {
                            if (NetProfile.getNetworkType() != -1){
                                transitionTo(mDownloadState);
                            } else {
                                Log.d(TAG, "net not ok, wait for next check");
                            }
                        }
                    }
                }
            }

            @Override
            public void enter() {
                Log.d(TAG, "enter IdleState");
                // Every entry restarts the five-minute exit timer, and exit() removes it, so
                // leaving idle cancels the pending halt.
                sendMessageDelayed(MSG_IDLE_EXIT, 5 * MINIUTE); //postponly exit
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                int what = message.what;
                Log.d(TAG, "IdleState " + msgDescription(what));

                switch (what) {
                    case MSG_CHECK_ROOM:
                        // There is nothing to check when the rom is already updated or the
                        // updater's md5 check reported success.
                        if (OTAHelper.roomUpdated() || "success".equals(SystemProperties.get("sys.supdater.md5sum"))) {
                            //intentionally empty
                        } else {
                            transitionTo(mCheckState);
                        }
                        break;

                    // A retry scheduled by a download error, or a resume from the playback notice,
                    // is handled here only if the machine is in idle by then.
                    case MSG_DOWNLOAD_RETRY:
                    case MSG_RESUME_FULL:
                    case MSG_RESUME_LIMIT:
                        resumeDownload();
                        break;

                    case MSG_RESUME_LAST:
                        // A held update that has a detail is left alone. Otherwise stored state is
                        // read back through OTAHelper.formUpdateDetail, and a null result means
                        // there is nothing to resume.
                        if (mUpdate != null && mUpdate.getDetail() != null) {
                            Log.d(TAG, "alreay in process");
                            break;
                        }
                        mUpdate = OTAHelper.formUpdateDetail();
                        if (mUpdate != null) {
                            mUpdate.setCheckListener(mUpdateListener);
                            resumeDownload();
                        }
                        break;

                    // While a bullet check thread runs, the exit is pushed back five more minutes.
                    // Otherwise the current update saves its state and the machine halts, which
                    // ends the process.
                    case MSG_IDLE_EXIT:
                    case MSG_CHECK_BULLET:
                        if (mCheckThread != null) {
                            sendMessageDelayed(MSG_IDLE_EXIT, 5 * MINIUTE);
                        } else {
                            if (mUpdate != null) mUpdate.saveState();
                            transitionToHaltingState();
                        }
                        break;

                    default:
                        handled = false;
                        break;
                }

                return handled;
            }

            @Override
            public void exit() {
                Log.d(TAG, "exit IdleState");
                removeMessages(MSG_IDLE_EXIT);
            }
        }

        /**
         * Works through one check at a time on mUpdate, starting with a fresh RomUpdate whose
         * stored state is cleared. Each result message either swaps in the next update type or
         * leaves the state.
         */
        private class CheckState extends State {
            @Override
            public void enter() {
                Log.d(TAG, "enter CheckState");
                // check room first
                mUpdate = new RomUpdate();
                mUpdate.clearState();
                mUpdate.setCheckListener(mUpdateListener);
                mUpdate.checkUpdate();
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                int what = message.what;
                Log.d(TAG, "CheckState " + msgDescription(what));
                switch (what) {
                    // The rom or modem check found nothing. The bullet-upgrade property and
                    // broadcast are reset to false, the old update is detached from the listener,
                    // and an app check starts.
                    case MSG_CHECK_APK:
                        SystemProperties.set("sys.landerel.isBulletUpgrade", String.valueOf(false));
                        sendBroadcast(new Intent("com.telledex.checkota.finish").putExtra("isBulletUpgrade", false));
                        mUpdate.setCheckListener(null);
                        mUpdate = new McUpdate();
                        mUpdate.setCheckListener(mUpdateListener);
                        mUpdate.checkUpdate();
                        break;
                    case MSG_CHECK_END:
                        transitionTo(mIdleState);
                        break;
                    // With a network, a rom failure falls back to the detail from an earlier
                    // bullet check and double-checks it. Any other failure schedules a new full
                    // check in five minutes. Without a network nothing is scheduled.
                    case MSG_CHECK_FAILED:
                        if (NetProfile.getNetworkType() != -1){
                            if (mUpdate instanceof RomUpdate && mDetailRom != null) {
                                mUpdate.setDetail(mDetailRom);
                                transitionTo(mDoubleCheckState);
                                break;
                            } else {
                                sendMessageDelayed(MSG_CHECK_ROOM, 5 * MINIUTE);
                            }
                        } else {
                            Log.d(TAG, "net not ok, won't shecdule next check");
                        }
                        transitionTo(mIdleState);
                        break;
                    case MSG_CHECK_SUCESS:
                        if (mUpdate instanceof RomUpdate) {
                            // Publishes the available rom version in sys.rom.avail.version, which
                            // checkBullet reads.
                            SystemProperties.set("sys.rom.avail.version", mUpdate.getDetail().orgfmt_version);
                        }
                        transitionTo(mDoubleCheckState);
                        break;
                    // Same reset as for the app check, but a modem check follows when the rom
                    // check found nothing on a device with mobile data.
                    case MSG_CHECK_MODEM:
                        SystemProperties.set("sys.landerel.isBulletUpgrade", String.valueOf(false));
                        sendBroadcast(new Intent("com.telledex.checkota.finish").putExtra("isBulletUpgrade", false));
                        mUpdate.setCheckListener(null);
                        mUpdate = new ModemUpdate();
                        mUpdate.setCheckListener(mUpdateListener);
                        mUpdate.checkUpdate();
                        break;
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        }

        /**
         * Keeps a detail between passes in mOldDetail, which belongs to the state object and so
         * survives leaving and re-entering. On entry, a detail marked isOld is saved and
         * re-checked with doubleCheckUpdate. A detail not marked isOld is replaced by the saved
         * one, which is then downloaded; if none was saved, the machine goes to idle.
         */
        private class DoubleCheckState extends State {
            private OTAUpdateDetail mOldDetail;

            @Override
            public void enter() {
                Log.d(TAG, "enter DoubleCheckState");
                if (mUpdate == null || mUpdate.getDetail() == null) {
                    transitionTo(mIdleState);
                } else {
                    OTAUpdateDetail detail = mUpdate.getDetail();
                    // Example: a rom detail with isOld true is saved and double-checked. If its
                    // later download or install then fails with a detail whose isOld is false,
                    // re-entry restores the saved detail and downloads it.
                    if (!detail.isOld) {
                        mUpdate.setDetail(mOldDetail);
                        if (mOldDetail != null) {
                            transitionTo(mDownloadState);
                        } else {
                            transitionTo(mIdleState);
                        }
                    } else {
                        mOldDetail = detail;
                        mUpdate.setCheckListener(mUpdateListener);
                        mUpdate.doubleCheckUpdate();
                    }
                }
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = false;
                int what = message.what;
                Log.d(TAG, "DoubleCheckState " + msgDescription(what));

                switch (what) {
                    // Any result of the double check other than success restores the saved detail
                    // and downloads it anyway, reporting rollback code "1". For a rom, the
                    // bullet-upgrade flag is also reset to false.
                    case MSG_CHECK_APK:
                    case MSG_CHECK_MODEM:
                    case MSG_CHECK_END:
                    case MSG_CHECK_FAILED:
                        if (mUpdate instanceof RomUpdate) {
                            SystemProperties.set("sys.landerel.isBulletUpgrade", String.valueOf(false));
                            sendBroadcast(new Intent("com.telledex.checkota.finish").putExtra("isBulletUpgrade", false));
                        }
                        mUpdate.setDetail(mOldDetail);
                        LocalPingbackWrapper.pingbackOTaRollback(mUpdate.getDevice(), "1");
                        transitionTo(mDownloadState);
                        handled = true;
                        break;
                    // On success, the detail the double check left on mUpdate is downloaded. For a
                    // rom, isBulletbox "1" sets the bullet-upgrade property and broadcast to true.
                    case MSG_CHECK_SUCESS:
                        if (mUpdate instanceof RomUpdate) {
                            boolean isBulletUpgrade = TextUtils.equals("1", mUpdate.getDetail().isBulletbox);
                            SystemProperties.set("sys.landerel.isBulletUpgrade", String.valueOf(isBulletUpgrade));
                            sendBroadcast(new Intent("com.telledex.checkota.finish").putExtra("isBulletUpgrade", isBulletUpgrade));
                        }
                        transitionTo(mDownloadState);
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }

        }

        /**
         * Creates one download handler and listener per entry, and exit() drops both, so pause,
         * cancel and resume only reach a live handler while this state is current.
         */
        private class DownloadState extends State {

            private DownloadManager.DownloadHandler mDownloadHandler;
            private PkgDownloadListener mDownloadListener;

            /**
             * Settles the bullet box flag before starting. A rom keeps isBulletbox "1" only on an
             * attempt outside video play while sys.ota.bullet (default true) is still true, and
             * every rom attempt sets that property false; other update types always drop the flag.
             * Example: on the first rom attempt with the property unset and no video playing, the
             * flag stays "1" and the property becomes false, so the next attempt sets "0".
             */
            private void download() {
                if (TextUtils.equals(mUpdate.getDetail().isBulletbox, "1")) {
                    if (mUpdate instanceof RomUpdate) {
                        Log.d(TAG, "mInVideoPlay: " + mInVideoPlay + ", KEY_OTA_BULLET " + SystemProperties.getBoolean("sys.ota.bullet", true));
                        if (mInVideoPlay || !SystemProperties.getBoolean("sys.ota.bullet", true)) {
                            mUpdate.getDetail().isBulletbox = "0";
                        }
                        SystemProperties.set("sys.ota.bullet", String.valueOf(false));
                    } else {
                        mUpdate.getDetail().isBulletbox = "0";
                    }
                }

                /** NO background-downloading when InVideoPlay except McUpgrade applied */
                if (mInVideoPlay && !mSpeedLimit) {
                    // In video play at full speed, nothing is started. An McUpdate returns to
                    // idle, while other updates stay here until a resume message starts the
                    // handler.
                    Log.d(TAG, "download in play & full-speed mode");
                    if (mUpdate instanceof McUpdate) {
                        transitionTo(mIdleState);
                    }
                } else {
                    // Speed-limited downloads also lose the bullet box and are capped at 20480;
                    // full speed passes -1 to remove any earlier cap.
                    if (mSpeedLimit) {
                        mUpdate.getDetail().isBulletbox = "0";
                        mDownloadHandler.setSpeedLimit(LIMIT_SPEED);
                    } else {
                        mDownloadHandler.setSpeedLimit(-1);
                    }
                    mDownloadHandler.start(mDownloadListener);
                }
            }

            @Override
            public void enter() {
                Log.d(TAG, "enter DownloadState ");
                // Entry checks run in order: a missing detail, then a version equal to
                // ubootenv.var.otaignore (which also drops the update), then a file that already
                // passes baseCheck (straight to install), and only then a new download.
                if (mUpdate.getDetail() == null) {
                    Log.d(TAG, "null detail ???");
                    transitionTo(mIdleState);
                    return;
                }

                if (mUpdate.getDetail().orgfmt_version.equals(SystemProperties.get("ubootenv.var.otaignore"))) {
                    mUpdate = null;
                    transitionTo(mIdleState);
                    return;
                }

                if (mUpdate.baseCheck()) {
                    transitionTo(mInstallState);
                } else {
                    SimpleDownloadManager.getInstance().initialize();
                    mDownloadListener = new PkgDownloadListener(mUpdate);
                    mDownloadHandler = SimpleDownloadManager.getInstance().getHandler(
                            new File(mUpdate.getUpdatePath()),
                            mUpdate.getDetail().zipurl);
                    mDownloadHandler.setEnablePartial(true);
                    download();
                }
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                int what = message.what;
                Log.d(TAG, "DownloadState " + msgDescription(what));

                switch (what) {
                    // Pause and cancel act on the handler only, and the state does not change,
                    // since onPause and onCancel in the listener only log.
                    case MSG_PAUSE_DOWNLOAD:
                        mDownloadHandler.pause();
                        break;

                    case MSG_CANCEL_DOWNLOAD:
                        mDownloadHandler.cancel();
                        break;

                    // Resume restarts the same handler and listener, with or without the cap.
                    case MSG_RESUME_FULL:
                        mDownloadHandler.setSpeedLimit(-1);
                        mDownloadHandler.start(mDownloadListener);
                        break;

                    case MSG_RESUME_LIMIT:
                        mDownloadHandler.setSpeedLimit(LIMIT_SPEED);
                        mDownloadHandler.start(mDownloadListener);
                        break;
                    case MSG_DOWNLOAD_FINISH:
                        // arg1 1 means the download succeeded, and preInstall decides between
                        // install and failure. On failure, a rom also reports "fail"; an isOld
                        // detail then goes to idle, and any other detail goes to double-check with
                        // rollback code "2".
                        int params = message.arg1;
                        if (params == 1) {
                            if (mUpdate.preInstall()) {
                                transitionTo(mInstallState);
                            } else {
                                if (mUpdate instanceof RomUpdate) {
                                    OTAHelper.notifyOTAResult("fail");
                                }
                                if (mUpdate.getDetail().isOld) {
                                    transitionTo(mIdleState);
                                } else {
                                    LocalPingbackWrapper
                                            .pingbackOTaRollback(mUpdate.getDevice(), "2");
                                    transitionTo(mDoubleCheckState);
                                }
                            }
                        } else { //error count
                            // Errors are counted on the detail itself. An isOld detail always
                            // returns to idle. Any other detail returns to idle for counts 1 to 4,
                            // where the retry queued by onError resumes it, and goes to
                            // double-check with rollback code "4" at count 5.
                            mUpdate.getDetail().count++;
                            if (mUpdate.getDetail().isOld) {
                                transitionTo(mIdleState);
                            } else if (mUpdate.getDetail().count >= 5) {
                                LocalPingbackWrapper.pingbackOTaRollback(mUpdate.getDevice(), "4");
                                transitionTo(mDoubleCheckState);
                            } else {
                                transitionTo(mIdleState);
                            }
                        }
                        break;

                    // A check requested mid-download is deferred rather than started, so it is
                    // handled after the state changes.
                    case MSG_CHECK_ROOM:
                    {
                        deferMessage(message);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }

            @Override
            public void exit() {
                Log.d(TAG, "exit DownloadState ");
                mDownloadListener = null;
                mDownloadHandler = null;
            }
        }

        /**
         * Starts the install on entry, then waits for a finish or installed message, with a
         * ten-minute timeout.
         */
        private class InstallState extends State {
            @Override
            public void enter() {
                Log.d(TAG, "enter InstallState");
                if (mUpdate != null && mUpdate.getDetail() != null) {
                    // An app update is not installed during video play; the machine goes to idle
                    // instead, and the update stays held.
                    if (mUpdate instanceof McUpdate) {
                        if (!mInVideoPlay) {
                            mUpdate.install();
                        } else {
                            transitionTo(mIdleState);
                        }
                    } else {
                        mUpdate.install();
                    }
                } else {
                    Log.d(TAG, "null detail ???");
                    transitionTo(mIdleState);
                }
                // The timeout is set on every entry and removed by exit(), so it fires only if no
                // result moves the machine out within ten minutes.
                sendMessageDelayed(MSG_INSTALL_TIMEOUT, 10 * MINIUTE);
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = false;
                int what = message.what;
                Log.d(TAG, "InstallState " + msgDescription(what));
                switch (what) {
                    case MSG_CHECK_ROOM:
                        deferMessage(message);
                        handled = true;
                        break;
                    case MSG_OTA_FINISH:
                        handled = true;
                        Log.d(TAG, "updatedetail: " + mUpdate + ", type: " + message.arg1 + ", mInVideoPlay " + mInVideoPlay);
                        // On success the update is post-installed and its state cleared, and a
                        // finish broadcast of type "room" is sent. "rightnow" is added only when
                        // the bullet box is "1" and no video is playing.
                        if (message.arg1 == 1) {
                            SystemProperties.set("ubootenv.var.recoverystatus", "0"); //bootable
                            mUpdate.postInstall();
                            mUpdate.clearState();
                            Intent intent = new Intent(ACTION_OTA_FINISH);
                            intent.putExtra("type", "room");
                            if (TextUtils.equals("1", mUpdate.getDetail().isBulletbox) && ! mInVideoPlay) {
                                intent.putExtra("rightnow", "1");
                            }
                            sendBroadcast(intent);
                            mUpdate = null;
                            OTAHelper.notifyOTAResult("success");
                            transitionTo(mIdleState);
                        } else {
                            OTAHelper.notifyOTAResult("fail");
                            if (mUpdate.getDetail().isOld) {
                                transitionTo(mIdleState);
                            } else {
                                LocalPingbackWrapper.pingbackOTaRollback(mUpdate.getDevice(), "3");
                                transitionTo(mDoubleCheckState);
                            }
                        }
                        break;

                    // App and modem installs end the same way; only the modem case also broadcasts
                    // a finish of type "modem".
                    case MSG_APK_INSTALLED:
                        handled = true;
                        mUpdate.clearState();
                        mUpdate = null;
                        transitionTo(mIdleState);
                        break;

                    case MSG_MODEM_INSTALLED:
                        handled = true;
                        mUpdate.clearState();
                        mUpdate = null;
                        transitionTo(mIdleState);
                        Intent intent = new Intent(ACTION_OTA_FINISH);
                        intent.putExtra("type", "modem");
                        sendBroadcast(intent);
                        break;
                    // A timeout is handled like a failed install, except that "fail" is not
                    // reported.
                    case MSG_INSTALL_TIMEOUT:
                        Log.d(TAG, "spend to much time, exit");
                        if (mUpdate.getDetail().isOld) {
                            transitionTo(mIdleState);
                        } else {
                            LocalPingbackWrapper.pingbackOTaRollback(mUpdate.getDevice(), "3");
                            transitionTo(mDoubleCheckState);
                        }
                        break;
                    default:
                        break;
                }

                return handled;
            }

            @Override
            public void exit() {
                Log.d(TAG, "exit InstallState ");
                removeMessages(MSG_INSTALL_TIMEOUT);
            }

        }

        /**
         * Bound to the update it was created for, and reports back into the state machine; both
         * success and error end in MSG_DOWNLOAD_FINISH.
         */
        private class PkgDownloadListener implements DownloadManager.DownloadListener {
            /**
             * Set at the first pre-execute for the update's zip URL and -1 until then. It is never
             * reset, so a download that was paused and restarted is timed from its first start.
             */
            private long timeStart = -1;
            private long timeEnd = -1;
            private AbstractUpdate mAbstractUpdate;

            public PkgDownloadListener(AbstractUpdate abstractUpdate) {
                mAbstractUpdate = abstractUpdate;
            }

            @Override
            public void onSuccess(DownloadManager.DownloadHandler downloadHandler) {
                String url = downloadHandler.getUrl();
                long time;
                Log.d(TAG, "onSuccess #," + mAbstractUpdate.mDetail.zipurl + ", url: " + url);
                // Timing is reported only when the finished URL matches the detail's zip URL, but
                // the finish message is sent either way.
                if (url.equals(mAbstractUpdate.mDetail.zipurl)) {
                    timeEnd = SystemClock.uptimeMillis();
                    time = timeEnd - timeStart;
                    mAbstractUpdate.onDownloadEnd(true, time, -1);
                }

                mStateMachine.sendMessage(MSG_DOWNLOAD_FINISH, 1);
            }

            @Override
            public void onError(DownloadManager.DownloadHandler downloadHandler, Throwable throwable) {
                Log.d(TAG, "onError #" + downloadHandler.getFile().getAbsolutePath(), throwable);
                // The retry is queued before the finish message. Once the error sends the machine
                // back to idle, the retry arrives there after RETRY_SPACE and calls
                // resumeDownload.
                mStateMachine.sendMessageDelayed(MSG_DOWNLOAD_RETRY, RETRY_SPACE);
                int opcode = 0;
                Log.d(TAG, throwable.getClass().getSimpleName() + "-" + IOException.class.getSimpleName());
                // Matching is on the simple class name, so only a throwable whose class is named
                // exactly IOException gets opcode 4; a subclass such as FileNotFoundException
                // keeps 0.
                if (throwable.getClass().getSimpleName().equals(IOException.class.getSimpleName())) {
                    opcode = 4; //no space
                }

                if (opcode == 4) {
                    // The persisted counter is raised by one for each such error. When it would
                    // exceed 5, it is reset to 0 and ubootenv.var.firstboot is set to "2" instead;
                    // for example, a stored 5 becomes 6, which triggers the reset. A data clean is
                    // requested on every such error.
                    int noSpace = SystemProperties.getInt("persist.sys.error.nospace", 0);
                    noSpace += 1;
                    if (noSpace > 5) {
                        SystemProperties.set("ubootenv.var.firstboot", "2");
                        SystemProperties.set("persist.sys.error.nospace", "0");
                    } else {
                        SystemProperties.set("persist.sys.error.nospace", String.valueOf(noSpace));
                    }
                    SystemProperties.set("sys.generic.command", "CleanData");
                }
                // The update receives the error opcode, 0 or 4, before the finish message is sent.
                mAbstractUpdate.onDownloadEnd(false, -1, opcode);

                mStateMachine.sendMessage(MSG_DOWNLOAD_FINISH, 0);
            }

            @Override
            public void onPause(DownloadManager.DownloadHandler downloadHandler) {
                Log.d(TAG, "onPause #");
            }

            @Override
            public void onExecute(DownloadManager.DownloadHandler downloadHandler) {
                Log.d(TAG, "onExecute #");
            }

            @Override
            public void onEnd(DownloadManager.DownloadHandler downloadHandler) {
                Log.d(TAG, "onEnd #");
            }

            @Override
            public void onPreExecute(DownloadManager.DownloadHandler downloadHandler) {
                // Only the first pre-execute for the zip URL starts the timer and calls
                // onDownloadStart; later restarts only log.
                if (downloadHandler.getUrl() != null &&
                        downloadHandler.getUrl().equals(mAbstractUpdate.mDetail.zipurl) && timeStart == -1) {
                    timeStart = SystemClock.uptimeMillis();
                    mAbstractUpdate.onDownloadStart();
                }
                Log.d(TAG, "onPreExecute #, timeStart: " + timeStart);
            }

            @Override
            public void onCancel(DownloadManager.DownloadHandler downloadHandler) {
                Log.d(TAG, "onCancel #");
            }

            @Override
            public void onProgressUpdated(DownloadManager.DownloadHandler downloadHandler, long max, long progress) {
                Log.d(TAG, "onProgressUpdated #: " + String.format("%.1f", progress * 100f / max) + "%");
                if (mAbstractUpdate instanceof RomUpdate) {
                    // Download progress fills the first part of the bar as percent times
                    // DOWNLOAD_FACTOR. Example: 50 of a max of 200 is 25 percent, scaled by
                    // DOWNLOAD_FACTOR; verification then continues from 100 * DOWNLOAD_FACTOR.
                    int downloadProgress = (int) (progress * 100f / max * OTAHelper.DOWNLOAD_FACTOR);
                    Intent intent = new Intent(ACTION_OTA_PROGRESS);
                    intent.putExtra("progress", downloadProgress);
                    intent.putExtra("usermannual", mUserMaunnal);
                    if (mEverPaused) {
                        mAbstractUpdate.getDetail().isBulletbox = "0";
                    }
                    intent.putExtra("isBulletbox", mAbstractUpdate.getDetail().isBulletbox);
                    intent.putExtra("bulletboxInfo", mAbstractUpdate.getDetail().bulletboxInfo);
                    sendBroadcast(intent);
                }
            }
        }
    }
}
