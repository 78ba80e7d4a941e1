/*
 * Checks a server for a newer build of this app, downloads the package and then gets it installed
 * or offered to the user. execute() first asks a REST endpoint for the board and device values. It
 * then posts them as a form to an update service, follows the URL in the reply to an XML manifest
 * and parses that into an OTAUpdateInfo. checkUpdate() either reuses a verified local package or
 * starts a FileDownloader task. Its listener checks MD5 and signing certificates, retries up to
 * five times, and then hands off to a silent install, a broadcast to an assistant application or
 * an update dialog. Video, buffer-level, network and foreground/background callbacks pause, resume
 * or re-trigger these steps through the shared fields.
 */
package com.landerel.app.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.exception.PathConflictException;
import com.squareup.okhttp.OkHttpClient;
import com.landerel.app.TvApplicationLike;
import com.landerel.app.content.ota.OTAParams;
import com.landerel.app.content.ota.OTAUpdateInfo;
import com.landerel.app.content.ota.OTAUtils;
import com.landerel.app.content.ota.OtaUpdateDialog;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.utils.Utils;
import com.telledex.multiscreen.qimo.Config;
import com.telledex.pingback.PingbackManager;
import com.telledex.superplayer.video.OTABufferLevelMonitor;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.HostUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Runs the check on the thread that calls execute(), and registers itself with the buffer-level
 * monitor so it can throttle the package download during playback.
 */
public class OtaCheckTask extends UpdateTask implements OTABufferLevelMonitor.BufferLevelCallback {

    private static final String TAG                  = "OtaCheckTask";
    /**
     * Compared with the return code that the install observer reports.
     */
    private static final int    INSTALL_SUCCEEDED    = 1;
    /**
     * Passed as the flags argument of the installPackage call made through reflection.
     */
    private static final int    INSTALL_REPLACE_EXISTING = 2;

    /**
     * Id of the FileDownloader task in flight, or -1 when none is running; the video and buffer
     * callbacks only pause or restart when it is not -1.
     */
    private int mCurrentDownloadId = -1;
    /**
     * Download percentage from 0 to 100. It only reaches 100 after the file has been verified, so
     * the other callbacks treat a value of 100 or more as meaning a ready package.
     */
    private int mProgress          = 0;
    /**
     * Bound to the looper of the thread that ran execute(), so that thread must have a Looper; the
     * retry, dialog and upgrade steps are all posted through it.
     */
    private Handler mHandler         = null;
    /**
     * Set when an update dialog is still owed to the user, so that onForground and onVideoEnd can
     * show it later.
     */
    private boolean mNeedUpdate      = false;

    /**
     * Set only by checkUpdate() when a valid update is found; hasNewVersion(), the dialogs and the
     * download restarts all read it.
     */
    private OTAUpdateInfo updateInfo;
    private boolean       mVideoPlaying = false;
    /**
     * Kept so that ackServer() can rebuild the request parameters after the download finishes.
     */
    private OtaChannel    mOtaChannel   = null;

    /**
     * Created lazily by getClient() and reused for every REST adapter built by this task.
     */
    private OkHttpClient            mOkHttpSingletonClient = null;
    private OtaChannelRequest       mOtaChannelRequest     = null;

    public OtaCheckTask(Context context) {
        super(context);
        OTABufferLevelMonitor.getInstance(mContext).registBufferLevelCB(this);
    }

    @Override
    public void execute() {
        // Any thread can call execute(), but a Handler built from Looper.myLooper() needs that
        // thread to have a Looper.
        mHandler = new Handler(Looper.myLooper());
        // Resets the verification retry budget; the retries themselves re-enter
        // downloadOtaInfoAndPackage and so keep counting.
        retryCount = 0;
        downloadOtaInfoAndPackage();

    }

