/*
 * Keeps a sliding window of grid-shaped preview images for one video, where each page holds
 * row×column thumbnails. It finds the page for a playback position, loads it from a shared disk
 * LRU cache or over HTTP, decodes it in the background and returns the bitmap with the crop
 * rectangle of the wanted thumbnail. The call order is enforced by assertState: initialize builds
 * the byte pool and thread pool, setMedia fetches the preview parameters asynchronously, getImage
 * serves and preloads pages, and reset or release tear down. State changes, finished downloads and
 * finished decodes reach the caller as Handler messages. Download, disk-save and decode tasks
 * share byte buffers through reference counts kept by ByteArrayPool.
 */
package com.telledex.superplayerui.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.multiscreen.util.LandeRelJsonClient;
import com.telledex.multiscreen.util.imagedownloader.DiskLruCache;
import com.telledex.utils.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 预览图缓存类，可以在任意时刻(只要先%prepare过一次)
 * 拿到符合当前播放历史的前后2张图片
 *
 * Example:
 *
 * PreviewImageCache pic = new PreviewImageCache(...);
 *
 * pic.setCallback(new Handler(){...});
 * pic.initialize();
 *
 * pic.setMedia("5088658");
 * while(pic.getState() != PreviewImageCache.State.PREPARED){}
 *
 * ...
 * PreviewImageCache.ShowInfo info = pic.getImage(current.get(), Direction.increase());
 * Bitmap bitmap = info.bitmap;
 * Rect rect = info.rect;
 * ...
 *
 * pic.reset();
 * pic.setMedia("5183754");
 * while(pic.getState() != PreviewImageCache.State.PREPARED){}
 *
 * ...
 * ...
 *
 * pic.release();
 *
 */
public class PreviewImageCache {

    public static final String TAG = "PreviewImageCache";

    /**
     * For EVENT_STATE_CHANGED, arg1 and arg2 carry the old and new State values and obj carries
     * the extra object, which is the error array when entering ERROR. For the cached and decoded
     * events, arg1 is the page number and obj is the page URL.
     */
    public static final int EVENT_STATE_CHANGED = 13344769;
    public static final int EVENT_IMAGE_CACHED  = 13344770;
    public static final int EVENT_IMAGE_DECODED = 13344771;

    /**
     * Sent as the first element of the Object[] that goes with the move to ERROR, followed by the
     * server code and a message.
     */
    public static final int ERROR_IO            = 11255809;
    public static final int ERROR_API           = 11255810;
    public static final int ERROR_INTERNAL      = 11255811;

    /**
     * Passed as-is to getContentPreviewImage to select which preview data the server returns.
     */
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_PC     = 2;

    /**
     * Both fields are static, so every instance that asks for disk caching shares one
     * DiskLruCache. The lock makes sure only the first such instance opens it.
     */
    private static Object sDiskCacheLock = new Object();    // 磁盘缓存全局锁
    private static DiskLruCache sDiskCache;                 // 磁盘缓存

    private int mType;                                      // 接口
    private int mMaxMemorySize;                             // 最大内存缓存

    private String mHashCode;                               // 哈希码

    private Handler mCallbackHandler;                       // 消息回调接口

    /**
     * Keyed by page number and centred on the page last requested by getImage, so entries far from
     * the playhead are evicted first.
     */
    private LeastCloseQueue<ImageCache> mImageCaches;       // 就近缓存
    private PreviewInfo mPreviewInfo;                       // 预览图参数信息
    /**
     * -1 means unknown. In that case getImage does not reject positions past the end and does not
     * cap preloading at the last page.
     */
    private long mDuration;                                 // 剧集的播放时长

    /**
     * getImage always takes the returned bitmap from the main decoder. When two decoders exist,
     * the second one pre-decodes the neighbouring page, and the two are swapped once playback
     * reaches that page.
     */
    private BitmapDecoder mMainDecoder;                     // 主解码工具
    private BitmapDecoder mNextDecoder;                     // 二级解码工具

    private DiskLruCache mDiskCache;                        // 磁盘缓存
    private ByteArrayPool mByteArrayPool;                   // 内存缓存池
    private ExecutorService mExecutor;                      // 线程工作池
    private State mState;                                   // 当前状态

    /**
     * Works as a cancellation token. doPrepare compares its own Runnable against this field, so
     * when setMedia replaces it or reset clears it, a request that is still running drops its
     * result.
     */
    private volatile Runnable mPrepareRunnable;             // prepare线程任务体


    /**
     * @param type 接口类型
     * @param maxMemorySize 最大内存缓存页数(相邻两页的时间段隔等于每张预览图的间隔时间)
     * @param backRate 回看方向缓存占总缓存的比例
     * @param diskCache 是否使用磁盘缓存
     * @param doubleBitmap 是否把下页也直接解码为bitmap
     */
    @SuppressLint("UseSparseArrays")
    public PreviewImageCache(final int type, final int maxMemorySize, final double backRate, final boolean diskCache, final boolean doubleBitmap) {
        mType = type;
        mMaxMemorySize = maxMemorySize;
        // Appended to every log line so that messages from several instances can be told apart.
        mHashCode = Integer.toHexString(hashCode());
        mImageCaches = new LeastCloseQueue<>(maxMemorySize, backRate);
        mPreviewInfo = null;
        mDuration = -1;
        mMainDecoder = new BitmapDecoder();
        // When doubleBitmap is false this stays null, which turns off both decoder swapping and
        // pre-decoding of the next page in getImage.
        mNextDecoder = doubleBitmap ? new BitmapDecoder() : null;
        mDiskCache = null;
        mByteArrayPool = null;
        mExecutor = null;
        mState = State.IDLE;

        // The first instance clears whatever files were left in the directory and then opens the
        // cache with two values per entry: the image bytes and their length as a string. The cache
        // is capped at 20 MiB. If opening fails, sDiskCache stays null, so mDiskCache is null and
        // every disk read and write is skipped.
        if (diskCache) {
            synchronized (sDiskCacheLock) {
                try {
                    if (sDiskCache == null) {
                        File cacheDir = new File(ContextUtil.getContext().getCacheDir(), "preview_img");
                        if (cacheDir.isDirectory()) {
                            DiskLruCache.deleteContents(cacheDir);
                        }
                        sDiskCache = DiskLruCache.open(cacheDir, 0, 2, 20 * 1024 * 1024);
                        logd("open disk cache ok");
                    }
                } catch (IOException e) {
                    logd("open disk cache failed");
                }
            }
            mDiskCache = sDiskCache;
        }
    }

    private void logd(String msg) {
        Log.d(TAG, msg + " -- " + mHashCode);
    }

    private void loge(String msg) {
        Log.e(TAG, msg + " -- " + mHashCode);
    }

    /**
     * Builds the exception before checking anything else, so that element 1 of its stack trace is
     * the public method that called assertState. That name is logged before the exception is
     * thrown to the caller.
     */
    private void assertState(State ...legalStates) throws StateException {
        if (!mState.isOneOf(legalStates)) {
            StateException ise = new StateException(mState, legalStates);

            String caller = "unknow";
            try {
                caller = ise.getStackTrace()[1].getMethodName();
            } catch (Exception e) {
            }
            loge("state illegal in " + caller + "(), " + ise.getMessage());

            throw ise;
        }
    }

