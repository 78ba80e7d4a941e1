/*
 * Loads song lyrics on a single background HandlerThread, trying a 5 MB DiskLruCache first and
 * otherwise fetching through LandeRelClient.getSongLyric, parsing the reply by source, and writing
 * the result back to the cache. Both load and cache cancel the current task and drop every pending
 * message on the worker handler before posting, so only the newest request waits in the queue.
 * Callbacks run on the worker thread, not on the caller's thread. Cache keys are the song key plus
 * a suffix naming the source.
 */
package com.telledex.superplayer.audio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telledex.multiscreen.qimo.LandeRelClient;
import com.telledex.multiscreen.util.imagedownloader.DiskLruCache;
import com.telledex.superplayerui.audio.SongInfo;
import com.telledex.superplayerui.audio.SongInfoResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理音乐界面歌词的管理类
 *
 */
public class LyricManager {

    private static final String TAG = "LyricManager";

    private static final String CACHE_DIR_NAME = "lyric";
    /**
     * Stays null if opening the cache failed, so every cache path checks it before use.
     */
    private DiskLruCache mCache;
    private Handler mWorkerHandler;
    /**
     * The last task posted. It is read and replaced from the caller's thread while it runs on the
     * worker thread.
     */
    private LyricHandleTask mCurrentTask;

    private static LyricManager manager;

    /**
     * The context is used only on the first call, to locate the cache directory.
     */
    public static synchronized LyricManager getInstance(Context context) {
        if (manager == null) {
            manager = new LyricManager(context);
        }
        return manager;
    }

    private LyricManager(Context context) {
        // One worker thread runs every task in turn, so a cache write and a load never overlap.
        HandlerThread ht = new HandlerThread("lyric_worker");
        ht.start();
        mWorkerHandler = new Handler(ht.getLooper());
        try {
            // App version 0, one value per entry, and at most 5 MB in total.
            mCache = DiskLruCache.open(new File(context.getCacheDir(), CACHE_DIR_NAME), 0, 1, 5 * 1024 * 1024);
        } catch (IOException e) {
            Log.e(TAG, "init lyric failed", e);
        }
    }

    /**
     * 接口用于歌词加载的回调
     *
     */
    public interface LyricHandleCallback {
        public void onLyricLoaded(String songid, String lyric);
    }

    /**
     * 接口用于标识歌词的来源
     *
     */
    public interface SongSource {
        /**
         * Each source id is paired with a suffix so that the same song key from different sources
         * maps to separate cache entries.
         */
        int QQMUSIC = 1;
        String QPLAY_CACHE_KEY = ".QPlay";
        int CLOUDMUSIC = 2;
        String CLOUD_MUSIC_CACHE_KEY = ".CloudMusic";
        int OTHER = 3;
        String OTHER_CACHE_KEY = ".Other";
    }

    /**
     * Because this cancels first, calling it while a load is still pending drops that load.
     */
    public void cache(String cacheKey, String content) {
        cancelCurrentTask();
        mCurrentTask = new LyricCacheTask(cacheKey, content);
        mWorkerHandler.post(mCurrentTask);
    }

    /**
     * For example, source 2 with key "123" gives the cache key "123.CloudMusic". Any source other
     * than 1 or 2 falls back to the ".Other" suffix. A positive delay defers the start, and a
     * later load or cache call within that window discards it.
     */
    public void load(int source, String key, String title, String artist, long delay, LyricHandleCallback callback) {
        cancelCurrentTask();
        // 这里对缓存的 key 进行了拼装
        String cacheKey = "";
        if (source == SongSource.QQMUSIC) {
            cacheKey = key + SongSource.QPLAY_CACHE_KEY;
        } else if (source == SongSource.CLOUDMUSIC) {
            cacheKey = key + SongSource.CLOUD_MUSIC_CACHE_KEY;
        } else {
            cacheKey = key + SongSource.OTHER_CACHE_KEY;
        }
        mCurrentTask = new LyricLoadTask(source, key, cacheKey, title, artist, callback);
        if (delay > 0) {
            mWorkerHandler.postDelayed(mCurrentTask, delay);
        } else {
            mWorkerHandler.post(mCurrentTask);
        }
    }

    /**
     * 歌词处理任务的基类
     *
     */
    protected abstract class LyricHandleTask implements Runnable {
        public abstract void cancel();
    }

