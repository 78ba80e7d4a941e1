// Stand-in for the crash reporter SDK's com.qualafen.crashreporter.CrashReporter (the SDK is not
// served; it also catches native crashes and ANRs and uploads them). This plain stand-in catches
// uncaught Java exceptions only: it writes each to <external files>/app/crash/crash-<time>.jca (the
// files XCrashUtils trims), uploads nothing and hands the exception on to the previous handler.
package com.qualafen.crashreporter;

import android.content.Context;
import android.util.Log;

import com.qualafen.crashreporter.generic.CrashReportParams;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CrashReporter {
    private static final String TAG = "CrashReporter";
    private static final CrashReporter INSTANCE = new CrashReporter();

    private Context context;
    private CrashReportParams params;
    private boolean installed;

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, CrashReportParams params) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.params = params;
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                writeCrash(thread, e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    private void writeCrash(Thread thread, Throwable e) {
        try {
            File baseDir = context.getExternalFilesDir(null);
            if (baseDir == null) {
                return;
            }
            File dir = new File(baseDir, "app" + File.separator + "crash");
            dir.mkdirs();
            PrintWriter writer = new PrintWriter(new FileWriter(
                    new File(dir, "crash-" + System.currentTimeMillis() + ".jca")));
            try {
                writer.print(params);
                writer.println("thread=" + thread.getName());
                e.printStackTrace(writer);
            } finally {
                writer.close();
            }
        } catch (Exception ex) {
            Log.w(TAG, "write crash failed", ex);
        }
    }
}