    /**
     * Runs on download worker threads. Synchronizing on the outer instance keeps the read of
     * mCallbackHandler consistent with setCallback.
     */
    private synchronized void notifyImageCached(String url, int page) {
        logd("notifyImageCached(), url: " + url + ", page: " + page);

        if (mCallbackHandler != null) {
            Message msg = mCallbackHandler.obtainMessage(EVENT_IMAGE_CACHED);
            msg.arg1 = page;
            msg.obj = url;
            mCallbackHandler.sendMessage(msg);
        }
    }

    private synchronized void notifyImageDecoded(String url, int page) {
        logd("notifyImageDecoded(), url: " + url + ", page: " + page);

        if (mCallbackHandler != null) {
            Message msg = mCallbackHandler.obtainMessage(EVENT_IMAGE_DECODED);
            msg.arg1 = page;
            msg.obj = url;
            mCallbackHandler.sendMessage(msg);
        }
    }

    /**
     * Nothing is sent when the state does not change. For example, getImage sets CACHING on every
     * call, but only the first call after PREPARED produces a message.
     */
    private synchronized void changeState(State toState, Object extra) {
        if (mState != toState) {
            State fromState = mState;
            mState = toState;

            logd("onStateChanged(), fromState: " + fromState.name() + ", toState: " + toState.name());

            if (mCallbackHandler != null) {
                Message msg = mCallbackHandler.obtainMessage(EVENT_STATE_CHANGED);
                msg.arg1 = fromState.getValue();
                msg.arg2 = toState.getValue();
                msg.obj = extra;
                mCallbackHandler.sendMessage(msg);
            }
        }
    }

    private void changeState(State toState) {
        changeState(toState, null);
    }

    public synchronized void setCallback(Handler callback) {
        mCallbackHandler = callback;
    }

    /**
     * Once the object is in ERROR, later errors are ignored, so the caller only ever sees the
     * first failure and its [what, code, msg] array.
     */
    private synchronized void popError(int what, String code, String msg) {
        if (mState != State.ERROR) {
            logd("popError(), what: " + Integer.toHexString(what) + ", code: " + code + ", msg: " + msg);

            Object[] err = new Object[] {
                    what,   // error type
                    code,   // api code
                    msg,    // string message
            };
            changeState(State.ERROR, err);
        }
    }

    /////////////////// APIS ////////////////////

    /**
     * 初始化资源，开启所有线程，从当前状态[IDLE]到状态[INITIALIZED]
     *
     * @throws StateException 当前状态必须为[IDLE]状态
     */
    public synchronized void initialize() throws StateException {
        assertState(State.IDLE);

        logd("initialize");

        // Allocates mMaxMemorySize buffers of DEFAULT_BUFFER_SIZE up front, one for each page the
        // queue can hold.
        mByteArrayPool = new ByteArrayPool(mMaxMemorySize, DEFAULT_BUFFER_SIZE);
        // Fixed-size pool shared by the prepare, download, disk-save and decode tasks. For
        // example, maxMemorySize 5 gives 3 threads. The queue is unbounded, so the abort policy
        // only comes into play once the executor has been shut down.
        int poolSize = mMaxMemorySize / 2 + 1;
        mExecutor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.AbortPolicy());

