/*
 * Collects crash evidence on the device and uploads it as gzipped logs through LogUploadControl,
 * with pingbacks through LocalPingbackWrapper. checkAndroidCrash is the entry point. It hands
 * leftover Android crash logs to an AndroidCrashUpLoader, and it starts background threads that
 * report a kernel panic named in /proc/rebootreason and this service's own crash files.
 * AppDeathProcessor builds crash, ANR and Bluetooth-death reports from logcat, dmesg and proc
 * nodes, on a new thread per call. The uploader and the ANR path share captureAnrFile, which
 * consumes the trace files under /data/anr. Device, firmware and serial values are read once at
 * class load and stamped on each report.
 */
package com.telledex.miscservice.dongle;

import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.logupload.LogUploadControl;
import com.telledex.logupload.LogUploadInfo;
import com.telledex.miscservice.MiscCrashHandler;
import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FaultTracker {

    private static final String       TAG = CommonUtils.getTag("FaultTracker");

    /**
     * Created lazily on the first call that finds crash logs, then kept, so its retry counter
     * carries over between checks.
     */
    private AndroidCrashUpLoader      mAndroidUpLoader;

    /**
     * 设备 版本 SN
     */
    private static final String DEVICE  = SystemProperties.get("ro.product.device");
    private static final String VERSION = SystemProperties.get("ro.product.firmware");
    private static final String SN      = CommonUtil.getDeviceId();
    /**
     * kernel panic文件节点,当系统重启时，如果是panic重启，
     * 则此节点会有内容。
     */
    private static final String       KERNEL_REBOOT_PATH                      = "/proc/rebootreason";
    private static final String       PANIC_KEY                        = "PANIC";
    /**
     * Cleared only by the panic thread after it finds PANIC in the reboot reason. Until then, each
     * checkAndroidCrash call starts a new panic check.
     */
    private boolean kernelFirstUpload = true;

    /**
     * android启动次数超过此值后不再上传crash log
     */
    private static final int ANDROID_MAX_START_TIME                     = 11;

    private static final String ANR_TRACE_PATH                          = "/data/anr";

    private static final String LOW_MEM_TASK_PATH                              = "/proc/lowmemtaskshow";
    private static final String KMSG_PATH                              = "/proc/last_kmsg";

    private static final String ANDROID_CRASH_MEM_PATH              = "/cache/meminfo";
    private static final String ANDROID_CRASH_SLAB_PATH             = "/cache/slabinfo";
    /**
     * Filled in by the static block below and read by postAvail, getCrashLog and the uploader's
     * success callback, which deletes these files.
     */
    private static String       ANDROID_CRASH_MAIN_PATH             =null;
    private static String       ANDROID_CRASH_SYS_PATH                  =null;
    private static String       ANDROID_CRASH_KMSG_PATH       =null;

    static {
        //hardware versions above 3 use /sdcard
        if (LandeRelFeatureUtils.getInstance().getHardwareVersion() > 3) {
            ANDROID_CRASH_MAIN_PATH = "/sdcard/android_crash_main.log";
            ANDROID_CRASH_SYS_PATH = "/sdcard/android_crash_sys.log";
            ANDROID_CRASH_KMSG_PATH = "/sdcard/android_crash_kmsg.log";
        } else {
            ANDROID_CRASH_MAIN_PATH = "/cache/android_crash_main.log";
            ANDROID_CRASH_SYS_PATH = "/cache/android_crash_sys.log";
            ANDROID_CRASH_KMSG_PATH = "/cache/android_crash_kmsg.log";
        }
    }

    /**
     * 有lastlog说明是android崩溃过的
     */
    public void checkAndroidCrash() {
        // True only when the start counter is in range and at least one of the three crash log
        // files is on disk.
        boolean avail = postAvail();
        Log.d(TAG, "checkAndroidCrash avail " + avail+"kernelFirstUpload: "+kernelFirstUpload);
        if (avail) {
            if (mAndroidUpLoader == null) {
                mAndroidUpLoader = new AndroidCrashUpLoader();
            }
            mAndroidUpLoader.submit();
        }
        // 有panic重启相关信息要上传,在这个函数里面会判断是否存在
        if (kernelFirstUpload) {
           // Runs on its own thread, so this method returns before the panic report is built or
           // sent.
           handleKernelPanic();
        }
        // Checked on every call, independent of the two steps above.
        if (selfCrashed()) {
            handleSelfCrash();
        }
    }

    public static boolean postAvail() {
        // A missing property counts as 1, which passes the lower bound. For example, 5 passes the
        // range check and 12 fails it.
        int times = SystemProperties.getInt("sys.android.starttimes", 1);
        File mainFile = new File(ANDROID_CRASH_MAIN_PATH);
        File sysFile = new File(ANDROID_CRASH_SYS_PATH);
        File kmsgFile = new File(ANDROID_CRASH_KMSG_PATH);
        return times >= 1 && times <= ANDROID_MAX_START_TIME
                && (mainFile.exists() || sysFile.exists() || kmsgFile.exists());
    }

    private boolean checkKernelPanic() {
        boolean isPanic = false;
        File file = new File(KERNEL_REBOOT_PATH);
        if (file.exists()) {
            String rebootReason = FileUtils.readNodeContent(KERNEL_REBOOT_PATH);
            Log.d(TAG, "checkKernelPanic " + rebootReason);
            // Case-sensitive substring match, so "panic" in lower case is not treated as a kernel
            // panic.
            if (rebootReason != null && rebootReason.contains(PANIC_KEY)) {
                isPanic = true;
            }
        }
        return isPanic;
    }
    
    private void handleKernelPanic() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                if (checkKernelPanic()) {
                    // Cleared before the upload is posted, so later checks skip the panic even if
                    // this upload fails.
                    kernelFirstUpload = false;
                
                    String kmsg = FileUtils.readNodeContent(KMSG_PATH);
                    // An unreadable kmsg node becomes an empty section, and the header then
                    // reports "Log len = 0".
                    if (kmsg == null) {
                        kmsg = "";
                    }
                    StringBuilder strLastKmsg = new StringBuilder();
                    strLastKmsg.append("Kernel Panic Log, Log len = ").append(kmsg.length()).append("\r\n");
                    strLastKmsg.append(kmsg);
                    strLastKmsg.append("\r\n*********/proc/fault_pages_last*********\r\n");
                    strLastKmsg.append(FileUtils.binaryFile2String("/proc/fault_pages_last"));
                    strLastKmsg.append("\r\n*********/proc/kftrace*********\r\n");
                    strLastKmsg.append(FileUtils.binaryFile2String("/proc/kftrace"));
                    
                    LogUploadInfo pingbackInfo = new LogUploadInfo().setLogType("kernel_panic")
                            .setYbid(SN)
                            .setSoftwareVersion(VERSION)
                            .setHardwareVersion(DEVICE);
                   
                    pingbackInfo.setLogContent(strLastKmsg.toString());
                    LogUploadControl.postGzipLog(pingbackInfo);
                }
                
            }
        }).start();
     
    }

    private boolean selfCrashed() {
        boolean selfCrashed = false;
        File dir = new File(MiscCrashHandler.LOG_DIR);
        // True when the crash directory exists and holds at least one entry of any kind.
        if (dir.exists() && dir.list().length > 0) {
            selfCrashed = true;
        }
        return selfCrashed;
    }
    
    private LogUploadControl.LogUploadCallback getUploadCallback(File f) {
        return new LogUploadControl.LogUploadCallback() {
            // Each callback keeps the one file whose contents it uploaded.
            private File file = f;
            @Override
            public void onSuccess() {
               Log.i(TAG, "upload " + file.getName() + " success");
               // The file is removed only after a successful upload. On error it stays, so the
               // next selfCrashed check finds it and posts it again.
               file.delete();
               file = null;
            }
            
            @Override
            public void onError(String code) {
                Log.d(TAG, "upload " + file.getName() + " failed");
                file = null;
            }
        };
    }
    /**
     * 将misc自己的crash log上传
     * 
     */
    private void handleSelfCrash() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                File logDir = new File(MiscCrashHandler.LOG_DIR);
                if (logDir.exists()) {
                    File[] files = logDir.listFiles();
                    if (files != null) {
                        // Posts one upload per file, each with its own callback, so a failed file
                        // does not stop the others.
                        for (File f : files) {
                            LogUploadInfo pingbackInfo = new LogUploadInfo().setYbid(SN)
                                    .setSoftwareVersion(VERSION)
                                    .setUserType(SystemProperties.get("ubootenv.var.usertype", "user"))
                                    .setHardwareVersion(DEVICE).setLogType("crash").setTvId("com.telledex.miscservice");
                            String logContent = FileUtils.readNodeContent(f.getAbsolutePath());
                            pingbackInfo.setLogContent(logContent);
                            LogUploadControl.postGzipLog(pingbackInfo, getUploadCallback(f));
                        }
                    }
                }
            }
        }).start();
    }

    public void checkAndPingbackSysCrash() {
        boolean bkernelPanic = checkKernelPanic();
        // A start count above 1 is read as an Android restart. A kernel panic and an Android
        // restart can both be reported from the same call.
        boolean bandroidCrashed = SystemProperties.getInt("sys.android.starttimes", 1) > 1;
        if (bkernelPanic) {
            LocalPingbackWrapper.pingbackTvosCrash("7", "");
        }
        if (bandroidCrashed) {
            LocalPingbackWrapper.pingbackTvosCrash("6", "");
        }
    }
    
    /**
     * Each handleAppCrash call starts its own thread that gathers logs and posts one upload. The
     * TYPE_ constants select the branch, while the type string is a separate code or identifier.
     */
    public static class AppDeathProcessor {

        public static final int TYPE_CRASH = 0;
        public static final int TYPE_ANR = 1;
        public static final int TYPE_DIED = 2;
        private final String USER_TYPE;

        public AppDeathProcessor() {
            USER_TYPE = SystemProperties.get("ubootenv.var.usertype", "user");
        }

        // 获取应用简称
        private String typeString(int type) {
            String typeString = "";
            // Codes 1 to 5 map to names, and any other code yields an empty string. These codes
            // are unrelated to the TYPE_ constants.
            if (type == 2) {
                typeString = "com.telledex.minilauncher";
            } else if (type == 1) {
                typeString = "com.telledex.mediacenter";
            } else if (type == 3) {
                typeString = "QiyiPlayerAdapter";
            } else if (type == 5) {
                typeString = "SystemPlayer";
            } else if (type == 4) {
                typeString = "LandeRelPlayer";
            }
            return typeString;
        }

        /**
         * Appends three sections in order: the last 2000 logcat lines, the last 500 event-buffer
         * lines and the last 1000 dmesg lines. If a command throws, the sections gathered before
         * it are still returned.
         */
        private StringBuilder CaptureLogsCmd() {
            StringBuilder logContent = new StringBuilder();

            BufferedReader reader = null;
            try {
                Process mProc;
                Log.d(TAG, "Capture logcat message...");
                logContent.append("\n*****************logcat msg****************");
                mProc = Runtime.getRuntime().exec("logcat -v threadtime -t 2000");
                reader = new BufferedReader(new InputStreamReader(mProc.getInputStream()));
                String line;
                // Each command's output is read to end of stream before waitFor, so the child
                // process can finish writing instead of blocking on a full pipe.
                while ((line = reader.readLine()) != null) {
                    logContent.append("\n" + line);
                }
                reader.close();
                mProc.waitFor();

                Log.d(TAG, "Capture logevent message...");
                logContent.append("\n*****************logevent msg****************");
                mProc = Runtime.getRuntime().exec("logcat -v threadtime -b events -t 500");
                reader = new BufferedReader(new InputStreamReader(mProc.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    logContent.append("\n" + line);
                }
                reader.close();
                mProc.waitFor();

                Log.d(TAG, "Capture dmesg message...");
                logContent.append("\n*****************dmesg msg****************");
                // dmesg output is buffered in full so that only its tail can be kept.
                List<String> tmp = new ArrayList<String>();
                mProc = Runtime.getRuntime().exec("dmesg");
                reader = new BufferedReader(new InputStreamReader(mProc.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    tmp.add(line);
                }
                reader.close();
                mProc.waitFor();
                // Keeps the newest 1000 lines. For example, 1500 lines start at index 500 and
                // append indices 500 to 1499.
                if (tmp.size() >= 1000) {
                    for (int i = tmp.size() - 1000; i < tmp.size(); i++) {
                        logContent.append("\n" + tmp.get(i));
                    }
                } else {
                    for (int i = 0; i < tmp.size(); i++) {
                        logContent.append("\n" + tmp.get(i));
                    }
                }

            } catch (Exception e) {
                Log.d(TAG, "CaptureLogsCmd excp!!!", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return logContent;
        }

        /**
         * Prefixes the node's contents with a banner naming the path, so sections can be told
         * apart in the combined log.
         */
        private StringBuffer CaptureLogsFile(String path) {
            StringBuffer content = new StringBuffer();
            content.append("\n*****************" + path + "****************\n");
            content.append(FileUtils.readNodeContent(path));
            return content;
        }

        /**
         * For TYPE_CRASH, the type must be a decimal integer string, because it goes through
         * Integer.valueOf and typeString. For the other types it is sent unchanged as the tv id.
         */
        public void handleAppCrash(final String type, final String reason, final int crashType) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUploadInfo mPingbackInfo = new LogUploadInfo().setYbid(SN)
                            .setSoftwareVersion(VERSION).setUserType(USER_TYPE).setHardwareVersion(DEVICE);
                    StringBuilder content;
                    // Only the crash branch sends a pingback before gathering logs. Any crashType
                    // other than TYPE_CRASH or TYPE_DIED falls through to the ANR branch.
                    if(crashType == TYPE_CRASH) {
                        LocalPingbackWrapper.pingbackTvosCrash(type, reason);
                        content = CaptureLogsCmd();
                        content.append(CaptureLogsFile(LOW_MEM_TASK_PATH));
                        mPingbackInfo.setLogType("crash").setTvId(typeString(Integer.valueOf(type)));
                    } else if (crashType == TYPE_DIED) {
                        // 蓝牙服务死亡
                        content = CaptureLogsCmd();
                        mPingbackInfo.setLogType("btdied").setTvId(type);
                    } else {
                        // ANR log
                        content = FaultTracker.captureAnrFile();
                        // The ANR traces come first, followed by the command logs and the
                        // low-memory task node.
                        content.append(CaptureLogsCmd()).append(CaptureLogsFile(LOW_MEM_TASK_PATH));
                        mPingbackInfo.setLogType("anr").setTvId(type);
                    }
                    mPingbackInfo.setLogContent(content.toString());
                    LogUploadControl.postGzipLog(mPingbackInfo);
                }
            }).start();
        }

    }

    /**
     * Uploads the Android crash log bundle and retries on error up to MAX_POST_TIME attempts.
     * uploadTimes is guarded by mLock and is 0 when no upload is in progress.
     */
    public static class AndroidCrashUpLoader {

        private static final int MAX_POST_TIME = 5;
        private Object           mLock         = new Object();
        private int              uploadTimes   = 0;

        public void recycle() {
            Log.d(TAG, "AndroidCrashUpLoader recycle");
            synchronized (mLock) {
                uploadTimes = 0;
            }
        }

        /**
         * A non-zero counter means an earlier upload started, so this call only resets the counter
         * and posts nothing. Only a call that finds the counter at 0 posts. Because synchronized
         * is reentrant, the call to postLog can take mLock again while it is held here.
         */
        public void submit() {
            synchronized (mLock) {
                Log.d(TAG, "submit " + uploadTimes);
                if (uploadTimes != 0) {
                    uploadTimes = 0;
                } else {
                    postLog();
                }
            }
        }

        /**
         * Reading the trace files through captureAnrFile deletes them, so each call that builds
         * this log also consumes the current ANR traces.
         */
        private LogUploadInfo getCrashLog() {
            LogUploadInfo mPingbackInfo = new LogUploadInfo()
                    .setLogType("android_crash").setYbid(SN)
                    .setSoftwareVersion(VERSION).setHardwareVersion(DEVICE);
	    StringBuilder sb = new StringBuilder();
            sb.append("Android system crash times: ")
                    .append(SystemProperties.getInt("sys.android.starttimes", 1)).append("\r\n");
            sb.append("--------- beginning of /dev/log/system\r\n")
                    .append(FileUtils.readNodeContent(ANDROID_CRASH_SYS_PATH));
            sb.append("--------- beginning of /dev/log/main\r\n")
                    .append(FileUtils.fetchNeededLog(ANDROID_CRASH_MAIN_PATH, "START com.android.internal.os.ZygoteInit"))
                    .append("--------- /proc/lowmemtaskshow\r\n").append(FileUtils.readNodeContent(LOW_MEM_TASK_PATH))
                    .append("--------- /proc/kmsg\r\n")
                    .append(FileUtils.readNodeContent(ANDROID_CRASH_KMSG_PATH));
            // The slab and meminfo sections are added only when those cache files exist.
            if (new File(ANDROID_CRASH_SLAB_PATH).exists()) {
                sb.append("---------").append(ANDROID_CRASH_SLAB_PATH).append("\r\n")
                        .append(FileUtils.readNodeContent(ANDROID_CRASH_SLAB_PATH));
            }
            if (new File(ANDROID_CRASH_MEM_PATH).exists()) {
                sb.append("---------").append(ANDROID_CRASH_MEM_PATH).append("\r\n")
                        .append(FileUtils.readNodeContent(ANDROID_CRASH_MEM_PATH));
            }
            sb.append(captureAnrFile());
	    sb.append("-----------/proc/fault_pages_cur\r\n").append(FileUtils.binaryFile2String("/proc/fault_pages_cur"));
            mPingbackInfo.setLogContent(sb.toString());
            return mPingbackInfo;
        }
        
        /**
         * On success, removes every crash source file, so postAvail turns false until new logs
         * appear, and then resets the counter.
         */
        LogUploadControl.LogUploadCallback cb = new LogUploadControl.LogUploadCallback() {
            
            @Override
            public void onSuccess() {
                Log.v(TAG, "Log upload success");
                FileUtils.removeFile(ANDROID_CRASH_MAIN_PATH);
                FileUtils.removeFile(ANDROID_CRASH_SYS_PATH);
                FileUtils.removeFile(ANDROID_CRASH_KMSG_PATH);
                FileUtils.removeFile(ANDROID_CRASH_SLAB_PATH);
                FileUtils.removeFile(ANDROID_CRASH_MEM_PATH);
                recycle();
            }
            
            @Override
            public void onError(String code) {
                Log.v(TAG, "Log upload failed: " + code);
                // Each failure starts another attempt through postLog, which stops at
                // MAX_POST_TIME.
                postLog();
            }
        };

        /**
         * Posts only when crash logs are still present and the network is up. Otherwise it resets
         * the counter. For example, after five failed attempts, the fifth onError finds
         * uploadTimes at 5 and calls recycle instead of posting.
         */
        private void postLog() {
            if (postAvail() && NetProfile.isAvaliable()) {
                synchronized (mLock) {
                    Log.d(TAG, "postAvail & netAvaliable uploadTimes " + uploadTimes);
                    if (uploadTimes < MAX_POST_TIME) {
                        LogUploadControl.postGzipLog(getCrashLog(), cb);
                        uploadTimes++;
                    } else {
                        recycle();
                    }
                }
            } else {
                recycle();
            }

        }
    }

    /**
     * Works in three passes: it deletes leftover .tmptrace files, renames each non-empty traces*
     * or mtk_traces* file to a .tmptrace name, then reads and deletes the renamed copies. It
     * returns an empty builder when /data/anr is missing or has no matching files.
     */
    private static StringBuilder captureAnrFile() {
        StringBuilder sb = new StringBuilder();
        File path = new File(ANR_TRACE_PATH);
        File[] traceFiles = null;
        if (path.exists()) {
            // Leftover .tmptrace files from an earlier run that did not finish are dropped without
            // being read.
            File[] removeFiles = path.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("tmptrace");
                }
            });
            if (removeFiles != null ) {
                for (File file : removeFiles) {
                    Log.d(TAG, "captureAnrFile residual " + file.getName() + file.delete());
                }
            }

            // The tmptrace exclusion matters because a renamed file such as traces.txt.tmptrace
            // still starts with "traces".
            traceFiles = path.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return (name.startsWith("traces") || name.startsWith("mtk_traces"))
                            && (!name.endsWith("tmptrace")) && pathname.length() > 0;
                }
            });

            if (traceFiles != null ) {
                File[] tmpFiles = new File[traceFiles.length];
                int index = 0;
                for (File file : traceFiles) {
                    // For example, traces.txt becomes traces.txt.tmptrace in the same directory.
                    // The result of renameTo is not checked.
                    tmpFiles[index] = new File(path, file.getName() + ".tmptrace");
                    file.renameTo(tmpFiles[index++]);
                }

                // tmpFiles and traceFiles share indices, so each banner shows the original name
                // above the contents of the renamed copy.
                for (int i = 0; i < tmpFiles.length; i++) {
                    sb.append("\n*****************" + traceFiles[i].getName() + "***************\n");
                    sb.append(FileUtils.readNodeContent(tmpFiles[i].getAbsolutePath()));
                }

                // Deleting the renamed copies means each trace is reported once, by whichever
                // caller reads it first.
                for (File file : tmpFiles) {
                    Log.d(TAG, "captureAnrFile " + file.getName() + file.delete());
                }

            }
        }
       
        return sb;
    }
}
