/*
 * Declares, with no state or code of its own, every PlayerListener callback plus further video
 * events, so an implementer must supply all of them; the added methods cover QR login, media
 * preload and start, timeouts and retries, remote, earphone and cache events, danmaku, skip,
 * stretch and play modes, and P2P.
 */
package com.telledex.superplayer.video;

import android.graphics.Bitmap;

import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.PlayerListener;
import com.telledex.simpleplayer.util.PlayerTimeoutMonitor;
import com.telledex.superplayer.PlayerPropObserver;

public interface VideoEventListener extends PlayerListener {

    public void onQRLoginImageLoaded(Bitmap bitmap);

    public void onQRLoginFail();

    public void onShowEndPicture(Object ad);

    public void onPreloadPlayer(MediaInfo media);

    public void onStartPlayer(MediaInfo media);

    // 播放器初始化超时
    public void onInitTimeout();

    // 播放器异常
    public void onPlayerTimeout(PlayerTimeoutMonitor.TimeoutException timeout);

    public void onRetry(int count);

    public void onCanNotPlayer();

    public void onMediaForbidden();

    public void onUpdateMedia(MediaData media);

    /**
     * Passes both the previous and the next WorkMode along with the boot bundle, so a receiver can
     * act on the transition.
     */
    public void onBootPlayer(PlayerPropObserver.WorkMode lastMode, PlayerPropObserver.WorkMode nextMode,
            MediaService.BootPlayerBundle bb);

    public void onLowTvgAppVer();

    /**
     * The Object[] payloads here and in the other remote, earphone and cache events are untyped;
     * the interface fixes no element order.
     */
    public void onCloudRemoteEvent(final Object[] object);

    public void onAppRemoteEvent(final Object[] object);

    public void onCouponUsed();

    public void onEarPhoneEvent(final Object[] object);

    public void onEpisodeCountdown(int num);

    public void onClosePlayer();

    public void onFetchMedia();

    public void onChangeRouteOrDefCmd();

    public void onVoiceRecognised(final String rec, final boolean finish);

    public void onMediaInfoError(String rec);

    public void onChangeDanmakuSwitch(boolean open);

    public void onDanmakuStateChanged(int state);

    public void onUserSetSkipHeadAndTail(boolean setON);

    public void onRetryStatusChanged(boolean retrying);

    public void onStretchModeChanged(int stretchMode);

    public void onPlayModeChanged(int playMode);

    public void onCacheEvent(final Object[] object);

    public void onPlayerAllowP2P(boolean allowP2P);
}
