/*
 * Keeps an app's channel, version and enable flag in a Java properties file and reads them back,
 * wrapping each access in a lock taken on a separate lock file through ShareFileLockHelper. The
 * public methods create the lock file's directory if needed, hold the lock only around the private
 * read or write helper, release it in finally, and rethrow any exception reaching that section as
 * TinkerRuntimeException. Reads and writes each retry up to MAX_EXTRACT_ATTEMPTS times; a write
 * counts only when reading the file back yields the same channel and version, and a file that
 * fails this check is deleted.
 */
package com.tencent.tinker.loader.shareutil;

import android.util.Log;

import com.tencent.tinker.loader.TinkerRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the properties file which stores the tinker-sdk information
 * (channel, version, enable).
 *
 */
public class ShareSdkInfo {
    private static final String TAG                 = "Tinker.SdkInfo";

    /**
     * Keys in the properties file; a read succeeds only when all three are present.
     */
    public static final String SDK_CHANNEL            = "channel";
    public static final String SDK_VERSION            = "version";
    public static final String SDK_ENABLE        = "enable";

    /**
     * Tries per read or per write call, so each is attempted at most twice.
     */
    public static final int    MAX_EXTRACT_ATTEMPTS = 2;

    public String channel;//当前app渠道号
    public String version;//当前app版本名
    /**
     * Written with String.valueOf and read with Boolean.parseBoolean, so any stored text other
     * than true, ignoring case, reads back as false.
     */
    public boolean enable;

    public ShareSdkInfo(String channel, String version, boolean enable) {
        this.channel = channel;
        this.version = version;
        this.enable = enable;
    }

    /**
     * Read the property file <code>sdkInfoFile</code> while holding the lock on
     * <code>sdkInfoLockFile</code>, and check the validity of property file.
     */
    public static ShareSdkInfo readAndCheckPropertyWithLock(File sdkInfoFile, File sdkInfoLockFile) {
        // Stays null when an argument is null, the info file does not exist, or both read attempts
        // fail.
        ShareSdkInfo shareSdkInfo = null;
        if (sdkInfoFile != null && sdkInfoLockFile != null && sdkInfoFile.exists()) {
            File lockParentFile = sdkInfoLockFile.getParentFile();
            if (!lockParentFile.exists()) {
                lockParentFile.mkdirs();
            }
            ShareFileLockHelper fileLock = null;
            try {
                // The lock is held only for the read and released in finally, even when locking or
                // reading throws.
                fileLock = ShareFileLockHelper.getFileLock(sdkInfoLockFile);
                shareSdkInfo = readAndCheckProperty(sdkInfoFile);
            } catch (Exception e) {
                throw new TinkerRuntimeException("readAndCheckPropertyWithLock fail", e);
            } finally {
                if (fileLock != null) {
                    try {
                        fileLock.close();
                    } catch (IOException e) {
                        // A failed release is only logged, so it neither hides the result nor
                        // replaces an exception already thrown.
                        Log.w(TAG, "releaseInfoLock error", e);
                    }
                }
            }
        }
        return shareSdkInfo;
    }

    private static ShareSdkInfo readAndCheckProperty(File sdkInfoFile) {
        boolean isReadPatchSuccessful = false;
        int numAttempts = 0;
        String channel = null;
        String version = null;
        String enable = null;

        // Stops after the first attempt that yields all three keys, or after MAX_EXTRACT_ATTEMPTS
        // tries.
        while (numAttempts < MAX_EXTRACT_ATTEMPTS && !isReadPatchSuccessful) {
            numAttempts++;
            Properties properties = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(sdkInfoFile);
                properties.load(fis);
                channel = properties.getProperty(SDK_CHANNEL);
                version = properties.getProperty(SDK_VERSION);
                enable = properties.getProperty(SDK_ENABLE);
            } catch (IOException e) {
                // An unreadable file counts as a failed attempt; continue still runs the finally
                // block, which closes the stream.
                Log.w(TAG, "read property failed, e:" + e);
                continue;
            } finally {
                SharePatchFileUtil.closeQuietly(fis);
            }
            if (channel == null || version == null || enable == null) {
                continue;
            } else {
                isReadPatchSuccessful = true;
            }
        }

