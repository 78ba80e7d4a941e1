/*
 * Coordinates over-the-air updates of the main firmware image and the modem as one lazily created
 * instance, first turning the bootloader-environment result of the last recovery run into
 * pingbacks and failure bookkeeping. All timed work and all registered broadcasts run on one
 * background handler thread, so the receivers and the handler messages never touch the shared
 * flags concurrently. Broadcasts for manual checks, connectivity, pause/resume notices, reboots
 * and completed downloads either queue handler messages or act at once. Delayed messages start the
 * update service with a "reason" extra, or open the install windows recorded in mOTAAvail and
 * mModemAvail. A completed download checks those flags to decide whether to broadcast an install
 * immediately.
 */
package com.telledex.miscservice.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.miscservice.utils.SharedPrefUtils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class OTAManager {
    private static final String TAG = CommonUtils.getTag(OTAManager.class.getSimpleName());
    
    /**
     * Message codes handled by OTAHandler; for MSG_CHECK_OTA, arg1 set to 1 marks a check the user
     * asked for.
     */
    private static final int MSG_CHECK_OTA = 1;
    private static final int MSG_TRIGGER_OTA = 2;
    private static final int MSG_TRIGGER_MODEM = 3;
    private static final int MSG_TRIGGER_APK = 4;
    private static final int MSG_EXEC_BULLET = 5;
    
    /**
     * Receivers call triggerOta through this field; they are registered only from start(), an
     * instance method, so the field is already set when they run.
     */
    private static OTAManager mOTAManager;
    
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private BroadcastReceiver mReceiver;
    
    /**
     * Opened when MSG_TRIGGER_OTA fires mWaitTime after resume() and cleared only by pause();
     * while open, a "room" completion broadcast installs at once.
     */
    private boolean mOTAAvail;
    /**
     * Set only when the modem check runs inside 02:00–06:00 with nothing ready yet, so a modem
     * download finishing in that window installs silently.
     */
    private boolean mModemAvail;
    
    /**
     * Delay in milliseconds before the main-image install window opens; setOTAtime replaces it,
     * but the new value applies only at the next resume().
     */
    private long mWaitTime = SharedPrefUtils.getInstance().getOTAIdle();
    /**
     * Records the "maunal" extra of the last check broadcast; a missing extra counts as true.
     */
    private boolean mUserMaunnal = false;
    
    private static final String ACTION_MODEM_INSTALL = "com.telledex.modem.install";
    private static final String ACTION_REBOOT = "com.telledex.reboot";
    private static final String ACTION_INSTALL = "com.telledex.ota.install";
    public static final String ACTION_OTA_CHECK = "com.telledex.ota.check";
    
    private static final long HOUR = 1000 * 60 * 60;
    private static final long DAY = HOUR * 24;
    
    private OTAManager() {
        mOTAAvail = false;
        mModemAvail = false;
        
        // do after ota update
        init();
        
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new OTAHandler(mHandlerThread.getLooper());
        
        // The first automatic check comes a day after construction; every startCheckUpdate call
        // re-posts it for another day, so automatic checks repeat daily.
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_OTA, DAY);
        
        // start an unfinished update.
        resume();
    }

    /**
     * Runs before the handler exists, so it only reads and writes system properties. An empty
     * recovery status means there is no result to report; "0" means success, and any other value
     * is a failure code.
     */
    private void init() {
        String otaStatus = SystemProperties.get("ubootenv.var.recoverystatus");
        Log.d(TAG, "init otaStatus: " + otaStatus);
        if (!TextUtils.isEmpty(otaStatus)) {
            // No pingbacks are sent when the OTA type read from the debug property is "develop".
            boolean pingback = !"develop".equals(OTAHelper.getOtaType("ubootenv.var.otadebug"));
            int otafail = SystemProperties.getInt("ubootenv.var.otafailcount", 0);
            if ("0".equals(otaStatus)) { // success
                // pingback
                if (pingback) {
                    String time = "";
                    long otatime = SystemProperties.getLong("ubootenv.var.otatime", 0);
                    if (otatime != 0) {
                        // Time from the stamp written by reboot() to now, covering reboot, install
                        // and boot; it stays empty when no stamp was stored.
                        time = String.valueOf(System.currentTimeMillis() - otatime);
                    }
                    SystemProperties.set("ubootenv.var.otafailcount", "");
                    LocalPingbackWrapper.pingbackUpdrslt(true, time, otafail + "", null);
                }
                
                // Remove the ignored mark when newer version installled, otherwise do nothing
                String ignoreVer = SystemProperties.get("ubootenv.var.otaignore");
                if (!TextUtils.isEmpty(ignoreVer)) {
                    // If either value does not parse, the ignore mark is left unchanged.
                    try {
                        int ver = Integer.parseInt(ignoreVer);
                        int cur = Integer.parseInt(SystemProperties.get("ro.product.firmware", "42200300"));
                        if (cur > ver)
                            SystemProperties.set("ubootenv.var.otaignore", "");
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            } else { // failed
                // pingback
                if (pingback) {
                    String ec = null;
                    // Pads the status to a four-character code: status "5" gives "2005" and status
                    // "13" gives "2013"; longer statuses give longer codes.
                    if (otaStatus.length() == 1) { // pack the error code manual
                        ec = "200" + otaStatus;
                    } else {
                        ec = "20" + otaStatus;
                    }
                    LocalPingbackWrapper.pingbackUpdrslt(false, null, null, ec);
                } 
                
                // The failure count lives in the bootloader environment across boots and is
                // cleared only by a success that also sends a pingback.
                otafail++;
                SystemProperties.set("ubootenv.var.otafailcount", String.valueOf(otafail));
                if (otafail >= 3) {
                    String target = SystemProperties.get("ubootenv.var.otatarget");
                    if (!TextUtils.isEmpty(target)) {
                        // Keeps the text after the last comma, e.g. "a,b,123" becomes "123"; with
                        // no comma lastIndexOf gives -1, so the whole string is kept.
                        target = target.substring(target.lastIndexOf(",") + 1);
                        SystemProperties.set("ubootenv.var.otaignore", target);
                        Log.e(TAG, "fail 3 more times, ignore: " + target);
                    }
                }
            }
            
            // Below this version threshold the status stays set and is read again the next time
            // the manager is constructed.
            if (SystemProperties.getInt("sys.secsys.ver", 0) > 205000) {
                SystemProperties.set("ubootenv.var.recoverystatus", "");
            }
        }

        // Cleared whatever the status was, after the failure branch above has consumed it.
        SystemProperties.set("ubootenv.var.otatarget", "");
    }

    /**
     * Synchronized so that concurrent first callers share a single instance and a single handler
     * thread.
     */
    public static synchronized OTAManager getInstance() {
        if (mOTAManager == null) {
            mOTAManager = new OTAManager();
        }
        return mOTAManager;
    }

    /**
     * The null check makes repeated calls register nothing more. Every receiver gets the mHandler
     * thread as its scheduler, so onReceive runs on the same thread as handleMessage.
     */
    public synchronized void start() {
        if (mReceiver == null) {
            mReceiver = new OTAReceiver();
            IntentFilter filter = new IntentFilter(ACTION_OTA_CHECK);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("com.telledex.ota.notify");
            ContextUtil.getContext().registerReceiver(mReceiver, filter, null, mHandler);
            // Reboot, reset and install are taken only from holders of the signature permission;
            // the sticky broadcasts above are replayed only to a receiver without one.
            filter = new IntentFilter(ACTION_REBOOT);
            filter.addAction("com.telledex.ota.complete");

            // The same receiver object is registered a second time, for these two actions, with a
            // permission required of senders.
            ContextUtil.getContext().registerReceiver(mReceiver,
                    filter, "com.telledex.miscservice.permission.BROADCAST", mHandler);
            
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a "package:" URI, so without this data scheme the filter
            // would match none of them.
            packageFilter.addDataScheme("package");

            ContextUtil.getContext().registerReceiver(new PackageReceiver(), packageFilter,
                    null, mHandler);
        }
    }

    /**
     * The gates apply in order: global ignore "all", unregistered device, image already installed
     * and waiting for reboot (a user request then re-sends the install broadcast), and otherwise a
     * queued check. Removing the pending check first folds a burst of connectivity broadcasts into
     * one check. It also drops the daily timer, which startCheckUpdate posts again.
     */
    private void triggerOta(boolean byUser) {
        if (SystemProperties.get("ubootenv.var.otaignore").equals("all")) {
            Log.e(TAG, "OTA is disabled");
        } else if (!CommonUtil.isDeviceRegistered()) {
            Log.e(TAG, "in factory, disable OTA");
        } else if (OTAHelper.roomUpdated()) {
            Log.e(TAG, "already installed, wait for reboot" + byUser);
            if (byUser) {
                ContextUtil.getContext().sendBroadcast(new Intent(ACTION_INSTALL));
            }
        } else {
            // check whether new update
            mHandler.removeMessages(MSG_CHECK_OTA);
            Message msg = mHandler.obtainMessage(MSG_CHECK_OTA);

            if (!byUser) {
                msg.arg1 = 0;
                // Automatic checks wait 5 s in LTE mode and 1 s otherwise; user checks wait 0.5 s.
                if (RK4GUtils.isInLTEMode()) {
                    mHandler.sendMessageDelayed(msg, 5000);
                } else {
                    mHandler.sendMessageDelayed(msg, 1000);
                }
            } else {
                msg.arg1 = 1;
                mHandler.sendMessageDelayed(msg, 500);
            }
        }
    }
    
    /**
     * Returns null when it queued a check, otherwise a status code and a message: "-3" ignored,
     * "-2" not registered, "1" installed (update info text plus available version), "-4" installed
     * but with no info file. The queued check runs on the handler thread with reason "landerel"
     * and leaves the daily timer alone.
     */
    public String[] triggerByLanderel() {
        String[] ret = null;

        if (SystemProperties.get("ubootenv.var.otaignore").equals("all")) {
            ret = new String[]{"-3", "ota ignore"};
        } else if (!CommonUtil.isDeviceRegistered()) {
            Log.e(TAG, "in factory, disable OTA");
            ret = new String[]{"-2", "not register"};
        } else if (OTAHelper.roomUpdated()) {
            String infoFile = CommonUtils.getMiscDir() + File.separator + "updateinfo.txt";
            Log.e(TAG, "triggerByLanderel installed, wait for reboot " + new File(infoFile).exists());
            if (new File(infoFile).exists()) {
                ret = new String[]{"1", FileUtils.File2Str(infoFile), SystemProperties.get("sys.rom.avail.version")};
            } else {
                ret = new String[]{"-4", "no info"};
            }
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_EXEC_BULLET, 100);
        }

        return ret;
    }

    private void startCheckUpdate(boolean byUser) {
        Intent intent = new Intent();
        intent.setAction("com.telledex.miscservice.ota.OTAService");
        intent.setPackage(ContextUtil.getContext().getPackageName());
        intent.putExtra("reason", "check");
        // The extra is added only for user checks, so the service sees it absent for automatic
        // ones.
        if (byUser)
            intent.putExtra("maunal", byUser);
        ContextUtil.getContext().startService(intent);
        
        // update check time
        mHandler.removeMessages(MSG_CHECK_OTA);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_OTA, DAY);
    }
    
    private void checkUpdateBullet() {
        Intent intent = new Intent();
        intent.setAction("com.telledex.miscservice.ota.OTAService");
        intent.setPackage(ContextUtil.getContext().getPackageName());
        intent.putExtra("reason", "landerel");
        ContextUtil.getContext().startService(intent);
    }

    /**
     * Restarts both timers: the install window after mWaitTime and, on devices with mobile data,
     * the modem check after an hour. It restarts the service if an unfinished update exists.
     * mOTAAvail is not cleared, so an already open window stays open until pause().
     */
    public void resume() {
        // start delay ota update, ota install delay
        postOTADelay(true);

        // start delay modem update, modem install delay 1 hour and avail in 2-6am
        if (LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
            postModemDelay(true, 1 * HOUR);
        }
        
        // start unfinished update.
        AbstractUpdate update = OTAHelper.formUpdateDetail();
        Log.d(TAG, "resume unfinished " + update);
        if (update != null) {
            Intent intent = new Intent();
            intent.setAction("com.telledex.miscservice.ota.OTAService");
            intent.setPackage(ContextUtil.getContext().getPackageName());
            intent.putExtra("reason", "resume");
            ContextUtil.getContext().startService(intent);
        }
    }

    /**
     * Cancels both pending timers and closes both windows; after this, a room completion installs
     * only with "rightnow" set, and a modem completion does not install.
     */
    public void pause() {
        // stop delay ota update
        postOTADelay(false);

        // stop delay modem update
        postModemDelay(false, -1);
    }

    /**
     * Removing the pending message first means repeated calls keep a single timer that restarts
     * from now.
     */
    private void postOTADelay(boolean post) {
        mHandler.removeMessages(MSG_TRIGGER_OTA);
        if (post) {
            mHandler.sendEmptyMessageDelayed(MSG_TRIGGER_OTA, mWaitTime);
        } else {
            mOTAAvail = false;
        }
    }

    private void postModemDelay(boolean post, long time) {
        mHandler.removeMessages(MSG_TRIGGER_MODEM);
        if (post) {
            mHandler.sendEmptyMessageDelayed(MSG_TRIGGER_MODEM, time);
        } else {
            mModemAvail = false;
        }
    }

    public void setOTAtime(long time) {
        mWaitTime = time;
    }

    /**
     * Returns milliseconds until the next 02:00, or 0 inside 02:00–06:00 local time. At 01:30 it
     * gives 30 minutes; at 04:00 it gives 0; at 07:00 it gives DAY + 2h − 7h = 19 hours. Exactly
     * 06:00 counts as inside because the test is a strict greater-than.
     */
    private long timeTwo2Six() {
        long timeNow = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long time0 = calendar.getTimeInMillis();
        long time2 = time0 + 2*HOUR;
        long time6 = time0 + 6*HOUR;
        Log.d(TAG,"timeTwo2Six timeNow " + timeNow + " : " + time2 + " : " + time6);
        
        return timeNow < time2 ? (time2 - timeNow) : 
            (timeNow > time6 ? (DAY + time2 - timeNow) : 0);
    }
    
    /**
     * The timestamp is stored only when a main image is installed; after the reboot, init
     * subtracts it from the current time for the success pingback.
     */
    private void reboot() {
        if (OTAHelper.roomUpdated()) {
            SystemProperties.set("ubootenv.var.otatime", String.valueOf(System.currentTimeMillis()));
        }

        PowerManager pm = (PowerManager) ContextUtil.getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.reboot("");
        }else {
            // Used only when no power service is returned; waits for the command and logs a
            // non-zero exit.
            Runtime runtime = Runtime.getRuntime();
            Process proc;
            try {
                proc = runtime.exec("reboot");
                int exitVal = proc.waitFor();
                if (exitVal != 0) {
                    Log.e(TAG, "reboot exit value = " + proc.exitValue());
                }
            } catch (Exception e) {
                Log.e(TAG, "reboot excp", e);
            }
        }
    }

    public class OTAReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "OTAReceiver receive [" + action + "]");
            if (ACTION_OTA_CHECK.equals(action)) {
                // Because the default is true, a bare check broadcast is treated as a user
                // request.
                mUserMaunnal = intent.getBooleanExtra("maunal", true);
                mOTAManager.triggerOta(mUserMaunnal);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "CONNECTIVITY_ACTION " + noConnectivity + String.valueOf(mOTAManager));
                // Runs only when connectivity is gained, and each such broadcast goes through the
                // whole gate chain in triggerOta.
                if (!noConnectivity) {
                    mOTAManager.triggerOta(false);
                }
            } else if ("com.telledex.ota.notify".equals(action)) {
                String event = intent.getStringExtra("event");
                boolean speedLimit = intent.getBooleanExtra("speedLimit", false);
                Log.d(TAG, "event: " + event+",speedLimit:"+speedLimit);
                // A "resume" that has speedLimit set pauses instead; "pause" also sets the bullet
                // property to false.
                if (event.equals("resume")) {
                    if (!speedLimit)
                    resume();
                    else
                        pause();
                } else if (event.equals("pause")) {
                    SystemProperties.set("sys.ota.bullet", String.valueOf(false));
                    pause();
                }
            } else if (ACTION_REBOOT.equals(action)) {
                String cause = intent.getStringExtra("type");
                // Type "reset" performs a factory reset; any other or missing type reboots.
                if ("reset".equals(cause)) {
                    LandeRelFeatureUtils.getInstance().factoryReset();
                } else {
                    reboot();
                }
            } else if ("com.telledex.ota.complete".equals(action)) {
                String type = intent.getStringExtra("type");
                if ("room".equals(type)) {
                    // install once the wait time has passed or when asked to install right now
                    if (mOTAAvail || "1".equals(intent.getStringExtra("rightnow"))) {
                        ContextUtil.getContext().sendBroadcast(new Intent(ACTION_INSTALL));
                    }
                } else if ("modem".equals(type) && mModemAvail && timeTwo2Six() == 0) {
                    // immediate install silent
                    ContextUtil.getContext().sendBroadcast(new Intent(ACTION_MODEM_INSTALL));
                }
            }
        }
    }

    /**
     * Runs on mHandlerThread; every delayed action of the manager goes through this switch.
     */
    private final class OTAHandler extends Handler {
        public OTAHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "OTAHandler handleMessage " + msg.what);
            switch (msg.what) {
                case MSG_CHECK_OTA:
                    SystemProperties.set("sys.dongle.otachecktime", String.valueOf(System.currentTimeMillis()));
                    // arg1 is 0 for the daily timer's empty messages and for automatic triggers.
                    startCheckUpdate(msg.arg1 == 1 ? true : false);
                    break;
                case MSG_TRIGGER_OTA:
                    // The window opens even when nothing is installed yet; a later room completion
                    // then installs at once.
                    mOTAAvail = true;
                    if (OTAHelper.roomUpdated()) {
                        Intent intent = new Intent(ACTION_INSTALL);
                        ContextUtil.getContext().sendBroadcast(intent);
                    }
                    break;
                case MSG_TRIGGER_MODEM: {
                    long boottime = SystemClock.elapsedRealtime();
                    // only handle modem update after the device has been up for a day
                    if (boottime >= DAY) {
                        // Ready inside the window installs now. Ready outside the window re-posts
                        // for the time until 02:00, e.g. at 23:00 it waits 3 hours. Not ready
                        // inside the window sets mModemAvail. Not ready outside the window posts
                        // nothing.
                        long time = timeTwo2Six();
                        boolean updateable = OTAHelper.modemUpdated();
                        Log.d(TAG,"checkModem " + time + ", updateable " + updateable);
                        if (time == 0 && updateable) { // in 2-6am
                            ContextUtil.getContext().sendBroadcast(new Intent(ACTION_MODEM_INSTALL));
                        } else {
                            if (updateable) {
                                postModemDelay(true, time); // post until 2am
                            } else if (time == 0) {
                                mModemAvail = true; // write flag for it's 2-6am;    
                            }
                        }
                    } else {
                        Log.d(TAG, "not a day since boot");
                        // Waits out the rest of the first day: booted 5 hours ago means a new
                        // check in 19 hours.
                        postModemDelay(true, (DAY - boottime));
                    }
                    break;
                }
                case MSG_EXEC_BULLET:
                    checkUpdateBullet();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Only package additions act; removals and replacements are only logged.
     */
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "PackageReceiver receiver " + intent.getAction());
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (data != null) {
                    // The scheme-specific part of a "package:" URI is the package name.
                    String packageName = data.getSchemeSpecificPart();
                    if ("com.telledex.mediacenter".equals(packageName)) {
                        OTAHelper.bringupMediaService();
                    } else {
                        Log.d(TAG, "package " + packageName + "added");
                    }
                } else {
                    Log.d(TAG, "PackageReceiver null data");
                }
            }
        }
    }
}
