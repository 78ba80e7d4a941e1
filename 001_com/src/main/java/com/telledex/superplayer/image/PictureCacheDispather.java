/*
 * Queues picture URLs and AirPlay byte buffers and runs them one at a time through Universal Image
 * Loader or ImageBufferDownloader so that the results land in the shared disk cache. The singleton
 * is both the load target (a fixed 1920x1080 fit-inside ImageAware with no real view) and the
 * loading listener. Each callback is posted to mCallbackHandler, and completion, failure or
 * cancellation of the current task pops the head of mCacheTaskList through executeNextCacheTask.
 * Only the current task with needCallback set reports to the PictureCacheListener. startCache
 * rebuilds the queue, while getOriginImage and startCacheAirPlayPicture put work at its front.
 */
package com.telledex.superplayer.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.util.imagedownloader.BufferLoadingInfo;
import com.telledex.multiscreen.util.imagedownloader.ImageBufferDownloader;
import com.telledex.multiscreen.util.imagedownloader.ImageLoaderUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图片缓存到磁盘的分发器
 */
public class PictureCacheDispather implements ImageAware, ImageLoadingListener {

    private static final String TAG = "PictureCacheDispather";
    /**
     * Lazily created by getInstance; the Context passed in is ignored by the constructor.
     */
    private static PictureCacheDispather dispather;
    
    /**
     * Pending tasks in run order; index 0 is the next one executeNextCacheTask removes.
     */
    private ArrayList<CacheTask> mCacheTaskList = new ArrayList<CacheTask>();
    
    private PictureCacheListener mCurrentListener;
    /**
     * Task whose load is in flight; null means idle, which callers test to decide whether to kick
     * the queue themselves.
     */
    private CacheTask mCurrentCacheTask = null;
    
    /**
     * While true, executeNextCacheTask clears mCurrentCacheTask but does not pop the queue that
     * startCache is rebuilding.
     */
    private boolean mReseting = false;
    
    private DisplayImageOptions mOptions = null;
    private DisplayImageOptions mThumbnailOptions = null;
    
    public String originUrl = null; // 原始URL
    public String thumbnailUrl = null; // 缩略图URL
    
    /**
     * A Handler built without a Looper binds to the thread that first calls getInstance, so every
     * listener callback and close run serially there.
     */
    private Handler mCallbackHandler = new Handler();
    
    private PictureCacheDispather(Context context) {}
    
    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized PictureCacheDispather getInstance(Context context) {
        if (dispather == null) {
            dispather = new PictureCacheDispather(context);
        }
        return dispather;
    }
    
