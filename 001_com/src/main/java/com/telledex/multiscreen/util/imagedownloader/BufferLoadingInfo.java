/*
 * Holds one decode request for ImageBufferDownloader: the encoded image bytes, the cache key, an
 * optional disk cache, an optional listener and a target box. Fields are package-private and are
 * read directly by the downloader. Requests are built with Builder, whose build() copies the
 * values and gives a default size when none is set.
 */
package com.telledex.multiscreen.util.imagedownloader;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;

public class BufferLoadingInfo {

    private static final String TAG = "BufferLoadingInfo";
    /**
     * Encoded image bytes. ImageBufferDownloader closes this stream after a decode attempt.
     */
    ByteArrayOutputStream buffer;
    String cacheKey;
    DiskCache diskLruCache;
    ImageLoadingListener callback;
    /**
     * destWidth and destHeight are the box the decoded bitmap is scaled to fit. After build() both
     * are always positive.
     */
    int destWidth;
    int destHeight;

    public static class Builder {

        private ByteArrayOutputStream buffer;
        private String cacheKey;
        private DiskCache diskLruCache;
        private ImageLoadingListener callback;
        private int destWidth;
        private int destHeight;

        public Builder buffer(ByteArrayOutputStream buffer) {
            this.buffer = buffer;
            return this;
        }

        public Builder cacheKey(String key) {
            cacheKey = key;
            return this;
        }

        public Builder diskLruCache(DiskCache diskLruCache) {
            this.diskLruCache = diskLruCache;
            return this;
        }

        public Builder callback(ImageLoadingListener callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Values of zero or less are allowed here; build() replaces them.
         */
        public Builder resize(int width, int height) {
            this.destWidth = width;
            this.destHeight = height;
            return this;
        }

        /**
         * Each side falls back on its own. resize(0, 720) gives 1920x720, and never calling resize
         * gives 1920x1080.
         */
        public BufferLoadingInfo build() {
            BufferLoadingInfo loadingInfo = new BufferLoadingInfo();
            loadingInfo.buffer = buffer;
            loadingInfo.cacheKey = cacheKey;
            loadingInfo.diskLruCache = diskLruCache;
            loadingInfo.callback = callback;
            if (destWidth > 0)
                loadingInfo.destWidth = destWidth;
            else
                loadingInfo.destWidth = 1920;
            if (destHeight > 0)
                loadingInfo.destHeight = destHeight;
            else
                loadingInfo.destHeight = 1080;
            return loadingInfo;
        }
    }
}
