/*
 * Static helpers for update checks. They build OTAParams from a channel using a firmware version
 * and release type cached in static fields, map release types to server codes and format version
 * codes. They also keep a synchronized wait-upgrade flag and open the system installer for an APK.
 */
package com.telledex.content.ota;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.utils.CommonUtil;

import java.io.File;

public abstract class OTAUtils {

	private static final String TAG = "OTAUtils";
	/**
	 * Both fields are filled on first use and kept for the life of the process.
	 */
	private static String firmware; 
	private static String type; 
	private static boolean waitUpgrade = false;
 
	/**
	 * channel must not be null; an empty cached type falls back to stable.
	 */
	public static OTAParams getParams(OTADownloadHelper.OtaChannel channel) {
		getFirmware();
		getType();
 
		OTAParams params = new OTAParams(channel.device,channel.board);
		params.firmware = firmware;
		if (TextUtils.isEmpty(type)) {
			params.type = OTAParams.TYPE_STABLE;
		} else {
			params.type = type;
		}
		return params;
	}

	private static void getFirmware() {
		if (TextUtils.isEmpty(firmware)) {
			// Read only while empty, so later calls just log the cached value.
			firmware = String.valueOf(CommonUtil.getSoftwareVersion());
		}
		Log.d(TAG, "firmware: " + firmware);
	}

	private static void getType() {
		// An empty result leaves type empty, so it is asked for again on the next call.
		if (TextUtils.isEmpty(type)) {  
				type = CommonUtil.getOTADebug();
		}
	}

	public static String getVersionType(String type) {
		// develop -> 0, beta -> 1, anything else (stable) -> 2
		return "develop".equals(type) ? "0" : "beta".equals(type) ? "1" : "2";
	}
	
	/**
	 * Builds a dotted version from the last six digits, e.g. 401001 -> 4.1.0.1
	 * @param org version code
	 * @return dotted version, or null if org is shorter than six characters
	 */
	public static String makeVersion(String org) {
		int len = org.length();
		if (org.length() < 6) {
			return null;
		}
		
		String d = org.substring(len-1, len);
		if (!org.substring(len-2, len-1).equals("0")) {
			d = org.substring(len-2, len-1)+d;
		}
		String c = org.substring(len-3, len-2);
		String b = org.substring(len-4, len-3);
		if (!org.substring(len-5, len-4).equals("0")) {
			b = org.substring(len-5, len-4)+b;
		}
		String a = org.substring(len-6, len-5);

		return a+"."+b+"."+c+"."+d;

	}	
	
	/**
	 * Static synchronized, so the flag is guarded by the class lock for getter and setter alike.
	 */
	public static synchronized boolean isWaitUpgrade() {
		return waitUpgrade;
	}
	
	public static synchronized void setWaitUpgrade(boolean waitupgrade) {
		waitUpgrade = waitupgrade;
	}

    public static void installApk(Context context,String apkPath) {
        File mUpdateFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag is needed when context is not an Activity, as startActivity otherwise
        // throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(mUpdateFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
