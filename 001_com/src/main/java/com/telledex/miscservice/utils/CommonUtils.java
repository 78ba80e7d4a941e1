/*
 * Holds static helpers and constants used across the service: server hosts, API paths and system
 * property keys. It also reads device facts from system properties and LanderelPal, caching the
 * file directory and the 69 code after their first read. The remaining helpers turn a list into a
 * map by calling a reflected key method, and pause a retry loop for longer when an exception has
 * no printable trace.
 */
package com.telledex.miscservice.utils;

import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  CommonUtils {
    /**
     * Resolved once at class initialization, so later changes to the domain configuration are not
     * seen by these fields.
     */
    public static final String LANDEREL_HOST = DomainConfig.getInstance()
            .getDomain(HostUtils.getLandeRelHostAfterReplaced());
    public static final String LANDEREL_COMMON_HOST = DomainConfig.getInstance()
            .getDomain(HostUtils.getLandeRelApiHostAfterReplaced());

    public static final String LANDEREL_GROUP_CODE = "00056";
    public static final String LANDEREL_TESTMODE_GROUP_CODE = "00226";    
    public static final String LANDEREL_CODE_PLAYER = "00064";

    private static final String TAG = "Misc-CommonUtils";

    public static String getTag(String logTag) {
        return "Misc-" + logTag;
    }
    
    public static final String PKGNAME = "Misc-";
    private static String LOCAL_FILE_PATH;

    public static final String CONFIG_PATH = "/tvg/runTaskCnf";

    public static final String STATUS_PATH = "/common/o/device/statusUpdate";
    
    public static final String BGC_PATH = "/tvg/cnf";
    public static final String TIME_PATH = "/tvg/sysTime";
    
    public static final String DEVICE_GOME = "6970286910208";

    public static final String MODEM_PATH = "/ccs/o/config";
    
    public static final String WILDCARD_PATH = "/tvg/wildcardCnf";
    public static final String PROP_PCBA = "sys.device.pcba";
    public static final String PROP_CODE69 = "ubootenv.var.code69";
    public static final String PROP_DREAM_FOLDER = "persist.sys.screen.folder";
    
    public static String getMiscDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "miscservice";
    }

    public static String getFileDir() {
        // Cached after the first call, so later calls skip the context lookup.
        if (TextUtils.isEmpty(LOCAL_FILE_PATH)) {
            LOCAL_FILE_PATH = ContextUtil.getContext().getFilesDir().getAbsolutePath();
        }
        return LOCAL_FILE_PATH;
    }

    public static String getRetailer() {
        // Yields "1" only when the property is exactly "1". Any other value, including the "0"
        // default for a missing property, yields "0".
        String gomeRetailer = SystemProperties.get("persist.sys.gome.status", "0");
        String result;
        if ("1".equals(gomeRetailer)) {
            result = "1";
        } else {
            result = "0";
        }
        return result;
    }
		
	private static String code69 = null;

    public static String get69Code(){
        // The "0" default is non-empty, so after the first call the property is never read again.
        if(TextUtils.isEmpty(code69)){
            code69 = SystemProperties.get(PROP_CODE69,"0") ;
        }
        return code69;        
    }
    
    public static boolean vipDevice(){
        return ( "6970286910086".equals(get69Code()) || "6970286910277".equals(get69Code()));
    }
    
    /**
     * Maps the audio capability string by literal substrings. With "AC-3,Dobly_Digital+" both
     * match, giving "3". With only the second substring the result is "2", with only "AC-3" it is
     * "1", and with neither it is "0".
     */
    public static String getDolbyStatus() {
        String status = LanderelPal.getInstance().getAudCap();
        Boolean Dolby = status.contains("AC-3");
        Boolean DolbyPlus = status.contains("Dobly_Digital+");
        String state = "0";
        if (DolbyPlus&&Dolby) {
            state = "3";//全部支持
            }else if(DolbyPlus){
            state = "2";//部分支持+
            }else if(Dolby){
            state = "1";//部分支持
            }else{
            state = "0";//不支持
            }
        return state;
    }

    /**
     * Calls maperMethod with no arguments on each element and uses the result as that element's
     * key. On duplicate keys the later element wins. A null list, or any exception during
     * reflection, returns null rather than a partial map.
     */
    public static <K, V> Map<K, V> list2Map(List<V> lst, Method maperMethod) {
        Map<K, V> retMap = null;
        if (lst == null) {
            return null;
        }
        try {
            retMap = new HashMap<K, V>();
            // Allows non-public key methods to be invoked.
            maperMethod.setAccessible(true);
            K key = null;
            for (V v : lst) {
                key = (K) maperMethod.invoke(v);
                retMap.put(key, v);
            }
        } catch (Exception ex) {
            Log.d(TAG, "list2Map excp", ex);
            retMap = null;
        }
        return retMap;
    }

    /**
     * Log.getStackTraceString returns an empty string for a null exception and for
     * UnknownHostException chains. A non-null exception with an empty trace therefore sleeps 2005
     * ms, and everything else sleeps 100 ms. The trace string is returned for logging by the
     * caller.
     */
    public static String sleepOnDemand(Exception ex) {
        String trace = Log.getStackTraceString(ex);
        if (ex != null && TextUtils.isEmpty(trace)) {
            SystemClock.sleep(2005);
        } else {
            SystemClock.sleep(100);
        }
        return trace;
    }

}