    /**
     * 开始缓存，先处理当前图片（及其缩略图），然后交替处理前后相邻的图片
     * @param info 当前图片的媒体信息
     * @param listener 缓存并且显示时的回调，为null时仅预缓存
     * */
    public void startCache(MediaInfo info, PictureCacheListener listener) {
        // A null info has no picture to cache, so the queue is left as it is.
        if (info == null) {
            return;
        }
        mReseting = true;
        
        // A pre-cache call with a null listener keeps the earlier listener instead of detaching
        // it.
        if (listener != null) {
            mCurrentListener = listener;
        }
        
        String currentPictureUrl = null;
        List<String> beforePictureUrls = null;
        List<String> afterPictureUrls = null;
        
        if (info != null && info.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
            // The cookie is set before any load is queued so the downloader sends it with these
            // requests.
            ImageLoaderUtils.setDownloaderCookie(info.qimoPictureInfo.cookie);
            
            currentPictureUrl = info.qimoPictureInfo.picture.url;
            thumbnailUrl = info.qimoPictureInfo.picture.thumburl;
            originUrl = info.qimoPictureInfo.picture.originurl;
            
            // Only network URLs are kept; e.g. a before list of three where one entry is a local
            // path yields two URLs.
            if (info.qimoPictureInfo.before != null) {
                beforePictureUrls = new ArrayList<String>();
                for (MediaInfo.PictureInfo before : info.qimoPictureInfo.before) {
                    if (URLUtil.isNetworkUrl(before.url)) {
                        beforePictureUrls.add(before.url);
                    }
                }
            }
            if (info.qimoPictureInfo.after != null) {
                afterPictureUrls = new ArrayList<String>();
                for (MediaInfo.PictureInfo after : info.qimoPictureInfo.after) {
                    if (URLUtil.isNetworkUrl(after.url)) {
                        afterPictureUrls.add(after.url);
                    }
                }
            }
        } else {
            // Other resource types have a single URL, so thumbnail and origin URLs left from an
            // earlier picture are cleared.
            currentPictureUrl = info.pictureInfo.url;
            thumbnailUrl = null;
            originUrl = null;
        }
        
        Log.d(TAG, "start cache picture: " + currentPictureUrl);
        if (beforePictureUrls != null) {
            Log.d(TAG, "cache before: " + beforePictureUrls.toString());
        }
        if (afterPictureUrls != null) {
            Log.d(TAG, "cache after: " + afterPictureUrls.toString());
        }
        
        boolean needStartFirstTask;
        // Pre-cache keeps only queued tasks for the current picture or its thumbnail and leaves
        // the running task alone.
        if (listener == null) { // 预缓存
            Log.d(TAG, "start cache cmd");
            Iterator<CacheTask> iterator = mCacheTaskList.iterator();
            while (iterator.hasNext()) {
                CacheTask task = iterator.next();
                if (task.url.equals(currentPictureUrl) || task.url.equals(thumbnailUrl)) {
                    continue;
                } else {
                    iterator.remove();
                }
            }
            
            // When a task is already running, its completion callback will pop the rebuilt queue,
            // so no start is needed here.
            if (mCurrentCacheTask == null) {
                needStartFirstTask = true;
            } else {
                needStartFirstTask = false;
            }
        } else { // 显示并且缓存
            // Show mode throws away all pending work and cancels the display task bound to this
            // ImageAware before queuing the new picture.
            Log.d(TAG, "start show&cache cmd");
            needStartFirstTask = true;
            mCacheTaskList.clear();
            ImageLoader.getInstance().cancelDisplayTask(this);
            
            // The thumbnail goes first only when the full picture is not yet on disk; it uses the
            // scaling, non-disk-cached options.
            if (!TextUtils.isEmpty(thumbnailUrl) 
                    && TextUtils.isEmpty(ImageLoaderUtils.getDiskCachePath(currentPictureUrl))) {
                mCacheTaskList.add(new CacheTask(thumbnailUrl, 0, 0, true, true));
            }
            // The current picture reports to the listener, unlike neighbours queued below.
            mCacheTaskList.add(new CacheTask(currentPictureUrl, 3, 3, true, false));
        }
        
        // Neighbours are interleaved, after before before; e.g. before [b1, b2] and after [a1]
        // give a1, b1, then b2 on the second pass.
        int beforeSize = beforePictureUrls == null ? 0 : beforePictureUrls.size();
        int afterSize = afterPictureUrls == null ? 0 : afterPictureUrls.size();
        for (int size = Math.max(beforeSize, afterSize), i = 0; i < size; i++) {
            if (afterPictureUrls != null && !afterPictureUrls.isEmpty()) {
                mCacheTaskList.add(new CacheTask(afterPictureUrls.remove(0), 3, 3, false, false));
            }
            if (beforePictureUrls != null && !beforePictureUrls.isEmpty()) {
                mCacheTaskList.add(new CacheTask(beforePictureUrls.remove(0), 3, 3, false, false));
            }
        }
        
        mReseting = false;
        
        // 启动第一个或下一个任务
        if (needStartFirstTask) {
            // A null URL makes executeNextCacheTask advance unconditionally, replacing any running
            // task, whose later callbacks then fail sameUrl and are ignored.
            executeNextCacheTask(null);
        }
    }
    
    /**
     * 优先拉取原图
     */
    public void getOriginImage(int imageType)
    {
        // Any imageType other than 3 queues originUrl with a callback.
        if (imageType != 3) {
            Log.i(TAG,"create the task to  download the original picture");
            // With an empty queue the task starts at once through the null-URL path, replacing
            // mCurrentCacheTask; otherwise it goes to the head and runs after the current load
            // finishes.
            if (mCacheTaskList.isEmpty()) {
                mCacheTaskList.add(new CacheTask(originUrl, 3, 3, true, false));
                executeNextCacheTask(null);
            } else {
                mCacheTaskList.add(0, new CacheTask(originUrl, 3, 3, true, false));
            }
        }
    }
    
    /**
     * True only when the running task has a non-empty URL equal to the given one; callbacks from
     * loads that are no longer current fail this test.
     */
    private boolean sameUrl(String ur) {
        return mCurrentCacheTask != null && !TextUtils.isEmpty(mCurrentCacheTask.url) 
                && mCurrentCacheTask.url.equals(ur);
    }
    
    /**
     * Listener is told only about the running task, and only when that task asked for callbacks.
     */
    private boolean needCallback(String returnUrl) {
        return mCurrentListener != null && sameUrl(returnUrl) 
                && mCurrentCacheTask != null && mCurrentCacheTask.needCallback;
    }
    