    private void downloadOtaInfoAndPackage() {
        if (!Utils.isNetworkAvailable(mContext)) {
            // Marks the failure as a network failure; onNetworkAvailable() looks for exactly -11
            // before running execute() again.
            mResult = -11;
        } else {
            // 网络正常的情况下才会检查ota获取升级包或者升级日志
            OtaChannel channel = getOtaChannelInfo(
                    CommonUtil.getChannel(mContext), Build.MODEL, DeviceUtils.getCpuInfo(),
                    CommonUtil.getSoftwareVersionName());
            // Without board and device values no update request can be formed, so the whole check
            // is abandoned, including the update log fetch.
            if (channel == null) {
                Log.d(TAG, "got ota channel faild, stop ota check");
                return;
            }

            mOtaChannel = channel; // ack server
            // 发起ota升级包检查
            OTAParams params = OTAUtils.getParams(channel);
            // This local variable hides the field of the same name, so the second query below
            // never replaces the update that checkUpdate stored.
            OTAUpdateInfo updateInfo = getOtaUpdateInfo(params);
            checkUpdate(updateInfo);

            // 获取升级日志
            if (CommonUtil.isSystemApp() || CommonUtil.hasAssistantApplication(mContext)) {
                // 是系统签名的应用或者安装了assistant的情况下，不获取升级日志
                return;
            }

            String updateLog = SharePreferenceUtils.getUpdateLog(mContext);
            String updateLogVersion = SharePreferenceUtils.getUpdateLogVersion(mContext);
            Log.d(TAG, "updateLogVersion: " + updateLogVersion + ", updateLog: " + updateLog);

            // 本地缓存了升级日志
            String versionCode = CommonUtil.getSoftwareVersion();
            // The log is fetched at most once per installed version: a stored version equal to the
            // current one with a non-empty log skips the extra request.
            if (versionCode.equals(updateLogVersion) && !TextUtils.isEmpty(updateLog)) {
                Log.i(TAG, "current update log has saved");
                return;
            }

            // Asks the server as if one firmware step older, so that the reply describes the
            // update to the build now installed. For example, firmware "120" is sent as "119".
            int currentVersion = Integer.parseInt(params.firmware);
            params.firmware = String.valueOf(currentVersion - 1);
            updateInfo = getOtaUpdateInfo(params);
            if (updateInfo != null) {
                Log.i(TAG, "got update log, saved");
                updateLog = updateInfo.getDescription();
                // The stored version comes from the manifest, and the early return above compares
                // it with the installed version on the next run.
                SharePreferenceUtils.setUpdateLogVersion(mContext, updateInfo.orgfmt_version);
                SharePreferenceUtils.setUpdateLog(mContext, updateLog);
                OtaUpdateDialog.updateMessgae(mContext, updateLog);
            }
        }
    }

    /**
     * Builds the Retrofit interface once, then sends one request and reads data.board and
     * data.device from the JSON reply. A missing field, a bad JSON body or a failed request all
     * come out as null.
     */
    private OtaChannel getOtaChannelInfo(String mkt, String model, String cpuInfo, String version) {
        if (mOtaChannelRequest == null) {
            mOtaChannelRequest = new RestAdapter.Builder()
                    .setEndpoint(HostUtils.getLandeRelHostAfterReplaced())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setClient(getClient(Config.getConnectTimeOut(), Config.getConnectTimeOutUnit()))
                    .setConverter(convert).build().create(OtaChannelRequest.class);
        }

        if (mOtaChannelRequest != null) {
            try {
                String content = mOtaChannelRequest.getOtaChannelInfo(mkt, model, cpuInfo, version);
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(content).getAsJsonObject();
                String board = obj.getAsJsonObject("data").get("board").getAsString();
                String device = obj.getAsJsonObject("data").get("device").getAsString();
                return new OtaChannel(board, device);
            } catch (Exception e) {
                Log.e(TAG, "getOtaChannelInfo err", e);
            }
        }
        return null;
    }

