/*
 * Builds StatisticsRover instances by asking the communicator for a rover type's paths and class
 * name. It loads the class through a DexClassLoader that is cached per path string and shared by
 * all builders, then constructs it with the parameter types and values from setParams. The first
 * builder created in the process also deletes dex-cache folders whose source files are gone. Call
 * setType and setParams before build.
 */
package com.telledex.behaviorstat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landerel.behaviorstat.core.StatisticsRover;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public class RoverBuilder {
	private static final String TAG = "RoverBuilder";
	private static final String DEX_CACHE_DIR = "rover_dex_cache";
	

	private static final Object CLEAN_DIR_LOCK = new Object();
	private static boolean sDexCacheIsCleaned = false;
	
	private static HashMap<String, ClassLoader> sClassLoaders = new HashMap<String, ClassLoader>();
	private Context mContext;
	private StatisticsRover.Communicator mCommunicator;
	private String mRoverType;
	private Class<?>[] mRoverParamTypes;
	private Object[] mRoverParams;
	
	private static void cleanDexCache(Context context) {
		synchronized (CLEAN_DIR_LOCK) {
			if(sDexCacheIsCleaned) {
				return;
			}
			
			File dexCacheDir = context.getApplicationContext().getDir(DEX_CACHE_DIR, Context.MODE_PRIVATE);
			File[] caches = dexCacheDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.isDirectory()) {
						return true;
					}
					return false;
				}
			});
			
			Log.d(TAG,"cleanDexCache");
			
			if(caches != null) {
				for(File c : caches) {
					boolean needClean = false;
					String dexPaths[] = (c.getName().replace('@',File.separatorChar)).split("%");
					if(dexPaths == null || dexPaths.length <= 0) {
						needClean = true;
					} else {
						if(!needClean) {
							for(String p : dexPaths) {
								File dexFile = new File(p);
								if(!dexFile.exists()) {
									needClean = true;
									break;
								}
							}
						}
					}
					
					if(needClean) {
						cleanDirOrFile(c);
					}
				}
			}
			// Set after the scan so that later builders skip it.
			sDexCacheIsCleaned = true;
		}
	}
	
	/**
	 * Children are removed before the folder itself, because File.delete fails on a non-empty
	 * directory.
	 */
	private static void cleanDirOrFile(File file) {
		if(file == null || !file.exists()) {
			return ;
		}
		
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			if(children != null) {
				for (File c : children) {
					cleanDirOrFile(c);
				}
			}
		}
		
		if(file.delete()) {
			Log.d(TAG, file.getAbsolutePath() + " deleted");
		} else {
			Log.d(TAG, file.getAbsolutePath() + " delete failed");
		}
	}
	
	private static File getDexCacheDir(Context context, String dexFiles) {
		String s = dexFiles.replace(File.separatorChar, '@');
		s = s.replace(File.pathSeparatorChar, '%');
		
		File dexCacheDir = context.getDir(DEX_CACHE_DIR, Context.MODE_PRIVATE);
		File pluginDexCacheDir = new File(dexCacheDir, s);
		if(!pluginDexCacheDir.isDirectory()) {
			pluginDexCacheDir.delete();
		}
		if(!pluginDexCacheDir.exists()) {
			pluginDexCacheDir.mkdirs();
		}
		
		return pluginDexCacheDir;
	}
	
	public RoverBuilder(Context context, StatisticsRover.Communicator comm) {
		mContext = context;
		mCommunicator = comm;
		mRoverType = null;
		// mRoverParamTypes stays null until setParams is called; getConstructor treats null as no
		// parameters, so the default uses a no-argument constructor.
		mRoverParams = new Object[]{};
		cleanDexCache(mContext);
	}
	
	public RoverBuilder setType(String type) {
		mRoverType = type;
		return this;
	}
	
	public RoverBuilder setParams(Class<?>[] pTypes, Object... params) {
		mRoverParamTypes = pTypes;
		mRoverParams = params;
		return this;
	}
	
	public StatisticsRover build() {
		StatisticsRover rover = null;
		try {
			String roverPaths = (String) mCommunicator.handleRequest("getRoverPaths", mRoverType);
			if(TextUtils.isEmpty(roverPaths)) {
				return null;
			}
			String className = (String) mCommunicator.handleRequest("getRoverClass", mRoverType);
			if(TextUtils.isEmpty(className)) {
				return null;
			}

			// Expects at least two parts split on '|': the dex path, then the native library path,
			// which is also the rover's work path (e.g. a.apk|/data/lib). Fewer parts throw inside
			// the try, and build returns null.
			String[] paths = roverPaths.split("\\|");
			
			ClassLoader loader;
			// Keyed by the whole path string, so the same dex with a different library path gets
			// its own loader; entries are only ever added.
			synchronized (sClassLoaders) {
				loader = sClassLoaders.get(roverPaths);
				if(loader == null) {
					loader = new DexClassLoader(paths[0],
							getDexCacheDir(mContext, paths[0]).getAbsolutePath(), paths[1],
							mContext.getClassLoader());
					sClassLoaders.put(roverPaths, loader);
				}
			}

			Class<?> clazz = loader.loadClass(className);
			Constructor<?> c = clazz.getConstructor(mRoverParamTypes);
			// Any failure up to this point leaves rover null; if setWorkPath or setCommunicator
			// throws, the rover already built is still returned.
			rover = (StatisticsRover) c.newInstance(mRoverParams);
			rover.setWorkPath(paths[1]);
			rover.setCommunicator(mCommunicator);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rover;
	}
}
