/*
 * Process-wide handler for uncaught exceptions that records the crash and then passes it on. init
 * must run first: it saves the previous default handler, installs this one, and creates a logs
 * folder under the app files directory. On a crash it sets the restart-by-crash preference, then
 * writes up to 500 recent logcat lines plus the stack trace to a file named by timestamp. No file
 * is written if one was saved in the last five minutes. Finally it broadcasts the exception class
 * and message and calls the saved handler.
 */
package com.landerel.app;

import android.content.Intent;
import android.util.Log;

import com.landerel.app.utils.SharePreferenceUtils;
import com.telledex.utils.ContextUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class TvAppCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "TvAppCrashHandler";
    /**
     * Created lazily in getInstance with double-checked locking.
     */
    private static TvAppCrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Null until init runs; saveLogcat and needSaveLogcat build file paths from it.
     */
    private String mLogSaveDir = null;
    private static final long SAVE_INTERVAL = 5 * 60 * 1000;//保存log文件的时间间隔

    private TvAppCrashHandler() {

    }

    public static TvAppCrashHandler getInstance() {
        if (instance == null) {
            synchronized (TvAppCrashHandler.class) {
                if (instance == null) {
                    instance = new TvAppCrashHandler();
                }
            }
        }
        return instance;
    }

    public void init() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mLogSaveDir = ContextUtil.getContext().getFilesDir().getAbsolutePath()
                + File.separator + "logs";
        File file = new File(mLogSaveDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        // This is set before anything else, so the next start can choose the crash boot mode even
        // if saving the log fails.
        SharePreferenceUtils.setRestartByCrash(ContextUtil.getContext(), true);
        // This runs before the null check, so a null throwable can still produce a logcat file,
        // only without a stack trace.
        saveLogcat(ex);

        if (ex != null) {
            Log.e(TAG, "catch expection", ex);
            Intent intent = new Intent("com.landerel.app.CRASH");
            intent.putExtra("class_name", ex.getClass().getName());
            intent.putExtra("message", ex.getMessage());
            ContextUtil.getContext().sendBroadcast(intent);
            // Passing the crash on lets the previous default handler finish it as it would without
            // this class.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    private void saveLogcat(Throwable ex) {
        final long startTime = System.currentTimeMillis();
        if (needSaveLogcat(startTime)) {
            // The time is stored before writing, so a failed save still counts toward the
            // five-minute throttle.
            SharePreferenceUtils.setLastLogcatSaveTime(ContextUtil.getContext(), startTime);
            try {
                // The -t 500 option prints the last 500 lines and exits; the loop reads at most
                // that many and skips the nulls after the output ends.
                java.lang.Process process = Runtime.getRuntime().exec(
                                "logcat -v threadtime -t 500");
                BufferedReader mReader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 1024);
                String line = null;
                // File names are epoch milliseconds plus .txt, which needSaveLogcat parses back to
                // find the oldest file.
                File logFile = new File(mLogSaveDir + File.separator
                        + System.currentTimeMillis() + ".txt");
                BufferedOutputStream fos = new BufferedOutputStream(
                        new FileOutputStream(logFile));
                for (int i = 0; i < 500; i++) {
                    line = mReader.readLine();
                    if (line != null) {
                        fos.write((line + "\n").getBytes());
                    }
                }

                if (ex != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    try {
                        ex.printStackTrace(pw);
                        fos.write(sw.toString().getBytes());
                    } catch (Exception e) {

                    } finally {
                        pw.close();
                        sw.close();
                    }
                }
                fos.flush();
                fos.close();
                mReader.close();
                process.destroy();
            } catch (IOException e) {
                Log.i(TAG, "save logcat failed");
            } finally {
                long takeTime = System.currentTimeMillis() - startTime;
                Log.d(TAG, "save logcat take time: " + takeTime);
            }
        }
    }

    private boolean needSaveLogcat(final long crashTime) {
        long lastSave = SharePreferenceUtils.getLastLogcatSaveTime(ContextUtil.getContext());
        boolean needSave = true;
        // Example: last save at 1,000,000 ms and a crash at 1,200,000 ms gives 200,000 < 300,000,
        // so no file is written.
        if (crashTime - lastSave < SAVE_INTERVAL) {
            Log.i(TAG, "crash frequently, ignore");
            needSave = false;
        } else {
            File logDir = new File(mLogSaveDir);
            File[] oldLogs = logDir.listFiles();
            // At ten or more files, one oldest file is deleted per save, which keeps the folder at
            // about ten logs.
            if (oldLogs != null && oldLogs.length >= 10) {
                long candidateDeleteFileTime = 0;
                for (File oldLog : oldLogs) {
                    try {
                        // Names that do not parse as numbers are skipped, so those files are never
                        // chosen for deletion.
                        long oldLogTime = Long.parseLong(oldLog.getName().replace(".txt", ""));
                        if (candidateDeleteFileTime == 0 || oldLogTime < candidateDeleteFileTime) {
                            candidateDeleteFileTime = oldLogTime;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                if (candidateDeleteFileTime != 0) {
                    File fileCandidate = new File(mLogSaveDir + File.separator + candidateDeleteFileTime + ".txt");
                    fileCandidate.delete();
                    Log.i(TAG, "delete old log file: " + candidateDeleteFileTime + ".txt");
                }
            }
        }

        return needSave;
    }
}
