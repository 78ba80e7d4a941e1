/*
 * Sets up the global Universal Image Loader singleton. It uses a single download thread, an LRU
 * memory cache sized from the screen and the heap, and an LRU disk cache sized from free space on
 * the data partition. The CustomImageDownloader is kept in a static field so a cookie can be set
 * on it later. initImageLoader must run before setDownloaderCookie, which dereferences that field,
 * and before getDiskCachePath. If the disk cache fails to open, its directory is cleared and init
 * retries.
 */
package com.telledex.multiscreen.util.imagedownloader;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.io.IOException;

public abstract class ImageLoaderUtils {
    
    private static final String TAG = "ImageLoaderUtils";
    private static final String CACHE_DIR = "uil-images";

    private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;
    private static final long MIN_CACHE_SIZE = 10 * 1024 * 1024;
    // reserved for ota, total is 100M
    private static final long OTA_SPACE = 100 * 1024 * 1024;

    private static CustomImageDownloader mImageDownloader;

    /**
     * Counts retries and is never reset. Because the throw happens once the count reaches
     * TRY_COUNT, there are at most four attempts in total before IllegalStateException.
     */
    private static int mTryTime = 0;
    private static final int TRY_COUNT = 3;

    @SuppressWarnings("deprecation")
    public static void initImageLoader(Context context) {
        long startTime = System.currentTimeMillis();
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        int memoryCacheSize = getMemoryCacheSize(context);
        long diskCacheSize = getDiskCacheSize();
        LruDiskCache diskCache;
        try {
            diskCache =
                    new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), diskCacheSize);
        } catch (IOException e) {
            Log.e(TAG, "open disk cache failed. time: " + mTryTime);
            if (mTryTime >= TRY_COUNT) {
                throw new IllegalStateException("cant't init LruDiskCache");
            } else {
                mTryTime++;
                // Clearing the directory discards every cached image before the recursive retry.
                CommonUtil.clearDirectory(cacheDir);
                initImageLoader(context);
                return;
            }
        }
        mImageDownloader = new CustomImageDownloader(context, "");
        // The cast of diskCacheSize to int stays in range because getDiskCacheSize returns at most
        // 100 MB.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(1)
                .memoryCache(new LruMemoryCache(memoryCacheSize))
                .memoryCacheSize(memoryCacheSize)
                .diskCache(diskCache)
                .diskCacheSize((int) diskCacheSize)
                .writeDebugLogs()
                .imageDownloader(mImageDownloader)
                .build();
        ImageLoader.getInstance().init(config);
        Log.d(TAG, "init imageloader take time: "
                + (System.currentTimeMillis() - startTime) + " ms");
    }

    private static int getMemoryCacheSize(Context context) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        Log.d(TAG, "max memory: " + (maxMemory / 1024) / 1024 + "MB");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        // A 1920x1080 screen gives 1920*1080*4*2 = 16,588,800 bytes, which is two full-screen
        // frames at four bytes per pixel. This is capped at an eighth of the maximum heap: with a
        // 256 MB heap the cap is 32 MB, so about 15.8 MB is used.
        int memoryCacheSize = (int) Math.min( sw * sh * 4L * 2L, maxMemory / 8L);
        Log.d(TAG, "memory cache size: " +
                memoryCacheSize / 1024  / 1024+ " MB");
        return memoryCacheSize;
    }

    @SuppressWarnings("deprecation")
    private static long getDiskCacheSize() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long availableSize;
        // Uses the long getters on API 18 and later. The older int getters are cast to long before
        // multiplying, so the product does not overflow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableSize = sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
        } else {
            availableSize = (long) sf.getBlockSize() * sf.getAvailableBlocks();
        }
        Log.d(TAG, "availiable size: " + availableSize);
        long cacheSize;
        // Hardware version 1 always gets 10 MB. Otherwise the size is half the free space above
        // 100 MB, capped at 100 MB. With 500 MB free, (500-100)/2 = 200 and the cap gives 100 MB.
        // With 120 MB free the result is 10 MB. Less than 100 MB free gives a negative value,
        // which the floor below raises to 10 MB.
        if (LandeRelFeatureUtils.getInstance().getHardwareVersion() == 1) {
            cacheSize = MIN_CACHE_SIZE;
        } else {
            cacheSize = (availableSize - OTA_SPACE) / 2L;
            cacheSize = Math.min(OTA_SPACE, cacheSize);
        }
        cacheSize = Math.max(MIN_CACHE_SIZE, cacheSize);
        Log.d(TAG, "cacluate cache size: " + cacheSize);
        return cacheSize;
    }

    public static String getDiskCachePath(String url) {
        // Returns an empty string when the URL has no file in the loader's disk cache.
        File file = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
        if (file != null && file.exists())
            return file.getAbsolutePath();
        else
            return "";
    }

    public static void setDownloaderCookie(String cookie) {
        mImageDownloader.setCookie(cookie);
    }
}
