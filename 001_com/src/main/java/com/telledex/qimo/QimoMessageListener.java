package com.telledex.qimo;

import com.google.gson.Gson;
import com.iqiyi.android.dlna.sdk.mediarenderer.QiyiDLNAListener;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.qimo.util.QimoInfo;
import com.telledex.qimo.util.QimoResult;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.MLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QimoMessageListener
  implements QiyiDLNAListener
{
  private static final String ADJUST_SUBTITLE = "adjustsubtitle";
  private static final String CHANGE_DANMAKU_CONFIG = "changedanmakuconfig";
  private static final String CHOOSE_SUBTITLE = "choosesubtitle";
  private static final String CONTROL = "control";
  private static final String CONTROL_BACK = "action";
  private static final String CONTROL_SYNC = "phone_sync";
  private static final String DEVICE_RENAME = "rename";
  private static final String DISMISS_MIRROR_INFO = "dismissmirrorinfo";
  private static final String EXEC_COMMAND = "execcommand";
  private static final String EXIT_PLAYER = "exitplayer";
  private static final String GETOTAFLAG = "getotaflag";
  private static final String GET_AIRPLAY_STOP = "getairplaystopinfo";
  private static final String GET_CACHE_STATE = "getcachestate";
  private static final String GET_CEC = "getcec";
  private static final String GET_DANMAKU_CONFIG = "getdanmakuconfig";
  private static final String GET_HARDWARE_INFO = "gettvguohwinfo";
  private static final String GET_HDMI = "gethdmires";
  private static final String GET_MAC_ADDRESS = "getmacaddress";
  private static final String GET_MIRROR_PORT = "getmirrorport";
  private static final String GET_MIRROR_QUALITY = "getmirrorquality";
  private static final String GET_POSITION = "getposition";
  private static final String GET_QR_INFO = "getqrinfo";
  private static final String GET_REMOTE_CONTROL = "getremotecontrol";
  private static final String GET_SCREEN_SHOT = "getscreenshot";
  private static final String GET_SEEK_CONTROL = "getseekcontrol";
  private static final String GET_SKIP_INFO = "getskipinfo";
  private static final String GET_SKIP_INFO_NEW = "getskipinfonew";
  private static final String GET_STOP_DELAY = "getstopdelay";
  private static final String GET_SUBTITLE = "getsubtitle";
  private static final String GET_VOLUME_CONTROL = "getvolcontrol";
  private static final String IGNORE_WIFI = "ignorewifi";
  private static final String NET_PLAYLIST = "netplaylist";
  private static final String PLAY_LIST = "playlist";
  private static final String PLAY_NEXT = "playnext";
  private static final String PUSH_NET_VIDEO = "pushnetvideo";
  private static final String PUSH_PICTURE = "pushpicture";
  private static final String PUSH_SUBTITLE = "pushsubtitle";
  private static final String PUSH_VIDEO = "pushvideo";
  private static final String RESET_SUBTITLE = "resetsubtitle";
  private static final String RESIZE_PICTURE = "resizepicture";
  private static final String SEEK = "seek";
  private static final String SETOTAFLAG = "setotaflag";
  private static final String SET_AIRPLAY_STOP = "setairplaystopinfo";
  private static final String SET_AUDIOCLIENT = "setaudioclient";
  private static final String SET_CEC = "setcec";
  private static final String SET_DANMAKU = "setdanmaku";
  private static final String SET_DEBUG = "setdebug";
  private static final String SET_DOLBY = "setdolby";
  private static final String SET_HDMI = "sethdmires";
  private static final String SET_MIRROR_QUALITY = "setmirrorquality";
  private static final String SET_P2P_UPLOAD = "setp2pupload";
  private static final String SET_REMOTE_CONTROL = "setremotecontrol";
  private static final String SET_RES = "changeres";
  private static final String SET_SEEK_CONTROL = "setseekcontrol";
  private static final String SET_SKIP_INFO = "setskipinfo";
  private static final String SET_STOP_DELAY = "setstopdelay";
  private static final String SET_VIDEO_SPEED = "setspeed";
  private static final String SET_VOLUME = "setvolume";
  private static final String SET_VOLUME_CONTROL = "setvolcontrol";
  private static final String SHOW_MIRROR_INFO = "showmirrorinfo";
  private static final String SHOW_SUBTITLE = "showsubtitle";
  private static final String SHOW_VIP_QRCODE = "showvipqr";
  private static final String START_DEBUG_MODE = "startdebugmode";
  private static final String START_FEEDBACK = "startfeedback";
  private static final String START_OTA = "startota";
  private static final String STOP_AUDIOCLIENT = "stopaudioclient";
  private static final String STOP_DEBUG_MODE = "stopdebugmode";
  private static final String STOP_FEEDBACK = "stopfeedback";
  public static final String TAG = "Qimo";
  private static final String TAKE_SCREEN_SHOT = "takescreenshot";
  private static final String LANDEREL_SYNC = "tvguosync";
  private static final String TYPE_SYNC = "sync";
  private static final String VIP_CONSUMED = "vipconsumed";
  private static final String ZOOM_SUBTITLE = "zoomsubtitle";
  private static QimoCallbackListener mOnQimoListener;
  private Map<String, CommandType> QimoCommandMap = new HashMap<>();
  private Gson mGson = new Gson();
  private QimoResult result;

  public QimoMessageListener()
  {
    CommandType[] types = CommandType.values();
    int count = types.length;
    for (int index = 0; index < count; ++index) {
      CommandType command = types[index];
      this.QimoCommandMap.put(command.getName(), command);
    }
  }

  private String dispatchQimo(QimoInfo info)
  {
    String msg;
    if (info == null)
    {
      msg = this.mGson.toJson(this.result);
    }
    else
    {
      CommandType command = this.QimoCommandMap.get(info.type);
      if (command != null)
        this.result = command.proceedCommand(info, this.result);
      // "old" clients expect a plain success/fail, "sync" replies carry the raw result
      if ("old".equals(this.result.control))
      {
        if (Boolean.parseBoolean(this.result.value.result))
          msg = "success";
        else
          msg = "fail";
      }
      else if ("sync".equals(this.result.control))
        msg = this.result.value.result;
      else
        msg = this.mGson.toJson(this.result);
      MLog.d("Qimo", "QimoDLNAListener reply msg: " + msg);
    }
    return msg;
  }

  @Override
  public void onReceiveSendMessage(int messageId, String msg, StringBuffer reply)
  {
    this.result = new QimoResult();
    this.result.type = "result";
    this.result.version = "reserved";
    this.result.control = "unknown";
    MLog.d("Qimo", "QimoDLNAListener get msg=" + msg);
    QimoInfo info = new QimoInfo();
    if ((msg.startsWith("{")) && (msg.endsWith("}")))
      try
      {
        info = this.mGson.fromJson(msg, QimoInfo.class);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        reply.append(this.mGson.toJson(this.result));
        return;
      }
    reply.append(dispatchQimo(info));
  }

  public void setOnQimoListener(QimoCallbackListener onQimoListener)
  {
    mOnQimoListener = onQimoListener;
  }

  public static enum CommandType
  {
    PUSH("control")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        if ("pushvideo".equals(info.control))
        {
          result.value.result = ((QimoMessageListener.mOnQimoListener.onPushVideo(info.value)) ? "true" : "false");
          result.value.session = info.value.session;
          result.value.key = info.value.key;
          if (info.value.session == null)
            result.control = "old";
        }
        else if ("pushpicture".equals(info.control))
        {
          result.value.result = ((QimoMessageListener.mOnQimoListener.onPushPicture(info.value)) ? "true" : "false");
        }
        else if ("pushnetvideo".equals(info.control))
        {
          result.value.result = ((QimoMessageListener.mOnQimoListener.onPushNetVideo(info.value)) ? "true" : "false");
          result.value.session = info.value.session;
        }
        return result;
      }
    },
    TYPE_SYNC("sync")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        if ("phone_sync".equals(info.control))
        {
          result.value.result = QimoMessageListener.mOnQimoListener.onPhoneSync();
          result.control = "sync";
        }
        else if ("action".equals(info.control))
        {
          QimoMessageListener.mOnQimoListener.onBack();
          result.value.session = QimoMessageListener.mOnQimoListener.onGetSession();
          result.value.key = QimoMessageListener.mOnQimoListener.onGetPushKey();
          result.value.result = "true";
        }
        return result;
      }
    },
    LANDEREL_SYNC("tvguosync")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = QimoMessageListener.mOnQimoListener.onLandeRelSync();
        result.control = "sync";
        return result;
      }
    },
    DEVICE_RENAME("rename")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        String name = info.value.new_name;
        result.value.result = ((QimoMessageListener.mOnQimoListener.onDeviceRename(name)) ? "true" : "false");
        return result;
      }
    },
    SET_SKIP_INFO("setskipinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean skip = Boolean.parseBoolean(info.value.skip_info);
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetSkipHead(skip)) ? "true" : "false");
        return result;
      }
    },
    GET_SKIP_INFO("getskipinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = ((QimoMessageListener.mOnQimoListener.onGetSkipInfo()) ? "true" : "false");
        return result;
      }
    },
    GET_SKIP_INFO_NEW("getskipinfonew")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.skipinfo = ((QimoMessageListener.mOnQimoListener.onGetSkipInfo()) ? "true" : "false");
        result.value.result = "true";
        return result;
      }
    },
    GET_POSITION("getposition")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.time_stamp = String.valueOf(QimoMessageListener.mOnQimoListener.onGetPosition());
        result.value.session = QimoMessageListener.mOnQimoListener.onGetSession();
        result.value.key = QimoMessageListener.mOnQimoListener.onGetPushKey();
        result.value.result = "true";
        return result;
      }
    },
    SET_RES("changeres")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.session = QimoMessageListener.mOnQimoListener.onGetSession();
        result.value.key = QimoMessageListener.mOnQimoListener.onGetPushKey();
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetRes(info.value.res)) ? "true" : "false");
        return result;
      }
    },
    SET_DOLBY("setdolby")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetDolby("1".equals(info.value.dolby))) ? "true" : "false");
        return result;
      }
    },
    SEEK("seek")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        try
        {
          int position = Integer.parseInt(info.value.time_stamp);
          result.value.session = QimoMessageListener.mOnQimoListener.onGetSession();
          result.value.key = QimoMessageListener.mOnQimoListener.onGetPushKey();
          result.value.time_stamp = String.valueOf(QimoMessageListener.mOnQimoListener.onSeek(position));
          result.value.result = (("-1".equals(result.value.time_stamp)) ? "false" : "true");
        }
        catch (Exception e)
        {
          MLog.w("Qimo", "seek exception", e);
          result.value.result = "false";
        }
        return result;
      }
    },
    PLAY_LIST("playlist")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        List<QimoInfo.QimoListItem> playList = info.value.playlist;
        boolean isListComplete = "true".equals(info.value.playlist_complete);
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetPlayList(playList, isListComplete, info.value.play_mode)) ? "true" : "false");
        return result;
      }
    },
    SET_VOLUME("setvolume")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        try
        {
          result.value.result = ((QimoMessageListener.mOnQimoListener.onSetVolume(Integer.parseInt(info.value.volume))) ? "true" : "false");
        }
        catch (Exception e)
        {
          MLog.w("Qimo", "setvolume exception", e);
          result.value.result = "false";
        }
        return result;
      }
    },
    GETOTAFLAG("getotaflag")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        try
        {
          String otaDebug = CommonUtil.getOTADebug();
          result.value.result = ((otaDebug.equals("")) ? "false" : "true");
          result.value.otaflag = otaDebug;
        }
        catch (Exception e)
        {
          MLog.w("Qimo", "getOTA exception", e);
          result.value.result = "false";
        }
        return result;
      }
    },
    SETOTAFLAG("setotaflag")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        try
        {
          CommonUtil.setOTADebug(info.value.otaflag);
          result.value.result = "true";
        }
        catch (Exception e)
        {
          MLog.w("Qimo", "setOTA exception", e);
          result.value.result = "false";
        }
        return result;
      }
    },
    START_DEBUG_MODE("startdebugmode")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        SystemProperties.set("sys.qimo.debug", "debug");
        QimoMessageListener.mOnQimoListener.onSetDebugMode(true);
        result.value.result = "true";
        return result;
      }
    },
    STOP_DEBUG_MODE("stopdebugmode")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        SystemProperties.set("sys.qimo.debug", "");
        QimoMessageListener.mOnQimoListener.onSetDebugMode(false);
        result.value.result = "true";
        return result;
      }
    },
    IGNORE_WIFI("ignorewifi")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSwitchToSniff();
        result.value.result = "true";
        return result;
      }
    },
    EXEC_COMMAND("execcommand")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        if (info.value.command.equals("setprop persist.sys.qimo.debug debug"))
        {
          SystemProperties.set("sys.qimo.debug", "debug");
          result.value.result = "true";
        }
        else if (info.value.command.equals("setprop persist.sys.qimo.debug \"\""))
        {
          SystemProperties.set("sys.qimo.debug", "");
          result.value.result = "true";
        }
        else
        {
          result.value.result = ((QimoMessageListener.mOnQimoListener.onExecCommand(info.value.command)) ? "true" : "false");
        }
        return result;
      }
    },
    PLAY_NEXT("playnext")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = ((QimoMessageListener.mOnQimoListener.onPlayNext()) ? "true" : "false");
        return result;
      }
    },
    START_OTA("startota")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onVersionUpdate();
        result.value.result = "true";
        return result;
      }
    },
    START_FEEDBACK("startfeedback")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        if (CommonUtil.isRecordingFeedback())
        {
          result.value.result = "false";
          result.value.feedback_flag = "1";
        }
        else if (CommonUtil.isUploadingFeedback())
        {
          result.value.result = "false";
          result.value.feedback_flag = "2";
        }
        else if (CommonUtil.isFinishFeedback())
        {
          result.value.result = "false";
          result.value.feedback_flag = "3";
        }
        else
        {
          result.value.result = "true";
          result.value.feedback_flag = "1";
          QimoMessageListener.mOnQimoListener.onStartFeedback();
        }
        return result;
      }
    },
    STOP_FEEDBACK("stopfeedback")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        if (CommonUtil.isRecordingFeedback())
        {
          result.value.result = "true";
          result.value.feedback_flag = "2";
          QimoMessageListener.mOnQimoListener.onStopFeedback(info.appversion);
        }
        else if (CommonUtil.isUploadingFeedback())
        {
          result.value.result = "false";
          result.value.feedback_flag = "2";
        }
        else if (CommonUtil.isFinishFeedback())
        {
          result.value.result = "false";
          result.value.feedback_flag = "3";
        }
        else
        {
          result.value.result = "false";
          result.value.feedback_flag = "0";
        }
        return result;
      }
    },
    GET_QR_INFO("getqrinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        if (CommonUtil.isRecordingFeedback())
          result.value.result = "false";
        else if (CommonUtil.isUploadingFeedback())
          result.value.result = "false";
        else if (CommonUtil.isFinishFeedback())
        {
          result.value.result = "true";
          result.value.qrinfo = QimoMessageListener.mOnQimoListener.onGetFeedbackQRInfo();
        }
        else
        {
          result.value.result = "false";
        }
        return result;
      }
    },
    SET_AIRPLAY_STOP("setairplaystopinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetAirplayStopInfo(info.value.airplay_stop);
        result.value.result = "true";
        return result;
      }
    },
    GET_AIRPLAY_STOP("getairplaystopinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.airplaystop = QimoMessageListener.mOnQimoListener.onGetAirplayStopInfo();
        result.value.result = "true";
        return result;
      }
    },
    EXIT_PLAYER("exitplayer")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onExitPlayer();
        result.value.result = "true";
        return result;
      }
    },
    SET_AUDIOCLIENT("setaudioclient")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.landerelIP = QimoHelper.getInstance().getLanderelIP();
        String reply = QimoMessageListener.mOnQimoListener.onStartAudioServer(info.value.ip, info.value.AudioDataPort, info.value.TimingPort, info.value.ControlPort, info.value.app_ver);
        if (reply.equals("true"))
          result.value.result = "true";
        else if (reply.equals("false"))
          result.value.result = "false";
        else
        {
          result.value.result = "false";
          result.value.msg = reply;
        }
        return result;
      }
    },
    STOP_AUDIOCLIENT("stopaudioclient")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = ((QimoMessageListener.mOnQimoListener.onStopAudioServer()) ? "true" : "false");
        return result;
      }
    },
    NET_PLAYLIST("netplaylist")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetNetPlayList(info.value)) ? "true" : "false");
        return result;
      }
    },
    SET_P2P_UPLOAD("setp2pupload")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetp2pUpload(info.value.p2p_upload);
        result.value.result = "true";
        return result;
      }
    },
    SET_STOP_DELAY("setstopdelay")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetDelayStop(Long.valueOf(info.value.delay), info.value.picture_url);
        result.value.result = "true";
        return result;
      }
    },
    GET_STOP_DELAY("getstopdelay")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.time_stamp = String.valueOf(QimoMessageListener.mOnQimoListener.onGetStopDelay());
        result.value.result = "true";
        return result;
      }
    },
    SHOW_MIRROR_INFO("showmirrorinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onShowMirrorInfo(true);
        result.value.result = "true";
        return result;
      }
    },
    DISMISS_MIRROR_INFO("dismissmirrorinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onShowMirrorInfo(false);
        result.value.result = "true";
        return result;
      }
    },
    SHOW_VIP_QRCODE("showvipqr")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean show = Boolean.parseBoolean(info.value.show_vipqr);
        QimoMessageListener.mOnQimoListener.onShowVipQRCode(show);
        result.value.result = "true";
        return result;
      }
    },
    SET_REMOTE_CONTROL("setremotecontrol")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean remoteControl = Boolean.parseBoolean(info.value.app_remote);
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetRemoteControl(remoteControl)) ? "true" : "false");
        return result;
      }
    },
    GET_REMOTE_CONTROL("getremotecontrol")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.appremote = ((QimoMessageListener.mOnQimoListener.onGetRemoteControl()) ? "true" : "false");
        result.value.result = "true";
        return result;
      }
    },
    SET_CEC("setcec")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean cec = Boolean.parseBoolean(info.value.cec);
        QimoMessageListener.mOnQimoListener.onSetCEC(cec);
        result.value.result = "true";
        return result;
      }
    },
    GET_CEC("getcec")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.cec = ((QimoMessageListener.mOnQimoListener.onGetCEC()) ? "true" : "false");
        result.value.result = "true";
        return result;
      }
    },
    PUSH_SUBTITLE("pushsubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onPushSubtitle(info.value.url_list);
        result.value.result = "true";
        return result;
      }
    },
    ZOOM_SUBTITLE("zoomsubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onZoomSubtitle(info.value.zoom, info.value.zoom_percent);
        result.value.result = "true";
        return result;
      }
    },
    ADJUST_SUBTITLE("adjustsubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onAdjustSubtitle(info.value.adjust_delay, info.value.delay);
        result.value.result = "true";
        return result;
      }
    },
    SHOW_SUBTITLE("showsubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean show = Boolean.parseBoolean(info.value.show_subtitle);
        QimoMessageListener.mOnQimoListener.onShowSubtitle(show);
        result.value.result = "true";
        return result;
      }
    },
    RESET_SUBTITLE("resetsubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onResetSubtitle();
        result.value.result = "true";
        return result;
      }
    },
    GET_SUBTITLE("getsubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.subtitle_list = QimoMessageListener.mOnQimoListener.onGetSubtitleList();
        result.value.subtitle = QimoMessageListener.mOnQimoListener.onGetCurSubtitle();
        result.value.result = "true";
        return result;
      }
    },
    CHOOSE_SUBTITLE("choosesubtitle")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onChooseSubtitle(info.value.subtitle);
        result.value.result = "true";
        return result;
      }
    },
    SET_DANMAKU("setdanmaku")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetDanmaku(info.value.danmaku);
        result.value.result = "true";
        return result;
      }
    },
    SET_DEBUG("setdebug")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetDebugFeature(info.value.feature, info.value.debug);
        result.value.result = "true";
        return result;
      }
    },
    SET_HDMI("sethdmires")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetHDMIResolution(info.value.hdmi_res);
        result.value.result = "true";
        return result;
      }
    },
    GET_HDMI("gethdmires")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.hdmi_res = QimoMessageListener.mOnQimoListener.onGetHDMIResolution();
        result.value.result = "true";
        return result;
      }
    },
    SET_VOLUME_CONTROL("setvolcontrol")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean volControl = Boolean.parseBoolean(info.value.vol_control);
        QimoMessageListener.mOnQimoListener.onSetVolControl(volControl);
        result.value.result = "true";
        return result;
      }
    },
    GET_VOLUME_CONTROL("getvolcontrol")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.volcontrol = ((QimoMessageListener.mOnQimoListener.onGetVolControl()) ? "true" : "false");
        result.value.result = "true";
        return result;
      }
    },
    SET_SEEK_CONTROL("setseekcontrol")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        boolean seekControl = Boolean.parseBoolean(info.value.seek_control);
        QimoMessageListener.mOnQimoListener.onSetSeekControl(seekControl);
        result.value.result = "true";
        return result;
      }
    },
    GET_SEEK_CONTROL("getseekcontrol")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.seekcontrol = ((QimoMessageListener.mOnQimoListener.onGetSeekControl()) ? "true" : "false");
        result.value.result = "true";
        return result;
      }
    },
    GET_MIRROR_PORT("getmirrorport")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.mirror_port = String.valueOf(QimoMessageListener.mOnQimoListener.onGetMirrorPort());
        result.value.result = "true";
        return result;
      }
    },
    TAKE_SCREEN_SHOT("takescreenshot")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onTakeScreenshot(info.value.session);
        result.value.result = "true";
        return result;
      }
    },
    GET_SCREEN_SHOT("getscreenshot")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        // expected format: "<session>#<uri>"
        String uri = QimoMessageListener.mOnQimoListener.onGetScreenshot();
        if ((uri == null) || ("".equals(uri)))
        {
          result.value.result = "false";
        }
        else
        {
          String[] values = uri.split("#");
          if ((values == null) || (values.length != 2))
          {
            result.value.result = "false";
          }
          else
          {
            result.value.session = values[0];
            result.value.uri = values[1];
            result.value.result = "true";
          }
        }
        return result;
      }
    },
    GET_MAC_ADDRESS("getmacaddress")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.mac = QimoMessageListener.mOnQimoListener.onGetMACAddress();
        result.value.result = "true";
        return result;
      }
    },
    GET_CACHE_STATE("getcachestate")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.cache_state = QimoMessageListener.mOnQimoListener.onGetCacheState();
        result.value.cache_remain = String.valueOf(QimoMessageListener.mOnQimoListener.onGetCacheRemain());
        result.value.cache_length = String.valueOf(QimoMessageListener.mOnQimoListener.onGetCacheLength());
        result.value.total_length = String.valueOf(QimoMessageListener.mOnQimoListener.onGetCacheTotalLength());
        result.value.session = QimoMessageListener.mOnQimoListener.onGetSession();
        result.value.key = QimoMessageListener.mOnQimoListener.onGetPushKey();
        result.value.result = "true";
        return result;
      }
    },
    SET_MIRROR_QUALITY("setmirrorquality")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onSetMirrorQuality(info.value.quality, info.value.keep_on_flash);
        result.value.result = "true";
        return result;
      }
    },
    GET_MIRROR_QUALITY("getmirrorquality")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.quality = QimoMessageListener.mOnQimoListener.onGetMirrorQuality();
        result.value.result = "true";
        return result;
      }
    },
    RESIZEPICTURE("resizepicture")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onResizePicture(info.value.scale, info.value.offsetX, info.value.offsetY);
        result.value.result = "true";
        return result;
      }
    },
    GET_HARDWARE_INFO("gettvguohwinfo")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.pcba = QimoMessageListener.mOnQimoListener.onGetPCBA();
        result.value.code69 = QimoMessageListener.mOnQimoListener.onGet69Code();
        result.value.sn = QimoMessageListener.mOnQimoListener.onGetSN();
        result.value.result = "true";
        return result;
      }
    },
    VIP_CONSUMED("vipconsumed")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        QimoMessageListener.mOnQimoListener.onVipConsumed();
        result.value.result = "true";
        return result;
      }
    },
    SET_VIDEO_SPEED("setspeed")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.result = ((QimoMessageListener.mOnQimoListener.onSetVideoSpeed(info.value.speed)) ? "true" : "false");
        return result;
      }
    },
    CHANGE_DANMAKU_CONFIG("changedanmakuconfig")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        HashMap<String, String> danmuMap = new HashMap<>();
        if (info.value.reset != null)
        {
          danmuMap.put("reset", info.value.reset);
        }
        else
        {
          danmuMap.put("alpha", info.value.alpha);
          danmuMap.put("font", info.value.font);
          danmuMap.put("duration", info.value.duration);
          danmuMap.put("density", info.value.density);
          danmuMap.put("block_area", info.value.block_area);
          danmuMap.put("filter_emoji", info.value.filter_emoji);
          danmuMap.put("filter_colortext", info.value.filter_colortext);
        }
        QimoMessageListener.mOnQimoListener.onChangeDanmakuConfig(danmuMap);
        result.value.result = "true";
        return result;
      }
    },
    GET_DANMAKU_CONFIG("getdanmakuconfig")
    {
      @Override
      public QimoResult proceedCommand(QimoInfo info, QimoResult result)
      {
        result.value.alpha = String.valueOf(QimoMessageListener.mOnQimoListener.getAlpha());
        result.value.font = String.valueOf(QimoMessageListener.mOnQimoListener.getFont());
        result.value.duration = String.valueOf(QimoMessageListener.mOnQimoListener.getDuration());
        result.value.density = String.valueOf(QimoMessageListener.mOnQimoListener.getDensity());
        result.value.filter_emoji = String.valueOf(QimoMessageListener.mOnQimoListener.getIsFilterEmoji());
        result.value.block_area = String.valueOf(QimoMessageListener.mOnQimoListener.getIsBlockArea());
        result.value.filter_colortext = String.valueOf(QimoMessageListener.mOnQimoListener.getIsFilterColortext());
        result.value.result = "true";
        return result;
      }
    };

    private final String commandName;

    private CommandType(String name)
    {
      this.commandName = name;
    }

    public String getName()
    {
      return this.commandName;
    }

    public abstract QimoResult proceedCommand(QimoInfo info, QimoResult result);
  }
}
