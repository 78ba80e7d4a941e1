// Stand-in for the renderer SDK's SystemProperties, which is not served: reads a system property
// through the platform's hidden android.os.SystemProperties, the default where it can't.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.lang.reflect.Method;

public class SystemProperties {
	public static String get(String key, String def) {
		try {
			Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			return def;
		}
	}
}
