/*
 * Decodes an in-memory encoded image into a bitmap that fits the request's box and is rotated by
 * an orientation digit read from the header bytes. It stores the bitmap in the disk cache and
 * reports the result to the listener. load runs loadBitmap on a new thread. loadBitmap first tries
 * the disk cache; on a miss it decodes through getScaledBitmap, then saves through storeDiskCache.
 * onLoadingComplete is called only if the save succeeds, and thrown exceptions end in
 * onLoadingFailed.
 */
package com.telledex.multiscreen.util.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.telledex.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageBufferDownloader {

    private static final String TAG = "ImageBufferDownloader";
    private static ImageBufferDownloader instance = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ImageBufferDownloader getInstance() {
        if (instance == null) {
            instance = new ImageBufferDownloader();
        }
        return instance;
    }

    public void load(final BufferLoadingInfo loadingInfo) {
        // Each request gets its own new thread with no pool, and listener callbacks run on that
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadBitmap(loadingInfo);
            }
        }).start();
    }

    /**
     * Can be called directly to run on the caller's thread. On a disk-cache hit the listener gets
     * onLoadingComplete from checkDiskCache; no onLoadingStarted is sent.
     */
    public void loadBitmap(BufferLoadingInfo loadingInfo) {

        Log.d(TAG, "execute download request: " + loadingInfo.cacheKey);

        try {

            if (checkDiskCache(loadingInfo)) {
                Log.d(TAG, "disk cache matched: " + loadingInfo.cacheKey);
            } else {
                if (loadingInfo.callback != null)
                    loadingInfo.callback.onLoadingStarted(loadingInfo.cacheKey, null);
                Bitmap bitmap = getScaledBitmap(loadingInfo);
                // The else branch can close the buffer without a null check, because
                // getScaledBitmap returns null whenever the buffer is null.
                if (bitmap == null || bitmap.isRecycled()) {
                    if (loadingInfo.callback != null)
                        loadingInfo.callback.onLoadingFailed(loadingInfo.cacheKey, null, null);
                    if (loadingInfo.buffer != null)
                        loadingInfo.buffer.close();
                    return;
                } else
                    loadingInfo.buffer.close();
                boolean diskSaveResult = storeDiskCache(bitmap, loadingInfo);
                if (diskSaveResult) {
                    // A bitmap passed to the listener is not recycled here, so the listener owns
                    // it. Without a listener the bitmap is recycled once it has been saved.
                    if (loadingInfo.callback != null) {
                        loadingInfo.callback.onLoadingComplete(loadingInfo.cacheKey, null, bitmap);
                    } else
                        bitmap.recycle();
                } else {
                    // A failed save, including a request with no disk cache, recycles the bitmap
                    // and reports failure. A request without diskLruCache therefore never
                    // completes through this path.
                    bitmap.recycle();
                    if (loadingInfo.callback != null)
                        loadingInfo.callback.onLoadingFailed(loadingInfo.cacheKey, null, null);
                }
            }
        } catch (Exception e) {
            // Catches the IOException thrown for an empty buffer. OutOfMemoryError is an Error,
            // not an Exception, so it is not caught here and leaves the thread.
            e.printStackTrace();
            if (loadingInfo.callback != null)
                loadingInfo.callback.onLoadingFailed(loadingInfo.cacheKey, null, null);
        }
    }

    /**
     * Returns true on a usable hit. A cached file that cannot be decoded is removed and counts as
     * a miss, so the request falls back to decoding the buffer.
     */
    private boolean checkDiskCache(BufferLoadingInfo loadingInfo) throws IOException {

        if (loadingInfo.diskLruCache == null)
            return false;

        File file = loadingInfo.diskLruCache.get(loadingInfo.cacheKey);
        if (file == null || !file.exists())
            return false;

        // without a callback a cached file counts as a hit without decoding it
        if (loadingInfo.callback == null)
            return true;


        // Reads the whole cached file into memory before decoding it.
        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[10240];
                int len = 0;
                while ((len = fis.read(buf)) > -1) {
                    baos.write(buf, 0, len);
                }
                baos.flush();
                fis.close();
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                baos.close();
                Bitmap bitmap = BitmapFactory.decodeStream(bais);
                bais.close();
                if (bitmap == null || bitmap.isRecycled()) {
                    loadingInfo.diskLruCache.remove(loadingInfo.cacheKey);
                    return false;
                }
                if (loadingInfo.callback != null)
                    loadingInfo.callback.onLoadingComplete(loadingInfo.cacheKey, null, bitmap);
                else
                    bitmap.recycle();
                return true;
            } catch (IOException e) {
                throw e;
            }
        } finally {
            // On the success path fis has already been closed, and closing a FileInputStream a
            // second time has no effect.
            if (fis != null)
                fis.close();
        }
    }

    private boolean storeDiskCache(Bitmap bitmap, BufferLoadingInfo loadingInfo)
            throws IOException {

        // Returning false with no disk cache makes loadBitmap report failure.
        if (loadingInfo.diskLruCache == null)
            return false;
        boolean result = loadingInfo.diskLruCache.save(loadingInfo.cacheKey, bitmap);
        Log.d(TAG, "save bitmap to disk. " + result);
        return result;
    }

    private Bitmap getScaledBitmap(BufferLoadingInfo loadingInfo)
            throws IOException, OutOfMemoryError {

        if (loadingInfo.buffer == null) {
            Log.d(TAG, "the buffer is null");
            return null;
        }
        ByteArrayInputStream bais =
                new ByteArrayInputStream(loadingInfo.buffer.toByteArray());
        // Marks the start so the stream can be rewound. Only this first 1024-byte prefix is
        // searched for the orientation digit.
        bais.mark(1024);
        byte[] tagPosition = new byte[1024];
        // An empty buffer reads -1, and the IOException thrown here ends in onLoadingFailed.
        if (bais.read(tagPosition) <= 0) {
            Log.d(TAG, "read image exif failed");
            throw new IOException();
        }
        String orientation = parseOrientation(tagPosition);
        bais.reset();
        // Re-marks position 0, so the reset after the bounds-only pass returns to the start again.
        bais.mark(bais.available());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels; it is used to
        // choose inSampleSize.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bais, null, options);
        bais.reset();
        options.inSampleSize =
                calculateScaleSize(options.outWidth, options.outHeight,
                        loadingInfo.destWidth, loadingInfo.destHeight);
        options.inJustDecodeBounds = false;
        Bitmap scaleBitmap = BitmapFactory.decodeStream(bais, null, options);
        bais.close();
        if (scaleBitmap == null || scaleBitmap.isRecycled())
            return null;
        // EXIF orientations 6 and 8 are quarter turns, so the box is compared against the bitmap's
        // swapped sides.
        boolean swapSides = "6".equals(orientation) || "8".equals(orientation);
        float ratioWidth = (float) loadingInfo.destWidth
                / (swapSides ? scaleBitmap.getHeight() : scaleBitmap.getWidth());
        float ratioHeight = (float) loadingInfo.destHeight
                / (swapSides ? scaleBitmap.getWidth() : scaleBitmap.getHeight());
        float scaleRatio;
        // Taking the smaller ratio keeps the aspect ratio and fits inside the box. A 2000x1500
        // source aimed at 1920x1080 samples by 2 to 1000x750. Then ratioWidth is 1.92 and
        // ratioHeight is 1.44, so the ratio is 1.44 and the result is 1440x1080.
        if (ratioWidth < ratioHeight)
            scaleRatio = ratioWidth;
        else
            scaleRatio = ratioHeight;
        Matrix matrix = new Matrix();
        if ("6".equals(orientation)) {
            matrix.preRotate(90);
        } else if ("8".equals(orientation)) {
            matrix.preRotate(270);
        } else if ("3".equals(orientation)) {
            matrix.preRotate(180);
        }
        matrix.preScale(scaleRatio, scaleRatio);
        Bitmap rotateBitmap =
                Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(),
                        scaleBitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (scaleBitmap != rotateBitmap) {
            scaleBitmap.recycle();
        }
        return rotateBitmap;
    }

    /**
     * Uses the larger of the two ceilings, so the sampled image is no larger than the box on
     * either side. For 4000x3000 into 1920x1080, ceil(2.08) is 3 and ceil(2.78) is 3, giving 3.
     * The destination values are positive because Builder.build ensures it.
     */
    private int calculateScaleSize(int realWidth, int realHeight,
            int destWidth, int destHeight) {
        Log.d(TAG, "original size: " + realWidth + "*" + realHeight);
        int inSampleSizeWidth =
                (int) Math.ceil(1.0f * realWidth / destWidth);
        int inSampleSizeHeight =
                (int) Math.ceil(1.0f * realHeight / destHeight);
        int tmp = Math.max(inSampleSizeWidth, inSampleSizeHeight);
        Log.d(TAG, "inSampleSize: " + tmp);
        return tmp;
    }

    /**
     * Converts the bytes to hex text and splits it at a first marker, then at one of two header
     * markers, then at a tag marker. It takes one hex character at a fixed offset after the tag
     * and returns "-1" when any split finds nothing. getScaledBitmap compares the result against
     * 3, 6 and 8.
     */
    private String parseOrientation(byte[] data) {
        String orientation = "-1";
        String tagPositionStr = StringUtils.printHexString(data);
        String[] strs = tagPositionStr.split("457869660000");
        if (strs.length > 1) {
            String iso = strs[1];
            if (iso.contains("4D4D002A000000080")) {
                String[] otherStrs = iso.split("4D4D002A000000080");
                if (otherStrs.length > 1) {
                    String[] str = otherStrs[1].split("0112");
                    // The length check makes sure index 15 exists before substring(15, 16).
                    if (str.length > 1 && str[1].length() > 16) {
                        orientation = str[1].substring(15, 16);
                        Log.d(TAG, "got orientation value: " + orientation);
                    }
                }
            } else if (iso.contains("49492A0008000000")) {
                // The second header marker uses a different tag marker and reads the character at
                // offset 13.
                String[] otherStrs = iso.split("49492A0008000000");
                if (otherStrs.length > 1) {
                    String[] str = otherStrs[1].split("1201");
                    if (str.length > 1 && str[1].length() > 14) {
                        orientation = str[1].substring(13, 14);
                        Log.d(TAG, "got orientation value: " + orientation);
                    }
                }
            }
        }
        return orientation;
    }
}
