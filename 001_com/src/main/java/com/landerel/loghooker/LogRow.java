/*
 * Holds one mutable log entry and builds its logcat-style text on demand. toString produces "MM-dd
 * HH:mm:ss.SSS\tpid\ttid\tB P tag\t: text", where B is a buffer letter and P a priority letter,
 * and caches it in line. set() lets one row be reused for many reads, and it replaces the cached
 * line too. timeStr shifts the timestamp by the current time zone offset and splits the time of
 * day with integer arithmetic. It takes month and day from a three-slot cache keyed on the start
 * of the shifted day.
 */
package com.landerel.loghooker;

import java.util.Calendar;
import java.util.TimeZone;

public final class LogRow {

    public long time;
    public int pid;
    public int tid;
    public int logId;
    public String tag;
    public String text;
    public int priority;

    public LogRow() {}

    /**
     * A non-null line is kept as the ready-made text, and toString returns it without
     * reformatting.
     */
    public LogRow(long time, int pid, int tid, int logId, int priority, String tag, String text, String line) {
        this.time = time;
        this.pid = pid;
        this.tid = tid;
        this.logId = logId;
        this.priority = priority;
        this.tag = tag;
        this.text = text;
        this.line = line;
    }

    public LogRow(long time, int pid, int tid, int logId, int priority, String tag, String text) {
        this(time, pid, tid, logId, priority, tag, text, null);
    }

    /**
     * Passing a null line forces toString to rebuild the text from the new fields.
     */
    public void set(long time, int pid, int tid, int logId, int priority, String tag, String text, String line) {
        this.time = time;
        this.pid = pid;
        this.tid = tid;
        this.logId = logId;
        this.priority = priority;
        this.tag = tag;
        this.text = text;
        this.line = line;
    }

    public void set(long time, int pid, int tid, int logId, int priority, String tag, String text) {
        set(time, pid, tid, logId, priority, tag, text, null);
    }

    /**
     * Once built, later direct writes to the public fields are not reflected until line is reset
     * through set().
     */
    private String line;

    @Override
    public String toString() {
        if (line == null) {
            line = timeStr(this.time) + "\t" + pid + "\t" + tid + "\t" + logIdStr() + " " + prioStr() + " " + tag + "\t: " + text;
        }
        return line;
    }

    /**
     * Copies the cached line as well, so the clone prints the same text.
     */
    public LogRow clone() {
        return new LogRow(time, pid, tid, logId, priority, tag, text, line);
    }

    private char logIdStr() {
        // Ids outside 0 to 3 print as 'U'.
        int ch = 'U';
        switch (logId) {
            case LogID.MAIN:
                ch = 'M';
                break;
            case LogID.RADIO:
                ch = 'R';
                break;
            case LogID.EVENTS:
                ch = 'E';
                break;
            case LogID.SYSTEM:
                ch = 'S';
                break;
        }
        return (char)ch;
    }

    private char prioStr() {
        int ch = 'U';
        switch (priority) {
            case ANDROID_LOG_VERBOSE:
                ch = 'V';
                break;
            case ANDROID_LOG_DEBUG:
                ch = 'D';
                break;
            case ANDROID_LOG_INFO:
                ch = 'I';
                break;
            case ANDROID_LOG_WARN:
                ch = 'W';
                break;
            case ANDROID_LOG_ERROR:
                ch = 'E';
                break;
            case ANDROID_LOG_FATAL:
                // Fatal is shown as 'A', as logcat does.
                ch = 'A';
                break;
        }
        return (char)ch;
    }

    /* Android log priority values */
    private final static int ANDROID_LOG_VERBOSE = 2;
    private final static int ANDROID_LOG_DEBUG = 3;
    private final static int ANDROID_LOG_INFO = 4;
    private final static int ANDROID_LOG_WARN = 5;
    private final static int ANDROID_LOG_ERROR = 6;
    private final static int ANDROID_LOG_FATAL = 7;

    private static final int DAY_MILLS = 24*3600*1000;
    private static final int HOUR_MILLS = 3600*1000;
    private static final int MIN_MILLS = 60*1000;

