/*
 * Keeps static settings for loading a player plugin from a debug directory. The static block runs
 * init() once at class load and logs the result. init() sets the flag off and the directory to
 * null, so getDebugPluginPath returns null until something else assigns sDebugPluginDir.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.core.util.PLog;

import java.io.File;

public class LandeRelPlayerPluginDebugHelper {
	private static final String TAG = "LandeRelPlayerPluginDebugHelper";

	private static final String PLUGIN_FOLDER = "landerel_player_plugin_debug";

	private static boolean sUseDebugPlugin;
	private static File sDebugPluginDir;
	
	static {
		init();
		PLog.d(TAG, "use debug plugin: " + sUseDebugPlugin + ", path: " + (sDebugPluginDir != null ? sDebugPluginDir.getAbsolutePath() : "null"));
	}
	
	public static void init() {
		sUseDebugPlugin = false;
		sDebugPluginDir = null;
	}
	
	public static boolean useDebugPlugin() {
		return sUseDebugPlugin;
	}
	
	public static String getDebugPluginPath() {
		return sDebugPluginDir == null ? null : sDebugPluginDir.getAbsolutePath();
	}

}
