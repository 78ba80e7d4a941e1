package com.landerel.app.content;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.landerel.app.TvApplicationLike;
import com.landerel.app.model.OperationData;
import com.landerel.app.model.OperationDataResponse;
import com.landerel.app.model.OperationPosition;
import com.landerel.app.model.ScreenTutorial;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.utils.Utils;
import com.telledex.content.UpdateTask;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class OperationCheckTask extends UpdateTask {

    private static final String TAG = "OperationCheckTask";
    private static final String CODE_SUCCESS = "C000";
    /**
     * OperationDataLoader reads operation.json from getDir of its own SAVE_DIR, so the two names
     * must stay equal for saved data to be found; this name also forms the video directory and the
     * operation_temp directory.
     */
    public static final String SAVE_DIR = "operation";

    private static final String BASE_URL = DomainConfig.getInstance().getDomain(HostUtils.getLandeRelHostAfterReplaced() + "/tv/appCnf");
    private static final int TIME_OUT = 20000;
    /**
     * Each downloaded file is buffered in 2 MB and reaches disk when the buffer fills or on flush.
     */
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    private static final String FILE_SCHEME = "file://";
    private static final int MAX_RETRY = 5;

    /**
     * Zero-length array used only as a monitor: downloadFile holds it for a whole download and
     * waits on it, and onVideoEnd notifies it.
     */
    private byte[] mLock = new byte[0];
    private Gson gson;
    private String saveDirPath;
    /**
     * Parent of the external cache dir plus /operation; stays null when external storage isn't
     * mounted or there is no external cache dir, and then the intro video is never downloaded.
     */
    private String videoSaveDirPatch = null;

    public OperationCheckTask(Context context) {
        super(context);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File videoSaveDir = context.getExternalCacheDir();
            if (videoSaveDir != null) {
                videoSaveDirPatch = videoSaveDir.getParent() + File.separator + SAVE_DIR;
            }
        }
        // MODE_WORLD_READABLE is refused (SecurityException) from Android 7 on; saveData makes the
        // directory readable to all with setReadable instead.
        saveDirPath = context.getDir(SAVE_DIR, Context.MODE_PRIVATE).getAbsolutePath();

        gson = new Gson();
    }

    @Override
    public void execute() {
        Log.d(TAG, "start check operation data");
        if (Utils.isNetworkAvailable(mContext)) {
            for (int i = 0; i < MAX_RETRY; i++) {
                try {
                    // Channel defaults to 3 and is set to 1 or 2 by the CommonUtil device checks,
                    // the first matching check winning.
                    int chn = 3;
                    if (CommonUtil.isSharp()) {
                        chn = 1;
                    } else if (CommonUtil.isX1()) {
                        chn = 2;
                    }

                    StringBuilder reportUrl = new StringBuilder(BASE_URL);
                    reportUrl.append("?chn=").append(chn);
                    // millis is the value saveData stored from the last fully saved response, sent
                    // back on every check.
                    reportUrl.append("&millis=").append(SharePreferenceUtils.getAppMillis(TvApplicationLike.getInstance().getApplication()));
                    reportUrl.append("&modVer=").append(Utils.getVersion(TvApplicationLike.getInstance().getApplication()));

                    URL url = new URL(reportUrl.toString());
                    Log.d(TAG, "check url: " + url);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(TIME_OUT);
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setRequestMethod("GET");

                    // Non-200 responses, non-C000 codes and empty data arrays all fall through to
                    // the retry wait; exceptions are logged and do the same.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[5 * 1024];

                        int len = 0;
                        while ((len = is.read(buf)) != -1) {
                            baos.write(buf, 0, len);
                        }
                        is.close();
                        String resultContent = new String(baos.toByteArray(), "UTF-8");
                        Log.d(TAG, "check return: " + resultContent);
                        baos.close();

                        OperationDataResponse response = gson.fromJson(resultContent, OperationDataResponse.class);
                        if (response != null && CODE_SUCCESS.equals(response.code)) {
                            if (response.data != null && response.data.length > 0) {
                                OperationData data = response.data[0];
                                // Only the first data entry is used; saveData catches its own
                                // download failures, so the retry loop ends here whether or not
                                // saving succeeded.
                                saveData(data, response.millis);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "", e);
                }
                // A lost network stops retrying and sets mResult to -11, which onNetworkAvailable
                // looks for to run execute again.
                if (!Utils.isNetworkAvailable(mContext)) {
                    mResult = -11;
                    return;
                }
                try {
                    // The sleep also follows the last failed attempt, so five failures add 10 s of
                    // waiting on top of request time.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            mResult = -11;
        }
    }

    /**
     * Writes nothing into saveDirPath until every download has succeeded, so a failure part way
     * leaves the previous data and files as they were.
     */
    private void saveData(OperationData data, String millis) {
        File saveDir = new File(saveDirPath);
        // The temp dir is a sibling of saveDir named operation_temp; leftovers from an earlier run
        // are cleared before use.
        File tempSaveDirFile = new File(saveDir.getParentFile().getAbsolutePath() + File.separator + SAVE_DIR + "_temp");
        Utils.clearDirectory(tempSaveDirFile);
        tempSaveDirFile.mkdirs();

        File tempVideoPath = null;
        if (videoSaveDirPatch != null) {
            // The video downloads under a fixed .tmp name and gets its real suffix only when it is
            // moved during the swap.
            tempVideoPath = new File(videoSaveDirPatch + File.separator + "introvideo.tmp");
            tempVideoPath.getParentFile().mkdirs();
            if (tempVideoPath.exists()) {
                tempVideoPath.delete();
            }
        }

        try {
            downloadFile(data.startpic, tempSaveDirFile.getAbsolutePath() + "/startpic" + getSuffixNameFromUrl(data.startpic));
            data.startpic = FILE_SCHEME + saveDirPath + File.separator + "startpic" + getSuffixNameFromUrl(data.startpic);

            downloadFile(data.intropic, tempSaveDirFile.getAbsolutePath() + "/intropic" + getSuffixNameFromUrl(data.intropic));
            data.intropic = FILE_SCHEME + saveDirPath + File.separator + "intropic" + getSuffixNameFromUrl(data.intropic);

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                if (tempVideoPath != null) {
                    downloadFile(data.introvideo, tempVideoPath.getAbsolutePath());
                    // The remote video URL is kept in onlineintrovideo before introvideo is
                    // replaced by the local path.
                    data.onlineintrovideo = data.introvideo;
                    data.introvideo = FILE_SCHEME + videoSaveDirPatch + File.separator + "introvideo" + getSuffixNameFromUrl(data.introvideo);
                }
            }

            for (int i = 0; i < data.hotpic.size(); i++) {
                OperationPosition position = data.hotpic.get(i);
                String operpicSuffixName = getSuffixNameFromUrl(position.operpic);
                downloadFile(position.operpic, tempSaveDirFile.getAbsolutePath() + "/operpic" + i + operpicSuffixName);
                position.operpic = FILE_SCHEME + saveDirPath + File.separator + "operpic" + i + operpicSuffixName;

                // Only extras keyed video or image are downloaded and rewritten; other extras keep
                // their values.
                if (position.action != null && !position.action.isIllegal() && !position.action.extrasIsEmpty()) {
                    for (Map.Entry<String, String> entry : position.action.extras.entrySet()) {
                        String operdetailSuffixName = getSuffixNameFromUrl(entry.getValue());
                        if ("video".equals(entry.getKey()) || "image".equals(entry.getKey())) {
                            downloadFile(entry.getValue(), tempSaveDirFile.getAbsolutePath() + "/operdetail" + i + operdetailSuffixName);
                            entry.setValue(FILE_SCHEME + saveDirPath + File.separator + "operdetail" + i + operdetailSuffixName);
                        }
                    }
                }
            }

            for (int i = 0; i < data.course.size(); i++) {
                ScreenTutorial tutorial = data.course.get(i);

                // The list index in each file name keeps one entry's files apart from the others',
                // e.g. icon0.png and icon1.png.
                downloadFile(tutorial.icon, tempSaveDirFile.getAbsolutePath() + "/icon" + i + getSuffixNameFromUrl(tutorial.icon));
                tutorial.icon = FILE_SCHEME + saveDirPath + File.separator + "icon" + i + getSuffixNameFromUrl(tutorial.icon);

                downloadFile(tutorial.image, tempSaveDirFile.getAbsolutePath() + "/image" + i + getSuffixNameFromUrl(tutorial.image));
                tutorial.image = FILE_SCHEME + saveDirPath + File.separator + "image" + i + getSuffixNameFromUrl(tutorial.image);
            }

            String content = gson.toJson(data);
            Log.d(TAG, "save content: " + content);

            // operation.json is written inside the temp dir so it moves together with the
            // downloads in one rename.
            File contentFile = new File(tempSaveDirFile, "operation.json");
            if (contentFile.exists()) {
                contentFile.delete();
            }
            contentFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(contentFile);
            fos.write(content.getBytes());
            fos.flush();
            fos.close();

            //rename operation -> operation_old
            if (saveDir.exists()) {
                // Renames start only after every download and the JSON write succeeded; an earlier
                // exception skips them and the finally block discards the partial temp dir.
                saveDir.renameTo(new File(saveDir.getAbsoluteFile() + "_old"));
            }
            // rename new video path
            if (tempVideoPath != null) {
                // data.introvideo now holds the local path, which keeps the remote suffix, so this
                // names the file the rewritten URL points to.
                String videoSuffixName = getSuffixNameFromUrl(data.introvideo);
                File oldVideoPath = new File(videoSaveDirPatch + File.separator + "introvideo" + videoSuffixName);
                //rename old video file => old
                if (oldVideoPath.exists()) {
                    // The previous video is moved aside to introvideo.old rather than deleted, and
                    // the finally block removes it.
                    oldVideoPath.renameTo(new File(videoSaveDirPatch + File.separator + "introvideo" + ".old"));
                }
                File newVideoPath = new File(videoSaveDirPatch + File.separator + "introvideo" + videoSuffixName);
                tempVideoPath.renameTo(newVideoPath);
            }
            // setReadable(true, false) grants read access to all users, not only the owner, on the
            // renamed directory.
            File tempDir = new File(saveDirPath);
            //rename operation_temp => operation
            tempSaveDirFile.renameTo(tempDir);
            //modify operation authority
            tempDir.setReadable(true, false);

            // Publishing, storing millis and the broadcast happen only after a full swap; an empty
            // millis leaves the stored value unchanged.
            TvApplicationLike.getInstance().setOperationData(data);
            if (!TextUtils.isEmpty(millis)) {
                SharePreferenceUtils.setAppMillis(mContext, millis);
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.landerel.app.ACTION_OPERATION_DATA_CHANGED"));
        } catch (IOException e) {
            Log.e(TAG, "operation data download failed", e);
        } catch (IllegalArgumentException e) {
            // downloadFile throws IllegalArgumentException for an empty URL, so a single missing
            // asset aborts the whole save.
            Log.e(TAG, "operation data download failed", e);
        } finally {
            //delete operation_old
            Utils.clearDirectory(new File(saveDir.getAbsoluteFile() + "_old"));
            //delete temp file
            Utils.clearDirectory(tempSaveDirFile);
            // Cleanup runs on success and failure alike; after success the .tmp video was already
            // renamed, so exists() is false and nothing is deleted.
            if (tempVideoPath != null && tempVideoPath.exists()) {
                tempVideoPath.delete();
            }
            File oldVideoPath = new File(videoSaveDirPatch + File.separator + "introvideo" + ".old");
            if (oldVideoPath.exists()) {
                oldVideoPath.delete();
            }
        }
    }

    private String getSuffixNameFromUrl(String url) {
        String temp = "";
        if (TextUtils.isEmpty(url)) {
            return temp;
        }
        int index = url.lastIndexOf(".");
        if (index != -1 && index > url.lastIndexOf("/")) {
            temp = url.substring(index, url.length());
        }
        return temp;
    }

    private void downloadFile(String url, String desPath) throws IOException {
        // Empty arguments throw IllegalArgumentException, which saveData catches separately from
        // IOException.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(desPath)) {
            throw new IllegalArgumentException("download url or file save path is empty");
        }
        // The lock is held for the whole download, so onVideoEnd can only take it to notify while
        // this thread is inside wait, which releases it.
        synchronized (mLock) {
            URL iconUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "download failed: " + url);
                throw new IOException("download falied");
            }

            InputStream is = conn.getInputStream();
            File file = new File(desPath);
            // An existing file is replaced, and the new one is made readable by all before any
            // bytes are written.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            file.setReadable(true, false);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
            int ch = 0;
            byte[] bytes = new byte[10240];
            while ((ch = is.read(bytes)) > -1) {
                // When videoPlay is set, the chunk already read waits on mLock and is written
                // after wake-up, so no bytes are dropped.
                if (!videoPlay.get()) {
                    bos.write(bytes, 0, ch);
                } else {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bos.write(bytes, 0, ch);
                }
            }
            is.close();
            bos.flush();
            bos.close();
            Log.d(TAG, "download finish: " + url);
        }
    }

    @Override
    public synchronized void onVideoStart() {
        super.onVideoStart();
    }

    @Override
    public synchronized void onVideoEnd() {
        super.onVideoEnd();
        synchronized (mLock) {
            mLock.notify();
        }
    }

    @Override
    public synchronized void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Only a run that stopped with -11 is retried; mResult is reset to 0 first, so another
        // network event reruns it only if execute sets -11 again.
        if (mResult == -11) {
            mResult = 0;
            execute();
        }
    }

}
