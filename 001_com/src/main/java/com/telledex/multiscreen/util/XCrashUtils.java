/*
 * Removes all but the ten newest crash-*.jca files from the app's external crash directory, then
 * configures and starts CrashReporter. initXCrash runs the cleanup first and then builds the
 * parameters; the P1 value and whether a native library path is set both depend on
 * LandeRelFeatureUtils reporting a dongle. SYSTEM_LIB_PATH is computed once, at class load, from
 * ContextUtil's context, so that context must already exist when this class is first used.
 */
package com.telledex.multiscreen.util;

import android.content.Context;
import android.util.Log;

import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;
import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.generic.CrashReportParams;
import com.qualafen.crashreporter.generic.CrashReportParamsBuilder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Trims old crash files and starts the crash reporter. Values are read from LandeRelFeatureUtils and
 * CommonUtil at init time.
 */
public class XCrashUtils {

    private static final String TAG = "XCrashUtils";
    /**
     * A "systemlib" sibling of the cache directory: for a cache directory of /x/cache this is
     * /x/systemlib.
     */
    public static final String SYSTEM_LIB_PATH = ContextUtil.getContext()
            .getCacheDir().getParent() + "/systemlib";

    public static void initXCrash(Context context) {
        Log.d(TAG, "init xcrash");
        // Old crash files are trimmed before the reporter starts, so the trimming never removes a
        // file written during this init.
        delXcrashJcas(context);
        CrashReportParamsBuilder builder = new CrashReportParamsBuilder()
                .setProcessName("dongle_crash")
                .setPf("3")
                .setP("39")
                .setCrpo("0")
                .setP1(LandeRelFeatureUtils.getInstance().isDongle()?"390":"391")
                .setV(CommonUtil.getSoftwareVersionName());
        // Only non-dongle devices get a library path; dongle devices keep whatever the builder has
        // by default.
        if (!LandeRelFeatureUtils.getInstance().isDongle())
            builder.setSoPath(SYSTEM_LIB_PATH);
        CrashReportParams params = builder.build();
        CrashReporter.getInstance().init(context, params);
    }

    private static void delXcrashJcas(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, and in that case
        // nothing is deleted.
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir != null) {
            String filePath = baseDir.getAbsolutePath() + File.separator
                    + "app" + File.separator + "crash";
            final File crashLogDirPath = new File(filePath);
            if (crashLogDirPath.exists()) {
                File[] list = crashLogDirPath.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("crash-")
                                && filename.endsWith(".jca");
                    }
                });

                // Trimming happens only when there are more than ten matching files; a null
                // listing, for example an unreadable directory, skips it.
                if (list != null && list.length > 10) {
                    ArrayList<File> files = new ArrayList<>(Arrays.asList(list));
                    // Sorts the files oldest first by modification time, so the loop below deletes
                    // from the old end.
                    Collections.sort(files, new Comparator<File>() {

                        @Override
                        public int compare(File file, File newfile) {
                            return file.lastModified() < newfile.lastModified() ?
                                    -1
                                    : file.lastModified() == newfile.lastModified() ? 0 : 1;
                        }
                    });
                    // Deletes list.length - 10 files. With 13 files, indexes 0 to 2 are deleted
                    // and the 10 newest stay.
                    for (int i = 0; i < list.length - 10; ++i) {
                        File delFile = files.get(i);
                        delFile.delete();
                    }
                }
            }
        }
    }
}
