/*
 * Collects device diagnostic logs and uploads them through two separate flows, each reporting its
 * result as a "com.telledex.fb.upload.finish" broadcast. In the first flow, startPingBack() starts
 * shell commands that stream their output into files under /data/fblog, and finshPingBack(boolean)
 * later joins those files into one text and passes it to FeedbackControl. In the second flow,
 * startPingBack(String) starts LogCatRecorder, and finshPingBack(String) concatenates every file
 * in two folders and hands the text to a FeedBackUploader. That uploader gzips the text into a
 * stash file, posts it with retries, and records failed ids so restoreFeedBack() can resend them
 * later. The running commands are shared between threads through mCmdList.
 */
package com.telledex.miscservice.dongle;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.telledex.miscservice.App;
import com.telledex.miscservice.R;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.LogCatRecorder;
import com.telledex.utils.NetProfile;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class FeedBackCollector {
    private static final String TAG = CommonUtils.getTag("FeedBackCollector");

    /**
     * Resolved once at class load through DomainConfig; every FeedBackUploader posts to this
     * value.
     */
    private static final String FEED_BACK_URL = DomainConfig.getInstance().getDomain("https://api-feedback.feedback-host.example/feedback/uploadFile");

    /**
     * Gzipped payloads waiting to upload are kept here as "<id>.zip".
     */
    private static final String FB_STASH_PATH = CommonUtils.getFileDir() +    File.separator + "fblog";
    /**
     * Holds one file per failed upload, named by its id, whose content is the number of attempts
     * so far as decimal text.
     */
    private static final String FB_STASH_SAVE_PATH = CommonUtils.getFileDir() +    File.separator + "fblogsave";

    /**
     * FILE_HEAD and FILE_TAIL surround each absolute path in collectFolderLogs, so the uploaded
     * text reads "====>>> /path <<<====" followed by that file's content.
     */
    private static final String FILE_HEAD = "============>>>>>>>>>>> ";
    private static final String FILE_TAIL = " <<<<<<<<<<============\r\n";


    private static final String FB_LOG_PATH = "/data/fblog";
    private static final String LOGCAT_PATH = "/data/fblog/logcat_1.log";
    private static final String DMESG_PATH = "/data/fblog/dmesg_1.log";
    private static final String ARP_PATH = "/data/fblog/arp_table_1.log";
    private static final String DUMPSTATE_PATH = "/data/fblog/dumpstate_1.log";
    private static final String SYS_PATH = "/data/fblog/sys_1.log";
    private static final String PUMA_PATH = "/data/fblog/puma_1.log";
    private static final String MD5SUM_PATH = "/data/fblog/md5sum_1.log";
    private  static final String LOW_MEM_TASK_PATH = "/proc/lowmemtaskshow";
    private static final String WIFI_PATH = "/data/fblog/wifi_1.log";
    /**
     * Holds one entry per command started by startRunCmdAndRecordLog. A runner removes its own
     * entry when its output ends, and clearCommands empties the list.
     */
    private ArrayList<CmdRecorder> mCmdList = new ArrayList<CmdRecorder>();

    private FeedBackUploader mFeedBackUploader;

    /**
     * Non-null while a restore pass is running, so restoreFeedBack starts at most one restore
     * thread at a time.
     */
    private Thread mRestoreThread = null;

    /**
     * Links a command line to its thread, runner, output file and process. mRunner doubles as a
     * liveness flag: clearCommands sets it to null to tell the runner to stop.
     */
    public class CmdRecorder {

        public CmdRecorder(String cmd, Thread thread, Runnable runner, FileOutputStream f, String path){
	     mCmd = cmd; 
		 mThread = thread;
		 mFos = f;
		 mLogPath = path;
		 mRunner = runner;
        }

        public String mCmd;
        public Thread mThread;
	 public String mLogPath;
        public FileOutputStream mFos;

	 public Runnable mRunner;
	 public Process mProcess;
    }

    /**
     * Starts cmd on a new thread and copies its stdout line by line into path. The recorder is
     * added to mCmdList before thread.start(), so the runner can find itself by identity.
     */
    private void startRunCmdAndRecordLog(String cmd, final String path) {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // The runner does not capture cmd or path directly. It looks up its own recorder
                // in mCmdList and takes every value from there.
                CmdRecorder currentCmd = null;
                {
                    try {
                        for (int i = 0; i < mCmdList.size(); i++) {
                            CmdRecorder cmdr = mCmdList.get(i);
                            // If clearCommands ran before this lookup, the list is empty and
                            // mRunner is null, so the runner logs and returns without executing
                            // anything.
                            if (cmdr.mRunner == this) {
                                currentCmd = cmdr;
                                break;
                            }
                        }
                        if (currentCmd == null) {
                            Log.d(TAG, "startRunCmdAndRecordLog didn't find this cmd");
                            return;
                        }
                        Process process = Runtime.getRuntime().exec(currentCmd.mCmd);
                        currentCmd.mProcess = process;
                        // Covers the case where clearCommands nulls mRunner between the lookup and
                        // exec. The new process is destroyed at once, and readLine then reaches
                        // end of stream.
                        if (currentCmd.mRunner == null) {
                            process.destroy();
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String str = null;

                        // The file is deleted and reopened, so each run starts from an empty file.
                        // Every output line is written with CRLF appended.
                        File file = new File(currentCmd.mLogPath);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                        currentCmd.mFos = new FileOutputStream(currentCmd.mLogPath);
                        while ((str = reader.readLine()) != null) {
                            str += "\r\n";
                            currentCmd.mFos.write(str.getBytes());
                        }
                        // This line is reached only when the output ends normally. Processes
                        // destroyed by clearCommands were already removed by mCmdList.clear().
                        mCmdList.remove(currentCmd);
                    } catch (Exception e) {
                        Log.d(TAG, "startRunCmdAndRecordLog excp " + ((currentCmd == null) ? "null cmd" : currentCmd.mCmd)
                                , e);
                    } finally {
                        // Runs on both success and exception, so the process is destroyed and the
                        // file stream closed even if exec or a write fails.
                        if (currentCmd != null && currentCmd.mProcess != null) {
                            currentCmd.mProcess.destroy();
                        }
                        if (currentCmd != null && currentCmd.mFos != null) {
                            try {
                                currentCmd.mFos.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        };
        Thread thread = new Thread(runner);
        mCmdList.add(new CmdRecorder(cmd, thread, runner, null, path));
        thread.start();
    }


    /**
     * Handles the result of the FeedbackControl flow. OK carries the server id as "ID"; the other
     * extra values are "NONW" and "FAIL".
     */
    public FeedbackControl.FeedbackControlCallback mFbCb = new FeedbackControl.FeedbackControlCallback(){

        @Override
        public void Callback(int code, String resultStr) {
	     Log.d(TAG, "FeedbackControlCallback code:" + code + " result:" + resultStr);
	     Intent intent = new Intent("com.telledex.fb.upload.finish");
	     if(code == FeedbackControl.CODE_OK){
	         intent.putExtra("CODE", "OK");
	         intent.putExtra("ID", resultStr);
	     } else if(code == FeedbackControl.CODE_NO_NETWORK){
	         intent.putExtra("CODE", "NONW");
	     } else{
	         intent.putExtra("CODE", "FAIL");
	     }

	     // When the result is CODE_NO_NETWORK, the files under /data/fblog are left in place. For
	     // every other result, removeAllFiles() is called on FB_LOG_PATH.
	     if(code != FeedbackControl.CODE_NO_NETWORK)
		     removeAllFiles();

	     Log.d(TAG, "send out the com.telledex.fb.upload.finish");
	     App.getContext().sendBroadcast(intent);			
        }
    };


   /**
    * Used by the FeedBackUploader flow. It sends the same action as mFbCb, but with the extras
    * "res" (boolean) and "message" instead of "CODE"/"ID".
    */
   public FeedBackUploader.Callback mFbUpCallback = new FeedBackUploader.Callback(){

        @Override
        public void onCallback(boolean success, String message) {
	     Intent intent = new Intent("com.telledex.fb.upload.finish");
	     intent.putExtra("res", success);
	     intent.putExtra("message", message);
	     Log.d(TAG, "send out the com.telledex.fb.upload.finish");
	     App.getContext().sendBroadcast(intent);			
        }
    };

    /**
     * Runs on a new thread because buildAllLogs reads files from disk and postGzipFeedback is
     * given the whole result.
     */
    public void finshPingBack(final boolean netValid){

	new Thread(new Runnable(){
		public void run(){
			Log.d(TAG, "stopFeedback " + netValid);
			FeedbackInfo fi = new FeedbackInfo();
			fi.setEntryClass("landerel");
			fi.setFbClass(App.getContext().getString(R.string.landerel_fb_class_type));
			fi.setCountry("china");
			// The logs are read while the recording commands are still running. clearCommands then
			// stops them, so the output appended up to that moment is included.
			fi.setFbApplog(FeedBackCollector.this.buildAllLogs());
			clearCommands();
			// Without network, nothing is posted. The callback is called directly with
			// CODE_NO_NETWORK, which broadcasts "NONW" and keeps the log files.
			if(netValid){
			    Log.d(TAG, "FeedbackControl.postGzipFeedback");
			    FeedbackControl.postGzipFeedback(fi, mFbCb);
			}else {
			    Log.d(TAG, "cannt ping, and CODE_NO_NETWORK");
			    mFbCb.Callback(FeedbackControl.CODE_NO_NETWORK, null);
			}
		}
	}).start();
    }


    /**
     * Any earlier recording is stopped first. "logcat -v time" streams until clearCommands
     * destroys it, while arp and dmesg exit on their own after printing.
     */
    public  void startPingBack(){
        clearCommands();
        startRunCmdAndRecordLog("logcat -v time", LOGCAT_PATH);
        startRunCmdAndRecordLog("busybox arp -a", ARP_PATH);
        startRunCmdAndRecordLog("dmesg", DMESG_PATH);
    }

    /**
     * Only the recorders still listed are stopped. mRunner is set to null before destroy, so a
     * runner that has not yet called exec will see null and quit.
     */
    private void clearCommands() {
        Iterator<CmdRecorder> iterator = mCmdList.iterator();
        while (iterator.hasNext()) {
            CmdRecorder cmdr = iterator.next();
            cmdr.mRunner = null;
            if (cmdr.mProcess != null) {
                cmdr.mProcess.destroy();
            }
        }
        mCmdList.clear();
    }

    /**
     * Joins the log files into fixed sections in a fixed order, each closed by a line of '='
     * characters. Only the logcat section is trimmed, through getLogcatLog.
     */
    private String buildAllLogs() {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n=============>>>>>>>>>>>   DUMPSATE   <<<<<<<<<<=============\r\n");
        sb.append(FileUtils.readNodeContent(DUMPSTATE_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>   ALL LOGCAT   <<<<<<<<<<============\r\n");
        sb.append(getLogcatLog(LOGCAT_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>     SYS      <<<<<<<<<<============\r\n");
        sb.append(FileUtils.readNodeContent(SYS_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>     DMESG      <<<<<<<<<<============\r\n");
        sb.append(FileUtils.readNodeContent(DMESG_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>     ARP TABLE      <<<<<<<<<<============\r\n");
        sb.append(FileUtils.readNodeContent(ARP_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>     PUMA LOG      <<<<<<<<<<============\r\n");
        sb.append(FileUtils.readNodeContent(PUMA_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>     MD5SUM LOG      <<<<<<<<<<============\r\n");
        sb.append(FileUtils.readNodeContent(MD5SUM_PATH));
        sb.append("\r\n=======================================================================\r\n");

        sb.append("\r\n============>>>>>>>>>>>     LOW MEM NODE      <<<<<<<<<<============\r\n");
        sb.append(FileUtils.readNodeContent(LOW_MEM_TASK_PATH));
        sb.append("\r\n=======================================================================\r\n");
        // The WIFI section is added only when the hardware version from LandeRelFeatureUtils is
        // above 3.
        if(LandeRelFeatureUtils.getInstance().getHardwareVersion() > 3){
            sb.append("\r\n============>>>>>>>>>>>     WIFI      <<<<<<<<<<============\r\n");
            sb.append(FileUtils.readNodeContent(WIFI_PATH));
            sb.append("\r\n=======================================================================\r\n");
        }
        return sb.toString();
    }

    // Counts the lines first, then keeps only the last 50000 of them.
    private String getLogcatLog(String path) {
        String content = null;

        FileReader fr = null;
        BufferedReader br = null;

        // Two passes over the file: the first only counts lines in lineCount, and the second
        // copies them into logContent.
        int lineCount = 0;
        int curLine = 0;
        StringBuffer logContent = new StringBuffer();
        try {

            content = "";
            fr = new FileReader(path);
            br = new BufferedReader(fr);
            while ((content = br.readLine()) != null) {
                lineCount++;
            }
        } catch (Exception e) {
            Log.d(TAG, "getLogcatLog excp! ", e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        // If the first pass failed, lineCount is still 0. The test below then keeps every line
        // that this second pass manages to read.
        try {
            fr = null;
            br = null;
            content = "";

            fr = new FileReader(path);
            br = new BufferedReader(fr);

            while ((content = br.readLine()) != null) {
                curLine++;
                if (lineCount < 50000 || curLine > (lineCount - 50000)) {
                    logContent.append(content).append("\r\n");
                }
            }

            return logContent.toString();
        } catch (Exception e) {
            Log.d(TAG, "getLogcatLog excp!!! ", e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return logContent.toString();
    }


    /**
     * The payload of one upload. id names the stash files and the form field, and feedbackLog is
     * the text to gzip. feedbackLog is null when a stashed upload is being restored.
     */
    static class FeedbackLog {
        String feedbackLog;
        String id;
    }

    /**
     * Runs one blocking upload with retries on the caller's thread. It reports through mCallback
     * at most once and writes the retry bookkeeping to FB_STASH_SAVE_PATH.
     */
    static class FeedBackUploader {

        public static interface Callback {
            public void onCallback(boolean success, String message);
        }

        /**
         * Guards mCallback, because stopCallBack is called from another thread while submitMessage
         * is running.
         */
        private Object mLock = new Object();

        private FeedbackLog mLog;
        private Callback mCallback;

        /**
         * retryCount is the maximum number of loop passes in submitMessage. success stops the loop
         * early once the server accepts the upload.
         */
        private int retryCount = 5;
        private boolean success = false;

        /**
         * The number of earlier failed attempts, read from the save file on restore. It is 0 for a
         * fresh upload.
         */
        private int mTimes = 0;


        public FeedBackUploader(FeedbackLog log, Callback callback) {
            mLog = log;
            mCallback = callback;
        }

        
        /**
         * Used by restoreFeedBack with a null callback, so a restored upload sends no broadcast.
         */
        FeedBackUploader(FeedbackLog log, Callback callback, int time) {
            mLog = log;
            mCallback = callback;
            mTimes = time;
        }

        /**
         * After this call, no later result of this upload reaches the callback. The upload itself
         * keeps running.
         */
        public void stopCallBack() {
            synchronized (mLock) {
                mCallback = null;
            }
        }

        /**
         * If the stash file "<id>.zip" already exists, it is reused and not rebuilt. This is how a
         * restored upload, whose feedbackLog is null, finds its payload.
         */
        public void submitMessage() {

	     // If something that is not a directory is at this path, it is deleted, so mkdirs can
	     // create the directory.
	     File dir = new File(FB_STASH_PATH);
	     if(!dir.isDirectory())
		 dir.delete();
	     if(!dir.exists())
		 dir.mkdirs();

	     File file = new File(FB_STASH_PATH, mLog.id + ".zip");
	     String path = file.getAbsolutePath();

	     if (!file.exists()) {
	     	if(!TextUtils.isEmpty(mLog.feedbackLog)){
		    try {
		        // The gzip is written to "<path>.tmp" and renamed only after it closes. A failed
		        // write therefore never leaves a partial file under the name checked below.
		        FileOutputStream fos = new FileOutputStream(new File(path + ".tmp"));
			 OutputStream out = new GZIPOutputStream(fos);
			 BufferedWriter bw = new BufferedWriter(
	                 new OutputStreamWriter(out));
		        bw.write(mLog.feedbackLog);
			 bw.flush();
			 out.close();
			 bw.close();

		        (new File(path + ".tmp")).renameTo(new File(path));
		    } catch (Exception e){
		        Log.d(TAG, "zip excp", e);
		        submitCallBack(false, "zip excp");
		        processStash(success);
		        return;
		    }
	     	} 
	     }
	     // This is reached when there was no text to compress and no earlier stash file. It counts
	     // as a failed attempt, so processStash(false) increases the retry count.
	     if (!file.exists()) {
	         submitCallBack(false, "no file upload");
	         processStash(success);
            return;				
	     }

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(30L, TimeUnit.SECONDS);
            client.setReadTimeout(30L, TimeUnit.SECONDS);
			
            // Up to 5 passes. A pass without network still counts: it reports "no net" and sleeps
            // 10 seconds, so a device that stays offline spends about 50 seconds here.
            for (int i = 0; i < retryCount && !success; i++) {
                if (NetProfile.isAvaliable()) {
                    try {
                        Log.d(TAG, "submit url: " + FEED_BACK_URL);
                        RequestBody fileBody = RequestBody.create(
                        MediaType.parse("application/gzip"), file);
                        // Multipart form with the field "id" and the gzip file under "logFiles",
                        // named "<id>.zip" and sent as application/gzip.
                        RequestBody requestBody = new MultipartBuilder()
                        .addFormDataPart("id", mLog.id)
                        .addFormDataPart("logFiles", mLog.id + ".zip", fileBody)
                        .build();

                        Request request = new Request.Builder()
                        .url(FEED_BACK_URL).post(requestBody).build();
                        Response response = client.newCall(request).execute();
                        if (response.isSuccessful()) {
                            String responseString = response.body().string();
                            Log.d(TAG, "feedback response: " + responseString);
                            // Only a body that parses with "success": true ends the loop. An HTTP
                            // error or an exception keeps success false and moves to the next
                            // pass.
                            success = processPostRsp(responseString);
                        } else {
                            submitCallBack(false, "response code error " + response.code());
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "submitMessage excp, ", e);
                        submitCallBack(false, "net error");
                    }
                } else {
                    submitCallBack(false, "no net");
                    SystemClock.sleep(10000);
                }
            }
            // Calls processStash with the final outcome: success deletes the stash files, and
            // failure records one more attempt.
            processStash(success);
        }

        /**
         * On success, both the gzip stash and the attempt-count file for this id are deleted. On
         * failure, the count is raised, or the upload is dropped once the limit is passed.
         */
        private void processStash(boolean success){
	     if(success){
		 File file = new File(FB_STASH_PATH, mLog.id + ".zip");
		 if(file.exists())
		     file.delete();
		 file = new File(FB_STASH_SAVE_PATH, mLog.id);
		 if(file.exists())
		     file.delete();
	     }
	     else{
	         File file = new File(FB_STASH_SAVE_PATH);
		 if(!file.isDirectory())
		     file.delete();
		 if(!file.exists())
		     file.mkdirs();

		 // Example: a fresh upload that fails writes "1". A restored upload read as 10 that fails
		 // again gives 11, which is above 10, so both files are deleted through the success
		 // branch.
		 int times = mTimes + 1;
		 if(times > 10){
		     processStash(true);
		 }
		 else{
		     FileUtils.str2File(FB_STASH_SAVE_PATH + File.separator + mLog.id, String.valueOf(times));
		 }
	    }
        }

        /**
         * A missing or non-boolean "success" throws, which reports "exception" and returns false.
         * The message is taken from "errorInfo" only when that object is present.
         */
        private boolean processPostRsp(String rsp) {
            boolean successFlag = false;
            String message = null;
            try {
                JSONObject jsonObject = new JSONObject(rsp);
                successFlag = jsonObject.getBoolean("success");
                JSONObject errorInfo = jsonObject.optJSONObject("errorInfo");
                if (errorInfo != null) {
                    message = errorInfo.getString("message");
                }
                submitCallBack(successFlag, message);
            } catch (Exception e) {
                Log.d(TAG, "processPostRsp excp", e);
                submitCallBack(false, "exception");
            }
            return successFlag;
        }

        /**
         * Clearing mCallback after the first call means only the first outcome is reported. Later
         * retries in the same submitMessage send no broadcast.
         */
        private void submitCallBack(boolean success, String message) {
            synchronized (mLock) {
                if (mCallback != null)
                    mCallback.onCallback(success, message);
                mCallback = null;
            }

        }

    }


    /**
     * Starts the recording that finshPingBack(String) later stops and collects.
     */
    public void startPingBack(String id) {
        LogCatRecorder.startRecordLogcat("feedback_logcat");
    }

    /**
     * On a new thread, this stops the logcat recording, joins every file from /data/fblog and from
     * the LogCatRecorder log directory, and uploads the result under the given id.
     */
    public void finshPingBack(final String id) {

        new Thread(
                new Runnable() {
                    public void run() {
                        LogCatRecorder.stopRecordLogcat("feedback_logcat", true, true);
                        StringBuilder sb = new StringBuilder();
                        sb.append(collectFolderLogs(FB_LOG_PATH));
                        sb.append(collectFolderLogs(LogCatRecorder.getLogDir()));
                        FeedbackLog fl = new FeedbackLog();
                        fl.id = id;
                        fl.feedbackLog = sb.toString();
                        // The uploader is stored in mFeedBackUploader only while submitMessage
                        // runs, so stopCallBack can reach it. It is set back to null when the
                        // upload ends.
                        mFeedBackUploader = new FeedBackUploader(fl, mFbUpCallback);
                        mFeedBackUploader.submitMessage();
                        mFeedBackUploader = null;
                    }
                }).start();
    }

    /**
     * The id argument is only logged. Whichever upload is current is silenced, and if none is
     * running nothing happens.
     */
    public void stopCallBack(String id) {
        FeedBackUploader fb = mFeedBackUploader;
        Log.d(TAG, "stopCallBack " + id);
        if (fb != null) {
            Log.d(TAG, "stopCallBack "+ fb.mLog.id);
            fb.stopCallBack();
        }
    }

    /**
     * Passes FB_LOG_PATH to FileUtils.initFolder. mFbCb calls this after every result except no
     * network.
     */
    public static void removeAllFiles() {
        FileUtils.initFolder(FB_LOG_PATH);
    }
    
    /**
     * Does nothing if a restore is already running, if the save directory does not exist, or if it
     * is empty.
     */
    public void restoreFeedBack(){

        if(mRestoreThread == null){
	     File dir = new File(FB_STASH_SAVE_PATH);
	     if (!(dir.exists() && dir.isDirectory())){
		 return;
	     }

	     // The file list is taken once before the thread starts. Files written during the restore
	     // are picked up by a later call.
	     final File [] files = dir.listFiles();
	     if(files == null || files.length <= 0){
	         Log.d(TAG, "no feed bac");
		 return;
	     }

	     mRestoreThread = new Thread(new Runnable(){
		    public void run(){

		        for(File file : files){
			     try{
			        String str = FileUtils.File2Str(file.getAbsolutePath());
				 // The save file must hold only a decimal integer. Anything else throws and falls
				 // into the catch below.
				 int times = Integer.valueOf(str) ;
				 
			        FeedbackLog log = new FeedbackLog();
			        log.id = file.getName();

			        Log.d(TAG, "restoreFeedBack " + log.id + ", times " + times);
			        (new FeedBackUploader(log, null, times)).submitMessage();
			     }catch(Exception e){
				 // A save file that cannot be restored is deleted together with its gzip stash, so
				 // it is not tried again.
				 file.delete();
				 File file2 = new File(FB_STASH_PATH, file.getName() + ".zip");
				 if(file2.exists())
				     file2.delete();
			     }
			}
                    // Cleared after every file has been processed, which lets the next
                    // restoreFeedBack call start a new pass.
                    mRestoreThread = null;
                }
	    });
	     mRestoreThread.start();
         }
    }	


    /**
     * Reads each regular file directly in path, placing a FILE_HEAD/FILE_TAIL header line before
     * it. Subdirectories are only logged. A missing or empty folder gives an empty builder.
     */
    private StringBuilder collectFolderLogs(String path) {
        StringBuilder sb = new StringBuilder();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    String locate = file.getAbsolutePath();
                    Log.d(TAG, "collectFolderLogs -> " + locate);
                    // Each file's text is followed by CRLF, so the next header starts on its own
                    // line.
                    sb.append(FILE_HEAD).append(locate).append(FILE_TAIL).append(
                            FileUtils.readNodeContent(locate)).append("\r\n");
                } else {
                    Log.d(TAG, file + " dir ");
                }
            }
        } else {
            Log.d(TAG, path + " empty");
        }
        return sb;
    }

    /**
     * Copies the regular files of each existing directory into "<dest>.tmp" and then renames that
     * folder to dest. Directories that are missing or are not directories are skipped.
     */
    private void collectFolderLogs(List<File> dirs, String dest) {
        String tmpPath = dest + ".tmp";
        FileUtils.initFolder(tmpPath);
        for (File dir : dirs) {
            if (dir.exists() && dir.isDirectory()) {
                String dirName = dir.getName();
                File[] files = dir.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        String locate = file.getAbsolutePath();
                        // The parent directory name is prefixed to avoid name clashes. Example:
                        // "a.txt" in directory "anr" becomes "anr_a.txt".
                        String dest2 = dirName + "_" + file.getName();
                        Log.d(TAG, "copy " + locate + " - > " + dest2);
                        FileUtils.copyFiles(locate, tmpPath, dest2);
                    } else {
                        Log.d(TAG, file + " dir ");
                    }
                }
            }
        }

        (new File(tmpPath)).renameTo(new File(dest));
    }

}
