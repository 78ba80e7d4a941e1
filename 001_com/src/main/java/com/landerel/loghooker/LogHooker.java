/*
 * Forwards log configuration and reads to the native LibLogHooker bridge, and hooks the process's
 * log writes. A static block runs LibLoader.ensure() and then builds the single instance returned
 * by instance(). hook() scans /proc/<pid>/maps for the executable mappings of
 * /system/lib/libcutils.so and passes their merged address ranges to the native hook, with a flag
 * for SDK 22 or older. setCacheSize is only allowed before hook(); afterwards captured app logs
 * can be fetched in bulk, read one at a time or flushed. mLog and sLog write straight to buffer 0
 * or 3 through originLogBufWrite.
 */
package com.landerel.loghooker;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public final class LogHooker {

    private static final String TAG = "LogHooker.Hooker";

    private static final LogHooker sInstance;

    static {
        // Runs during class initialization, before the singleton exists and before any static
        // forwarder below can be called.
        LibLoader.ensure();
        sInstance = new LogHooker();
    }

    public static void mLog(int priority, String tag, String text) {
        // Log id 0 is LogID.MAIN (sLog passes 3, LogID.SYSTEM), and the native return value is
        // discarded.
        origin_log_buf_write(0, priority, tag, text);
    }

    public static void sLog(int priority, String tag, String text) {
        origin_log_buf_write(3, priority, tag, text);
    }

    public static int __test_log_write(int logId, String tag, String text) {
        return LibLogHooker.testLogWrite(logId, tag, text);
    }

    private static void hook_native(int[] libCutilsAddr, boolean isOldSdk) {
        LibLogHooker.hook(libCutilsAddr, isOldSdk);
    }

    private static int origin_log_buf_write(int logId, int priority, String tag, String text) {
        return LibLogHooker.originLogBufWrite(logId, priority, tag, text);
    }

    private static void set_mute_log(boolean isMute) {
        LibLogHooker.setMuteLog(isMute);
    }

    private static void set_handle_log(boolean handle) {
        LibLogHooker.setHandleLog(handle);
    }

    private static void set_cache_size(int appBufCnt, int tagMaxLen, int textMaxLen) {
        LibLogHooker.setCacheSize(appBufCnt, tagMaxLen, textMaxLen);
    }

    private static void flush_log() {
        LibLogHooker.flushAppLog();
    }

    private static LinkedList<LogRow> fetch_logs(int size) {
        return LibLogHooker.fetchAppLogs(size);
    }

    private static boolean read_log(LogRow result, boolean block) {
        return LibLogHooker.readAppLog(result, block);
    }

    public static LogHooker instance() {
        return sInstance;
    }

    /**
     * Set true only by hook() and never reset; it makes hook() idempotent and makes setCacheSize
     * throw.
     */
    private boolean mIsHooked;

    private LogHooker() {
        mIsHooked = false;
    }

    /**
     * Sizes are fixed at hook time, so this throws once mIsHooked is true and returns this for
     * chaining otherwise.
     */
    public LogHooker setCacheSize(int appBufCnt, int tagMaxLen, int textMaxLen) {
        if (mIsHooked) {
            throw new RuntimeException("can't set cache size after hook");
        }
        Log.d(TAG, "setCacheSize, ring buffer size: " + appBufCnt + ", tag max len: " + tagMaxLen + ", text max len: " + textMaxLen);
        set_cache_size(appBufCnt, tagMaxLen, textMaxLen);
        return this;
    }

    public LogHooker setMuteLog(boolean isMute) {
        Log.d(TAG, "setMuteLog, isMute: " + isMute);
        set_mute_log(isMute);
        return this;
    }

    public LogHooker setHandleLog(boolean isHandle) {
        Log.d(TAG, "setHandleLog, isHandle: " + isHandle);
        set_handle_log(isHandle);
        return this;
    }

    /**
     * Reverses the native list by repeatedly removing its tail, so [a, b, c] comes back as [c, b,
     * a] and the native list is left empty; a null native result stays null.
     */
    public LinkedList<LogRow> fetchLogs(int size) {
        LinkedList<LogRow> list = fetch_logs(size);
        LinkedList<LogRow> newlist = null;
        if (list != null) {
            newlist = new LinkedList<>();
            for (int len = list.size(); len > 0; len--) {
                newlist.add(list.removeLast());
            }
        }
        return newlist;

    }

    public void flushLog() {
        flush_log();
    }

    /**
     * Fills the caller's LogRow in place; block is passed to the native reader unchanged.
     */
    public boolean readLog(LogRow result, boolean block) {
        return read_log(result, block);
    }

    public boolean isHooked() {
        return mIsHooked;
    }

    public LogHooker hook() {
        Log.d(TAG, "hook, sdk: " + android.os.Build.VERSION.SDK_INT);
        if (mIsHooked) {
            Log.d(TAG, "already hooked");
            return this;
        }

        // Lollipop MR1 is API 22, so API 22 and below count as old.
        boolean isOldSdk  = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
        Log.d(TAG, "hook __android_log_write: " + isOldSdk );
        // findCutilsAddr may return null when no mapping matched, and that null is passed to the
        // native hook as is.
        hook_native(findCutilsAddr(), isOldSdk);
        mIsHooked = true;
        return this;
    }

    /**
     * Returns a flat array of range boundaries [start, end, start, end, ...], or null when nothing
     * matched.
     */
    private int[] findCutilsAddr() {
        Log.d(TAG, "findCutilsAddr");
        final long start = SystemClock.uptimeMillis();
        int[] r = null;
        int pid = android.os.Process.myPid();
        String mapsFilePath = "/proc/" + pid + "/maps";
        Log.d(TAG, "maps path: " + mapsFilePath);

        ArrayList<String> addrs = new ArrayList<String>();

        FileReader fr = null;
        BufferedReader br = null;
        try {

            fr = new FileReader(mapsFilePath);

            br = new BufferedReader(fr);

            String line = null;
            while ((line = br.readLine()) != null) {

                // A maps line has address range, permissions, offset, device, inode and path, so
                // lines without a path give fewer than 6 fields and are skipped.
                String[] items = line.split("\\s+");

                if (items == null || items.length < 6) {
                    continue;
                }

                // Only the readable and executable private mapping of that exact path is kept.
                if (!"r-xp".equals(items[1]) || !"/system/lib/libcutils.so".equals(items[5])) {
                    continue;
                }

                Log.d(TAG, "meet libcutils.so code: " + items[0]);

                String[] addr = items[0].split("-");
                // When a range starts where the previous one ended, the stored end is dropped so
                // the two merge: 1000-2000 then 2000-3000 gives [1000, 3000], while 1000-2000 then
                // 4000-5000 gives [1000, 2000, 4000, 5000].
                if (addrs.size() > 0 && addrs.get(addrs.size() - 1).equals(addr[0])) {
                    addrs.remove(addrs.size() - 1);
                } else {
                    addrs.add(addr[0]);
                }

                addrs.add(addr[1]);
            }

        } catch (Exception e) {
            // Any read or parse failure is only logged; ranges collected before it are still
            // returned.
            Log.d(TAG, Log.getStackTraceString(e));

        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }

            } catch (IOException e) {
                // A failure to close the reader becomes an unchecked exception out of hook().
                throw new RuntimeException(e);
            }

        }

        if (addrs.size() == 0) {
            return r;

        } else {
            r = new int[addrs.size()];
            for (int i = 0; i < r.length; ++i) {
                // Hex is parsed as a long and narrowed to int, so only the low 32 bits remain and
                // "b6f00000" becomes a negative int.
                r[i] = (int)Long.parseLong(addrs.get(i), 16);
            }

            // The hex string is built only for the debug log line below.
            StringBuffer sb = new StringBuffer();
            for (int a : r) {
                sb.append(String.format("%x, ", a));
            }
            long used = SystemClock.uptimeMillis() - start;
            Log.d(TAG, "findCutilsAddr used " + used + " ms, result: " + sb.toString());
        }

        return r;
    }

}
