/*
 * Extends Tinker's default patch reporter. Its failure callbacks record an error code and a
 * readable message in two instance fields, and onPatchResult reports them to QYPatchManager.
 * Tinker must call a failure callback before onPatchResult for that failure to be reported with
 * its own code. A successful result always reports 0. Service start and result are also forwarded
 * to UpgradePatchRetry so it can track the patch attempt.
 */
package com.velreren.qyhotfix.reporter;

import android.content.Context;
import android.content.Intent;

import com.velreren.qyhotfix.patchmanager.QYPatchManager;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class QYPatchReporter extends DefaultPatchReporter {

    /**
     * patch成功
     */
    private static final int PATCH_SUCCESS = 0;

    /**
     * patch未知失败
     */
    private static final int PATCH_FAIL_UNKNOWN = 1;

    /**
     * patch优化失败
     */
    private static final int PATCH_FAIL_DEXOPT = 2;

    /**
     * patch异常
     */
    private static final int PATCH_FAIL_EXCEPTION = 3;


    /**
     * patch信息损坏
     */
    private static final int PATCH_FAIL_INFO = 4;

    /**
     * patch包校验
     */
    private static final int PATCH_FAIL_PACKAGE = 5;

    /**
     * patch补丁zip解压
     */
    private static final int PATCH_FAIL_EXTRACT = 6;


    /**
     * patch版本检测
     */
    private static final int PATCH_FAIL_VERSION = 7;


    /**
     * Starts as PATCH_FAIL_UNKNOWN (1) and is never reset. A failed result with no specific
     * callback on a fresh instance reports 1. After an earlier failure on this instance, it
     * reports that earlier code instead.
     */
    private int mErrorCode = PATCH_FAIL_UNKNOWN;

    /**
     * Each failure callback replaces the whole message with plain assignment rather than appending
     * to it. Only the most recent failure's details are kept. The message is passed to
     * onPatchReport as it stands on success too.
     */
    private String mErrMsg = "";

    public QYPatchReporter(Context context) {
        super(context);
    }

    @Override
    public void onPatchServiceStart(Intent intent) {
        super.onPatchServiceStart(intent);
        // Lets the upgrade-retry helper note the patch intent at service start; it pairs with
        // onPatchServiceResult in onPatchResult.
        UpgradePatchRetry.getInstance(context).onPatchServiceStart(intent);
    }

    @Override
    public void onPatchResult(File patchFile, boolean success, long cost, boolean isUpgradePatch){
        super.onPatchResult(patchFile, success, cost, isUpgradePatch);
        UpgradePatchRetry.getInstance(context).onPatchServiceResult();
        // For example, onPatchDexOptFail followed by onPatchResult(success=false) reports code 2
        // with the dexopt message. onPatchResult(success=true) reports 0.
        int errorCode = PATCH_SUCCESS;
        if(!success){
            errorCode = mErrorCode;
        }
        QYPatchManager.onPatchReport(errorCode,cost,mErrMsg);
    }

    @Override
    public void onPatchDexOptFail(File patchFile, File dexFile, String dexDiff, String message, Throwable throwable, boolean isUpgradePatch) {
        super.onPatchDexOptFail(patchFile, dexFile, dexDiff, message, throwable, isUpgradePatch);
        mErrorCode = PATCH_FAIL_DEXOPT;
        // Builds a message such as "patchFile:<name>\ndexName:<message>\nstacktrace:<trace>". The
        // dexName field holds the message argument, not the dexFile name.
        mErrMsg = "patchFile:"+patchFile.getName()+"\n";
        mErrMsg += "dexName:"+message+"\n";
        mErrMsg += "stacktrace:"+getErrorTrace(throwable);
    }

    @Override
    public void onPatchException(File patchFile, Throwable throwable, boolean isUpgradePatch){
        super.onPatchException(patchFile,throwable,isUpgradePatch);
        mErrorCode = PATCH_FAIL_EXCEPTION;
        mErrMsg = "patchFile:"+patchFile.getName()+"\n";
        mErrMsg += "stacktrace:"+getErrorTrace(throwable)+"\n";
    }

    @Override
    public void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion, boolean isUpgradePatch)  {
        super.onPatchInfoCorrupted(patchFile,oldVersion,newVersion,isUpgradePatch);
        mErrorCode = PATCH_FAIL_INFO;
        // Both version strings are copied in as given, so a null version appears as the text
        // "null".
        mErrMsg = "patchFile:"+patchFile.getName()+"\n";
        mErrMsg += "oldVersion:"+oldVersion+"\n";
        mErrMsg += "newVersion:"+newVersion+"\n";
    }



    @Override
    public void onPatchPackageCheckFail(File patchFile, boolean isUpgradePatch, int errorCode){
        super.onPatchPackageCheckFail(patchFile,isUpgradePatch,errorCode);
        mErrorCode = PATCH_FAIL_PACKAGE;
        mErrMsg = "patchFile:"+patchFile.getName()+"\n";
        mErrMsg += "errorCode:"+errorCode+"\n";
    }

    @Override
    public void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType, boolean isUpgradePatch){
        super.onPatchTypeExtractFail(patchFile, extractTo, filename, fileType, isUpgradePatch);
        mErrorCode = PATCH_FAIL_EXTRACT;
        // Only the name of extractTo is recorded, not its full path.
        mErrMsg = "patchFile:"+patchFile.getName()+"\n";
        mErrMsg += "extractTo:"+extractTo.getName()+"\n";
        mErrMsg += "fileName:"+filename+"\n";
        mErrMsg += "fileType:"+fileType+"\n";
    }

    @Override
    public void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion, boolean isUpgradePatch) {
        super.onPatchVersionCheckFail(patchFile,oldPatchInfo,patchFileVersion,isUpgradePatch);
        mErrorCode = PATCH_FAIL_VERSION;
        mErrMsg = "patchFile:"+patchFile.getName()+"\n";
        mErrMsg += "patchVersion:"+patchFileVersion+"\n";
    }

    /**
     * Get readable error trace info.
     */
    private String getErrorTrace(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Writes the full trace, including causes, into the in-memory writer. Closing the
        // PrintWriter flushes it before toString reads the text.
        e.printStackTrace(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }
}