        changeState(State.INITIALIZED);
    }

    /**
     * 释放资源，所有线程全部终止，[IDLE]以外的任何状态都会到达状态[IDLE]
     * 注意：该方法也会改变对象的状态，任何除[IDLE]以外的状态都能进入该方法，包括非法状态
     */
    public synchronized void release() {
        // From INITIALIZED there is nothing to reset, and reset would throw there. From every
        // other non-IDLE state, reset cancels preparation and aborts the cached pages before the
        // pool is dropped. shutdown lets tasks already queued run but accepts no new ones.
        if (mState != State.IDLE) {
            logd("release");
            if (mState != State.INITIALIZED) {
                try {
                    reset();
                } catch (StateException e) {
                }
            }
            mByteArrayPool = null;
            mExecutor.shutdown();
            mExecutor = null;
            changeState(State.IDLE);
        }
    }

    /**
     * The token is checked before each network call and again inside the lock. Because reset and
     * setMedia also hold that lock, a request that is cancelled halfway cannot publish a result or
     * change the state. A null response is retried once before it is reported as ERROR_IO.
     */
    private void doPrepare(Runnable runnable, String tvId) {
        if (runnable == mPrepareRunnable) {
            logd("request preview info, tvId: " + tvId);
            LandeRelJsonClient.Response<LandeRelJsonClient.PreviewImageData> rsps = LandeRelJsonClient.getInstance().getContentPreviewImage(tvId, mType);
            if (runnable == mPrepareRunnable) {
                if (rsps == null) {
                    logd("reqeust failed, retry");
                    rsps = LandeRelJsonClient.getInstance().getContentPreviewImage(tvId, mType);
                }
                if (runnable == mPrepareRunnable) {
                    synchronized (PreviewImageCache.this) {
                        if (runnable == mPrepareRunnable) {
                            if (rsps == null) {
                                popError(ERROR_IO, "", "failed to request server");
                            } else if (!"NDSG00000".equals(rsps.code)) {
                                popError(ERROR_API, rsps.code, rsps.msg);
                            } else if (rsps.data == null) {
                                popError(ERROR_INTERNAL, "", "response data is null");
                            } else {
                                try {
                                    PreviewInfo pi = new PreviewInfo();
                                    pi.tvId = Long.toString(rsps.data.id);

                                    // Splits the URL at its last dot. For example, ".../a.jpg"
                                    // gives the prefix ".../a" and the suffix ".jpg". A URL with
                                    // no dot makes substring throw, and the catch below turns that
                                    // into ERROR_INTERNAL.
                                    int pos = rsps.data.url.lastIndexOf(".");
                                    pi.urlPrefix = rsps.data.url.substring(0, pos);
                                    pi.urlSuffix = rsps.data.url.substring(pos);

                                    pi.interval = (int)rsps.data.interval;

                                    // Both fields are read as two dash-separated integers. For
                                    // example, imageSize "160-90" gives width 160 and height 90,
                                    // so the prefix becomes ".../a_160_90". mergeCount "10-10"
                                    // gives row 10 and column 10, and therefore a bundle of 100
                                    // thumbnails per page.
                                    String[] sizeArr = rsps.data.imageSize.split("-");
                                    pi.width = Integer.parseInt(sizeArr[0]);
                                    pi.height = Integer.parseInt(sizeArr[1]);

                                    pi.urlPrefix += "_" + pi.width + "_" + pi.height;

                                    String[] mergeArr = rsps.data.mergeCount.split("-");
                                    pi.row = Integer.parseInt(mergeArr[0]);
                                    pi.column = Integer.parseInt(mergeArr[1]);

                                    // Rejects zero or negative values here, because getImage
                                    // divides by interval and bundle. The thrown exception lands
                                    // in the catch and becomes ERROR_INTERNAL.
                                    if (pi.interval <= 0 || pi.row <= 0 || pi.column <= 0) {
                                        throw new IllegalArgumentException("invalid preview info, interval: " + pi.interval
                                                + ", row: " + pi.row + ", column: " + pi.column);
                                    }

                                    pi.bundle = pi.row * pi.column;

                                    // mPreviewInfo is assigned before the move to PREPARED.
                                    // getImage only runs in PREPARED or CACHING, so it never sees
                                    // a null value.
                                    mPreviewInfo = pi;

                                    logd("preview info: " + mPreviewInfo.toString());

                                    changeState(State.PREPARED);
                                } catch (Exception e) {
                                    popError(ERROR_INTERNAL, "", e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 异步获取剧集的预览图片信息
     * @param tvId 剧集ID
     *
     * @throws StateException 当前状态必须为[INITIALIZED]状态
     */
    public synchronized void setMedia(final String tvId) throws StateException {
        assertState(State.INITIALIZED);

        logd("set media, tvId: " + tvId);

        // An empty id is ignored, so the state stays INITIALIZED and no request is made.
        if (!TextUtils.isEmpty(tvId)) {
            mPrepareRunnable = new Runnable() {
                @Override
                public void run() {
                    logd("request preview info start");
                    doPrepare(this, tvId);
                    logd("request preview info end");
                }
            };
            // The task is submitted while this method still holds the instance lock. doPrepare's
            // final block needs that same lock, so PREPARING is always reported before PREPARED or
            // ERROR.
            mExecutor.submit(mPrepareRunnable);

            changeState(State.PREPARING);
        }
    }

    /**
     * 设置剧集时长
     * @param duration 视频时长 ms
     *
     * @throws StateException 当前状态必须为[PREPARING][PREPARED][CACHING][ERROR]状态之一
     */
    public synchronized void setDuration(long duration) throws StateException {
        assertState(State.PREPARING, State.PREPARED, State.CACHING, State.ERROR);

        // Given in milliseconds. It bounds valid positions and the last page number in getImage.
        mDuration = duration;
    }

    /**
     * 获取预览信息
     * @return 预览信息
     */
    public synchronized PreviewInfo getPreviewInfo() {
        return mPreviewInfo;
    }

    /**
     * 恢复初始化参数，到达状态[INITIALIZED]
     *
     * @throws StateException 当前状态必须为[PREPARING][PREPARED][CACHING][ERROR]状态之一
     */
    public synchronized void reset() throws StateException {
        assertState(State.PREPARING, State.PREPARED, State.CACHING, State.ERROR);

        logd("reset");

        // Clearing the token makes any doPrepare still running discard its result.
        mPrepareRunnable = null;
        mPreviewInfo = null;
        mDuration = -1;
        // cleanCache only acts in CACHING. There it aborts every page, recycles the decoded
        // bitmaps and moves to PREPARED, and the next line then moves on to INITIALIZED.
        cleanCache();

        changeState(State.INITIALIZED);
    }

    /**
     * 获取当前状态
     * @return 当前状态
     */
    public synchronized State getState() {
        return mState;
    }

    /**
     * 取消所有图片下载，到达状态[PREPARED]
     * 注意：仅在[CACHING]状态下生效
     */
    public synchronized void cleanCache() {
        // Every entry is aborted before the queue is cleared, because abort is what saves finished
        // data to disk and returns buffers to the pool. The decoders recycle their bitmaps, so any
        // bitmap previously returned in a ShowInfo must no longer be drawn after this call.
        if (mState == State.CACHING) {
            logd("cleanCache");
            Iterator<ImageCache> ii = mImageCaches.iterator();
            while (ii.hasNext()) {
                ImageCache ic = ii.next();
                ic.abort();
            }
            mImageCaches.clear();
            mMainDecoder.clear();
            if (mNextDecoder != null) {
                mNextDecoder.clear();
            }
            changeState(State.PREPARED);
        }
    }

    /**
     * 获取指定播放时间点的预览图片
     * @param position 当前播放时刻 ms
     * @param direction 时钟递变方向
     * @return 预览图切图信息，包括bitmap和在bitmap中切图的矩形位置；位置非法或状态不为[CACHING][PREPARED]时返回null
     */
    public synchronized ShowInfo getImage(long position, int direction) {
        if (position < 0 || (mDuration > 0 && position > mDuration)) {
            // illegal position
            return null;
        }

        if (!mState.isOneOf(State.CACHING, State.PREPARED)) {
            // illegal state
            return null;
        }

        // Timestamp used only for the cost figure in the log line at the end.
        long st = SystemClock.uptimeMillis();

        // Example: with an interval of 10 s, a bundle of 100 and a duration of 3,600,000 ms, last
        // is 3600/10+1 = 361 and maxp is 361/100+1 = 4.
        int maxp = -1;
        if (mDuration > 0) {
            int last = (int)(mDuration / 1000 / mPreviewInfo.interval + 1);
            maxp = (last / mPreviewInfo.bundle) + 1;
        }

        // Example: position 125,000 ms with an interval of 10 s gives current = 13. That puts it
        // on page 13/100+1 = 1, at sub-image 13.
        long current = position / 1000 / mPreviewInfo.interval + 1;
        int page = (int)(current / mPreviewInfo.bundle) + 1;
        int sub = (int)(current % mPreviewInfo.bundle);

        logd("getImage, pos: " + position + ", direct: " + direction + ", page: " + page + ", sub: " + sub + ", maxp: " + maxp);

        ShowInfo info = new ShowInfo();
        info.page = page;

        // Passing true makes this page the queue's centre and sets the queue's direction, so
        // eviction keeps the neighbours on the side playback is moving toward. A missing or
        // aborted entry is replaced. Whatever put returns, whether displaced or evicted, is
        // aborted so its buffer is released.
        ImageCache cache = mImageCaches.get(page, true);
        if (cache == null || cache.state() == ImageCache.STATE_ABORT) {
            cache = new ImageCache(mPreviewInfo, page, mByteArrayPool, mExecutor);
            ImageCache rcache = mImageCaches.put(page, cache, true);
            if (rcache != null) {
                rcache.abort();
            }
        }
        info.url = cache.url();

        // IDLE and ERROR start a download, so a failed page is retried the next time it is asked
        // for. DOWNLOAD just waits. In both cases the result has no bitmap, and the caller learns
        // of progress through EVENT_IMAGE_CACHED.
        switch (cache.state()) {
            case ImageCache.STATE_IDLE:
            case ImageCache.STATE_ERROR: {
                logd("getImage, image need download");
                cache.download();
                break;
            }
            case ImageCache.STATE_DOWNLOAD: {
                logd("getImage, image downloading");
                break;
            }
            case ImageCache.STATE_FINISH: {
                // Swaps when the main decoder holds another page and is either still decoding or
                // already beaten by the second decoder, which pre-decoded this page. Either the
                // ready bitmap gets used, or the busy decoder is left to finish in the background.
                if (mMainDecoder.page() != page && mNextDecoder != null) {
                    if (mMainDecoder.isDecoding() || mNextDecoder.page() == page) {
                        BitmapDecoder bd = mMainDecoder;
                        mMainDecoder = mNextDecoder;
                        mNextDecoder = bd;
                    }
                }
                // decode does nothing when this URL is already decoded or being decoded. Otherwise
                // it starts an asynchronous decode, so bitmap() may still be null here, and
                // EVENT_IMAGE_DECODED follows later.
                mMainDecoder.decode(page, cache.url(), cache.data(), Process.THREAD_PRIORITY_DISPLAY);
                if (mMainDecoder.bitmap() != null) {
                    info.bitmap = mMainDecoder.bitmap();

                    info.rect = new Rect();
                    // Continuing the example with row 10, width 160 and height 90: sub-image 13
                    // sits at left (13%10)*160 = 480 and top (13/10)*90 = 90, giving the rectangle
                    // (480, 90, 640, 180).
                    info.rect.left = (sub % mPreviewInfo.row) * mPreviewInfo.width;
                    info.rect.top = (sub / mPreviewInfo.row) * mPreviewInfo.height;
                    info.rect.right = info.rect.left + mPreviewInfo.width;
                    info.rect.bottom = info.rect.top + mPreviewInfo.height;
                }
                break;
            }
            default: {
                logd("getImage, black man ???");
                break;
            }
        }

        // A direction of 0 turns preloading off. onoff is true when a positive direction meets a
        // sub-image of 15 or more, or a negative direction meets one below 15. It only gates the
        // pre-decode of the first neighbour further down.
        if (direction != 0) {
            boolean onoff = ((direction > 0 ? 1 : 0) == ((sub >= 15) ? 1 : 0));
            for (int i = 1; i <= 2; i++) {
                // Preloading is limited by the queue's room ahead of the centre. A maxFrontSize of
                // 1 preloads nothing, 2 preloads one page, and 3 or more preloads two.
                if (mImageCaches.maxFrontSize() <= i) {
                    break;
                }
                int next = page + (direction > 0 ? i : -i);
                if (next <= 0 || (maxp > 0 && next > maxp)) {
                    break;
                }
                // Looked up without making it the centre, so the window stays anchored on the page
                // being shown.
                ImageCache ncache = mImageCaches.get(next, false);
                if (ncache == null || ncache.state() == ImageCache.STATE_ABORT) {
                    ncache = new ImageCache(mPreviewInfo, next, mByteArrayPool, mExecutor);
                    ImageCache rcache = mImageCaches.put(next, ncache, false);
                    if (rcache != null) {
                        rcache.abort();
                    }
                }
                switch (ncache.state()) {
                    case ImageCache.STATE_IDLE:
                    case ImageCache.STATE_ERROR: {
                        // The first neighbour always starts downloading. The second waits until
                        // the current page has finished, so the page on screen gets the pool
                        // threads first.
                        if (i == 1 || cache.state() == ImageCache.STATE_FINISH) {
                            logd("getImage, preload next page: " + next);
                            ncache.download();
                        }
                        break;
                    }
                    case ImageCache.STATE_FINISH: {
                        // The next page is decoded into the second decoder only after the current
                        // bitmap is ready, so decoding the current page is never delayed by the
                        // neighbour.
                        if (onoff && i == 1 && mNextDecoder != null && info.bitmap != null) {
                            mNextDecoder.decode(next, ncache.url(), ncache.data(), Process.THREAD_PRIORITY_DISPLAY);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        changeState(State.CACHING);

        logd("getImage, cost: " + (SystemClock.uptimeMillis() - st) + ", result info: " + info.toString());

        return info;
    }

    /////////////////// CLASS ////////////////////

    private class ImageCache {
        /**
         * IDLE and ERROR may start a download. DOWNLOAD is owned by a worker thread. FINISH means
         * mData is complete. ABORT is final, and getImage replaces an aborted entry instead of
         * reusing it.
         */
        public static final int STATE_IDLE      = 0;
        public static final int STATE_DOWNLOAD  = 1;
        public static final int STATE_FINISH    = 2;
        public static final int STATE_ERROR     = 3;
        public static final int STATE_ABORT     = 4;

        private int mPage;
        private String mUrl;
        /**
         * volatile because worker threads poll it without the lock to notice an abort between read
         * steps.
         */
        private volatile int mState;

        private FlexibleByteArray mData;
        private ByteArrayPool mPool;
        private ExecutorService mExec;
        private Runnable mRunnable;

        public ImageCache(PreviewInfo info, int page, ByteArrayPool pool, ExecutorService executor) {
            mPage = page;
            // Example: the prefix ".../a_160_90", page 3 and the suffix ".jpg" give
            // ".../a_160_90_3.jpg". The same string, URL-encoded, is the disk cache key.
            mUrl = info.urlPrefix + "_" + page + info.urlSuffix;
            mState = STATE_IDLE;
            mData = null;
            mPool = pool;
            mExec = executor;
        }

        /**
         * Saves to disk first, while the state can still be FINISH. During a download the worker
         * thread owns the buffer and returns it once it sees ABORT. In every other state the
         * reference is given back here, and giveBack ignores the null mData of an entry that never
         * downloaded.
         */
        public synchronized void abort() {
            logd("image " + mUrl + " abort");
            saveImageToDisk();
            boolean downloading = mState == STATE_DOWNLOAD;
            mState = STATE_ABORT;
            if (!downloading) {
                mPool.giveBack(mData);
            }
            mData = null;
        }

        /**
         * Returns null until the download has fully finished, so a partially filled buffer is
         * never decoded.
         */
        public synchronized FlexibleByteArray data() {
            return mState != STATE_FINISH ? null : mData;
        }

        public synchronized int page() {
            return mPage;
        }

        public synchronized String url() {
            return mUrl;
        }

        public synchronized int state() {
            return mState;
        }

        /**
         * The state is set to DOWNLOAD before the task is submitted, so repeated calls from
         * getImage never queue a second download for the same page.
         */
        public synchronized void download() {
            switch (mState) {
                case STATE_IDLE:
                case STATE_ERROR: {
                    logd("image " + mUrl + " download");

                    mState = STATE_DOWNLOAD;
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            logd("image "+ mUrl + " download start");
                            threadRun();
                            logd("image "+ mUrl + " download end");
                        }
                    };
                    mExec.submit(mRunnable);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Tries the disk cache first and then up to two HTTP attempts. Both attempts fill the same
         * buffer, so the second one can resume from the bytes already received. The state is
         * checked again under the lock so that an abort arriving at the last moment wins: the
         * buffer goes back to the pool and no event is sent.
         */
        private void threadRun() {
            final FlexibleByteArray data = mPool.obtain();
            mData = data;

            boolean rev = loadImageFromDisk(data);
            if (!rev) {
                for (int i = 0; i < 2 && mState == STATE_DOWNLOAD; i++) {
                    rev = fetchImage(data);
                    if (rev) {
                        break;
                    }
                }
            }

            if (mState == STATE_DOWNLOAD) {
                synchronized (this) {
                    if (mState != STATE_DOWNLOAD) {
                        mPool.giveBack(data);
                        return;
                    }
                    if (rev) {
                        logd("image "+ mUrl + " download finish");
                        mState = STATE_FINISH;
                    } else {
                        logd("image "+ mUrl + " download error");
                        mState = STATE_ERROR;
                    }
                }
                // Sent for both success and failure. The listener has to call getImage again to
                // find out which one happened.
                notifyImageCached(mUrl, mPage);
            } else {
                mPool.giveBack(data);
            }
        }

        /**
         * obtain(mData) adds a reference, so the buffer survives the giveBack that abort performs
         * right after this call. The buffer is only returned once the write ends. The task runs at
         * background priority and restores the previous priority afterwards, because the pool
         * thread is reused for other work.
         */
        private void saveImageToDisk() {
            if (mState == STATE_FINISH && mDiskCache != null) {
                final FlexibleByteArray ba = mPool.obtain(mData);
                if (ba != null) {
                    mExec.submit(new Runnable() {
                        @Override
                        public void run() {
                            int priority = Process.getThreadPriority(Process.myTid());
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                            logd("image "+ mUrl + " save image start");
                            InputStream is = null;
                            OutputStream os = null;
                            try {
                                if (mDiskCache == null) {
                                    return;
                                }
                                DiskLruCache.Editor e = mDiskCache.edit(URLEncoder.encode(mUrl, "utf-8"));
                                if (e == null) {
                                    return;
                                }
                                is = e.newInputStream(0);
                                if (is != null) {
                                    return;
                                }
                                os = e.newOutputStream(0);
                                os.write(ba.buf(), 0, ba.count());
                                os.flush();
                                // Value 1 stores the byte count, which loadImageFromDisk reads
                                // back to size its buffer before copying value 0.
                                e.set(1, String.valueOf(ba.count()));
                                e.commit();
                                logd("image "+ mUrl + " save to disk ok");
                            } catch (Exception e) {
                                logd("image "+ mUrl + " save to disk failed, " + e.getMessage());
                            } finally {
                                DiskLruCache.closeQuietly(is);
                                DiskLruCache.closeQuietly(os);
                                mPool.giveBack(ba);
                            }
                            logd("image "+ mUrl + " save image end");

                            Process.setThreadPriority(priority);
                        }
                    });
                }
            }
        }

        /**
         * Returns false when there is no disk cache, no entry, an unreadable length or an abort.
         * In all of those cases threadRun falls back to the network.
         */
        private boolean loadImageFromDisk(FlexibleByteArray cache) {
            DiskLruCache.Snapshot ss = null;
            InputStream is = null;
            try {
                if (mDiskCache == null) {
                    return false;
                }
                ss = mDiskCache.get(URLEncoder.encode(mUrl, "utf-8"));
                if (ss == null) {
                    return false;
                }
                cache.reset();
                int size = Integer.parseInt(ss.getString(1));
                logd("image " + mUrl + " disk cache size: " + size);
                cache.setTargetCount(size);
                is = ss.getInputStream(0);
                // Reads in READ_FILE_STEP chunks and checks the entry state between them, so an
                // abort stops the copy within one chunk.
                while (cache.remainCount() > 0) {
                    if (mState != STATE_DOWNLOAD) {
                        return false;
                    }
                    int read = is.read(cache.buf(), cache.count(), Math.min(READ_FILE_STEP, cache.remainCount()));
                    if (read == -1) {
                        break;
                    }
                    cache.setCount(cache.count() + read);
                }
                logd("image " + mUrl + " load from disk ok");
                return true;
            } catch (Exception e) {
                logd("image " + mUrl + " load from disk failed, " + e.getMessage());
            } finally {
                DiskLruCache.closeQuietly(is);
                DiskLruCache.closeQuietly(ss);
            }
            return false;
        }

        /**
         * When the buffer already holds bytes from a failed first attempt, a Range request asks
         * only for the rest. For example, after 40,000 of 120,000 bytes it sends "bytes=40000-",
         * and a 206 reply appends the remaining 80,000 to the same buffer.
         */
        private boolean fetchImage(FlexibleByteArray cache) {
            if (mState != STATE_DOWNLOAD) {
                return false;
            }

            HttpURLConnection conn = null;
            InputStream httpIs = null;

            try {
                conn = (HttpURLConnection) new URL(mUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(NET_TIMEOUT);
                conn.setReadTimeout(NET_TIMEOUT);
                conn.setRequestProperty("connection", "close");
                if (cache.count() > 0) {
                    conn.addRequestProperty("range", "bytes=" + cache.count() + "-");
                }
                conn.connect();

                if (mState != STATE_DOWNLOAD) {
                    return false;
                }

                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_PARTIAL: {
                        // NOP
                        break;
                    }
                    // A full 200 reply starts over and sizes the buffer from content-length. If
                    // that header is missing, parseInt throws and the attempt returns false.
                    case HttpURLConnection.HTTP_OK: {
                        // 长度协商
                        cache.reset();
                        String lengthStr = conn.getHeaderField("content-length");
                        int totalSize = Integer.parseInt(lengthStr);
                        logd("image " + mUrl + " size: " + totalSize);
                        cache.setTargetCount(totalSize);
                        break;
                    }
                    default: {
                        throw new Exception("http request failed");
                    }
                }

                if (mState != STATE_DOWNLOAD) {
                    return false;
                }

                httpIs = conn.getInputStream();
                // Hitting end of stream before the target count reports failure, so a truncated
                // image is never marked FINISH.
                while (cache.remainCount() > 0) {
                    if (mState != STATE_DOWNLOAD) {
                        return false;
                    }
                    int size = httpIs.read(cache.buf(), cache.count(), Math.min(READ_NET_STEP, cache.remainCount()));
                    if (size == -1) {
                        return false;
                    }
                    cache.setCount(cache.count() + size);
                }

                return true;
            } catch (Exception e) {
                logd("image "+ mUrl + " download error: " + e.getMessage());
                return false;
            } finally {
                if (httpIs != null) {
                    try {
                        httpIs.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Holds the decoded bitmap for one page URL. mDecodeRunnable marks the only task whose result
     * may be kept. mReuseBitmap holds the previous page's bitmap so its memory can be reused by
     * the next decode.
     */
    private class BitmapDecoder {
        private int mPage;
        private String mUrl;
        private Bitmap mBitmap;
        private Bitmap mReuseBitmap;
        private volatile DecodeRunnable mDecodeRunnable;

        BitmapDecoder() {
            mPage = -1;
            mUrl = null;
            mBitmap = null;
            mDecodeRunnable = null;
        }

        int page() {
            return mPage;
        }

        String url() {
            return mUrl;
        }

        Bitmap bitmap() {
            return mBitmap;
        }

        /**
         * Recycles both bitmaps and clears the token. A task still running then fails checkAbort
         * and its result is not stored.
         */
        synchronized void clear() {
            mPage = -1;
            mUrl = null;
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = null;
            if (mReuseBitmap != null) {
                mReuseBitmap.recycle();
            }
            mReuseBitmap = null;
            mDecodeRunnable = null;
        }

        synchronized boolean isDecoding() {
            return mDecodeRunnable != null;
        }

        /**
         * When the URL changes, the old bitmap becomes the reuse candidate and the running task is
         * remembered as lastTask, so the new task can borrow its bitmap once it ends. A new task
         * only starts when there is neither a bitmap nor a running task, so calling again with the
         * same URL does nothing.
         */
        synchronized void decode(int page, String url, FlexibleByteArray source, int priority) {
            if (url == null) {
                return;
            }

            DecodeRunnable lastTask = null;
            if (!url.equals(mUrl)) {
                lastTask = mDecodeRunnable;
                if (mBitmap != null) {
                    mReuseBitmap = mBitmap;
                }
                mBitmap = null;
                mPage = page;
                mUrl = url;
                mDecodeRunnable = null;
            }

            if (mBitmap == null && mDecodeRunnable == null) {
                // Adds a reference to the cached bytes so an abort of the ImageCache cannot return
                // them to the pool mid-decode. A null result means they were already returned, and
                // the next getImage tries again.
                FlexibleByteArray ba = mByteArrayPool.obtain(source);
                if (ba != null) {
                    mDecodeRunnable = new DecodeRunnable(mPage, mUrl, ba, mReuseBitmap, lastTask, priority);
                    mExecutor.submit(mDecodeRunnable);
                    // The reuse bitmap now belongs to the task, so clear cannot recycle it while
                    // the task is decoding into it.
                    mReuseBitmap = null;
                }
            }
        }

        private class DecodeRunnable implements Runnable {
            /**
             * end and endLock let a later task wait for this one to finish before taking its
             * reusable bitmap.
             */
            private final Object endLock = new Object();
            private int p;
            private String u;
            private FlexibleByteArray ba;
            private BitmapFactory.Options o;
            private DecodeRunnable lt;
            private Boolean end;
            private int prio;

            DecodeRunnable(int page, String url, FlexibleByteArray array, Bitmap bitmap, DecodeRunnable lastTask, int priority) {
                p = page;
                u = url;
                ba = array;
                o = new BitmapFactory.Options();
                o.inMutable = true;
                o.inBitmap = bitmap;
                lt = lastTask;
                end = false;
                prio = priority;
            }

            /**
             * The task is superseded once the decoder's token no longer points at it, which
             * happens on a URL change, on clear, or after the task has finished.
             */
            private void checkAbort() throws RuntimeException {
                if (this != mDecodeRunnable) {
                    throw new RuntimeException("image decode abort, " + p);
                }
            }

            /**
             * Waits at most 5 s for the task to end. A successful task has already set o.inBitmap
             * to null, so only a bitmap that is not on display is ever handed to the next task.
             * Interruption gives null.
             */
            Bitmap getBitmap() {
                synchronized (endLock) {
                    if (!end) {
                        try {
                            endLock.wait(5000);
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                    return o.inBitmap;
                }
            }

            @Override
            public void run() {
                int priority = Process.getThreadPriority(Process.myTid());
                Process.setThreadPriority(prio);

                logd("image decode start, " + p);

                Bitmap bm = null;
                try {
                    checkAbort();

                    // Without a bitmap of its own, the task borrows the one held by the previous
                    // task, after waiting for that task to end.
                    if (o.inBitmap == null && lt != null) {
                        o.inBitmap = lt.getBitmap();
                    }

                    checkAbort();
                    try {
                        // An IllegalArgumentException is taken to mean the reuse bitmap could not
                        // be used. It is recycled and dropped so the retry below allocates a new
                        // bitmap.
                        bm = BitmapFactory.decodeByteArray(ba.buf(), 0, ba.count(), o);
                    } catch (IllegalArgumentException e) {
                        if (o.inBitmap != null) {
                            o.inBitmap.recycle();
                        }
                        o.inBitmap = null;
                    } catch (Exception e) {
                        logd("image decode exception: " + e.getMessage() + ", " + p);
                    }
                    checkAbort();

                    if (bm == null) {
                        logd("image decode failed, try again, " + p);
                        try {
                            bm = BitmapFactory.decodeByteArray(ba.buf(), 0, ba.count(), o);
                        } catch (Exception e) {
                            logd("image decode exception: " + e.getMessage() + ", " + p);
                        }
                        if (bm == null) {
                            logd("image decode failed, " + p);
                            return;
                        }
                    }

                    logd("image decode success, " + p);
                } catch (Exception e) {
                    logd(e.getMessage());
                } finally {
                    // Always releases this task's reference to the byte buffer. After release the
                    // pool is null, and then the buffer is simply dropped.
                    ByteArrayPool bap = mByteArrayPool;
                    if (bap != null) {
                        bap.giveBack(ba);
                    }
                    boolean notify = false;
                    // Only the current task may store a result, and only while its URL is still
                    // the decoder's URL and no bitmap is set. Clearing o.inBitmap stops getBitmap
                    // from passing the displayed bitmap on to another task.
                    synchronized (BitmapDecoder.this) {
                        try {
                            checkAbort();
                            mDecodeRunnable = null;
                            if (bm != null && mBitmap == null && u.equals(mUrl)) {
                                mBitmap = bm;
                                o.inBitmap = null;
                                notify = true;
                            }
                        } catch (Exception e) {
                            logd(e.getMessage());
                        }
                    }
                    if (notify) {
                        notifyImageDecoded(u, p);
                    }
                    // The end signal is sent on every path, including aborts and failures, so a
                    // waiting successor never waits the full 5 s without need.
                    synchronized (endLock) {
                        end = true;
                        endLock.notifyAll();
                    }

                    logd("image decode end, " + p);

                    Process.setThreadPriority(priority);
                }
            }
        }
    }

    /**
     * Sorted doubly linked list of positions between two sentinels, with one item marked as the
     * centre. Capacity is split so that items on the side away from travel are capped by the back
     * share and items ahead by the front share. Example: max 5 with backRate 0.4 gives back 2 and
     * front 5-2-1 = 2.
     */
    private class LeastCloseQueue<E> implements Iterable<E> {
        private class Item {
            Item prev;
            Item next;
            int pos;
            E data;

            public Item(int pos, E data) {
                this.pos = pos;
                this.data = data;
            }
        }

        private final int mMaxSize;
        private final int mMaxFrontSize;
        private final int mMaxBackSize;
        /**
         * true when the centre last moved to an equal or greater position. It decides which side
         * keepSize counts as behind.
         */
        private boolean mDirection;

        private LeastCloseQueue<E>.Item mHeader;
        private LeastCloseQueue<E>.Item mTailer;
        private LeastCloseQueue<E>.Item mCenter;
        private int mSize;

        LeastCloseQueue(int max, double backRate) {
            if (backRate < 0.0) {
                backRate = 0.0;
            } else if (backRate > 1.0) {
                backRate = 1.0;
            }

            // A non-positive max becomes 1, which together with a backRate of 0 leaves a front
            // size of 0.
            mMaxSize = (max <= 0) ? 1 : max;
            mMaxBackSize = (int)(mMaxSize * backRate);
            mMaxFrontSize = mMaxSize - mMaxBackSize - 1;

            // The sentinels use the extreme int values, which is why put and get refuse those two
            // positions. Because they always bound the list, the walks in put stop without a null
            // check ever being reached.
            mHeader = new Item(Integer.MIN_VALUE, null);
            mTailer = new Item(Integer.MAX_VALUE, null);

            clear();

            logd("queue create, max: " + mMaxSize + ", maxFront: " + mMaxFrontSize + ", maxBack: " + mMaxBackSize);
        }

        /**
         * Walks from the centre toward the target, so lookups near the playhead cost only a few
         * steps.
         */
        private LeastCloseQueue<E>.Item find(int pos) {
            LeastCloseQueue<E>.Item i = null;
            if (mCenter.pos == pos) {
                i = mCenter;
            } else if (mCenter.pos < pos) {
                i = mCenter.next;
                while (i != mTailer) {
                    if (i.pos == pos) {
                        break;
                    }
                    i = i.next;
                }
                if (i == mTailer) {
                    i = null;
                }
            } else {
                i = mCenter.prev;
                while (i != mHeader) {
                    if (i.pos == pos) {
                        break;
                    }
                    i = i.prev;
                }
                if (i == mHeader) {
                    i = null;
                }
            }
            return i;
        }

        private LeastCloseQueue<E>.Item removeHead() {
            LeastCloseQueue<E>.Item i = null;
            if (mHeader.next != mTailer) {
                i = mHeader.next;
                mHeader.next = i.next;
                mHeader.next.prev = mHeader;
                mSize--;
                logd("queue remove head, pos: " + i.pos);
            }
            return i;
        }

        private LeastCloseQueue<E>.Item removeTail() {
            LeastCloseQueue<E>.Item i = null;
            if (mTailer.prev != mHeader) {
                i = mTailer.prev;
                mTailer.prev = i.prev;
                mTailer.prev.next = mTailer;
                mSize--;
                logd("queue remove tail, pos: " + i.pos);
            }
            return i;
        }

        /**
         * Removes at most one item per call. That is enough because put adds at most one item.
         * Moving forward, the lowest item goes first once more than mMaxBackSize sit behind the
         * centre, and otherwise the highest goes once more than mMaxFrontSize sit ahead. Moving
         * backward mirrors this.
         */
        private LeastCloseQueue<E>.Item keepSize() {
            LeastCloseQueue<E>.Item i = null;
            if (mSize > mMaxSize) {
                LeastCloseQueue<E>.Item p = mCenter.prev;
                int prevSize = 0;
                while (p != mHeader) {
                    prevSize++;
                    p = p.prev;
                }
                p = mCenter.next;
                int nextSize = 0;
                while (p != mTailer) {
                    nextSize++;
                    p = p.next;
                }
                logd("queue keepSize, prev: " + prevSize + ", next: " + nextSize + ", direct: " + mDirection);
                if (mDirection) {
                    if (prevSize > mMaxBackSize) {
                        i = removeHead();
                    } else if (nextSize > mMaxFrontSize) {
                        i = removeTail();
                    }
                } else {
                    if (nextSize > mMaxBackSize) {
                        i = removeTail();
                    } else if (prevSize > mMaxFrontSize) {
                        i = removeHead();
                    }
                }
            }
            return i;
        }

        /**
         * On an empty queue the centre is the head sentinel, so the walk goes forward and inserts
         * just before the tail sentinel. The return value is the data displaced at an existing
         * position, or the data of an item evicted by keepSize. The caller has to abort whatever
         * comes back.
         */
        E put(int pos, E data, boolean makeCenter) {
            E value = null;
            if (pos != Integer.MIN_VALUE && pos != Integer.MAX_VALUE) {
                LeastCloseQueue<E>.Item n = null;
                LeastCloseQueue<E>.Item i;
                if (mCenter.pos == pos) {
                    i = mCenter;
                } else if (mCenter.pos < pos) {
                    i = mCenter.next;
                    while (i != null) {
                        if (pos == i.pos) {
                            break;
                        }
                        if (pos < i.pos) {
                            n = new Item(pos, null);
                            n.prev = i.prev;
                            i.prev = n;
                            n.prev.next = n;
                            n.next = i;
                            i = n;
                            logd("queue put new at next");
                            break;
                        }
                        i = i.next;
                    }
                } else {
                    i = mCenter.prev;
                    while (i != null) {
                        if (pos == i.pos) {
                            break;
                        }
                        if (pos > i.pos) {
                            n = new Item(pos, null);
                            n.next = i.next;
                            i.next = n;
                            n.next.prev = n;
                            n.prev = i;
                            i = n;
                            logd("queue put new at prev");
                            break;
                        }
                        i = i.prev;
                    }
                }
                // Returns the old data only when a different object is stored at an existing
                // position. A new item starts with null data, so nothing is returned for it unless
                // keepSize evicts something.
                if (data != i.data) {
                    value = i.data;
                    i.data = data;
                    logd("queue put, pos: " + pos);
                }
                if (makeCenter && mCenter != i) {
                    logd("queue makeCenter, pos: " + pos);
                    mDirection = (i.pos - mCenter.pos) >= 0;
                    mCenter = i;
                }
                if (n != null) {
                    mSize++;
                    LeastCloseQueue<E>.Item r = keepSize();
                    if (r != null) {
                        value = r.data;
                    }
                }
            }
            return value;
        }

        E get(int pos, boolean makeCenter) {
            E value = null;
            // An empty queue is checked first because its centre is then the head sentinel, and
            // find would walk the whole list for nothing.
            if (pos != Integer.MIN_VALUE && pos != Integer.MAX_VALUE && mSize != 0) {
                LeastCloseQueue<E>.Item i = find(pos);
                if (i != null) {
                    if (makeCenter && mCenter != i) {
                        logd("queue makeCenter, pos: " + pos);
                        mDirection = (i.pos - mCenter.pos) >= 0;
                        mCenter = i;
                    }
                    value = i.data;
                }
            }
            return value;
        }

        /**
         * Only unlinks the items. The caller must abort their data first, as cleanCache does.
         */
        void clear() {
            logd("queue clear");
            mHeader.next = mTailer;
            mTailer.prev = mHeader;
            mCenter = mHeader;
            mSize = 0;
            mDirection = true;
        }

        int size() {
            return mSize;
        }

        int maxFrontSize() {
            return mMaxFrontSize;
        }

        @NonNull
        @Override
        public Iterator<E> iterator() {
            // Walks from the lowest position to the highest. next returns null past the end
            // instead of throwing, and remove does nothing.
            return new Iterator<E>() {
                LeastCloseQueue<E>.Item i = mHeader;
                @Override
                public boolean hasNext() {
                    return (i.next != mTailer);
                }

                @Override
                public E next() {
                    if (!hasNext()) {
                        return null;
                    }
                    i = i.next;
                    return i.data;
                }

                @Override
                public void remove() {
                }
            };
        }
    }

    /**
     * Free list of buffers with reference counts. A buffer returns to the list only when its last
     * user gives it back, so a download, a disk save and a decode can share one buffer safely.
     */
    private class ByteArrayPool {

        private LinkedList<FlexibleByteArray> mPool;
        private int mDefaultSize;

        ByteArrayPool(int count, int size) {
            mPool = new LinkedList<>();
            mDefaultSize = size;
            for (int i = 0; i < count; i++) {
                mPool.add(new FlexibleByteArray(mDefaultSize));
            }
        }

        /**
         * Takes the first free buffer or allocates a new one of the default size. The pool can
         * grow past its initial count because every buffer given back joins the list.
         */
        synchronized FlexibleByteArray obtain() {
            FlexibleByteArray fba;
            if (mPool.isEmpty()) {
                fba = new FlexibleByteArray(mDefaultSize);
                logd("pool obtain by new, " + fba.toString());
            } else {
                fba = mPool.pollFirst();
                logd("pool obtain by poll, " + fba.toString());
            }
            fba.mUsed++;
            return fba;
        }

        /**
         * Takes the first free buffer with at least the requested capacity. If none is that large,
         * it takes the first buffer and grows it.
         */
        synchronized FlexibleByteArray obtain(int size) {
            FlexibleByteArray fba;
            if (!mPool.isEmpty()) {
                fba = mPool.peekFirst();
                for (FlexibleByteArray ba : mPool) {
                    if (ba.length() >= size) {
                        fba = ba;
                        break;
                    }
                }
                mPool.remove(fba);
                fba.ensureSize(size);
                logd("pool obtain by poll, " + fba.toString());
            } else {
                fba = new FlexibleByteArray(size);
                logd("pool obtain by new, " + fba.toString());
            }
            fba.mUsed++;
            return fba;
        }

        /**
         * Adds a reference only while the buffer is still in use. Once its count has reached zero
         * it may already be reused for another page, so null is returned instead.
         */
        synchronized FlexibleByteArray obtain(FlexibleByteArray fba) {
            if (fba.mUsed == 0) {
                fba = null;
            } else {
                logd("pool obtain repeat, " + fba.toString());
                fba.mUsed++;
            }
            return fba;
        }

        /**
         * At zero references only the byte count is reset. The array and its capacity are kept for
         * reuse.
         */
        synchronized void giveBack(FlexibleByteArray array) {
            if (array != null) {
                logd("pool giveBack minus used, " + array.toString());
                array.mUsed--;
                if (array.mUsed == 0) {
                    logd("pool giveBack to pool, " + array.toString());
                    array.reset();
                    mPool.add(array);
                }
            }
        }
    }

    /**
     * A growable byte buffer. mCount is the number of bytes filled, the target count is the
     * expected total, and mUsed is the reference count kept by ByteArrayPool.
     */
    private class FlexibleByteArray {
        private static final int EXPAND_STEP = 10 * 1024;
        private byte[] mBuf;
        private int mTagetCount;
        private int mCount;
        private int mUsed;

        FlexibleByteArray(int initSize) {
            mBuf = new byte[initSize];
            mCount = 0;
            mUsed = 0;
        }

        /**
         * Grows to the next multiple of EXPAND_STEP above the request. For example, 135,000 gives
         * (13+1)*10,240 = 143,360. The filled bytes are copied so a resumed download keeps its
         * data.
         */
        void ensureSize(int newSize) {
            if (mBuf.length < newSize) {
                byte[] newBuf = new byte[(newSize / EXPAND_STEP + 1) * EXPAND_STEP];
                System.arraycopy(mBuf, 0, newBuf, 0, mCount);
                mBuf = newBuf;
            }
        }

        byte[] buf() {
            return mBuf;
        }

        int length() {
            return mBuf.length;
        }

        int count() {
            return mCount;
        }

        void setCount(int count) {
            mCount = count;
        }

        int targetCount() {
            return mTagetCount;
        }

        /**
         * Grows the array before recording the target, so the read loops can always write up to
         * the target count.
         */
        void setTargetCount(int targetCount) {
            ensureSize(targetCount);
            mTagetCount = targetCount;
        }

        int remainCount() {
            return mTagetCount - mCount;
        }

        void reset() {
            setCount(0);
        }
    }

    public static class StateException extends Exception {

        /**
         * Every legal state is followed by ", ". An empty list prints "none" and a null array
         * prints "unknown".
         */
        private static String buildDetailMessage(State currentState, State ...legalStates) {
            StringBuilder sb = new StringBuilder();

            sb.append("current state: ");
            sb.append(currentState.name());

            sb.append(", legal state: ");

            if (legalStates != null) {
                if (legalStates.length == 0) {
                    sb.append("none");
                } else {
                    for (State s : legalStates) {
                        sb.append(s.name()).append(", ");
                    }
                }
            } else {
                sb.append("unknown");
            }

            return sb.toString();
        }

        public StateException(State currentState, State ...legalStates) {
            super(buildDetailMessage(currentState, legalStates));
        }
    }

    /**
     * Only page and url are always set. bitmap and rect stay null until the page is downloaded and
     * decoded.
     */
    public static class ShowInfo {
        public int page;
        public String url;
        public Bitmap bitmap;
        public Rect rect;

        @Override
        public String toString() {
            return "ShowInfo{" +
                    "page=" + page +
                    ", url='" + url + '\'' +
                    ", rect=" + rect +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShowInfo showInfo = (ShowInfo) o;

            if (page != showInfo.page) return false;
            if (url != null ? !url.equals(showInfo.url) : showInfo.url != null) return false;
            // Bitmaps are compared by reference, so two infos are equal only when they show the
            // very same Bitmap object.
            if (bitmap != showInfo.bitmap) return false;
            return !(rect != null ? !rect.equals(showInfo.rect) : showInfo.rect != null);

        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    /**
     * Filled only by doPrepare. interval is divided into the position in seconds, so it is seconds
     * per thumbnail. bundle is row*column, the number of thumbnails on one page.
     */
    public static class PreviewInfo {
        String tvId;
        String urlPrefix;
        String urlSuffix;
        int interval;
        int width;
        int height;
        int row;
        int column;
        int bundle;

        @Override
        public String toString() {
            return "PreviewInfo{" +
                    "tvId='" + tvId + '\'' +
                    ", urlPrefix='" + urlPrefix + '\'' +
                    ", urlSuffix='" + urlSuffix + '\'' +
                    ", interval=" + interval +
                    ", width=" + width +
                    ", height=" + height +
                    ", row=" + row +
                    ", column=" + column +
                    ", bundle=" + bundle + '}';
        }
    }

    /**
     * PreviewImageCache类状态
     */
    public enum State {
        /**
         * These numbers are what EVENT_STATE_CHANGED carries in arg1 and arg2.
         */
        IDLE(0),
        INITIALIZED(1),
        PREPARING(2),
        PREPARED(3),
        CACHING(4),
        ERROR(5);

        private int mValue;

        State(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public boolean isOneOf(State ...legalStates) {
            if (legalStates != null) {
                for (State s : legalStates) {
                    if (this == s) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Turns a value from a message back into a State, or null when no state has that value. It
         * is separate from the enum's built-in valueOf(String).
         */
        public static State valueOf(int value) {
            for (State s : State.values()) {
                if (s.getValue() == value) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * The default buffer size preallocated for each page. The two step sizes set how often the
     * read loops check for an abort, and the timeout applies to both connecting and reading.
     */
    private static final int DEFAULT_BUFFER_SIZE = 130 * 1024;
    private static final int READ_FILE_STEP = 10 * 1024;
    private static final int READ_NET_STEP = 1024;
    private static final int NET_TIMEOUT = 5 * 1000;
}
