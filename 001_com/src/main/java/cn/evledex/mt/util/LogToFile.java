/*
 * Appends log lines to daily files in an MTLog folder on external storage without making callers
 * wait on disk. Each of v, d, i, w and e passes a one-letter level to writeToFile. writeToFile
 * queues the write on one background thread, so lines reach the file in call order. writeToFile2
 * then builds the file name and the line and appends them while holding a static lock. init only
 * sets the directory path and creates the folder, and writeToFile calls it when the path is null.
 */
package cn.evledex.mt.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Log记录到本地的帮助类
 *
 */

public class LogToFile {

    private static String TAG = "LogToFile";
    private static String logPath = Environment.getExternalStorageDirectory()
            + "/MTLog";

    private static final char VERBOSE = 'v';
    private static final char DEBUG = 'd';
    private static final char INFO = 'i';
    private static final char WARN = 'w';
    private static final char ERROR = 'e';
    /**
     * The formatter is used only inside writeToFile2 while mLock is held, so two threads never use
     * this shared instance at once.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private static Date date = new Date();

    private static  ReentrantLock mLock= new ReentrantLock();
    private static ExecutorService logExecutor
            = Executors.newSingleThreadExecutor();

    /**
     * 初始化日志路径，目录不存在时创建。
     */
    public static void init() {
        logPath = Environment.getExternalStorageDirectory() + "/MTLog";

        if (logPath == null) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        } else {

            File file = new File(logPath);
            if (!file.exists()) {

                file.mkdirs();
            }
        }
    }

    public static void v(String tag, String msg) {
        writeToFile(VERBOSE, tag, msg);

    }

    public static void d(String tag, String msg) {
        writeToFile(DEBUG, tag, msg);

    }

    public static void i(String tag, String msg) {
        writeToFile(INFO, tag, msg);

    }

    public static void w(String tag, String msg) {
        writeToFile(WARN, tag, msg);

    }

    public static void e(String tag, String msg) {
        writeToFile(ERROR, tag, msg);

    }

    private static void writeToFile(final char type, final String tag, final String msg) {
        if (logPath == null) {
            init();
        }
        logExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    writeToFile2(type, tag, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }
    /**
     * 将log写入文件
     */
    private static void writeToFile2(char type, String tag, String msg) {
        BufferedWriter bw = null;
        mLock.lock();
        try {
            if (logPath == null) {
                Log.e(TAG, "logPath == null ，未初始化LogToFile");
                return;
            }
            date = new Date(System.currentTimeMillis());
            // With the yyyy-MM-dd_HH-mm-ss pattern, substring(0, 10) keeps only the date part, so
            // every write on the same day goes to one log_<date>.log file, while the full pattern
            // stamps each line.
            String path = logPath +"/" + "log_" + dateFormat.format(new Date()).substring(0, 10)+ ".log";
            String content =  dateFormat.format(date)+ " " + type + " " + tag + " 1.1.1"+ msg+ "\n";
            File p = new File(logPath);
            if (!p.exists()) {
                p.mkdirs();
            }
            // Append mode adds to the day's file instead of replacing it.
            FileOutputStream fout = new FileOutputStream(path, true);
            bw = new BufferedWriter(new OutputStreamWriter(fout));
            bw.write(content);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(bw!=null){
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Unlocking in finally releases the lock after the early return and after any caught
            // exception as well.
            mLock.unlock();
        }
    }

}