    protected class LyricCacheTask extends LyricHandleTask {

        private String cacheKey;
        private String content;

        public LyricCacheTask(String cacheKey, String content) {
            this.cacheKey = cacheKey;
            this.content = content;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void run() {
            cacheLyric(cacheKey, content);
        }

    }

    /**
     * Holds one request. A cache hit ends the task, and otherwise it fetches, parses, reports and
     * caches.
     */
    protected class LyricLoadTask extends LyricHandleTask {

        private int source;
        private String key;
        private String cacheKey;
        private String title;
        private String artist;

        private LyricHandleCallback callback;
        /**
         * Atomic because cancel is called from the caller's thread while run reads the flag on the
         * worker thread.
         */
        private AtomicBoolean canceled = new AtomicBoolean(false);

        public LyricLoadTask(int source, String key, String cacheKey, String theTitle, String theArtist,
                LyricHandleCallback callback) {
            Log.i(TAG, "音乐来源：" + source + " songid:" + key + " cacheKey:" + cacheKey
                    + " 歌曲名：" + theTitle + " 歌手名：" + theArtist);
            this.source = source;
            this.key = key;
            this.cacheKey = cacheKey;
            this.title = theTitle;
            this.artist = theArtist;
            this.callback = callback;
        }

        @Override
        public void cancel() {
            canceled.set(true);
        }

        @Override
        public void run() {
            // The flag is checked again after each slow step, so a replaced request stops before
            // it reports stale lyrics.
            if (canceled.get()) {
                return;
            }
            // True only when the cache delivered non-empty lyrics. With no callback this is always
            // false, so the network fetch still runs and its result is cached.
            boolean shouldSave = !loadFromCache();
            if (canceled.get()) {
                return;
            }
            if (!shouldSave) {
                return;
            }
            String str = LandeRelClient.getSongLyric(source, key, title, artist);
            Log.i(TAG, "Lyric return: " + str);
            // An empty reply ends the task without a callback or a cache write.
            if (TextUtils.isEmpty(str)) {
                return;
            }
            if (canceled.get()) {
                return;
            }
            String mLyricContent = getLyricFromJson(source, str);
            Log.i(TAG, "解析后的歌词: " + mLyricContent);

            if (TextUtils.isEmpty(mLyricContent)) {
                Log.i(TAG, "the lyric has no content");
                return;
            }
            if (canceled.get()) {
                return;
            }
            // The listener is told before the disk write, so it does not wait on caching.
            if (callback != null) {
                callback.onLyricLoaded(key, mLyricContent);
            }
            cacheLyric(cacheKey, mLyricContent);
        }

