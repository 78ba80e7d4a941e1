// Stand-in for the patch library's com.tencent.tinker.loader.shareutil.SharePatchFileUtil (not served
// as a usable jar): only the members this project calls. Patch files live in <data dir>/tinker, a
// downloaded SDK in <data dir>/tinker_sdk.
package com.tencent.tinker.loader.shareutil;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class SharePatchFileUtil {

    public static File getPatchDirectory(Context context) {
        return new File(context.getApplicationInfo().dataDir, "tinker");
    }

    public static File getSdkDirectory(Context context) {
        return new File(context.getApplicationInfo().dataDir, "tinker_sdk");
    }

    public static File getSdkDexoptPath(Context context) {
        return new File(getSdkDirectory(context), "odex");
    }

    public static File getPatchInfoLockFile(String directory) {
        return new File(directory, "info.lock");
    }

    public static File getSdkInfoFile(String directory) {
        return new File(directory, "sdk.info");
    }

    /** Path of the optimized file for dexFile inside optimizedDirectory: same name, ".dex" as ".odex". */
    public static String optimizedPathFor(File dexFile, File optimizedDirectory) {
        String name = dexFile.getName();
        if (name.endsWith(".dex")) {
            name = name.substring(0, name.length() - ".dex".length());
        }
        return new File(optimizedDirectory, name + ".odex").getPath();
    }

    /** Lower-case hex MD5 of the file, or null when it cannot be read. */
    public static String getMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean safeDeleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        return file.delete();
    }

    /** Deletes the file or the whole directory tree. */
    public static void deleteDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