        // Example: channel=a, version=2, enable=yes gives ShareSdkInfo("a", "2", false), since
        // only true parses as true.
        return isReadPatchSuccessful ? new ShareSdkInfo(channel, version, Boolean.parseBoolean(enable)) : null;
    }

    public static boolean rewriteSdkInfoFileWithLock(File sdkInfoFile, ShareSdkInfo shareSdkInfo, File sdkInfoLockFile) {
        boolean result = false;
        // Returns false without locking when any argument is null; otherwise returns what the
        // locked rewrite reports.
        if (sdkInfoFile != null && shareSdkInfo != null && sdkInfoLockFile != null) {
            File lockParentFile = sdkInfoLockFile.getParentFile();
            if (!lockParentFile.exists()) {
                lockParentFile.mkdirs();
            }
            ShareFileLockHelper fileLock = null;
            try {
                fileLock = ShareFileLockHelper.getFileLock(sdkInfoLockFile);
                result = rewriteSdkInfoFile(sdkInfoFile, shareSdkInfo);
            } catch (Exception e) {
                throw new TinkerRuntimeException("rewriteSdkInfoFileWithLock fail", e);
            } finally {
                if (fileLock != null) {
                    try {
                        fileLock.close();
                    } catch (IOException e) {
                        Log.i(TAG, "releaseInfoLock error", e);
                    }
                }
            }
        }
        return result;
    }

    private static boolean rewriteSdkInfoFile(File sdkInfoFile, ShareSdkInfo shareSdkInfo) {
        boolean isWritePatchSuccessful = false;
        if (sdkInfoFile == null || shareSdkInfo == null) {
            return false;
        }
        Log.i(TAG, "rewriteSDKInfoFile file path:" + sdkInfoFile.getAbsolutePath() + " , channel:"
            + shareSdkInfo.channel + ", version:" + shareSdkInfo.version + ", enable:" + shareSdkInfo.enable);
        int numAttempts = 0;
        File parentFile = sdkInfoFile.getParentFile();

        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        while (numAttempts < MAX_EXTRACT_ATTEMPTS && !isWritePatchSuccessful) {
            numAttempts++;
            Properties newProperties = new Properties();
            newProperties.put(SDK_CHANNEL, shareSdkInfo.channel);
            newProperties.put(SDK_VERSION, shareSdkInfo.version);
            newProperties.put(SDK_ENABLE, String.valueOf(shareSdkInfo.enable));
            FileOutputStream fos = null;
            try {
                // Passing false truncates and replaces the file instead of appending to it.
                fos = new FileOutputStream(sdkInfoFile, false);
                newProperties.store(fos, null);
            } catch (Exception e) {
                // A failed store is only logged; the read-back check below decides whether the
                // attempt counts.
                Log.w(TAG, "write property failed, e:" + e);
            } finally {
                SharePatchFileUtil.closeQuietly(fos);
            }
            // The read-back may itself make up to two reads; enable is not compared, only channel
            // and version.
            ShareSdkInfo tempInfo = readAndCheckProperty(sdkInfoFile);
                //查看保存的文件是否正确,channel和version必须和传递过来的shareSdkInfo对象中的一致才能通过
                if (tempInfo != null && tempInfo.channel.equals(shareSdkInfo.channel)
                    && tempInfo.version.equals(shareSdkInfo.version)) {
                isWritePatchSuccessful = true;
            } else {
                isWritePatchSuccessful = false;
            }
            // The next attempt recreates the file; if the last attempt fails too, no file is left,
            // so the locked read then returns null.
            if (!isWritePatchSuccessful) {
                //保存失败之后,将创建的文件删除
                sdkInfoFile.delete();
            }
        }
        return isWritePatchSuccessful;
    }
}
