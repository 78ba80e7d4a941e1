/*
 * Stand-in for libloghooker.so, the native log hook of the dongle (a device piece, not served).
 * LogHooker and SystemLog call it in place of their native methods. It keeps the log buffers in
 * memory: writes through LogHooker (mLog/sLog, and __test_log_write on the hooked path) feed the
 * buffers from the Java side; the real hook also catches the app's own log calls, which Java
 * cannot.
 */
package com.landerel.loghooker;

import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

final class LibLogHooker {

    private static final int BUFFER_ROWS = 5000;

    /** One log buffer: rows in write order, seq of the first row kept. */
    private static final class Buffer {
        final LinkedList<LogRow> rows = new LinkedList<LogRow>();
        long firstSeq = 0;
        int max;

        Buffer(int max) {
            this.max = max;
        }

        void add(LogRow row) {
            rows.add(row);
            while (rows.size() > max) {
                rows.removeFirst();
                firstSeq++;
            }
        }

        long endSeq() {
            return firstSeq + rows.size();
        }

        LinkedList<LogRow> last(int size, boolean newestFirst) {
            LinkedList<LogRow> list = new LinkedList<LogRow>();
            int from = Math.max(0, rows.size() - Math.max(size, 0));
            for (LogRow r : rows.subList(from, rows.size())) {
                if (newestFirst) {
                    list.addFirst(r.clone());
                } else {
                    list.add(r.clone());
                }
            }
            return list;
        }

        void clear() {
            firstSeq = endSeq();
            rows.clear();
        }
    }

    private static final class Reader {
        final int logId;
        final boolean block;
        long seq;

        Reader(int logId, boolean block, long seq) {
            this.logId = logId;
            this.block = block;
            this.seq = seq;
        }
    }

    private static final Object LOCK = new Object();
    private static final ArrayList<Buffer> sBuffers = new ArrayList<Buffer>();
    private static final HashMap<Integer, Reader> sReaders = new HashMap<Integer, Reader>();
    private static int sNextFd = 3;

    private static Buffer sAppBuffer = new Buffer(1000);
    private static long sAppReadSeq = 0;
    private static int sTagMaxLen = 128;
    private static int sTextMaxLen = 4096;
    private static boolean sHooked;
    private static boolean sMute;
    private static boolean sHandle = true;

    static {
        for (int i = 0; i <= LogID.SYSTEM; i++) {
            sBuffers.add(new Buffer(BUFFER_ROWS));
        }
    }

    private LibLogHooker() {
    }

    static void load() {
        // nothing to load: the buffers live in this class
    }

    private static LogRow newRow(int logId, int priority, String tag, String text) {
        return new LogRow(System.currentTimeMillis(), Process.myPid(), Process.myTid(), logId,
                priority, tag, text);
    }

    private static boolean validLogId(int logId) {
        return logId >= 0 && logId < sBuffers.size();
    }

    // ---- LogHooker ----

    static int originLogBufWrite(int logId, int priority, String tag, String text) {
        if (!validLogId(logId)) {
            return -1;
        }
        synchronized (LOCK) {
            sBuffers.get(logId).add(newRow(logId, priority, tag, text));
            LOCK.notifyAll();
        }
        Log.println(priority, tag, text);
        return 0;
    }

    /** A write as the app's own log call makes it, through the hook when it is on. */
    static int testLogWrite(int logId, String tag, String text) {
        if (!validLogId(logId)) {
            return -1;
        }
        synchronized (LOCK) {
            if (sHooked && sHandle) {
                String t = tag != null && tag.length() > sTagMaxLen ? tag.substring(0, sTagMaxLen) : tag;
                String m = text != null && text.length() > sTextMaxLen ? text.substring(0, sTextMaxLen) : text;
                sAppBuffer.add(newRow(logId, Log.DEBUG, t, m));
                LOCK.notifyAll();
            }
            if (sHooked && sMute) {
                return 0;
            }
        }
        return originLogBufWrite(logId, Log.DEBUG, tag, text);
    }

    static void hook(int[] libCutilsAddr, boolean isOldSdk) {
        synchronized (LOCK) {
            sHooked = true;
        }
    }

    static void setMuteLog(boolean isMute) {
        synchronized (LOCK) {
            sMute = isMute;
        }
    }

    static void setHandleLog(boolean handle) {
        synchronized (LOCK) {
            sHandle = handle;
        }
    }

    static void setCacheSize(int appBufCnt, int tagMaxLen, int textMaxLen) {
        synchronized (LOCK) {
            sAppBuffer.max = appBufCnt;
            sTagMaxLen = tagMaxLen;
            sTextMaxLen = textMaxLen;
        }
    }

    static void flushAppLog() {
        synchronized (LOCK) {
            sAppBuffer.clear();
        }
    }

    /** Newest row first. */
    static LinkedList<LogRow> fetchAppLogs(int size) {
        synchronized (LOCK) {
            return sAppBuffer.last(size, true);
        }
    }

    static boolean readAppLog(LogRow result, boolean block) {
        synchronized (LOCK) {
            if (sAppReadSeq < sAppBuffer.firstSeq) {
                sAppReadSeq = sAppBuffer.firstSeq;
            }
            if (block && sAppReadSeq >= sAppBuffer.endSeq()) {
                waitQuietly(500);
            }
            if (sAppReadSeq < sAppBuffer.firstSeq) {
                sAppReadSeq = sAppBuffer.firstSeq;
            }
            if (sAppReadSeq >= sAppBuffer.endSeq()) {
                return false;
            }
            copy(sAppBuffer.rows.get((int) (sAppReadSeq++ - sAppBuffer.firstSeq)), result);
            return true;
        }
    }

    // ---- SystemLog ----

    /** Oldest row first. */
    static LinkedList<LogRow> fetchLogs(int logid, int size) {
        if (!validLogId(logid)) {
            return null;
        }
        synchronized (LOCK) {
            return sBuffers.get(logid).last(size, false);
        }
    }

    static int flushLog(int logid) {
        if (!validLogId(logid)) {
            return -1;
        }
        synchronized (LOCK) {
            sBuffers.get(logid).clear();
        }
        return 0;
    }

    static int openLog(int logid, boolean block) {
        if (!validLogId(logid)) {
            return -1;
        }
        synchronized (LOCK) {
            int fd = sNextFd++;
            sReaders.put(fd, new Reader(logid, block, sBuffers.get(logid).firstSeq));
            return fd;
        }
    }

    static void closeLog(int logfd) {
        synchronized (LOCK) {
            sReaders.remove(logfd);
        }
    }

    /** 1 = a row was read, -1 = error, -2 = nothing to read. */
    static int readLog(int logfd, LogRow result) {
        synchronized (LOCK) {
            Reader reader = sReaders.get(logfd);
            if (reader == null || result == null) {
                return -1;
            }
            Buffer buffer = sBuffers.get(reader.logId);
            if (reader.block && Math.max(reader.seq, buffer.firstSeq) >= buffer.endSeq()) {
                waitQuietly(500);
            }
            if (reader.seq < buffer.firstSeq) {
                reader.seq = buffer.firstSeq;
            }
            if (reader.seq >= buffer.endSeq()) {
                return -2;
            }
            copy(buffer.rows.get((int) (reader.seq++ - buffer.firstSeq)), result);
            return 1;
        }
    }

    private static void copy(LogRow src, LogRow dst) {
        dst.set(src.time, src.pid, src.tid, src.logId, src.priority, src.tag, src.text);
    }

    private static void waitQuietly(long ms) {
        try {
            LOCK.wait(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