    /**
     * 缓存来自AirPlay的照片数据
     * @param airPlayUrl 照片的缓存键
     * @param buffer 照片内容
     * @param listener 缓存并且显示需要反馈
     * */
    public void startCacheAirPlayPicture(String airPlayUrl, 
            ByteArrayOutputStream buffer, PictureCacheListener listener) {
        if (listener != null) {
            mCurrentListener = listener;
        }
        
        if (listener == null) { // 仅缓存
            Log.d(TAG, "start airplay store cmd");
            // Stored-only buffers are appended at the tail, but with needCallback true, so they
            // still report to a listener set earlier.
            mCacheTaskList.add(new BufferCacheTask(airPlayUrl, buffer, 3, 3, true));
        } else { // 缓存和显示
            // Nothing is queued when the running task already has this key.
            if (mCurrentCacheTask == null || !mCurrentCacheTask.url.equals(airPlayUrl)) {
                Log.d(TAG, "start airplay show cmd");
                // 从任务列表中取出相关url的task并重用
                BufferCacheTask reuseTask = null;
                Iterator<CacheTask> iterator = mCacheTaskList.iterator();
                // Every queued task with this key is removed; the last match is kept for reuse.
                while (iterator.hasNext()) {
                    CacheTask task = iterator.next();
                    if (task.url.equals(airPlayUrl)) {
                        reuseTask = (BufferCacheTask) task;
                        iterator.remove();
                    }
                }
                if (reuseTask == null) {
                    reuseTask = new BufferCacheTask(airPlayUrl, buffer, 3, 3, true);
                } else {
                    // A null buffer keeps the data already held by the reused task.
                    if (buffer != null) {
                        reuseTask.buffer = buffer;
                    }
                }
                // 放到首位
                mCacheTaskList.add(0, reuseTask);
            }
        }
        
        // 启动第一个或下一个任务
        if (mCurrentCacheTask == null) {
            executeNextCacheTask(null);
        }
    }
    
    /**
     * 关闭缓存分发器
     * */
    public void close() {
        // Posted so the reset runs on the callback thread after callbacks already queued; a load
        // still in flight later reports a URL that fails sameUrl, so the queue does not restart.
        mCallbackHandler.post(new Runnable() {
            
            @Override
            public void run() {
                mCacheTaskList.clear();
                mCurrentListener = null;
                mCurrentCacheTask = null;
                Log.d(TAG, "picture dispather closed");
            }
        });
    }
    
    /**
     * An empty returnUrl forces an advance; a non-empty one advances only if it belongs to the
     * running task, so stale callbacks change nothing.
     */
    private void executeNextCacheTask(String returnUrl) {
        if (TextUtils.isEmpty(returnUrl) || sameUrl(returnUrl)) {
            mCurrentCacheTask = null;
            if (!mReseting && !mCacheTaskList.isEmpty()) {
                // 取出第一个
                mCurrentCacheTask = mCacheTaskList.remove(0);
                Log.d(TAG, "execute cache task: " + mCurrentCacheTask.url + " || need callback: " + mCurrentCacheTask.needCallback);
                // AirPlay 数据由自定义下载器解码并写入磁盘缓存
                if (mCurrentCacheTask instanceof BufferCacheTask) {
                    // Buffer tasks are decoded by ImageBufferDownloader, resized to 1920x1080 and
                    // written under the task URL into the image loader's disk cache, calling back
                    // into this object.
                    ImageBufferDownloader.getInstance().load(new BufferLoadingInfo.Builder()
                        .buffer(((BufferCacheTask) mCurrentCacheTask).buffer)
                        .cacheKey(mCurrentCacheTask.url)
                        .callback(this)
                        .resize(1920, 1080)
                        .diskLruCache(ImageLoader.getInstance().getDiskCache())
                        .build());
                } else {
                    // 启动新的任务
                    ImageLoader.getInstance().displayImage(
                        mCurrentCacheTask.url, 
                        this, 
                        mCurrentCacheTask.isThumbnail ? getThumbnailOptions() : getOptions(), 
                        this
                    );
                }
            }
        }
    }
    
    /**
     * Built once and reused: disk caching on, memory caching off, decoded with integer
     * subsampling.
     */
    private DisplayImageOptions getOptions() {
        if (mOptions != null) {
            return mOptions;
        }
        
        mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .showImageForEmptyUri(0)
            .showImageOnFail(0)
            .showImageOnLoading(0)
            .considerExifParams(true)
            .postProcessor(null)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();
        
        return mOptions;
    }
    
