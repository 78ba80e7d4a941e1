/*
 * Static logging facade that sends every call to android.util.Log at the matching level. When
 * logType equals FILE_LOG, it also sends the call to a log4j Logger, with a message that carries
 * the tag, process id and thread id. The file size limit, file count and type are read from system
 * properties when the class loads, before the static block sets the type.
 */
package com.telledex.utils;

import android.os.Process;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;

import org.apache.log4j.Logger;

public class MLog {

    /**
     * Only dereferenced inside the FILE_LOG branches; nothing in this class assigns it.
     */
    private static Logger logger = null;

    private final static int FILE_LOG = 1;
    private final static int CONSOLO_LOG = 2;

    /**
     * Defaults to 5 * 1024 * 1024 = 5242880 bytes when the property is absent.
     */
    private static int fileLimit = SystemProperties.getInt("log.file.limit", 5 * 1024 * 1024);
    private static int fileCount = SystemProperties.getInt("log.file.count", 2);
    private static int logType = SystemProperties.getInt("persist.log.file.type", CONSOLO_LOG);

    static {
        // Console logging is always used, whatever the property says.
        logType = CONSOLO_LOG;
    }

    private MLog() {

    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);

        // The same pattern holds for every level: the Android log call always runs, and the log4j
        // call runs only in file mode.
        if (logType == FILE_LOG) {
            logger.debug(buildLogMessage(tag, msg));
        }
    }

    /**
     * The Throwable overloads pass tr to both sinks, so the stack trace reaches each.
     */
    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);

        if (logType == FILE_LOG) {
            logger.debug(buildLogMessage(tag, msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);

        if (logType == FILE_LOG) {
            logger.info(buildLogMessage(tag, msg));
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);

        if (logType == FILE_LOG) {
            logger.info(buildLogMessage(tag, msg), tr);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);

        if (logType == FILE_LOG) {
            logger.warn(buildLogMessage(tag, msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);

        if (logType == FILE_LOG) {
            logger.warn(buildLogMessage(tag, msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);

        if (logType == FILE_LOG) {
            logger.error(buildLogMessage(tag, msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);

        if (logType == FILE_LOG) {
            logger.error(buildLogMessage(tag, msg), tr);
        }
    }

    /**
     * Tag "Net", pid 1234, tid 1240 and msg "up" give "Net(1234  1240): up", with two spaces
     * between the ids.
     */
    private static String buildLogMessage(String tag, String msg) {
        StringBuilder buff = new StringBuilder(tag);
        buff.append("(").append(Process.myPid()).append("  ")
                .append(Process.myTid()).append("): ").append(msg);
        return buff.toString();
    }
}