    /**
     * Posts the channel parameters as a UTF-8 form and reads the plain-text reply. Each line of
     * the reply has the form key=value, and the value is the URL of an XML manifest. It returns
     * the parsed manifest of the first line that matches, or null on any error or non-200 status.
     */
    private OTAUpdateInfo getOtaUpdateInfo(OTAParams params) {
        String url = null;

        try {
            Log.d(TAG, "check params: " + params.toString());
            List<BasicNameValuePair> parameter = new ArrayList<BasicNameValuePair>();
            parameter.add(new BasicNameValuePair("device", params.device));
            parameter.add(new BasicNameValuePair("board", params.board));
            parameter.add(new BasicNameValuePair("firmware", params.firmware));
            parameter.add(new BasicNameValuePair("id", params.id));
            parameter.add(new BasicNameValuePair("deviceId", params.deviceId));

            BasicHttpParams httpParams = new BasicHttpParams();
            // Read and connect timeouts of 5000 ms are put in httpParams, but the client below is
            // built without them.
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpPost post = new HttpPost("http://ota-store.example/otaupdate/update");
            post.setEntity(new UrlEncodedFormEntity(parameter, HTTP.UTF_8));

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(post);
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                String checkStr = EntityUtils.toString(httpResponse.getEntity());
                Log.i(TAG, "check return:  " + checkStr);
                String[] strArr = checkStr.split("\r\n"); // 返回的消息以\r\n作为多行的分割
                if (strArr.length < 1) {
                    // 没有update url
                    Log.e(TAG, "check return there is not url");
                    return null;
                }

                for (int i = 0; i < strArr.length; i++) {
                    Log.i(TAG, "array[" + i + "] :" + strArr[i]);
                    String[] temp = strArr[i].split("="); // 以=作为分割
                    // Only lines that split into exactly two parts with a value longer than 10
                    // characters are considered. A value that itself contains '=' splits into more
                    // parts and is skipped.
                    if (temp.length == 2 && temp[1].length() > 10) {
                        // The key must equal the requested type, and the literal value "latest" is
                        // ignored; the first match whose manifest text is non-empty ends the loop
                        // with its parse result, even if that result is null.
                        if (temp[0].equals(params.type) && (temp[1].equals("latest") == false)) {
                            url = temp[1];
                            // Removes spaces and any leftover line breaks or HTML <br> tags that
                            // would make the URL invalid.
                            url = url.replace(" ", "");
                            url = url.replace("\r\n", "");
                            url = url.replace("<br>", "");
                            String updateInfoStr = downloadXML(url);
                            if (!TextUtils.isEmpty(updateInfoStr)) {
                                return parseXML(updateInfoStr);
                            }
                        }
                    }
                }
            } else {
                Log.e(TAG, "http status: " + status);
            }
        } catch (Exception e) {
            Log.e(TAG, "check update failed", e);
        }
        return null;
    }

    /**
     * Fetches the body of the manifest URL in 10 KB chunks and decodes it as UTF-8; a non-200
     * status or any exception returns null.
     */
    private String downloadXML(String xmlurl) {
        String content = null;
        try {
            HttpGet requestXML = new HttpGet(xmlurl);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse responseXML = httpClient.execute(requestXML);

            if (responseXML != null
                    && responseXML.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream is = responseXML.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[10240];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                is.close();
                content = new String(baos.toByteArray(), "UTF-8");
                baos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "download xml err", e);
        }
        return content;
    }

    /**
     * Uses only the first <command> child of the root. Inside it, the url element's name attribute
     * sets the file name, and md5 and version elements are kept only when their own name equals
     * that file name. Each non-empty description becomes one entry. A missing required attribute
     * throws, and the outer catch then returns null.
     */
    private OTAUpdateInfo parseXML(String content) {
        OTAUpdateInfo info;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // 禁止解析外部实体
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                Log.w(TAG, "xml parser feature not supported", e);
            }
            InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();
            NodeList commands = root.getChildNodes();
            if (commands == null) {
                return null;
            }

            for (int i = 0; i < commands.getLength(); i++) {
                Node command = commands.item(i);
                String commandName = command.getNodeName();
                if (commandName.equals("command")) {
                    // Both attributes are required, because getNamedItem returns null for a
                    // missing attribute and the next call would then throw.
                    String force = command.getAttributes().getNamedItem("force").getNodeValue();
                    String name = command.getAttributes().getNamedItem("name").getNodeValue();
                    Log.d(TAG, "force:" + force + ", name:" + name);

                    NodeList content_list = command.getChildNodes();
                    if (content_list == null) {
                        continue;
                    }

                    info = new OTAUpdateInfo();
                    String filename = null;
                    int m = 0;
                    // Sized to the number of child nodes, which is an upper bound on the
                    // description count; text and whitespace nodes also count, so most slots stay
                    // unused.
                    String[] tmpmsg = new String[content_list.getLength()];
                    for (int j = 0; j < content_list.getLength(); j++) {
                        Node content_node = content_list.item(j);
                        if ((content_node != null) && (content_node.getNodeName().equals("url"))) {
                            filename = content_node.getAttributes().getNamedItem("name")
                                    .getNodeValue();
                            Log.i(TAG, "apk file name: " + filename);
                            if (TextUtils.isEmpty(filename) == false) {
                                info.url = content_node.getFirstChild().getNodeValue();
                                Log.i(TAG, "apk dowanload url: " + info.url);
                            }
                        }

                        // passage md5
                        if ((content_node != null) && (content_node.getNodeName().equals("md5"))) {
                            String md5name = content_node.getAttributes().getNamedItem("name")
                                    .getNodeValue();
                            // The file name is still null until the url element has been seen, so
                            // an md5 or version element that comes before url in the document is
                            // ignored.
                            if ((md5name != null) && (md5name.equals(filename) == true)) {
                                info.md5 = content_node.getFirstChild().getNodeValue();
                                Log.d(TAG, "md5:" + info.md5);
                            }
                        }

                        // passage version
                        if ((content_node != null) && (content_node.getNodeName().equals("version"))) {
                            String versionname = content_node.getAttributes()
                                    .getNamedItem("name").getNodeValue();
                            if ((versionname != null) && (versionname.equals(filename) == true)) {
                                info.orgfmt_version = content_node.getFirstChild()
                                        .getNodeValue();
                                Log.d(TAG, "update org_version:" + info.orgfmt_version);
                                // Keeps the raw version for the update-log bookkeeping and a
                                // converted form for display through getNewVersionName().
                                info.version = OTAUtils.makeVersion(info.orgfmt_version);
                                Log.d(TAG, "update version:" + info.version);
                            }
                        }

                        // passage description
                        if ((content_node != null)
                                && (content_node.getNodeName().equals("description"))) {
                            Node node = content_node.getFirstChild();
                            if (node != null) {
                                tmpmsg[m] = node.getNodeValue();
                                if (tmpmsg[m] != null) {
                                    Log.d(TAG, "content[" + m + "]:" + tmpmsg[m]);
                                    m++;
                                }
                            }
                        }
                    }

                    // Copies only the filled slots; for example, three description elements with
                    // text give m = 3 and an array of length 3.
                    info.description = new String[m];
                    for (int n = 0; n < m; n++) {
                        info.description[n] = tmpmsg[n];
                    }

                    Log.d(TAG, "update description:" + info.getDescription());
                    return info;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "xml parser err...." + e.fillInStackTrace());
        }
        return null;
    }

    /**
     * Accepts only a non-null update that passes isValid(), and announces it with a local
     * broadcast. If a package is already on disk, it checks that the package matches the manifest
     * MD5 and the installed signing certificates before offering it. Otherwise it deletes the file
     * and starts a fresh download.
     */
    private void checkUpdate(OTAUpdateInfo tempUpdateInfo) {
        if (tempUpdateInfo != null && tempUpdateInfo.isValid()) {
            String filePath = getUpdateFilePath();
            File mUpdateFile = new File(filePath);
            updateInfo = tempUpdateInfo;

            // 通知发现新版本
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    new Intent("com.landerel.app.ACTION_DISCOVERY_NEW_VERSION"));

            if (mUpdateFile != null && mUpdateFile.exists()) {
                // 升级包存在的时候才会出现这种情况，检查本地的升级包的md5是否跟线上的一致，
                // 如果一致就弹出升级提示对话框，如果不一致就删掉本地升级包并走下载升级包流程
                try {
                    if (updateInfo.md5 != null && updateInfo.md5.equals(MD5Utils
                                    .getFileMD5String(mUpdateFile))
                            && hasMatchingSignature(mUpdateFile)
                    ) {
                        Log.d(TAG, "ota apk already downloaded");

                        // Marks the package as ready so that onForground and onVideoEnd treat it
                        // as downloaded.
                        mProgress = 100;
                        // 展示升级提示框让用户选择升级
                        upgrade(1);
                        return;
                    } else {
                        // 升级包存在但是没下完，删掉重新下载
                        mUpdateFile.delete();
                    }
                } catch (Exception e) {
                    // An exception while hashing leaves the file in place and falls through to a
                    // new download at the same path.
                    Log.e(TAG, "", e);
                }
            }

            mProgress = 0;
            addDownloadTask(filePath);
        }
    }

    /**
     * True only when the APK declares this app's package name and its set of signatures equals the
     * installed app's set. Comparing as sets ignores order and duplicates; any exception or
     * missing data returns false.
     */
    private boolean hasMatchingSignature(File apkFile) {
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (archive == null || installed == null || archive.signatures == null
                    || installed.signatures == null || archive.signatures.length == 0
                    || !packageName.equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Object>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Object>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            Log.e(TAG, "check apk signature failed", e);
            return false;
        }
    }

    /**
     * Resolves to update.apk in the app's external files directory when storage is mounted,
     * otherwise in its internal files directory. Every caller goes through this method, so the
     * download, the checks and the installers all use the same file.
     */
    private String getUpdateFilePath() {
        String path = null;
        String state = Environment.getExternalStorageState();
        File storageDir = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                storageDir = mContext.getExternalFilesDir(null);
            } catch (Exception e) {
                Log.w(TAG, "getExternalFilesDir exception", e);
                storageDir = null;
            }
        }

        if (storageDir == null) {
            storageDir = mContext.getFilesDir();
        }

        path = storageDir + "/update.apk";
        return path;
    }

    /**
     * Reports the finished download to the update service with the device, board, deviceId and
     * firmware values from the stored channel; the reply status is only logged, and errors are
     * swallowed.
     */
    private void ackServer() {
        try {
            if (mOtaChannel != null) {
                OTAParams params = OTAUtils.getParams(mOtaChannel);
                String url = String
                        .format(Locale.getDefault(),
                                "http://ota-store.example/otaupdate/stat/addins.action?device=%s&board=%s&deviceId=%s&version=%s",
                                params.device, params.board, params.deviceId, params.firmware);
                HttpGet httpGet = new HttpGet(url);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet);
                if (response != null && response.getStatusLine() != null) {
                    Log.d(TAG, "ota ack result: " + response.getStatusLine().getStatusCode());
                } else {
                    Log.d(TAG, "ota ack response is null");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "ota ack server failed", e);
        }
    }

    private final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void warn(BaseDownloadTask task) {
            Log.d(TAG, "warn download #" + task.getId());
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Progress is reported only up to 98%. For example, 49 of 50 MB gives 98 and is
            // posted, while 50 of 50 gives 100 and is held back until verification sets 100
            // itself.
            int p = (int) ((double) soFarBytes / totalBytes * 100);
            Log.i(TAG, "onProgress #" + task.getId() + ": " + p + "%");
            if (p <= 98) {//下载完成不要更新
                mProgress = p;
                // The percentage is written here and read on the handler thread, so the dialog
                // shows the latest value when the runnable runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OtaUpdateDialog.updateProgress(mContext, mProgress);
                    }
                });
            }
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "pending download #" + task.getId());
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.d(TAG, "paused download #" + task.getId());
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.e(TAG, "download error #" + task.getId(), e);
            int errorType = 1;
            // The pingback reports error type 3 for these file and storage exceptions and 1 for
            // any other failure.
            if (e instanceof EOFException ||
                    e instanceof FileLockInterruptionException ||
                    e instanceof FileNotFoundException ||
                    e instanceof FileDownloadOutOfSpaceException ||
                    e instanceof PathConflictException) {
                errorType = 3;
            }
            PingbackManager.getInstance().sendFinishDownloadPackagePingbackInfo(
                    false, String.valueOf(errorType), 0);
        }

        @Override
        protected void completed(final BaseDownloadTask task) {
            // Ignores completions of earlier tasks whose ids have since been replaced by a
            // restart.
            if (task.getId() == mCurrentDownloadId) {
                // Hashes and checks signatures on a separate thread, because reading the whole
                // package can take a long time.
                new Thread(new Runnable() {
                    public void run() {
                        String path = task.getPath();
                        final File file = new File(path);
                        String downloadMd5 = "";
                        boolean result = true;
                        try {
                            downloadMd5 = MD5Utils.getFileMD5String(file);
                            // An empty manifest MD5 skips the hash comparison, but the signature
                            // check still runs.
                            if (!TextUtils.isEmpty(updateInfo.md5)
                                    && !downloadMd5.equals(updateInfo.md5)) {
                                result = false;
                            }
                            if (result && !hasMatchingSignature(file)) {
                                Log.e(TAG, "update file signature does not match installed package");
                                result = false;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "check md5 exception");
                            result = false;
                        }

                        if (!result) {
                            Log.i(TAG, "update file md5 is wrong, config: " + updateInfo.md5
                                    + ", download: " + downloadMd5 + ", retry!");
                            Log.i(TAG, "downloaded file length: " + file.length());
                            // retryCount is reset only in execute(), so one check allows at most
                            // five failed verifications in total.
                            if (retryCount >= 5) {
                                Log.d(TAG, "download retry 5 times, don't retry again");
                            } else {
                                mProgress = 0;
                                retryCount++;
                                OtaUpdateDialog.updateProgress(mContext, mProgress);
                                file.delete();
                                PingbackManager.getInstance().sendFinishDownloadPackagePingbackInfo(
                                        false, "2", 0);
                                // After 5 s the whole sequence runs again, including the channel
                                // request and the update query, not just the download.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadOtaInfoAndPackage();
                                    }
                                }, 5000);
                            }

                        } else {
                            mProgress = 100;
                            OtaUpdateDialog.updateProgress(mContext, mProgress);
                            Log.d(TAG, "download complete");
                            file.setReadable(true, false);
                            // Clearing the id stops later video or buffer callbacks from
                            // restarting a download that is already finished.
                            mCurrentDownloadId = -1;
                            long duration = -1;
                            // duration stays -1 when the speed is 0; otherwise it is the total
                            // bytes divided by the speed times 1000, which also avoids a division
                            // by zero.
                            if (task.getSpeed() > 0 ) {
                                duration = task.getSmallFileTotalBytes() / (task.getSpeed() * 1000);
                            }
                            PingbackManager.getInstance().sendFinishDownloadPackagePingbackInfo(
                                    true, "", duration);
                            ackServer();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // upgrade() may sleep for 4 s, and here it runs on the handler
                                    // thread rather than the verification thread.
                                    upgrade(3);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    };

    private void addDownloadTask(String filePath) {
        String url = updateInfo.url;

        // A file with the .temp suffix at the target path means earlier partial data exists, and
        // the start pingback reports that as true.
        File tempFile = new File(String.format(Locale.ENGLISH, "%s.temp", filePath));
        if (tempFile != null && tempFile.exists()) {
            PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(true);
        } else {
            PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(false);
        }
        // The second setPath argument is false, so the path names the target file rather than a
        // directory; the returned id is what the completion check compares.
        mCurrentDownloadId = FileDownloader.getImpl().create(url).setPath(filePath, false)
                .setListener(downloadListener).start();
        Log.d(TAG, "add result: " + mCurrentDownloadId);
    }

    /**
     * The manual value is only passed through to the dialog intent. The install route depends on
     * the app: system apps install silently, apps with the assistant application hand off to it,
     * and others show a dialog when in the foreground.
     */
    private void upgrade(int manual) {
        SharePreferenceUtils.setOtaTrigger(mContext, true);
        if (!CommonUtil.isSystemApp()) {
            if (CommonUtil.hasAssistantApplication(mContext)) {
                Log.d(TAG, "assistant has installed, support upgrade silent by assistant");
                installByAssistant();
            } else {
                Log.d(TAG, "it's not system app, assistant is not installed, delay 4000ms show ota update dialog");
                // Set before the wait, so that onForground can still show the dialog if the app is
                // not in the foreground now.
                mNeedUpdate = true;
                try {
                    // Blocks the calling thread for 4000 ms before checking whether the app is in
                    // the foreground.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (CommonUtil.isLandeRelForground(mContext)) {
                    Log.d(TAG, "is launcher forground, show ota dialog");
                    showOtaUpdateDialog(manual);
                } else {
                    Log.d(TAG, "is launcher not forground");
                }
            }
        } else {
            silentInstallUpdate(mContext, getUpdateFilePath(), mContext.getPackageName());
        }
    }

    /**
     * Shared instance so that onVideoStart can cancel a dialog that onVideoEnd or onForground
     * scheduled.
     */
    private Runnable mShowOtaUpdateDialogRunnable = new Runnable() {
        @Override
        public void run() {
            showOtaUpdateDialog(2);
        }
    };

    /**
     * While a video is playing, nothing is shown and the dialog is only marked as owed, so
     * onVideoEnd can schedule it 3 s after playback ends.
     */
    private void showOtaUpdateDialog(int manual) {
        if (!mVideoPlaying) {
            Intent intent = new Intent(mContext, OtaUpdateDialog.class);
            intent.putExtra("showType", 1);
            intent.putExtra("state", 4);
            intent.putExtra("version", getNewVersionName());
            intent.putExtra("message", getUpdateMessage());
            intent.putExtra("progress", mProgress);
            intent.putExtra("filePath", getUpdateFilePath());
            intent.putExtra("manual", manual);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            mNeedUpdate = true;
        }
    }

    private void installByAssistant() {
        // Handing off while the main activity is in the foreground is deferred through the
        // wait-upgrade flag, and onBackground repeats the hand-off.
        if (Utils.isMainActivityForground(mContext)) {
            Log.e(TAG, "is forground, can not upgrade by assistant");
            //设置在后台接收到升级包，等到进入后台后再次升级
            TvApplicationLike.getInstance().setWaitUpgrade(true);
        } else {
            TvApplicationLike.getInstance().setWaitUpgrade(false);
          //assistant支持直接升级的话的逻辑处理
            Intent intent = new Intent("com.landerel.app.ACTION_OTA");
            // Lets receivers in packages that are in the stopped state still get the broadcast.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("com.landerel.app.EXTRA_OTA_FILE", getUpdateFilePath());
            mContext.sendBroadcast(intent);
            Log.d(TAG, "ota broadcast has sended");
        }
    }

    /**
     * Calls PackageManager.installPackage(Uri, IPackageInstallObserver, int, String) through
     * reflection, because that method is not in the public SDK. It returns true once the call is
     * made, not when the install succeeds, and the observer only logs the result. While the main
     * activity is in the foreground it defers through the wait-upgrade flag, as installByAssistant
     * does.
     */
    private boolean silentInstallUpdate(Context context, String filePath, String packageName) {
        boolean result = false;
        if (Utils.isMainActivityForground(mContext)) {
            Log.e(TAG, "is forground, can not upgrade silent");
          //设置在后台接收到升级包，等到进入后台后再次升级
            TvApplicationLike.getInstance().setWaitUpgrade(true);
        } else {
            TvApplicationLike.getInstance().setWaitUpgrade(false);
            Log.d(TAG, "start silent install");
            try {
                PackageManager pm = context.getPackageManager();
                Class<?>[] types = new Class[] { Uri.class, IPackageInstallObserver.class,
                        int.class, String.class
                };
                Method installPackageMethod = pm.getClass().getMethod("installPackage", types);

                android.content.pm.IPackageInstallObserver observer = new IPackageInstallObserver.Stub() {
                    @Override
                    public void packageInstalled(String packageName, int returnCode)
                            throws RemoteException {

                        if (returnCode == INSTALL_SUCCEEDED) {
                            Log.d(TAG, "upgrade landerel success");
                        } else {
                            Log.d(TAG, "upgrade landerel failed");
                        }
                    }
                };

                installPackageMethod.invoke(pm, Uri.fromFile(new File(filePath)), observer,
                        INSTALL_REPLACE_EXISTING, null);
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "silent install failed", e);
            }
        }
        return result;
    }

    @Override
    public synchronized void onVideoStart() {
        super.onVideoStart();

        Log.d(TAG, "onVideoStart");

        mVideoPlaying = true;
        // Cancels any dialog still waiting to be shown, so it cannot appear over playback.
        mHandler.removeCallbacks(mShowOtaUpdateDialogRunnable);

        if (mCurrentDownloadId != -1) {
            FileDownloader.getImpl().pause(mCurrentDownloadId);
        }
    }

    @Override
    public synchronized void onVideoEnd() {
        super.onVideoEnd();

        Log.d(TAG, "onVideoEnd");
        mVideoPlaying = false;
        // Restarting the same URL and path resumes the download under a new id, and the start
        // pingback is sent with true.
        if (mCurrentDownloadId != -1) {
            // 升级包正在下载中
            mCurrentDownloadId = FileDownloader.getImpl().create(updateInfo.url)
                    .setPath(getUpdateFilePath(), false)
                    .setListener(downloadListener).start();
            PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(true);
        } else if (updateInfo != null && getOtaDownloadProgress() >= 100) {
            // Only apps that are neither system apps nor paired with the assistant, and that still
            // owe a dialog, get one.
            if (CommonUtil.isSystemApp() || CommonUtil.hasAssistantApplication(mContext) || !mNeedUpdate) {
                return;
            }
            mHandler.postDelayed(mShowOtaUpdateDialogRunnable, 3000);
        }
    }

    @Override
    public synchronized void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Runs the check again only if the last attempt stopped for lack of a network, and clears
        // the marker first.
        if (mResult == -11) {
            mResult = 0;
            execute();
        }
    }

    @Override
    public synchronized void onBackground() {
        super.onBackground();
        Log.d(TAG, "onBackground");
        // Finishes an install that was deferred while the main activity was in the foreground,
        // using the same route choice as upgrade().
        if (TvApplicationLike.getInstance().isWaitUpgrade()) {
            if (CommonUtil.isSystemApp()) {
                silentInstallUpdate(mContext, getUpdateFilePath(), mContext.getPackageName());
            } else if (CommonUtil.hasAssistantApplication(mContext)) {
                Log.d(TAG, "assistant has installed, support upgrade silent by assistant");
                installByAssistant();
            }
        }
    }

    @Override
    public synchronized void onForground() {
        Log.d(TAG, "onForground");
        // Same conditions as onVideoEnd, but the dialog is posted at once rather than after 3 s.
        if (updateInfo != null && getOtaDownloadProgress() >= 100) {
            if (CommonUtil.isSystemApp() || CommonUtil.hasAssistantApplication(mContext) || !mNeedUpdate) {
                return;
            }
            mHandler.post(mShowOtaUpdateDialogRunnable);
        }
    }

    public boolean hasNewVersion() {
        return updateInfo != null;
    }

    public int getOtaDownloadProgress() {
        return mProgress;
    }

    public String getNewVersionName() {
        // Falls back to the installed version name when no update has been found.
        return updateInfo == null ? CommonUtil.getSoftwareVersionName() : updateInfo.version;
    }

    public String getOtaFilePath() {
        return getUpdateFilePath();
    }

    private String getUpdateMessage() {
        String message = "";
        if (updateInfo != null) {
            message = updateInfo.getDescription();
        }
        return message;
    }

    /**
     * Opens the update dialog for an outside caller. State 1 shows the stored update log and any
     * other state shows the description of the pending update, with manual fixed at 4.
     */
    public void showOtaDialog(int showType, int state, String version) {
        Log.i(TAG, "showOtaDialog");
        Intent intent = new Intent(mContext, OtaUpdateDialog.class);
        intent.putExtra("showType", showType);
        intent.putExtra("state", state);
        intent.putExtra("version", version);
        String message = "";
        if (state == 1) {
            message = SharePreferenceUtils.getUpdateLog(mContext);
        } else {
            message = getUpdateMessage();
        }
        intent.putExtra("message", message);
        intent.putExtra("progress", mProgress);
        intent.putExtra("filePath", getUpdateFilePath());
        intent.putExtra("manual", 4);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 监控器回调接口
     */
    @Override
    public void onBufferLevelHigh() {
        // Resumes a paused download by starting a new task for the same URL and path, which
        // replaces the stored id.
        if (mCurrentDownloadId != -1) {
            mCurrentDownloadId = FileDownloader.getImpl().create(updateInfo.url).setPath(getUpdateFilePath(), false).setListener(downloadListener).start();
            PingbackManager.getInstance().sendStartDownloadPackagePingbackInfo(true);
        }
    }

    @Override
    public void onBufferLevelLow() {
        // Pauses the package download while the player's buffer is low.
        if (mCurrentDownloadId != -1) {
            FileDownloader.getImpl().pause(mCurrentDownloadId);
        }
    }

    /**
     * Creates one OkHttpClient with equal connect and read timeouts on first use, and wraps it in
     * a new OkClient on every call.
     */
    private synchronized OkClient getClient(long timeout, TimeUnit timeUnit) {
        if (mOkHttpSingletonClient == null) {
            mOkHttpSingletonClient = new OkHttpClient();
            mOkHttpSingletonClient.setConnectTimeout(timeout, timeUnit);
            mOkHttpSingletonClient.setReadTimeout(timeout, timeUnit);
        }
        return new OkClient(mOkHttpSingletonClient);
    }

    /**
     * 接口相关定义
     */

    private LandeRelConvert convert = new LandeRelConvert();

    /**
     * 获取Ota升级包参数channel信息
     */
    public static class OtaChannel {
        /**
         * Board value from the channel reply, which OTAUtils.getParams uses to build the update
         * query.
         */
        public String board;
        public String device;

        public OtaChannel(String board, String device) {
            this.board = board;
            this.device = device;
        }
    }

    /**
     * Retrofit request for the channel information; the four arguments are sent as the query
     * parameters mkt, model, cpuInfo and ver.
     */
    public interface OtaChannelRequest {
        @GET("/tvg/otaChannel")
        String getOtaChannelInfo(@Query("mkt") String mkt, @Query("model") String model,
                                 @Query("cpuInfo") String cpuInfo, @Query("ver") String ver);
    }

    /**
     * Number of failed package verifications since execute() last ran, capped at five by the
     * completion handler.
     */
    private int retryCount = 0;
}
