/*
 * Loads statistics probes from each plugin folder under /system/lib/statistics, giving every
 * plugin its own writable folder under the app files dir. Each probe is initialized, stored by
 * name and reported to the listener, and once all folders are tried every stored probe is enabled
 * on the dock. destory disables and drops them, and getProbe and iterator read the same map.
 */
package com.telledex.behaviorstat;

import android.content.Context;
import android.util.Log;

import com.landerel.behaviorstat.core.StatisticsDock;
import com.landerel.behaviorstat.core.StatisticsProbe;
import com.telledex.tvguotools.plugin.FolderPlugin;
import com.telledex.tvguotools.plugin.FolderPluginLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class LocalProbeLoader implements ProbeLoader {
	private static final String TAG = "LocalProbeLoader";
	private static final String PLUGIN_PATH = "/system/lib/statistics";
	private static final String ADDITION_PATH = "statistics";
	private static final String API_VERSION = "1.0.0.0";
	private FolderPluginLoader<StatisticsProbe> mPluginLoader = new FolderPluginLoader<StatisticsProbe>();
	/**
	 * Keyed by probe name, so a later probe with the same name replaces the earlier one, which is
	 * then neither enabled nor disabled here.
	 */
	private HashMap<String, StatisticsProbe> mProbes = new HashMap<String, StatisticsProbe>();
	
	private ProbeLoader.ProbeLoadListener mListener;
	
	@Override
	public void initialize(Context context, StatisticsDock dock, ProbeLoader.ProbeLoadListener listener) {
		Log.d(TAG,"initialize");
		mListener = listener;
		
		File baseDir = new File(PLUGIN_PATH);
		// Without the system folder, the listener is stored but no probe is loaded.
		if(!baseDir.isDirectory()) {
			Log.d(TAG, "plugins dir not found");
			return ;
		}
		
		File additionalDir = new File(context.getFilesDir(), ADDITION_PATH);
		if(!additionalDir.isDirectory()) {
			// A plain file at this path is deleted first so that mkdirs can create the folder.
			additionalDir.delete();
		}
		if(!additionalDir.exists()) {
			additionalDir.mkdirs();
		}
		
		File[] plugins = baseDir.listFiles();
		if(plugins != null) {
			for(File p : plugins) {
				if(p.isDirectory()) {
					Log.d(TAG, "try load plugin: " + p.getName());
					File tmp = new File(additionalDir, p.getName());
					if(!tmp.isDirectory()) {
						tmp.delete();
					}
					if(!tmp.exists()) {
						tmp.mkdirs();
					}
					try {
						FolderPlugin<StatisticsProbe> fp = mPluginLoader.loadPlugin(context, API_VERSION, p.getAbsolutePath(), tmp.getAbsolutePath(), true);
						fp.getEntry().init(context.getApplicationContext(), fp.getDirsPath());
						mProbes.put(fp.getEntry().getName(), fp.getEntry());
						mListener.onProbeLoaded(fp.getEntry());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Enabling waits until every folder has been tried, so each probe is initialized and
		// reported before any probe is enabled.
		for(StatisticsProbe p : mProbes.values()) {
			p.enable(dock);
		}
	}

	@Override
	public void destory() {
		for(StatisticsProbe p : mProbes.values()) {
			p.disable();
		}
		mProbes.clear();
	}

	@Override
	public StatisticsProbe getProbe(String name) {
		return mProbes.get(name);
	}

	@Override
	public Iterator<StatisticsProbe> iterator() {
		return mProbes.values().iterator();
	}

}