    /**
     * Shared by every row and every thread formatting times.
     */
    private static final  DayInfoCache sDayInfoCache = new DayInfoCache();

    private static class DayInfo {
        long id;
        int month;
        int day;
    }

    /**
     * Ring of three slots: put skips an id that is already present, otherwise it overwrites slot p
     * and advances p, so the oldest of three day entries is replaced first.
     */
    private static class DayInfoCache {
        private DayInfo[] infos;
        private int p;
        DayInfoCache() {
            infos = new DayInfo[3];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = new DayInfo();
            }
            p = 0;
        }

        void put(DayInfo info) {
            // Only put locks; get reads the slots without the lock.
            synchronized (this) {
                for (DayInfo di : infos) {
                    if (di.id == info.id) {
                        return;
                    }
                }
                infos[p].id = info.id;
                infos[p].month = info.month;
                infos[p].day = info.day;
                p = (p + 1) % infos.length;
            }
        }

        /**
         * Copies month and day into result when a slot holds its id, and reports whether one did.
         */
        boolean get(DayInfo result) {
            boolean ret = false;
            for (DayInfo di : infos) {
                if (di.id == result.id) {
                    result.month = di.month;
                    result.day = di.day;
                    ret = true;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * id is the day start in already-shifted milliseconds, so reading it in GMT gives the local
     * date; for example time 0 with a +8h offset gives t = 28,800,000, d = 0, i.e. 01-01.
     */
    private static DayInfo dayInfo(long id) {
        DayInfo info = new DayInfo();
        info.id = id;
        if (!sDayInfoCache.get(info)) {
            Calendar c = Calendar.getInstance(sGMT); /* 默认GMT时区，而不是本地时间 */
            c.setTimeInMillis(id);
            info.month = c.get(java.util.Calendar.MONTH) + 1;
            info.day = c.get(java.util.Calendar.DAY_OF_MONTH);
            sDayInfoCache.put(info);
        }
        return info;
    }

    /**
     * Captured once at class load; setTimeZone replaces it for later formatting.
     */
    private static TimeZone sTimeZone = TimeZone.getDefault();
    private static TimeZone sGMT = TimeZone.getTimeZone("GMT");

    private static String timeStr(long time) {
        long t, d;
        int i, h, m, s, ms;
        // getOffset(time) uses the offset in force at that instant, daylight saving included.
        t = time + sTimeZone.getOffset(time);

        i = (int)(t % DAY_MILLS);
        d = t - i;

        // For i = 45,296,789: h = 12, remainder 2,096,789 gives m = 34, remainder 56,789 gives s =
        // 56 and ms = 789, i.e. 12:34:56.789.
        h = i / HOUR_MILLS;
        i = i % HOUR_MILLS;
        m = i / MIN_MILLS;
        i = i % MIN_MILLS;
        s = i / 1000;
        ms = i % 1000;

        DayInfo info = dayInfo(d);

        // Fixed width: two digits for each field and three for milliseconds.
        char[] buf = new char[18]; /* "MM-dd HH:mm:ss.SSS" */
        buf[0] = (char)(info.month / 10 + '0');
        buf[1] = (char)(info.month % 10 + '0');
        buf[2] = '-';

        buf[3] = (char)(info.day / 10 + '0');
        buf[4] = (char)(info.day % 10 + '0');
        buf[5] = ' ';

        buf[6] = (char)(h / 10 + '0');
        buf[7] = (char)(h % 10 + '0');
        buf[8] = ':';

        buf[9] = (char)(m / 10 + '0');
        buf[10] = (char)(m % 10 + '0');
        buf[11] = ':';

        buf[12] = (char)(s / 10 + '0');
        buf[13] = (char)(s % 10 + '0');
        buf[14] = '.';

        buf[15] = (char)(ms / 100 + '0');
        ms = ms % 100;
        buf[16] = (char)(ms / 10 + '0');
        buf[17] = (char)(ms % 10 + '0');
        return new String(buf);
    }

    /**
     * Only rows formatted after this call change; rows whose line is already cached keep their old
     * text.
     */
    public static void setTimeZone(TimeZone timeZone) {
        sTimeZone = timeZone;
    }
}
