/*
 * Owns every download task and decides which of them run. initialize loads the tasks and an
 * ordered list of active task ids from TaskDB and sets the size limit; until it succeeds, every
 * public method does nothing or returns a default. Each change to the active list is saved and
 * followed by updateDownload. updateDownload drops unknown and finished ids, picks the first
 * MAX_DOWNLOAD_NUM active tasks while downloading is enabled, and then, on a worker thread, starts
 * those tasks and stops all others. Task events arrive through MyCallback, which updates the list,
 * checks free space and then notifies external listeners outside the lock.
 */
package com.telledex.simpleplayer.download;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.telledex.simpleplayer.MediaData;
import com.telledex.simpleplayer.UserInfo;
import com.telledex.simpleplayer.core.plugin.PluginEntry;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.simpleplayer.player.NetVideoPlayer;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DownloadTaskList {
    public static final String TAG = "DownloadTaskList";

    /**
     * 3 GiB, that is 3221225472 bytes, is the upper bound on the total cache size.
     */
    private static final long MAX_DOWNLOAD_SIZE = 3L * 1024L * 1024L * 1024L;
    /**
     * Only the first id in the active list is started at any one time.
     */
    private static final int MAX_DOWNLOAD_NUM = 1;
    private boolean mInit = false;
    private boolean mEnable = false;
    /**
     * Each updateDownload call increments this counter. Its worker thread acts only if the counter
     * has not changed since, so the newest selection wins.
     */
    private int mUpdateGen = 0;

    private File mRootDir;
    private File mQiyiDir;
    private File mLandeRelDir;
    /**
     * The cache limit in bytes, computed once in initialize and used by getUsage.
     */
    private long mMaxSize;

    private TaskDB mDB;
    private List<DownloadTask> mAllTasks; //下载任务
    /**
     * The order of this list is the priority order: index 0 is the task that downloads.
     */
    private List<String> mActiveTasks; //已激活任务id

    /**
     * This single instance is set as the callback of every task the list owns.
     */
    private MyCallback mHandleCallback = new MyCallback();
    private List<DownloadCallback> mOutCallbacks = new ArrayList<DownloadCallback>();

    /**
     * Each handler ignores events before initialization. It copies the listener list under the
     * lock and calls the listeners after releasing it, so a listener may add or remove callbacks
     * without a concurrent-modification failure and without holding the list's lock.
     */
    private class MyCallback implements DownloadCallback {
        @Override
        public void onWait(DownloadTask task) {
            if (!mInit)
                return;
            PLog.d(TAG, "onWait, " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onWait(task);
        }

        @Override
        public void onDownload(DownloadTask task) {
            if (!mInit)
                return;
            PLog.d(TAG, "onDownload, " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onDownload(task);
        }

        @Override
        public void onFinish(DownloadTask task) {
            if (!mInit)
                return;
            PLog.d(TAG, "onFinish, " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                // A finished task leaves the active list and is saved with its final state.
                // Rerunning the selection lets the next active task start.
                mActiveTasks.remove(task.getId());
                mDB.saveTask(task);
                mDB.saveTaskPriority(mActiveTasks);
                updateDownload();
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onFinish(task);
        }

        @Override
        public void onError(DownloadTask task, DownloadError error) {
            if (!mInit)
                return;
            PLog.d(TAG, "onError, " + error.getCode() + ", " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                // A failed task is dropped from the active list, so it is not retried until
                // startTask is called again for it.
                mActiveTasks.remove(task.getId());
                mDB.saveTaskPriority(mActiveTasks);
                updateDownload();
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onError(task, error);
        }

        @Override
        public void onStop(DownloadTask task) {
            if (!mInit)
                return;
            PLog.d(TAG, "onStop, " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onStop(task);
        }

        @Override
        public void onDelete(DownloadTask task) {
            if (!mInit)
                return;
            PLog.d(TAG, "onDelete, " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onDelete(task);
        }

        @Override
        public void onProgress(DownloadTask task, long nowDown, long totalDown) {
            if (!mInit)
                return;
            PLog.d(TAG, "onProgress, " + nowDown + "/" + totalDown + ", " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onProgress(task, nowDown, totalDown);
        }

        @Override
        public void onDataChanged(DownloadTask task) {
            if (!mInit)
                return;
            PLog.d(TAG, "onDataChanged, " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                // Persists the task on every data change, including the download-time updates made
                // by recordDownloadTime.
                mDB.saveTask(task);
                callbacks = new ArrayList<>(mOutCallbacks);
            }
            for (DownloadCallback c : callbacks)
                c.onDataChanged(task);
        }

        @Override
        public void onSizeComfirm(DownloadTask task, long needSize, long totalSize) {
            if (!mInit)
                return;
            PLog.d(TAG, "onSizeComfirm, " + needSize + "/" + totalSize + ", " + task);
            List<DownloadCallback> callbacks;
            synchronized (DownloadTaskList.this) {
                callbacks = new ArrayList<>(mOutCallbacks);
                // Example: a limit of 3 GiB with 2 GiB used leaves 1 GiB available. A need of 1.5
                // GiB then triggers externalError, which stops the task and reports NO_SPACE_ERROR
                // through onError on the same thread before listeners receive onSizeComfirm. The
                // re-entry into this object's lock is allowed because Java monitors are reentrant.
                long[] usages = getUsage();
                long avaliable = usages[0];
                PLog.d(TAG, "check space, avai: " + avaliable + ", need: " + needSize);
                if (avaliable < needSize) {
                    PLog.d(TAG, "no space!");
                    task.externalError(new DownloadError("no space", DownloadTask.NO_SPACE_ERROR));
                }
            }
            for (DownloadCallback c : callbacks)
                c.onSizeComfirm(task, needSize, totalSize);
        }
    }

    public DownloadTaskList() {
    }

    /**
     * @param root 完整缓存目录
     */
    public synchronized void initialize(Context ctx, String root, Looper looper,
                                        PluginEntry qiyiEntry, PluginEntry landerelEntry,
                                        NetVideoPlayer.NetVideoTrackFetcher trackFactory) {
        // A second call is ignored.
        if (mInit)
            return;
        PLog.d(TAG, "initialize, root:" + root);
        int hwv = LandeRelFeatureUtils.getInstance().getHardwareVersion();
        // Initialization is refused unless the device is a dongle whose hardware version is
        // neither 1 nor 2. mInit then stays false, which makes the whole list inert.
        if (!LandeRelFeatureUtils.getInstance().isDongle() || hwv == 1 || hwv == 2) {
            PLog.d(TAG, "initialize, failed, app, landerel1, landerel2 do not support");
            return;
        }
        mInit = true;
        mRootDir = new File(root);
        mQiyiDir = new File(mRootDir, "qiyi");
        mLandeRelDir = new File(mRootDir, "landerel");
        mRootDir.mkdirs();
        mQiyiDir.mkdirs();
        mLandeRelDir.mkdirs();
        // The value is in MiB. 3072 is kept when the configured value cannot be parsed.
        long allowMaxSize = 3072; //默认3G
        try {
            allowMaxSize = Long.parseLong(CommonUtil.getHCDNMaxDiskUseSpace());
        } catch (NumberFormatException e) {
            Log.d(TAG, "hcdnMaxSize read failed");
        }
        // Converts MiB to bytes and subtracts the result from the volume's total space, then caps
        // that at 3 GiB. For example, 3072 MiB is 3221225472 bytes; a 16 GiB volume (17179869184
        // bytes) leaves 13958643712 bytes, so the cap of 3221225472 applies. A volume smaller than
        // the amount subtracted gives 0.
        allowMaxSize *= 1024 * 1024;
        allowMaxSize = mRootDir.getTotalSpace() - allowMaxSize;
        if (allowMaxSize <= 0)
            allowMaxSize = 0;
        mMaxSize = Math.min(allowMaxSize, MAX_DOWNLOAD_SIZE);
        Log.d(TAG, "max cache size: " + mMaxSize);
        QiyiDownloadTask.config(qiyiEntry, looper, mQiyiDir.getAbsolutePath());
        LandeRelDownloadTask.config(landerelEntry, looper, mLandeRelDir.getAbsolutePath());
        MediaPreProcessor.setNetVideoTrackFetcher(trackFactory);
        mDB =  new TaskDB(ctx);
        mAllTasks = mDB.loadAllTasks();
        mActiveTasks = mDB.loadTaskPriority();
        // When there are no tasks, leftover files are wiped and the empty directories are
        // recreated.
        cleanRootDirIfTasksEmpty();
        if (mAllTasks != null) {
            for (DownloadTask t : mAllTasks)
                t.setCallback(mHandleCallback);
        }
        QiyiDownloadTask.deleteAbsentTasks(mAllTasks);
        LandeRelDownloadTask.deleteAbsentTasks(mAllTasks);
        // Downloads stay off until enableDownload is called.
        disableDownload();
    }

    /**
     * Deletes depth first, because File.delete cannot remove a directory that still has entries.
     */
    private void deletePath(File path) {
        if (path.exists()) {
            if (path.isDirectory()) {
                for (File c : path.listFiles())
                    deletePath(c);
            }
            path.delete();
        }
    }
    private void cleanRootDirIfTasksEmpty() {
        if (mAllTasks.size() <= 0) {
            deletePath(mRootDir);
            mRootDir.mkdirs();
            mQiyiDir.mkdirs();
            mLandeRelDir.mkdirs();
        }
    }

    /**
     * Recursively sums the lengths of all files under the path. A missing path counts as 0.
     */
    private long usedSize(File path) {
        long size = 0L;
        if (path.exists()) {
            if (path.isFile()) {
                size = path.length();
            }
            else if (path.isDirectory()) {
                for (File c : path.listFiles())
                    size += usedSize(c);
            }
        }
        return size;
    }

    /**
     * @return length == 3: long[0]: 剩余空间; long[1]:使用空间;long[2]:最大缓存空间
     */
    public long[] getUsage() {
        if (!mInit)
            return new long[]{-1, -1, -1};

        // Example: a limit of 3221225472 bytes with 3300000000 bytes used clamps the available
        // space to 0 instead of a negative number. Before initialization, all three values are -1.
        long used = usedSize(mRootDir);
        long avai = mMaxSize - used;
        if (avai <= 0)
            avai = 0;
        return new long[]{avai, used, mMaxSize};
    }

    /**
     * Linear search by id that returns null when no task matches. The callers shown all hold this
     * object's lock.
     */
    private DownloadTask findTaskById(String id) {
        if (mAllTasks != null) {
            for (DownloadTask t : mAllTasks) {
                if (t.getId().equals(id))
                    return t;
            }
        }
        return null;
    }

    private synchronized void updateDownload() {
        if (!mInit)
            return;
        // Cleans the active list in place, so stale ids also disappear from the next saved
        // priority list.
        StringBuilder sb = new StringBuilder();
        if (mActiveTasks != null) {
            Iterator<String> iterator = mActiveTasks.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                DownloadTask t = findTaskById(id);
                if (t == null || t.getState() == DownloadState.FINISH) //移除不存在或已完成的任务
                    iterator.remove();
                else
                    sb.append(t.getId()).append(",");
            }
        }
        PLog.d(TAG, "updateDownload... active: " + sb.toString());
        // Stays empty while downloading is disabled, which makes the worker thread stop every
        // task.
        final HashSet<DownloadTask> downloading = new HashSet<>();
        if (mEnable && mActiveTasks != null) {
            int len = mActiveTasks.size();
            if (len > MAX_DOWNLOAD_NUM)
                len = MAX_DOWNLOAD_NUM;
            for (int i = 0; i < len; ++i) {
                DownloadTask task = findTaskById(mActiveTasks.get(i));
                if (task != null)
                    downloading.add(task);
            }
        }
        final int gen = ++mUpdateGen;
        // Start and stop run off the caller's thread but under this object's lock. If another
        // update happened in the meantime, the generation check returns early. For example,
        // enableDownload followed at once by startTask creates generations 1 and 2, and only
        // thread 2 applies its selection.
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (DownloadTaskList.this) {
                    if (gen != mUpdateGen)
                        return;
                    if (mAllTasks != null) {
                        for (DownloadTask t : mAllTasks) {
                            if (downloading.contains(t)) {
                                PLog.d(TAG, t.getId() + " downloading");
                                t.start();
                            } else {
                                PLog.d(TAG, t.getId() + " stop");
                                t.stop();
                            }
                        }
                    }
                }
            }
        };
        t.start();
    }

    public synchronized void addCallback(DownloadCallback callback) {
        if (callback != null)
            mOutCallbacks.add(callback);
    }

    public synchronized void removeCallback(DownloadCallback callback) {
        if (callback != null)
            mOutCallbacks.remove(callback);
    }

    public synchronized void enableDownload() {
        if (!mInit)
            return;
        PLog.d(TAG, "startAllDownload");
        // The selection is rerun only when the flag actually changes.
        if (!mEnable) {
            mEnable = true;
            updateDownload();
        }
    }

    /**
     * stop
     */
    public synchronized void disableDownload() {
        if (!mInit)
            return;
        PLog.d(TAG, "stopAllDownload");
        if (mEnable) {
            mEnable = false;
            updateDownload();
        }
    }

    public synchronized boolean isEnable() {
        if (!mInit)
            return false;
        return mEnable;
    }

    public synchronized boolean isActive(String id) {
        if (!mInit)
            return false;
        return mActiveTasks.contains(id);
    }

    /**
     * Converts the media data into a task. If a task with the same id already exists, that task is
     * kept and only its media info is replaced by the new one. The task is saved, resynced and
     * then activated. Returns true whenever the conversion produced a task, even if the task is
     * already finished and so is not activated.
     */
    public boolean startTask(MediaData md, UserInfo ui) {
        if (!mInit)
            return false;
        PLog.d(TAG, "startTask with media data");
        DownloadTask newTask = MediaPreProcessor.mediaDataToTask(md, ui);
        if (newTask != null) {
            synchronized (this) {
                DownloadTask task = findTaskById(newTask.getId());
                if (task == null) {
                    task = newTask;
                    task.setCallback(mHandleCallback);
                    mAllTasks.add(task);
                }
                if (task instanceof QiyiDownloadTask) {
                    //更新qiyi media数据
                    QiyiDownloadTask qt = (QiyiDownloadTask) task;
                    QiyiDownloadTask nqt = (QiyiDownloadTask) newTask;
                    qt.setMediaInfo(nqt.getMediaInfo());
                }
                else if (task instanceof LandeRelDownloadTask) {
                    //更新tvguo media数据
                    LandeRelDownloadTask tt = (LandeRelDownloadTask) task;
                    LandeRelDownloadTask ntt = (LandeRelDownloadTask) newTask;
                    tt.setMediaInfo(ntt.getMediaInfo());
                }
                mDB.saveTask(task);
                task.syncState();
                startTask(task.getId());
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the id to the end of the active list, so the task waits behind earlier ones. An id
     * that is unknown, finished or already active changes nothing.
     */
    public synchronized void startTask(String id) {
        if (!mInit)
            return;
        PLog.d(TAG, "startTask, " + id);
        if (!mActiveTasks.contains(id)) {
            DownloadTask t = findTaskById(id);
            if (t != null && t.getState() != DownloadState.FINISH) {
                mActiveTasks.add(id);
                mDB.saveTaskPriority(mActiveTasks);
                updateDownload();
            }
        }
    }
    /**
     * Deletes the task's data, removes it from the active list and the database, and detaches its
     * callback, so any later events from it reach no one. It then wipes the cache directory if
     * this was the last task.
     */
    public synchronized void deleteTask(String id) {
        if (!mInit)
            return;
        PLog.d(TAG, "deleteTask, " + id);
        DownloadTask t = findTaskById(id);
        if (t != null) {
            t.delete();
            mActiveTasks.remove(t.getId());
            mDB.saveTaskPriority(mActiveTasks);
            mDB.deleteTask(t.getId());
            mAllTasks.remove(t);
            t.setCallback(null);
            cleanRootDirIfTasksEmpty();
            updateDownload();
        }
    }

    /**
     * The task stays in the task list. Because it is no longer active, the worker thread from
     * updateDownload stops it.
     */
    public synchronized void stopTask(String id) {
        if (!mInit)
            return;
        PLog.d(TAG, "stopTask, " + id);
        DownloadTask t = findTaskById(id);
        if (t != null) {
            mActiveTasks.remove(t.getId());
            mDB.saveTaskPriority(mActiveTasks);
            updateDownload();
        }
    }

    /**
     * Moves an active id to the given position, counted after the id is removed. For example, [a,
     * b, c] with ("c", 0) becomes [c, a, b], and c becomes the downloading task. A position beyond
     * the shortened list makes List.add throw IndexOutOfBoundsException.
     */
    public synchronized void changeTaskOrder(String id, int order) {
        if (!mInit)
            return;
        PLog.d(TAG, "changeTaskOrder, " + id + ", " + order);
        if (mActiveTasks.contains(id)) {
            mActiveTasks.remove(id);
            mActiveTasks.add(order, id);
            mDB.saveTaskPriority(mActiveTasks);
            updateDownload();
        }
    }

    public synchronized DownloadTask getTask(String id) {
        if (!mInit)
            return null;
        return findTaskById(id);
    }

    /**
     * Returns a new list, so callers cannot change the internal one, but the task objects in it
     * are shared.
     */
    public synchronized List<DownloadTask> getAllTasks() {
        if (!mInit)
            return new ArrayList<>();
        return new ArrayList<>(mAllTasks);
    }

    public synchronized List<String> getActivieTasks() {
        if (!mInit)
            return new ArrayList<>();
        return new ArrayList<>(mActiveTasks);
    }

    public synchronized boolean hasTasks() {
        if (!mInit)
            return false;
        return !mAllTasks.isEmpty();
    }
}
