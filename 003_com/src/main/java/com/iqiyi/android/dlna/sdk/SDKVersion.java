/*
 * Holds a fixed SDK build tag string and returns it through one static getter.
 */
package com.iqiyi.android.dlna.sdk;

public class SDKVersion {
	// YYYY-MM-DD-XX[CHANGE NOTICE]
		private static String version = "2018-08-30-01[CMD_ID]";
		public static String getSDKVersion() {
			return version;
		}
}
