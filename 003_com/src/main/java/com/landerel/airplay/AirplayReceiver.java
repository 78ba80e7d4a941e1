package com.landerel.airplay;

import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

/**
 * The plugin's IAirplayReceiver: the host's commands carried out on AirReceiver. The plugin entry
 * hands the host's controller to setAirplayController and this object to the host.
 */
public class AirplayReceiver implements IAirplayReceiver {
  private static final String TAG = "AirplayReceiver";

  public void setAirplayController(IAirplayController controller) {
    AirReceiver.registerController(controller);
  }

  @Override
  public Object controlCommand(String commandName, Object... args) {
    Log.i(TAG, "controlCommand: " + commandName);
    if ("startService".equals(commandName)) {
      // interface, slideshow theme key and name, host name, use MediaCodec, use AU merger,
      // mirror quality, cache directory
      String ifname = (String) args[0];
      AirReceiver.addSlideShowTheme((String) args[1], (String) args[2]);
      AirReceiver.setHostName((String) args[3]);
      AirReceiver.setUseMediaCodec((Boolean) args[4]);
      AirReceiver.setUseAUMerger((Boolean) args[5]);
      AirReceiver.setMirrorQuality((Integer) args[6]);
      String dir = (String) args[7];
      return TextUtils.isEmpty(ifname) ? AirReceiver.start(dir) : AirReceiver.start(dir, ifname);
    } else if ("stopService".equals(commandName)) {
      return AirReceiver.stop();
    } else if ("changeHostName".equals(commandName)) {
      return AirReceiver.changeHostName((String) args[0]);
    } else if ("exitMirrorMode".equals(commandName) || "onStopMirror".equals(commandName)) {
      AirReceiver.stopMirror();
    } else if ("setMirrorSurface".equals(commandName)) {
      AirReceiver.setMirrorSurface((Surface) args[0]);
      AirReceiver.notifyVideoPlayerStopped();
    } else if ("onCloseVideoChannel".equals(commandName) || "onStopVideoPlayer".equals(commandName)) {
      AirReceiver.stopVideo();
    } else if ("onExitAudioPlayer".equals(commandName)) {
      AirReceiver.stopAudio();
    } else if ("onCloseAudioChannel".equals(commandName)) {
      AirReceiver.stopAudioInsist();
    } else if ("onExitPicturePlayer".equals(commandName)) {
      AirReceiver.sendPhotoEvent((String) args[0]);
    } else if ("setMirrorDebugEnable".equals(commandName)) {
      if ((Boolean) args[0]) {
        AirReceiver.openMirrorDebugMode();
      } else {
        AirReceiver.closeMirrorDebugMode();
      }
    } else if ("onSetPcmBlock".equals(commandName)) {
      AirReceiver.setPcmBlock((Boolean) args[0]);
    } else if ("onVideoPlayFinished".equals(commandName)) {
      AirReceiver.onVideoPlayFinished((Boolean) args[0]);
    } else if ("onSendVideoEvent".equals(commandName)) {
      AirReceiver.sendVideoEvent((String) args[0]);
    } else if ("onSetMirrorQuality".equals(commandName)) {
      AirReceiver.setMirrorQuality((Integer) args[0]);
    } else if ("onNotifyVideoPlayStopped".equals(commandName)) {
      AirReceiver.notifyVideoPlayerStopped();
    } else if ("onGetMirrorQuality".equals(commandName)) {
      return AirReceiver.getMirrorQuality();
    } else if ("onMuteAudio".equals(commandName)) {
      AirReceiver.muteAudio((Boolean) args[0]);
    } else if ("getMirrorPort".equals(commandName)) {
      return AirReceiver.getMirrorServicePort();
    } else if ("clearListener".equals(commandName)) {
      AirReceiver.unregisterAllListener();
    } else {
      Log.w(TAG, "unknown command " + commandName);
    }
    return null;
  }
}
