package com.velreren.qyhotfix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utility {

    /**
     * URL-encodes a query value (UTF-8); null gives "".
     */
    public static String encoding(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Type of the active network in lower case ("wifi", "ethernet", "mobile"...), or "none".
     */
    public static String getNetWorkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            return info.getTypeName().toLowerCase();
        } catch (Exception e) {
            return "none";
        }
    }

    /**
     * versionName of the app's package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes one zip entry into dir under the entry's file name, creating dir when missing.
     */
    public static void unzipAndWriteOneFile(ZipFile zipFile, ZipEntry entry, String dir) throws IOException {
        File outDir = new File(dir);
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        File outFile = new File(outDir, new File(entry.getName()).getName());
        InputStream in = zipFile.getInputStream(entry);
        OutputStream out = new FileOutputStream(outFile);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
