/*
 * Uncaught-exception handler that, at most once per five minutes, writes the latest 500 logcat
 * lines plus the stack trace to a timestamped file in the app's crashlogs directory, pruning the
 * directory to about ten files. init must run once to install it. It then reports the crash
 * through the local pingback and hands the exception to the handler that was default before it.
 * The last save time is kept through SharedPrefUtils and checked before every save.
 */
package com.telledex.miscservice;

import android.util.Log;

import com.telledex.miscservice.pingback.LocalPingbackWrapper;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.SharedPrefUtils;
import com.telledex.utils.ContextUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MiscCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CommonUtils.getTag("MiscCrashHandler");
    /**
     * Computed once at class load from ContextUtil's context, so ContextUtil must already hold a
     * Context when this class is first used.
     */
    public static final String LOG_DIR = ContextUtil.getContext().getFilesDir().getAbsolutePath() + File.separator + "crashlogs";
    private static final long SAVE_INTERVAL = 5 * 60 * 1000; // 5min

    private static MiscCrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized  MiscCrashHandler getInstance(){
        if (instance == null){
            instance = new MiscCrashHandler();
        }
        return instance;
    }

    public void init(){
        mDefaultHandler =  Thread.getDefaultUncaughtExceptionHandler();
        Log.d(TAG, "mDefaultHandler " + mDefaultHandler);
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logcat is saved before the null check, so even a null throwable can produce a log file;
        // only a non-null one is reported and forwarded.
        saveLogcat(ex);
        if (ex != null){
            Log.e(TAG, "catch expection", ex);
            LocalPingbackWrapper.pingbackTvosCrash("8", ex.getMessage());
            if (mDefaultHandler != null){
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    private void saveLogcat(Throwable ex) {
        long startTime = System.currentTimeMillis();
        if (!needSaveLogcat(startTime)) {
            return;
        }

        int maxReadLine = 500;
        Process process = null;
        BufferedReader mReader = null;
        BufferedOutputStream fos = null;
        try {
            // The time is recorded before capturing, so a capture that then fails still starts the
            // five-minute window.
            SharedPrefUtils.getInstance().saveLastCrashTime(startTime);
            // -t 500 prints the last 500 buffered lines and exits, so the read loop below ends on
            // its own; null reads past the end are skipped.
            process = Runtime.getRuntime().exec("logcat -v threadtime -t " + maxReadLine);
            mReader = new BufferedReader(new InputStreamReader(process
                    .getInputStream()), 1024);
            String line = null;
            File file = new File(LOG_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Named by the crash time in milliseconds, which is the form needSaveLogcat parses to
            // find the oldest file.
            File logFile = new File(LOG_DIR + File.separator + startTime + ".txt");
            fos = new BufferedOutputStream(new FileOutputStream(logFile));
            for (int i = 0; i < maxReadLine; i++) {
                line = mReader.readLine();
                if (line != null) {
                    fos.write((line + "\n").getBytes());
                }
            }
            if (ex != null){
                StringWriter sw = null;
                PrintWriter pw = null;
                try {
                    sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    ex.printStackTrace(pw);
                    fos.write(sw.toString().getBytes());
                } catch (Exception er){
                }finally {
                    try {
                        if (pw != null){
                            pw.close();
                        }
                        if (sw != null){
                            pw.close();
                        }
                    } catch (Exception e){}
                }
            }
            if (fos != null) {
                fos.flush();
            }
            process.destroy();
        } catch (Exception e) {
            Log.i(TAG, "save logcat failed, ", e);
        } finally {
            if (fos != null){
                try {fos.close();} catch (IOException e) {e.printStackTrace();}
            }
            if (mReader != null){
                try {mReader.close();} catch (IOException e) {e.printStackTrace();}
            }
            Log.d(TAG, "save logcat take time: " + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Returns false when the last save was under five minutes ago, e.g. last at 1,000,000 ms and
     * now 1,200,000 ms gives 200,000 < 300,000, so the crash is skipped. Otherwise it prunes the
     * directory before the new file is written and returns true.
     */
    private boolean needSaveLogcat(long currentSaveTime) {
        long lastSaveTime = SharedPrefUtils.getInstance().getLastCrashTime();
        if (currentSaveTime - lastSaveTime < SAVE_INTERVAL) {
            Log.i(TAG, "crash frequently, ignore");
            return false;
        } else {
            // delete oldest logcat if 10 or more logs exist.
            File logDir = new File(LOG_DIR);
            if (logDir.exists()) {
                File[] logcats = logDir.listFiles();
                if (logcats != null && logcats.length >= 10) {
                    long oldest = 0;
                    for (File f: logcats) {
                        try {
                            // Names that are not a number followed by .txt throw here and are
                            // skipped; if none parse, oldest stays 0 and nothing is deleted.
                            long time = Long.parseLong(f.getName().replace(".txt", ""));
                            if (oldest == 0 || time < oldest) {
                                oldest = time;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Only one file is removed per save, so with exactly 10 files the count drops
                    // to 9 and the new log brings it back to 10.
                    if (oldest != 0) {
                        File f = new File(LOG_DIR + File.separator + oldest + ".txt");
                        f.delete();
                        Log.i(TAG, "delete old log file: " + oldest + ".txt");
                    }
                }
            }
        }
        return true;
    }
}
