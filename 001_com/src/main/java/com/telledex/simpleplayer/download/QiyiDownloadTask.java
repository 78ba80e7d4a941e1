/*
 * Runs a download through a plugin driven by string commands and passes its progress into the
 * DownloadTask callbacks. config has to run first. It installs a Handler on the given Looper that
 * parses each plugin message as JSON DownloadInfo and forwards it to every live task registered
 * for that tvid in sTasks. Tasks register through setVideoInfo or setMediaInfo and are held by
 * weak references, so the registry does not keep them reachable. State, progress, speed, error and
 * path come from a file list fetched by getDownloadList and cached for 200 ms, with a per-task
 * cached entry in front of it.
 */
package com.telledex.simpleplayer.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telledex.simpleplayer.core.exception.InvokeException;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.CommonUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class QiyiDownloadTask extends DownloadTask {

  private static final String TAG = "QiyiDownloadTask";

  public static final String TYPE = "qiyi";
  public static final String ERROR_TEXT = "qiyierror";
  /**
   * Cache lifetime, in milliseconds of uptime, for both the shared list and each task's last info.
   */
  private static final long UPDATE_DOWNLOAD_INFO_INTERVAL = 200;

  /**
   * Message.what values from the plugin handler, dispatched by the instance handleMessage.
   */
  private static final int MSG_ERROR = 0;
  private static final int MSG_UPDATE_PROGRESS = 1;
  private static final int START_DOWNLOAD_MSG = 2;

  public static final int EXIST_NOT_SAME_VID_ERROR = -1;
  public static final int ALREADY_DOWNLOADED_ERROR = -2; // 已经下载完成
  public static final int PARAMETER_IS_WRONG_ERROR = -3; // 参数错误

  private static Handler sHandler;

  private static PluginEntry sPlugin;
  private static Gson sGson = new Gson();
  private static boolean sConfiged = false;
  /**
   * Maps a tvid to weak references of the tasks observing it. It is guarded by synchronizing on
   * the map itself and copied before dispatch, so observers can be added or removed while messages
   * are delivered.
   */
  private static HashMap<String, HashSet<WeakReference<QiyiDownloadTask>>> sTasks =
      new HashMap<String, HashSet<WeakReference<QiyiDownloadTask>>>();
  private static File sRootDir;

  /**
   * One WeakReference per task, reused so that addObserver and removeObserver hit the same set
   * entry; WeakReference compares by identity.
   */
  private WeakReference<QiyiDownloadTask> mWp;
  private MediaInfo mMediainfo;
  /**
   * Set on start so that the first progress message also reports the size, once.
   */
  private boolean mNeedNotifySize = false;

  private static DownloadList sDownloadList;
  private DownloadInfo mLastInfo;

  QiyiDownloadTask(String id, long addTime) {
    super(id, TYPE, addTime);
    mGson = new Gson();
    mMediainfo = new MediaInfo();
    mWp = new WeakReference<QiyiDownloadTask>(this);
  }

  /**
   * Synchronized and guarded by sConfiged, so calls after a success do nothing. If either plugin
   * command throws, sConfiged stays false and a later call tries again with a new Handler.
   */
  synchronized static void config(PluginEntry plugin, Looper looper, String rootPath) {
    PLog.d(TAG, "config, root: " + rootPath);

    if (sConfiged) {
      PLog.d(TAG, "already configed");
      return;
    }
    sPlugin = plugin;

    sHandler = new Handler(looper) {
      private Gson mGson = new Gson();

      @Override
      public void handleMessage(Message msg) {

        // msg.obj is taken as a JSON string; malformed JSON drops the message.
        String msgInfo = (String) msg.obj;
        DownloadInfo value = null;
        try {
          value = mGson.fromJson(msgInfo, DownloadInfo.class);
          // Stamped with uptime, so getDownloadInfo treats it as fresh for the next 200 ms.
          value.timestamp = SystemClock.uptimeMillis();
        } catch (JsonSyntaxException e) {
          return;
        }
        HashSet<WeakReference<QiyiDownloadTask>> list;
        synchronized (sTasks) {
          list = sTasks.get(value.tvid);
          list = list == null ? null : new HashSet<WeakReference<QiyiDownloadTask>>(list);
        }
        if (null != list) {
          for (WeakReference<QiyiDownloadTask> wrdt : list) {
            QiyiDownloadTask dt = wrdt.get();
            // A task that was already collected leaves a cleared reference, which is skipped.
            if (null != dt) {
              dt.handleMessage(msg.what, value);
            }
          }
        }
      }
    };

    sRootDir = new File(rootPath);
    try {
      sPlugin.controlCommand("setCubeRootDir", sRootDir.getAbsolutePath());
      sPlugin.controlCommand("initCubeHandler", sHandler);
      sConfiged = true;
    } catch (InvokeException e) {
      PLog.e(TAG, "config qiyi cube failed, " + e.getMessage());
    }
  }

  /**
   * Keyed by the task's current tvid, so the old registration has to be removed before the tvid
   * changes, as setVideoInfo and setMediaInfo do.
   */
  private static void addObserver(QiyiDownloadTask task) {
    synchronized (sTasks) {
      HashSet<WeakReference<QiyiDownloadTask>> list = sTasks.get(task.getMediaInfo().tvid);
      if (list == null) {
        list = new HashSet<WeakReference<QiyiDownloadTask>>();
        sTasks.put(task.getMediaInfo().tvid, list);
      }
      list.add(task.mWp);
    }
  }

  synchronized private static void removeObserver(QiyiDownloadTask task) {
    synchronized (sTasks) {
      HashSet<WeakReference<QiyiDownloadTask>> list = sTasks.get(task.getMediaInfo().tvid);
      if (list != null) {
        list.iterator();
        list.remove(task.mWp);
        // Drops the tvid entry once its last observer leaves, so the map keeps no empty sets.
        if (list.isEmpty()) {
          sTasks.remove(task.getMediaInfo().tvid);
        }
      }
    }
  }

  static void limitSpeed(boolean isLimit) {
    if (sConfiged) {
      try {
        sPlugin.controlCommand("enableCubeSpeedLimit", Boolean.valueOf(isLimit));
        PLog.e(TAG, "limit speed done, " + isLimit);
      } catch (InvokeException e) {
        PLog.e(TAG, "limit speed failed, " + e.getMessage());
      }
    }
  }

  /**
   * Refetches when forced, when nothing is cached, or when the cached list is older than 200 ms. A
   * failed or unparseable fetch is cached as an empty list, so callers see no entries rather than
   * an exception. It returns null only before config has succeeded.
   */
  synchronized private static DownloadList getDownloadList(boolean refetchList) {
    if (!sConfiged) {
      return null;
    }
    long current = SystemClock.uptimeMillis();
    if (refetchList || sDownloadList == null
        || (current - sDownloadList.timestamp) > UPDATE_DOWNLOAD_INFO_INTERVAL) {
      PLog.d(TAG, "getDownloadList");
      DownloadList tmp = null;
      try {
        String rev = (String) sPlugin.controlCommand("getDownloadFileList");
        tmp = sGson.fromJson(rev, DownloadList.class);
      } catch (InvokeException e) {
        e.printStackTrace();
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
      if (tmp == null) {
        tmp = new DownloadList();
      }
      tmp.timestamp = SystemClock.uptimeMillis();
      sDownloadList = tmp;
    }
    return sDownloadList;
  }

  /**
   * Asks the plugin to delete every file whose tvid is not among the Qiyi tasks in list; a null or
   * empty list deletes them all. The first delete command that throws ends the loop.
   */
  static void deleteAbsentTasks(List<DownloadTask> list) {
    try {
      HashSet<String> ids = new HashSet<String>();
      if (null != list) {
        for (DownloadTask dk : list) {
          if (dk instanceof QiyiDownloadTask) {
            ids.add(((QiyiDownloadTask) dk).mMediainfo.tvid);
          }
        }
      }

      PLog.e(TAG, "delete absent task");
      // Forced refetch, so the comparison uses the plugin's current list.
      DownloadList tmp = getDownloadList(true);
      if (tmp != null && tmp.file != null) {
        Iterator<DownloadInfo> it = tmp.file.iterator();
        while (it.hasNext()) {
          DownloadInfo next = it.next();
          if (next != null) {
            PLog.e(TAG, "check task, " + next.tvid);
            if (ids == null || !ids.contains(next.tvid)) {
              PLog.e(TAG, "delete absent task, " + next.tvid);
              sPlugin.controlCommand("deleteDownloadFile", next.tvid);
            }
          }
        }
      }
      PLog.e(TAG, "delete absent task done");
    } catch (InvokeException e) {
      PLog.e(TAG, "delete absent tasks failed, " + e.getMessage());
    }
  }

  @Override
  protected void finalize() throws Throwable {
    removeObserver(this);
    super.finalize();
  }

  @Override
  boolean startInternal() {
    try {
      onWait();
      // Set before the command, so a progress message that arrives right after it still reports
      // the size.
      mNeedNotifySize = true;
      sPlugin.controlCommand("newDownloadTask", mGson.toJson(mMediainfo));
      PLog.e(TAG, "start done");
      return true;
    } catch (InvokeException e) {
      PLog.e(TAG, "start failed, " + e.getMessage());
    }
    onError(new DownloadError(ERROR_TEXT, 828001));
    return false;
  }

  @Override
  boolean stop() {
    try {
      sPlugin.controlCommand("stopDownloadTask", mMediainfo.tvid);
      onStop();
      PLog.e(TAG, "stop done");
      return true;
    } catch (InvokeException e) {
      PLog.e(TAG, "stop failed, " + e.getMessage());
    }
    return false;
  }

  @Override
  boolean delete() {
    try {
      sPlugin.controlCommand("deleteDownloadFile", mMediainfo.tvid);
      onDelete();
      PLog.e(TAG, "delete done");
      return true;
    } catch (InvokeException e) {
      PLog.e(TAG, "delete failed, " + e.getMessage());
    }
    return false;
  }

  @Override
  public DownloadState getState() {
    DownloadInfo info = getDownloadInfo(false);
    if (null == info) {
      return DownloadState.WAIT;
    }
    switch (info.state) {
      case 0:
        return DownloadState.WAIT;
      case 1:
        return DownloadState.DOWNLOAD;
      case 2:
        return DownloadState.FINISH;
      case 3:
      case 4:
        return DownloadState.STOP;
    }
    return DownloadState.WAIT;
  }

  @Override
  public long[] getProgress() {
    DownloadInfo info = getDownloadInfo(false);
    if (null == info) {
      // -1 for both values means no entry is known for this tvid.
      return new long[] {-1L, -1L};
    }
    return new long[] {info.current_size, info.total_size};
  }


  @Override
  public long getSpeed() {
    DownloadInfo info = getDownloadInfo(false);
    if (null == info) {
      return -1;
    }
    return info.speed;
  }

  @Override
  public DownloadError getErrorInternal() {
    DownloadInfo info = getDownloadInfo(false);
    if (null != info && info.error != 0) {
      return new DownloadError(ERROR_TEXT, info.error);
    }
    return null;
  }

  @Override
  public String getPath() {
    DownloadInfo info = getDownloadInfo(false);
    if (null == info) {
      return null;
    }
    return info.qsv_path;
  }

  /**
   * Serves mLastInfo while it is within 200 ms. Otherwise it reads the shared list and takes this
   * tvid's entry, stamping it with the list's fetch time. No list or no match clears the cache to
   * null.
   */
  synchronized private DownloadInfo getDownloadInfo(boolean refetchList) {
    if (!sConfiged) {
      return null;
    }

    if (null != mLastInfo
        && (SystemClock.uptimeMillis() - mLastInfo.timestamp) <= UPDATE_DOWNLOAD_INFO_INTERVAL) {
      return mLastInfo;
    }

    final DownloadList list = getDownloadList(refetchList);

    if (list == null || list.file == null) {
      mLastInfo = null;
      return mLastInfo;
    }

    if (mLastInfo != null && mLastInfo.timestamp >= list.timestamp) {
      return mLastInfo;
    }
    Iterator<DownloadInfo> it = list.file.iterator();
    while (it.hasNext()) {
      DownloadInfo info = it.next();
      if (info != null && mMediainfo.tvid.equals(info.tvid)) {
        info.timestamp = list.timestamp;
        mLastInfo = info;
        return mLastInfo;
      }
    }

    mLastInfo = null;
    return mLastInfo;
  }

  @Override
  void setRemote(String remote) {
    // Restores a MediaInfo written by getRemote and re-registers the task under its tvid;
    // malformed JSON leaves the info and registration unchanged.
    try {
      MediaInfo info = mGson.fromJson(remote, MediaInfo.class);
      setMediaInfo(info);
    } catch (JsonSyntaxException e) {
      PLog.d(TAG, "convert remote failed, " + e.getMessage());
    }
  }

  @Override
  String getRemote() {
    return mGson.toJson(mMediainfo);
  }

  @Override
  void setLocal(String local) {}

  @Override
  String getLocal() {
    return "";
  }

  @Override
  void syncState() {}

  /**
   * Runs on the config Looper's thread. The info is cached first, under the same lock as
   * getDownloadInfo, so readers see the newest values.
   */
  private void handleMessage(int type, DownloadInfo info) {
    synchronized (this) {
      mLastInfo = info;
    }
    switch (type) {
      case MSG_UPDATE_PROGRESS:
        if (mNeedNotifySize) {
          mNeedNotifySize = false;
          // The first progress message after start reports the remaining bytes and the total, e.g.
          // 300 of 1000 done gives 700 and 1000.
          long contentLength = info.total_size - info.current_size;
          onSizeComfirm(contentLength, info.total_size);
        }
        onProgress(info.current_size, info.total_size);
        // A progress of 100 also calls onFinish, after the final onProgress.
        if (info.progress == 100) {
          onFinish();
        }
        break;
      case START_DOWNLOAD_MSG:
        onDownload();
        break;
      case MSG_ERROR:
        onError(new DownloadError(ERROR_TEXT, info.error));
        break;

    }
  }


  public static class MediaInfo {
    public String aid;
    public String tvid;
    public String vid;
    public String passport_id;
    public String passport_cookie;
    public int bid;
    public boolean vip; // 是否是付费用户
    /**
     * Filled at construction from the device id, so it is serialized along with the rest of the
     * info.
     */
    public String user_uuid = CommonUtil.getDeviceId();

    @Override
    public String toString() {
      return "[a:" + aid + ",t: " + tvid + ",v: " + vid + ",b:" + bid + ",vp:" + vip + ",p:"
          + passport_id + ",c:" + passport_cookie + "]";
    }
  }

  /**
   * Gson fills file from the plugin's JSON by field name; timestamp is set locally after parsing.
   */
  private static class DownloadList {
    List<DownloadInfo> file;

    public long timestamp;
  }

  /**
   * Field names match the plugin's JSON keys, which Gson maps by name; timestamp is local, set by
   * the handler or by getDownloadInfo.
   */
  private static class DownloadInfo {
    public long current_size = 0L;
    public long total_size = 0L;
    public int progress = 0;
    public long speed = 0L;
    public int error = 0;
    public int state = 0;
    public String qsv_path = null;

    public String tvid;

    public long timestamp;
  }

  /**
   * Re-registers the task because tvid may change; MediaPreProcessor passes the definition in as
   * bid.
   */
  public void setVideoInfo(String aid, String tvid, String vid, int bid, boolean vip) {
    removeObserver(this);
    mMediainfo.aid = aid;
    mMediainfo.tvid = tvid;
    mMediainfo.vid = vid;
    mMediainfo.bid = bid;
    mMediainfo.vip = vip;
    addObserver(this);
  }

  public void setUserInfo(String passportId, String passportCookie) {
    mMediainfo.passport_id = passportId;
    mMediainfo.passport_cookie = passportCookie;
  }

  /**
   * The new object replaces the current one, and the task observes the new tvid from then on.
   */
  public void setMediaInfo(MediaInfo info) {
    removeObserver(this);
    mMediainfo = info;
    addObserver(this);
  }

  public MediaInfo getMediaInfo() {
    return mMediainfo;
  }

  /**
   * Diagnostic text; getState reads the cached entry again inside the same 200 ms window.
   */
  public String toDownloadInfoString() {
    DownloadInfo info = getDownloadInfo(false);
    if (info == null) {
      return "null";
    }
    return "[c:" + info.current_size + ",t: " + info.total_size + ",pr:" + info.progress + ",s: "
        + info.speed + ",e:" + info.error + ",st:" + getState() + ",p:" + info.qsv_path + "]";
  }

  @Override
  public String toString() {
    return "QDTask: " + getId() + "|" + getType() + "|" + getTitle() + ", " + mMediainfo + ", "
        + toDownloadInfoString();
  }
}
