/*
 * Gives singleton access to the device log buffers through LibLogHooker, created only after
 * LibLoader.ensure() has run. fetchLogs pulls up to size rows from one buffer at once. openLog,
 * readLog and closeLog form a descriptor-based stream: open a buffer, read rows into a reused
 * LogRow, then close the descriptor. flushLog converts the native status into a boolean.
 */
package com.landerel.loghooker;

import java.util.LinkedList;

public final class SystemLog {

    private static final String TAG = "LogHooker.SystemLog";

    private static final SystemLog sInstance;

    static {
        LibLoader.ensure();
        sInstance = new SystemLog();
    }

    public static SystemLog instance() {
        return sInstance;
    }

    private static LinkedList<LogRow> fetch_logs(int logid, int size) {
        return LibLogHooker.fetchLogs(logid, size);
    }

    private static int flush_log(int logid) {
        return LibLogHooker.flushLog(logid);
    }

    private static int open_log(int logid, boolean block) {
        return LibLogHooker.openLog(logid, block);
    }

    private static void close_log(int logfd) {
        LibLogHooker.closeLog(logfd);
    }

    private static int read_log(int logfd, LogRow result) {
        return LibLogHooker.readLog(logfd, result);
    }

    private SystemLog() {
    }

    public LinkedList<LogRow> fetchLogs(int logid, int size) {
        LinkedList<LogRow> list = fetch_logs(logid, size);
        // Null from native is replaced with an empty list, so callers never get null.
        if (list == null) list = new LinkedList<>();
        return list;
    }

    public boolean flushLog(int logid) {
        // Only a native result of exactly 0 counts as success.
        return flush_log(logid) == 0;
    }

    /**
     * The returned descriptor is what readLog and closeLog expect.
     */
    public int openLog(int logid, boolean block) {
        return open_log(logid, block);
    }

    public void closeLog(int logfd) {
        close_log(logfd);
    }

    /**
     * Fills result in place and returns the native status unchanged.
     */
    public int readLog(int logfd, LogRow result) {
        return read_log(logfd, result);
    }

}
