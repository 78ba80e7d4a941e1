/*
 * Runs the image-display mode of the player. It takes command codes from a MediaService and writes
 * the resulting state into the shared StateProperties under keys such as work_mode, i_state,
 * i_image, i_path and i_anima_style. Downloads are handed to the PictureCacheDispather singleton,
 * which reports back through onCacheStart, onCacheSuccess and onCacheFailed. A start or show
 * command fetches a MediaInfo and compares it with the one held in mInfo to decide whether to
 * cache again. The cache callbacks act only on URLs that belong to the current mInfo, and they
 * record in imageType which picture is on screen. Commands are ignored unless the service has
 * reported this module active.
 */
package com.telledex.superplayer.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.qimo.QimoVideoCallbakInfo;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.simpleplayer.PictureResizeInfo;
import com.telledex.superplayer.PlayerModule;
import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.tvguotools.util.StateProperties;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ImageModule extends PlayerModule implements MediaService.CommandListener, MediaService.ActiveListener,
        PlayerPropObserver, PictureCacheDispather.PictureCacheListener {
    private static final String TAG = "ImageModule";
    private MediaService mService;
    /**
     * mActive gates every command in onCmdReceived. mIsShown turns true after the first successful
     * cache of the current picture and back to false when a new picture starts, and it picks
     * between the first-display branch and the update branch.
     */
    private boolean mActive, mIsShown;
    private Gson mGson;

    /**
     * Picture currently requested. Incoming infos are compared against it, and the URL helpers use
     * it to filter cache callbacks. It is cleared by closePlayer and by a non-thumbnail cache
     * failure, so callbacks still in flight stop matching.
     */
    private MediaInfo mInfo;

    private static final int THUMBNAIL = 1;              // 缩略图
    private static final int COMPRESSED_IMAGE = 2;       // 1080p压缩图
    private static final int ORIGINAL_IMAGE = 3;         // 原图

    /**
     * Starts at 0, which is none of the three constants above, and is assigned only in
     * onCacheSuccess; isResponseResize reads it.
     */
    private int imageType = 0;                           // 判断图片显示是何种图片

    /**
     * Return values of compareMediaInfo. SHOW_URL_SAME means the main picture URL matches but the
     * before or after lists differ.
     */
    private static final int SHOW_URL_SAME = 0;          // 显示的是同一个图片
    private static final int ABSOLUTELY_SAME = 1;        // 对象间完全相同，没有必要进行任何操作
    private static final int ABSOLUTELY_DIFFERENT = -1;  // 没有任何一张图片相同

    public ImageModule(Context context, StateProperties prop, Looper looper) {
        super(context, prop, looper);
    }

    @Override
    public void initialize() {
        mGson = new Gson();
        // Listeners are attached before connect so that any command or activation arriving on
        // connect already has a target.
        mService = new MediaService(mContext, 179);
        mService.setCommandListener(this);
        mService.setActiveListener(this);
        mService.connect();
        // Publishing an ImageController lets other code holding the properties end image mode
        // through finish, which runs closePlayer.
        mProp.set("i_controller", new ImageController());
    }

    @Override
    public void destory() {
        // Teardown runs in the reverse order of initialize: the controller is withdrawn first so
        // nothing can request a close during disconnect.
        mProp.set("i_controller", null);
        mService.disconnect();
        mService.setCommandListener(null);
        mService.setActiveListener(null);
    }

    @Override
    public void onActive(int dst) {
        mActive = true;
        // The receiver is registered only while active; onInactive unregisters it, so the two
        // calls must stay paired.
        mContext.registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onInactive(int dst) {
        mActive = false;
        mContext.unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void onCmdReceived(int dst, int src, int cmd, long arg1, Object arg2) {
        if (!mActive)
            return;

        switch (cmd) {
            case 59905:
                bootPlayer();
                break;
            case 59906:
                closePlayer((int) arg1);
                break;
            case 59907:
                startPlayer();
                break;
            case 59918:
                // For this command arg2 is expected to be an Object[] holding the key string first
                // and the byte stream second.
                Object[] objs = (Object[]) arg2;
                storePicture((String) objs[0], (ByteArrayOutputStream) objs[1]);
                break;
            case 59919:
                showPicture((List<MediaInfo>) arg2);
                break;
            // 接收到缩放命令
            case 59932:
                // 判断当前缓存的图片是什么图片，如果是缩略图，则不响应缩放命令
                PictureCacheDispather.getInstance(mContext).getOriginImage(imageType);
                // Resize is forwarded only for the url image or the originurl image, so a screen
                // still showing the thumbnail ignores it.
                if (isResponseResize()) {
                    mProp.notify("i_resize_image", (PictureResizeInfo) arg2);
                    Log.i(TAG, "响应缩放命令");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onCacheStart(String url) {
        Log.d(TAG, "onCacheStart, url: " + url);
        // Only URLs of the current mInfo count, and infos of RESOURCE_TYPE_AIRPLAY never show
        // LOADING. LOADING is also skipped once a picture is shown, so fetching a
        // higher-resolution version does not blank the screen.
        if (compareUrl(url)) {
            if (mInfo == null || mInfo.resourceType != MediaInfo.RESOURCE_TYPE_AIRPLAY) {
                if (!mIsShown) {
                    mProp.set("i_state", ImageState.LOADING);
                }
            }
        }
    }

    @Override
    public synchronized void onCacheSuccess(String url, Bitmap bmp, String path) {
        Log.d(TAG, "onCacheSuccess, url: " + url + " originUrl" + PictureCacheDispather.getInstance(mContext).originUrl);
        // A bitmap for a URL that is no longer current is recycled here, because no one will
        // display it.
        if (!compareUrl(url)) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            return;
        }
        // Path and bitmap are written before i_state changes.
        mProp.set("i_path", path);
        mProp.set("i_image", bmp);
        if (!mIsShown) {
            /**
             * 第一次显示图片
             * */
            if (isThumbnail(url)) {
                // 显示的是缩略图
                imageType = THUMBNAIL;
                Log.i(TAG, "显示缩略图");
            } else {
                // On first display an originurl result matches neither check, so imageType keeps
                // whatever value it had before.
                if (compareImageUrl(url)) {
                    // 显示的是1080P的图片
                    imageType = COMPRESSED_IMAGE;
                    Log.i(TAG, "显示1080P图");
                }
            }
            mProp.set("i_state", ImageState.SHOWING);
        } else {
            /**
             * 更新图片
             * */
            if (isThumbnail(url)) {
                // 显示的是缩略图，不更新图片
                imageType = THUMBNAIL;
                Log.i(TAG, "不更新缩略图（正常不会执行这里）");
            } else {
                // 显示的是1080P的URL
                if (compareImageUrl(url)) {
                    // A url image that arrives after the original does not replace it. Example:
                    // originurl succeeds first (imageType 3), then url succeeds, and no update is
                    // sent.
                    if (imageType != ORIGINAL_IMAGE) {
                        imageType = COMPRESSED_IMAGE;
                        mProp.notify("i_update_image", true);
                        Log.i(TAG, "更新1080P图");
                    }
                } else {
                    // 显示的是原图
                    if (compareOriginalUrl(url)) {
                        imageType = ORIGINAL_IMAGE;
                        mProp.notify("i_update_image", true);
                        Log.i(TAG, "更新原图");
                    }
                }
            }
        }
        Log.i(TAG, "当前图片类型是: " + imageType);
        // Each success that matches mInfo sends 60418 to the active source, a success pingback and
        // state 1, even when no image update was notified.
        mService.sendCmd(MediaService.Node.ActiveSource(), 60418, 0, null);
        // send push result pingback
        PingbackManager
                .getInstance()
                .sendPushResultPingbackInfo(mGson.toJson(mInfo), true,
                        PingbackUtils.getNetworkStatus(), "",
                        LandeRelPlayerController.getStatus(), "");
        notifyMediaInfoToSource(1);

        // Set last, so the next success for the same info takes the update branch.
        mIsShown = true;
    }

    @Override
    public void onCacheFailed(String url) {
        // The class lock is the same one startPlayer holds, so a failure cannot interleave with a
        // start that is replacing mInfo.
        synchronized (ImageModule.class) {
            synchronized (this) {
            Log.d(TAG, "onCacheFailed, url: " + url);
            if (compareUrl(url)) {
                // 加载缩略图失败不报错
                if (!isThumbnail(url)) {
                    mProp.set("i_state", ImageState.ERROR);
                    mService.sendCmd(MediaService.Node.ActiveSource(), 60418, 0, null);
                    // send push result pingback
                    PingbackManager
                            .getInstance()
                            .sendPushResultPingbackInfo(mGson.toJson(mInfo), false,
                                    PingbackUtils.getNetworkStatus(), "",
                                    LandeRelPlayerController.getStatus(), "");
                    notifyMediaInfoToSource(7);
                    // Clearing mInfo makes later callbacks for this info fail compareUrl. It also
                    // makes a repeat of the same info compare as ABSOLUTELY_DIFFERENT, so that
                    // info is cached again.
                    mInfo = null;
                }
            }
            }
        }
    }

    private void bootPlayer() {
        Log.d(TAG, "bootPlayer");
        // An unset work_mode reads as IDLE, so booting only acts when image mode is not already
        // on.
        if (mProp.get("work_mode", WorkMode.IDLE) != WorkMode.IMAGE) {
            mProp.set("work_mode", WorkMode.IMAGE);
            mProp.set("i_state", ImageState.LOADING);
            mService.sendCmd(MediaService.Node.ActiveSource(), 60417, 0, null);
        }
    }

    /**
     * Does nothing outside image mode, so repeated closes from the controller, the receiver or a
     * failed start are harmless.
     */
    private synchronized void closePlayer(int next) {
        Log.d(TAG, "closePlayer");
        if (mProp.get("work_mode", WorkMode.IDLE) == WorkMode.IMAGE) {

            /**
             * 这里是为了改变player的工作模式
             * */
            changeWorkMode(next);

            mProp.set("i_state", ImageState.LOADING);
            mProp.set("i_anima_style", AnimaStyle.NONE);
            mProp.set("i_path", null);
            mProp.set("i_image", null);
            // Dropping mInfo before closing the dispatcher means any callback that still arrives
            // fails compareUrl and is discarded.
            mInfo = null;
            PictureCacheDispather.getInstance(mContext).close();
            mService.sendCmd(MediaService.Node.ActiveSource(), 60419, 0, null);
            mService.sendCmd(MediaService.Node.ActiveSource(), 60420, 0, 0);
        }
    }

    private void closePlayer() {
        // Passing 0 falls to the default branch of changeWorkMode, so both work_mode and next_mode
        // become IDLE.
        closePlayer(0);
    }

    private void changeWorkMode(int next) {
        // Maps a follow-up code to SWITCHING plus next_mode. For example, 177 gives SWITCHING then
        // VIDEO; any unlisted code, including 0, sets both keys to IDLE.
        switch (next) {
            case 178:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.AUDIO);
                break;
            case 177:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.VIDEO);
                break;
            case 179:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.IMAGE);
                break;
            case 180:
                mProp.set("work_mode", WorkMode.SWITCHING);
                mProp.set("next_mode", WorkMode.MIRROR);
                break;
            default:
                mProp.set("work_mode", WorkMode.IDLE);
                mProp.set("next_mode", WorkMode.IDLE);
                break;
        }
    }

    private void startPlayer() {
        // Holds the class lock for the whole fetch, compare and cache sequence; onCacheFailed
        // takes the same lock.
        synchronized (ImageModule.class) {
            Log.d(TAG, "startPlayer");
            // The media is fetched from the active source first, and getMedia then returns what
            // was fetched or null.
            mService.fetchMediaFrom(MediaService.Node.ActiveSource(), 0, MediaManager.FetchMode.HEAD.ordinal());
            MediaInfo info = mService.getMedia();
            if (info == null) {
                Log.d(TAG, "fetch info failed");
                closePlayer();
                return;
            }

            if (info.resourceType == MediaInfo.RESOURCE_TYPE_AIRPLAY) {
                Log.d(TAG, "airplay ignore start cmd");
            } else {
                String url = null, thumbUrl = null, originUrl = null;
                // Infos of RESOURCE_TYPE_QIYI carry three URLs under qimoPictureInfo.picture;
                // every other type carries only pictureInfo.url.
                if (info != null && info.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
                    url = info.qimoPictureInfo.picture.url;
                    thumbUrl = info.qimoPictureInfo.picture.thumburl;
                    originUrl = info.qimoPictureInfo.picture.originurl;
                } else {
                    url = info.pictureInfo.url;
                }
                Log.d(TAG, "show pic url: " + url + ", thumb: " + thumbUrl + "，original: " + originUrl);
                if (TextUtils.isEmpty(url)) {
                    Log.d(TAG, "url is empty" + url);
                    closePlayer();
                    return;
                }
                // 比较url是否相同
                int res = compareMediaInfo(info);
                mInfo = info;
                switch (res) {
                    case SHOW_URL_SAME:
                        /**
                         * 显示的是同一个图片，但是before和after中的图片不同
                         * */
                        Log.d(TAG, "show urls is same, start cache");
                        mService.sendCmd(MediaService.Node.ActiveSource(), 60418, 0, null);
                        // The picture is cached again with no listener, so mIsShown and imageType
                        // are left as they are.
                        PictureCacheDispather.getInstance(mContext).startCache(mInfo, null);
                        break;
                    case ABSOLUTELY_SAME:
                        /**
                         * 完全相同的url
                         * */
                        Log.d(TAG, "infos are same, ignore");
                        // Identical info is only acknowledged to the source; nothing is cached.
                        mService.sendCmd(MediaService.Node.ActiveSource(), 60418, 0, null);
                        break;
                    case ABSOLUTELY_DIFFERENT:
                        /**
                         * 显示新图片
                         * */
                        Log.d(TAG, "show new url");
                        // Resetting mIsShown routes the coming success through the first-display
                        // branch, which sets SHOWING.
                        mIsShown = false;
                        AnimaStyle animaDirection = getAnimaDirection(mInfo);
                        mProp.set("i_anima_style", animaDirection);

                        notifyMediaInfoToSource(5);
                        PictureCacheDispather.getInstance(mContext).startCache(mInfo, this);
                        break;
                }
            }
        }
    }

    private void storePicture(String key, ByteArrayOutputStream baos) {
        Log.d(TAG, "storePicture");
        // A null stream or an empty key is ignored.
        if (baos == null || TextUtils.isEmpty(key)) {
            return;
        }
        Log.d(TAG, "store key: " + key);
        // The bytes are stored under the key with no listener; a later show command with the same
        // key displays them.
        PictureCacheDispather.getInstance(mContext).startCacheAirPlayPicture(key, baos, null);
    }

    private void showPicture(List<MediaInfo> infos) {
        Log.d(TAG, "showPicture");
        if (infos == null || infos.isEmpty()) {
            Log.d(TAG, "the info is empty");
            closePlayer();
            return;
        }
        // Only the first info in the list is used, and its pictureInfo.url serves as the cache
        // key.
        MediaInfo info = infos.get(0);
        String key = info.pictureInfo.url;
        Log.d(TAG, "show pic key: " + key);
        if (TextUtils.isEmpty(key)) {
            Log.d(TAG, "the key is null");
            closePlayer();
            return;
        }
        // 比较url是否相同
        int res = compareMediaInfo(info);
        mInfo = info;
        // Any result other than ABSOLUTELY_SAME caches again with this module as listener, and no
        // slide animation is used.
        switch (res) {
            case ABSOLUTELY_SAME:
                /**
                 * 完全相同的url
                 * */
                Log.d(TAG, "infos are same, ignore");
                break;
            default:
                /**
                 * 显示新图片
                 * */
                Log.d(TAG, "show new key");
                mIsShown = false;
                mProp.set("i_anima_style", AnimaStyle.NONE);
                notifyMediaInfoToSource(5);
                PictureCacheDispather.getInstance(mContext).startCacheAirPlayPicture(key, null, this);
                break;
        }
    }

    private AnimaStyle getAnimaDirection(MediaInfo info) {
        AnimaStyle res = AnimaStyle.NONE;
        // For RESOURCE_TYPE_QIYI the direction string picks left or right, and anything else gives
        // NONE; every other type slides left.
        if (info != null && info.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
            if ("left".equals(info.qimoPictureInfo.direction)) {
                res = AnimaStyle.MOVE_LEFT;
            } else if ("right".equals(info.qimoPictureInfo.direction)) {
                res = AnimaStyle.MOVE_RIGHT;
            } else {
                res = AnimaStyle.NONE;
            }
        } else {
            res = AnimaStyle.MOVE_LEFT;
        }
        return res;
    }

    private int compareMediaInfo(MediaInfo info) {
        int res = ABSOLUTELY_DIFFERENT;
        if (mInfo == null && info == null) {
            res = ABSOLUTELY_SAME;
        } else if (mInfo == null || info == null) {
            res = ABSOLUTELY_DIFFERENT;
        } else {
            // The qimo path is taken only when both infos have qimoPictureInfo with equal
            // picture.url. The before lists and then the after lists must be non-null, of equal
            // size and equal URL by URL to reach ABSOLUTELY_SAME. Example: same url and before
            // [a,b] on both sides, but one after is null, gives SHOW_URL_SAME.
            if (mInfo.qimoPictureInfo != null && info.qimoPictureInfo != null
                    && mInfo.qimoPictureInfo.picture.url.equals(info.qimoPictureInfo.picture.url)) {
                if (mInfo.qimoPictureInfo.before == null || info.qimoPictureInfo.before == null) {
                    res = SHOW_URL_SAME;
                } else {
                    if (mInfo.qimoPictureInfo.before.size() != info.qimoPictureInfo.before.size()) {
                        res = SHOW_URL_SAME;
                    } else {
                        boolean diff = false;
                        for (int i = 0; i < info.qimoPictureInfo.before.size(); i++) {
                            String oldUrl = mInfo.qimoPictureInfo.before.get(i).url;
                            String newUrl = info.qimoPictureInfo.before.get(i).url;
                            if (!oldUrl.equals(newUrl)) {
                                diff = true;
                                break;
                            }
                        }
                        if (diff) {
                            res = SHOW_URL_SAME;
                        } else {
                            if (mInfo.qimoPictureInfo.after == null || info.qimoPictureInfo.after == null) {
                                res = SHOW_URL_SAME;
                            } else {
                                if (mInfo.qimoPictureInfo.after.size() != info.qimoPictureInfo.after.size()) {
                                    res = SHOW_URL_SAME;
                                } else {
                                    diff = false;
                                    for (int i = 0; i < info.qimoPictureInfo.after.size(); i++) {
                                        String oldUrl = mInfo.qimoPictureInfo.after.get(i).url;
                                        String newUrl = info.qimoPictureInfo.after.get(i).url;
                                        if (!oldUrl.equals(newUrl)) {
                                            diff = true;
                                            break;
                                        }
                                    }

                                    if (diff) {
                                        res = SHOW_URL_SAME;
                                    } else {
                                        res = ABSOLUTELY_SAME;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Otherwise only pictureInfo.url is compared: equal gives ABSOLUTELY_SAME, and a
                // missing pictureInfo on either side gives ABSOLUTELY_DIFFERENT.
                if (mInfo.pictureInfo == null || info.pictureInfo == null) {
                    res = ABSOLUTELY_DIFFERENT;
                } else {
                    if (mInfo.pictureInfo.url.equals(info.pictureInfo.url)) {
                        res = ABSOLUTELY_SAME;
                    } else {
                        res = ABSOLUTELY_DIFFERENT;
                    }
                }
            }
        }
        return res;
    }

    private void notifyMediaInfoToSource(int state) {
        // Reports mInfo together with a state code to the active source. This class sends 5 when a
        // new picture starts, 1 on success and 7 on failure.
        QimoVideoCallbakInfo videoCallbakInfo = new QimoVideoCallbakInfo().setPictureInfoAndState(
                mInfo, state);
        mService.sendCmd(MediaService.Node.ActiveSource(), 51714, 0,
                videoCallbakInfo);
    }

    private boolean compareUrl(String url2) {
        boolean result = false;
        if (mInfo != null) {
            String url1 = null;
            String thumbUrl = null;
            String originUrl = null;
            if (mInfo.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
                url1 = mInfo.qimoPictureInfo.picture.url;
                thumbUrl = mInfo.qimoPictureInfo.picture.thumburl;
                originUrl = mInfo.qimoPictureInfo.picture.originurl;
            } else {
                url1 = mInfo.pictureInfo.url;
            }

            // 缩略图、1080P、或者原图的URL都为要显示的图片
            if ((!TextUtils.isEmpty(url1) && url1.equals(url2))
                    || (!TextUtils.isEmpty(thumbUrl)) && thumbUrl.equals(url2)
                    || (!TextUtils.isEmpty(originUrl)) && originUrl.equals(url2)) {
                result = true;
            }
        }
        return result;
    }

    private boolean compareImageUrl(String url) {
        boolean result = false;
        if (mInfo != null) {
            // 只有1080P的URL才是
            String carryUrl = null;
            if (mInfo.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
                // Only the main url counts here; thumburl and originurl never match.
                carryUrl = mInfo.qimoPictureInfo.picture.url;
            } else {
                carryUrl = mInfo.pictureInfo.url;
            }
            if (!TextUtils.isEmpty(carryUrl) && carryUrl.equals(url)) {
                result = true;
            }
        }
        return result;
    }

    private boolean compareOriginalUrl(String url) {
        boolean result = false;
        if (mInfo != null) {
            // 只有原图的URL才是
            String originUrl = null;
            // For infos that are not RESOURCE_TYPE_QIYI originUrl stays null, so the result is
            // always false.
            if (mInfo.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
                originUrl = mInfo.qimoPictureInfo.picture.originurl;
            }
            if ((!TextUtils.isEmpty(originUrl)) && originUrl.equals(url)) {
                result = true;
            }
        }
        return result;
    }

    private boolean isThumbnail(String url) {
        boolean result = false;
        if (mInfo != null) {
            // 缩略图的URL
            String thumbUrl = null;
            // Outside RESOURCE_TYPE_QIYI there is no thumbnail URL, so every URL counts as
            // non-thumbnail.
            if (mInfo.resourceType == MediaInfo.RESOURCE_TYPE_QIYI) {
                thumbUrl = mInfo.qimoPictureInfo.picture.thumburl;
            }
            if ((!TextUtils.isEmpty(thumbUrl)) && thumbUrl.equals(url)) {
                result = true;
            }
        }
        return result;
    }

    private boolean isResponseResize() {
        // 只有1080P图或原图才响应缩放命令
        return imageType == COMPRESSED_IMAGE || imageType == ORIGINAL_IMAGE;
    }

    /**
     * Active only between onActive and onInactive. Losing connectivity closes image mode to IDLE;
     * closePlayer returns early if image mode is not on.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, this.hashCode() + " noConnectivity: " + noConnectivity);

                if (noConnectivity) {
                    closePlayer();
                }
            }
        }
    };

    /**
     * Published under i_controller by initialize. finish closes with next 0, which leaves
     * work_mode IDLE.
     */
    public class ImageController {
        public void finish() {
            closePlayer();
        }
    }

}
