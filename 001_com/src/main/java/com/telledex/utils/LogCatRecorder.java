/*
 * Keeps a registry of background log recording tasks keyed by session name and runs them on a
 * shared cached thread pool. Named sessions use LogRecordCallback and keep a Future, so
 * stopRecordLogcat can wait for the task, collect its text and optionally write it under LOG_DIR.
 * The "debug" and "factory" sessions run InfinityLogRecordCallback and LargeLogRecordCallback into
 * a folder given by the caller. Stopping them only clears their recording flag. Start and stop
 * methods synchronize on the class because both maps are plain HashMaps.
 */
package com.telledex.utils;

import com.landerel.loghooker.LogRow;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A LogCat recorder
 *
 */
public class LogCatRecorder {
    /**
     * Both maps use the session name as key; startRecordLogcat fills both, while the debug and
     * factory starts fill only sessionMap.
     */
    private static Map<String, Callable<String>> sessionMap = new HashMap<String, Callable<String>>();
    private static Map<String, Future<String>> resultMap = new HashMap<String, Future<String>>();
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Computed once when the class loads, from the storage path reported at that moment.
     */
    private static final String LOG_DIR = LandeRelFeatureUtils.getInstance().getStoragePath() + File.separator + "feedbacklog";
    private static final int MAX_FEEDBACK_NUM = 1;

    public static synchronized void startRecordLogcat(String recorderSession,
                                                      String... filterTags) {
        // Restarting a running name first stops the old task without waiting, so each name has at
        // most one registered task.
        stopRecordLogcat(recorderSession, false, false);
        LogRecordCallback task = new LogRecordCallback(filterTags);
        sessionMap.put(recorderSession, task);
        resultMap.put(recorderSession, executorService.submit(task));
    }

    public static synchronized String stopRecordLogcat(String recorderSession, boolean needResult) {
        return stopRecordLogcat(recorderSession, needResult, false);
    }

    public static synchronized String stopRecordLogcat(String recorderSession,
                                                       boolean needResult, boolean saveIntoFlash) {
        // recorderSession must come from startRecordLogcat, because the "debug" and "factory"
        // entries hold other classes and this cast would throw.
        LogRecordCallback task = (LogRecordCallback) sessionMap
                .get(recorderSession);
        String logContent = "";
        String fileName = recorderSession + ".log";

        if (task != null) {
            // Clearing the flag asks the task to finish. Only with needResult or saveIntoFlash is
            // it waited for; otherwise an empty string returns at once.
            task.recording = false;
            sessionMap.remove(recorderSession);

            Future<String> result = resultMap.get(recorderSession);
            if (result != null) {
                try {
                    resultMap.remove(recorderSession);
                    if (needResult || saveIntoFlash) {
                        // Blocks until the task returns while holding the class lock, so every
                        // other start or stop waits too; rows in logRows are then added after the
                        // existing logContent, one per new line.
                        result.get();
                        if (task.logRows != null) {
                            for(LogRow r : task.logRows) {
                                task.logContent.append("\n" + r.toString());
                            }
                        }

                        logContent = task.logContent.toString();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }

            // Also runs when waiting failed, and then an empty file replaces any earlier one.
            if (saveIntoFlash) {
                writeLogToFlash(logContent, LOG_DIR, fileName);
            }
        }

        return logContent;
    }

    public static synchronized void startRecordDebugLogcat(String logPath) {
        // Only one debug recorder runs; a second call is ignored even if it gives another path.
        if (sessionMap.containsKey("debug")) {
            return;
        } else {
            File file = new File(logPath);
            if(!file.exists()) {
                file.mkdirs();
            }
        }

        InfinityLogRecordCallback task = new InfinityLogRecordCallback(logPath);
        sessionMap.put("debug", task);
        executorService.submit(task);
    }

    /**
     * Without a Future, stopping just clears the flag and frees the name, so a new start can be
     * accepted while the old task is still finishing.
     */
    public static synchronized void stopRecordDebugLogcat() {
        InfinityLogRecordCallback task = (InfinityLogRecordCallback) sessionMap.get("debug");
        if (task != null) {
            task.recording = false;
            sessionMap.remove("debug");
        }
    }

    public static synchronized void startFactoryLogcat(String logPath) {
        if (sessionMap.containsKey("factory")) {
            return;
        } else {
            File file = new File(logPath);
            if(!file.exists()) {
                file.mkdirs();
            }
        }

        LargeLogRecordCallback task = new LargeLogRecordCallback(logPath);
        sessionMap.put("factory", task);
        executorService.submit(task);
    }

    public static synchronized void stopFactoryLogcat() {
        LargeLogRecordCallback task = (LargeLogRecordCallback) sessionMap.get("factory");
        if (task != null) {
            task.recording = false;
            sessionMap.remove("factory");
        }
    }

    public static String getLogDir() {
        return LOG_DIR;
    }

    public static void writeLogToDefaultFlash(String log, String fileName) {
        writeLogToFlash(log, getLogDir(), fileName);
    }

    /**
     * mkdir creates only the last folder, so its parent must already exist. The old file and its
     * numbered copies are deleted, the log is then written anew, and write errors are silently
     * dropped.
     */
    private static void writeLogToFlash(String log, String fileDir, String fileName) {
        File path = new File(fileDir);
        if (!path.exists()) {
            path.mkdir();
        }

        rollOver(fileDir + File.separator + fileName);

        BufferedWriter w = null;
        try {
            FileWriter writer = new FileWriter(fileDir + File.separator + fileName);
            w = new BufferedWriter(writer);
            w.write(log);
        } catch (Exception e) {
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes filePath.1, .2 and so on up to the first missing index, then filePath itself; e.g.
     * with .1, .2 and .4 present, .1 and .2 go and .4 stays. Only the last delete's result is
     * returned.
     */
    private static boolean rollOver(String filePath) {
        boolean renameSucceeded = true;
        int fileNum = 1;
        File file = new File(filePath + '.' + fileNum);
        while (file.exists()) {
            file.delete();
            fileNum++;

            file = new File(filePath + '.' + fileNum);
        }

        file = new File(filePath);
        if (file.exists()) {
            renameSucceeded = file.delete();
        }

        return renameSucceeded;
    }
}