        /**
         * Returns an empty string whenever parsing fails. In the other-source branch it can
         * instead return the last song's lyric, which may be null or empty; run treats both as no
         * content.
         */
        public String getLyricFromJson(int source, String str) {
            String mLyricContent = "";
            if (source == SongSource.QQMUSIC) {
                Log.i(TAG, "isQPlay");
                try {
                    // Strips the callback wrapper: the name and one more character (the opening
                    // bracket) at the front, and the last character. For example,
                    // "MusicJsonCallback({...})" becomes "{...}". The lyric field is Base64 text.
                    String substring = str.substring(
                            "MusicJsonCallback".length() + 1, str.length() - 1);
                    String lyricCode = new JSONObject(substring).getString(
                            "lyric");
                    byte[] encodeToByte = android.util.Base64.decode(lyricCode,
                            android.util.Base64.DEFAULT);
                    mLyricContent = new String(encodeToByte);
                } catch (JSONException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.i(TAG, "QQMusic歌词解析出错");
                }

            } else if (source == SongSource.CLOUDMUSIC) {
                Log.i(TAG, "isCloudMusic");
                try {
                    JSONObject object = new JSONObject(str);
                    // Uses the original lyric and falls back to the translated one when it is
                    // empty. A missing "lrc" or "tlyric" object ends in the catch block with an
                    // empty result.
                    mLyricContent = object.getJSONObject("lrc").getString("lyric");
                    if (TextUtils.isEmpty(mLyricContent)) {
                        mLyricContent = object.getJSONObject("tlyric").getString("lyric");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i(TAG, "CloudMusic歌词解析出错");
                }
            } else {
                // Takes the first entry of the result list whose lyric is non-empty.
                Gson gson = new Gson();
                SongInfoResponse songInfo = null;
                try {
                    songInfo = gson.fromJson(str, new TypeToken<SongInfoResponse>() {
                    }.getType());
                } catch (Exception e) {
                    Log.e(TAG, "lyric is invalid");
                }
                if (songInfo != null && songInfo.result != null
                        && songInfo.result.size() >= 1) {
                    for (SongInfo song : songInfo.result) {
                        mLyricContent = song.lyric;
                        if (!TextUtils.isEmpty(mLyricContent)) {
                            break;
                        }
                    }
                } else {
                    Log.i(TAG, "there is no suitable lyric");
                }
            }
            return mLyricContent;
        }

        /**
         * 通过key来获取歌词，尝试从缓存中恢复
         */
        private boolean loadFromCache() {
            // Reads value 0 of the entry in 10240-byte chunks and decodes it as UTF-8.
            // Cancellation during the read returns false without a callback.
            boolean result = false;
            if (mCache == null) {
                return result;
            }
            // Without a callback, a hit could not be delivered, so the cache is skipped entirely.
            if (callback == null) {
                return result;
            }
            InputStream in = null;
            ByteArrayOutputStream out = null;
            DiskLruCache.Snapshot snapShot = null;
            try {
                snapShot = mCache.get(cacheKey);
                if (snapShot == null || canceled.get()) {
                    return result;
                }
                in = snapShot.getInputStream(0);
                out = new ByteArrayOutputStream();
                byte[] data = new byte[10240];
                int count = -1;
                while ((count = in.read(data)) > -1) {
                    out.write(data, 0, count);
                    if (canceled.get()) {
                        return result;
                    }
                }
                out.flush();
                in.close();
                String ret = new String(out.toByteArray(), "UTF-8");
                out.close();
                if (!TextUtils.isEmpty(ret) && !canceled.get()) {
                    Log.d(TAG, "load from cache success " + cacheKey);
                    // Called on the worker thread. Setting the result to true stops run from
                    // fetching again.
                    callback.onLyricLoaded(key, ret);
                    result = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "load from cache failed " + cacheKey, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on the worker handler,
     * including queued cache writes. A task already running only stops at its next flag check, and
     * a running LyricCacheTask always finishes because its cancel does nothing.
     */
    public void cancelCurrentTask() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        mWorkerHandler.removeCallbacksAndMessages(null);
        mCurrentTask = null;
    }

    /**
     * 缓存歌词的方法
     * 过大的歌词不进行缓存
     * @param cacheKey
     * @param content
     */
    private void cacheLyric(String cacheKey, String content) {
        if (mCache == null || TextUtils.isEmpty(content)) {
            return;
        }
        // Integer division in whole kilobytes: 10,999 bytes gives 10 and is cached, while 11,264
        // bytes gives 11 and is skipped. The byte count uses the platform default charset.
        int size = content.getBytes().length / 1024;
        // 如果歌词文件大于10KB不进行缓存
        int maxSize = 10;
        if (size > maxSize) {
            Log.d(TAG, "the lyric content large than " + maxSize + "KB, not cache");
            return;
        }
        // An existing entry is never overwritten, so the first lyrics stored under a key are kept.
        if (hasDiskCacheByKey(cacheKey)) {
            Log.d(TAG, "cache has exist " + cacheKey);
            return;
        }
        DiskLruCache.Editor editor = null;
        OutputStream out = null;
        try {
            editor = mCache.edit(cacheKey);
            if (editor == null) {
                return;
            }
            out = editor.newOutputStream(0);
            out.write(content.getBytes());
            editor.commit();
            out.flush();
            out.close();
            Log.d(TAG, "cache lyric successfully.");
        } catch (IOException e) {
            // Aborting the editor keeps a partly written entry out of the cache.
            Log.e(TAG, "cache lyric failed", e);
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private boolean hasDiskCacheByKey(String cacheKey) {
        // Looks for a file named exactly the cache key in the cache directory instead of asking
        // the cache itself. It relies on the caller having already checked that mCache is
        // non-null.
        String fileName = mCache.getDirectory().getAbsoluteFile() + File.separator + cacheKey;
        File file = new File(fileName);
        return file.exists();
    }

}