    /**
     * Thumbnails are not written to disk and are scaled up or down to fit 1920x1080 after
     * decoding.
     */
    private DisplayImageOptions getThumbnailOptions() {
        if (mThumbnailOptions != null) {
            return mThumbnailOptions;
        }
        
        BitmapProcessor thumbnailScaleProcessor = new BitmapProcessor() {
            
            @Override
            public Bitmap process(Bitmap bitmap) {
                float fZW = 1920f / bitmap.getWidth();
                float fZH = 1080f / bitmap.getHeight();

                // The smaller ratio keeps the whole image inside the frame; e.g. 640x480 gives 3
                // and 2.25, so scale 2.25 and a 1440x1080 result.
                float scale = fZW < fZH ? fZW : fZH;
                Matrix matrix = new Matrix();
                matrix.preScale(scale, scale);
                Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can hand back the source itself, which must not be recycled then.
                if (bitmap != tempBitmap) {
                    bitmap.recycle();
                }
                return tempBitmap;
            }
        };
        
        mThumbnailOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .showImageForEmptyUri(0)
            .showImageOnFail(0)
            .showImageOnLoading(0)
            .considerExifParams(true)
            .postProcessor(thumbnailScaleProcessor)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();
        
        return mThumbnailOptions;
    }

    @Override
    public void onLoadingCancelled(final String url, View view) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "cache cancellled: " + url);
                // A cancelled load only advances the queue; the listener hears nothing.
                executeNextCacheTask(url);
            }
        });
    }

    @Override
    public void onLoadingComplete(final String url, View view, final Bitmap bitmap) {
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                // The disk path is looked up on the callback thread and passed to the listener
                // with the bitmap.
                String diskPath = ImageLoaderUtils.getDiskCachePath(url);
                Log.d(TAG, "cache success: " + url + "[" + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()) + "]");

                // The bitmap goes to the listener only for the running callback task; otherwise it
                // is recycled here.
                if (needCallback(url)) {
                    Log.i(TAG,"LoadingComplete, needCallback:  "+needCallback(url));
                    mCurrentListener.onCacheSuccess(url, bitmap, diskPath);
                } else {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                // 启动下一个任务
                executeNextCacheTask(url);
            }
        });
    }

    @Override
    public void onLoadingFailed(final String url, View view, FailReason failReason) {
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "cache failed: " + url);

                // The listener hears of failure only for the running callback task, but the queue
                // advances either way.
                if (needCallback(url)) {
                    mCurrentListener.onCacheFailed(url);
                }

                // 启动下一个任务
                executeNextCacheTask(url);
            }
        });
    }

    @Override
    public void onLoadingStarted(final String url, View view) {
        // Start events only notify; they never advance the queue.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "cache start: " + url);

                if (needCallback(url)) {
                    mCurrentListener.onCacheStart(url);
                }
            }
        });
    }
    
    /**
     * Fixed 1920x1080 size with FIT_INSIDE tells the loader how far to subsample every decode.
     */
    @Override
    public int getWidth() {
        return 1920;
    }
    
    @Override
    public int getHeight() {
        return 1080;
    }

    @Override
    public ViewScaleType getScaleType() {
        return ViewScaleType.FIT_INSIDE;
    }

    @Override
    public View getWrappedView() {
        // No view backs this target and isCollected is always false, so the loader never drops a
        // load for a lost view.
        return null;
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        // Accepts images without drawing them; the bitmap is handled in onLoadingComplete.
        return true;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return true;
    }

    /**
     * Buffer tasks are never thumbnails; the buffer can be swapped when startCacheAirPlayPicture
     * reuses the task.
     */
    static class BufferCacheTask extends CacheTask {
        public ByteArrayOutputStream buffer;

        public BufferCacheTask(String url, ByteArrayOutputStream buffer, int cachePolicy, int storePolicy,
                boolean needCallback) {
            super(url, cachePolicy, storePolicy, needCallback, false);
            this.buffer = buffer;
        }
    }

    /**
     * One queued load; url doubles as the disk cache key, needCallback gates listener calls,
     * isThumbnail selects the thumbnail options.
     */
    static class CacheTask {
        public String url;
        public int cachePolicy;
        public int storePolicy;
        public boolean needCallback;
        public boolean isThumbnail = false;

        public CacheTask(String url, int cachePolicy, int storePolicy, boolean needCallback, boolean thumbnail) {
            this.url = url;
            this.cachePolicy = cachePolicy;
            this.storePolicy = storePolicy;
            this.needCallback = needCallback;
            this.isThumbnail = thumbnail;
        }
    }

    /**
     * Called on the callback Handler's thread, only for the running task with needCallback set.
     */
    public interface PictureCacheListener {
        void onCacheStart(String url);
        
        void onCacheFailed(String url);
        
        void onCacheSuccess(String url, Bitmap bitmap, String cachePath);
    }
}
