/*
 * Wraps a native DRM runtime: it loads the JNI library, initializes and personalizes the engine,
 * processes service tokens, and turns protected HLS URLs into local proxy URLs. Static state ties
 * these steps together. DRMInitialize sets mLoadSuccess and remembers the Context. ProcessToken
 * retries initialization while the flag is false, and GetRealUrl returns an empty string until it
 * is true. The library is loaded from the directory given to setPath.
 */
package com.telledex.simpleplayer.util;

import android.content.Context;

import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.drm.Engine;
import com.intertrust.wasabi.media.PlaylistProxy;
import com.telledex.server.SimpleHttpServerProxy;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;

import java.net.URLDecoder;

public class DRMUtils {
    private static String TAG = "DRMUtils";
    private static PlaylistProxy mPlayerProxy = null;
    private static String mDirsPath = "";
    private static boolean mLoadSuccess = false;
    private static Context mContext;

    /**
     * The parameter shadows the static mContext; when it is null, the application context from
     * ContextUtil is used instead.
     */
    protected static void DRMInitialize(Context mContext) throws ErrorCodeException {
        PLog.d(TAG, "DRMInitialize");
        Context context = mContext;
        if (mContext == null) {
            context = ContextUtil.getContext();
        }
        // The runtime keeps its data in the app data directory, the parent of files/, where the
        // two storage files deleted below also live.
        String files_path = context.getFilesDir().getParent(); // app data directory, parent of files/
        try {
            DRMUtils.mContext = context;
            long init_time = System.currentTimeMillis();
            System.load(mDirsPath + "/libWasabiJni.so");
            com.intertrust.wasabi.Runtime.initialize(files_path);
            PLog.d(TAG, "initialize done in " + (System.currentTimeMillis() - init_time) + " ms path=" + files_path);
            Engine engine = new Engine();
            // Personalization is skipped when the engine already reports it done.
            if (!engine.isPersonalized()) {
                init_time = System.currentTimeMillis();
                engine.personalize(null);
                PLog.d(TAG,
                        "wasabi success personal in " + (System.currentTimeMillis() - init_time) + " ms");
            }
            engine.destroy();
            mLoadSuccess = true;
        } catch (ErrorCodeException e) {
            e.printStackTrace();
            PLog.d(TAG, e.toString());
            // When the error text contains -55003, both storage files are deleted and
            // personalization is retried once, and a failed retry is rethrown. Errors containing
            // -100626 are rethrown directly. Any other error is only logged and leaves
            // mLoadSuccess false.
            if (e.toString().contains("-55003")) {
                PLog.d(TAG, "contains -55003, need update wasabi db");
                CommonUtil.deleteFile(files_path + "/db0.ExpressPlay.storage");
                CommonUtil.deleteFile(files_path + "/LicenseStore.ExpressPlay.db");

                try {
                    Engine engine = new Engine();
                    if (!engine.isPersonalized()) {
                        long init_time = System.currentTimeMillis();
                        engine.personalize(null);
                        PLog.d(TAG, "wasabi success personal in "
                                + (System.currentTimeMillis() - init_time) + " ms");
                    }
                    engine.destroy();
                    mLoadSuccess = true;
                } catch (ErrorCodeException e1) {
                    e1.printStackTrace();
                    throw e1;
                }
            } else if(e.toString().contains("-100626")) {
                throw e;
            }
        } catch (Throwable ex) {
            PLog.d(TAG, "load WasabiJni library failed. error msg: " + ex.getMessage());
        }
    }

    public static void SetToken(String encodeUrl) throws ErrorCodeException {
        long init_time = System.currentTimeMillis();
        // The token is decoded with decodeUrl first. A failed token is only logged, but an
        // ErrorCodeException rethrown by initialization reaches the caller.
        String action_token = DRMUtils.decodeUrl(encodeUrl);
        if (ProcessToken(action_token)) {
            PLog.d(TAG, "processToken success personal in "
                    + (System.currentTimeMillis() - init_time) + " ms");
        } else {
            PLog.d(TAG, "processToken fail");
        }
    }

    private static boolean ProcessToken(String action_token) throws ErrorCodeException {
        PLog.d(TAG, "ProcessToken");
        if (!mLoadSuccess) {
            // Retries initialization with the Context remembered from the last attempt. If none
            // ran, that Context is null and ContextUtil supplies one.
            DRMInitialize(DRMUtils.mContext);
            if (!mLoadSuccess) {
                PLog.d(TAG, "not init success, return");
                return false;
            }
        }
        boolean ret = false;
        try {
            Engine engine = new Engine();
            // A license delivered during processing is stored by the listener. Errors from the
            // engine only make the result false.
            engine.addTransactionListener(new DRMExpressPlayTransactionListener());
            engine.processServiceToken(action_token);
            engine.destroy();
            ret = true;
        } catch (ErrorCodeException e1) {
            e1.printStackTrace();
        }

        return ret;
    }

    public static String GetRealUrl(String real_url) {
        PLog.d(TAG, "GetRealUrl");
        if (!mLoadSuccess) {
            PLog.d(TAG, "not init success, return");
            return "";
        }

        String result = null;
        try {
            // The playlist proxy is created and started on first use, then reused for every later
            // URL.
            if(mPlayerProxy == null) {
                PLog.d(TAG, "init PlaylistProxy");
                mPlayerProxy = new PlaylistProxy();
                mPlayerProxy.start();
            }
            result = mPlayerProxy.makeUrl(real_url, PlaylistProxy.MediaSourceType.HLS, new PlaylistProxy.MediaSourceParams());
        } catch (Exception e) {
            e.printStackTrace();
            PLog.d(TAG, "makeUrl fail");
        }
        // result is null when makeUrl fails, unlike the empty string returned before
        // initialization.
        PLog.d(TAG, "getRealUrl " + result);
        return result;
    }
    public static void Stop() {
        PLog.d(TAG, "Stop");
		// Only calls removeAllContent on the shared HTTP server proxy; the playlist proxy and
		// mLoadSuccess are left as they are.
		SimpleHttpServerProxy.getInstance().removeAllContent();
    }

    //==========================================================================
    // 本地url解码方式
    //==========================================================================
    public static String decodeUrl(String eUrl) {
        // The input is hexadecimal codes separated by "-". Each code is XORed with one of three
        // constants, picked by its distance from the end of the list modulo 3. The resulting
        // characters come out in reverse input order and are then URL-decoded. With "aa-bb", "bb"
        // uses the k=0 constant and comes first, then "aa" with the k=1 constant.
        String dUrl = "";
        String[] codes = eUrl.split("-");
        int length = codes.length;
        for (int i = length - 1; i >= 0; i--) {
            int code = Integer.parseInt(codes[length - i - 1], 16);//小端法
            dUrl = (char) getXORCode(code, i) + dUrl;
        }
        return URLDecoder.decode(dUrl);
    }

    private static int getXORCode(int i, int k) {
        int ret;
        // k counts down from length-1 to 0, so k % 3 is never negative and the default branch is
        // not reached from decodeUrl.
        switch (k % 3) {
        case 0:
            ret = i ^ 0x67;
            break;
        case 1:
            ret = i ^ 0x79;
            break;
        case 2:
            ret = i ^ 0x48;
            break;
        default:
            ret = i;
            break;
        }
        return ret;
    }

    public static void setPath(String dirs_path) {
        // Must be set before DRMInitialize, because System.load builds the library path from this
        // directory.
        DRMUtils.mDirsPath = dirs_path;
    }
}
