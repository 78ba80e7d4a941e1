package com.telledex.mediacenter.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

/**
 * Helper for memory check
 */

public class MemoryCheckHelper {

	// log tag of this class
    private static final String TAG = "MemoryCheckHelper";
    
    // checking interval, in milliseconds
    private static final int CHECK_MEMEOY_INTERVAL = 1 * 60 * 60 * 1000;
    
    // the delay of first checking, in milliseconds
    private static final int CHECK_MEMEOY_DELAY = 1 * 60 * 1000;
    
    // Max Native Memory before process exiting, in megabytes
    private static final int MAX_NATIVE_MEM = 128; 
    
    // Max Dalvik Memory before process exiting, in megabytes
    private static final int MAX_DALVIK_MEM = LandeRelFeatureUtils.getInstance().isDongle() ? 32 : 64;

    // Singleton instance
    private static MemoryCheckHelper sInstance = null;
    
    /**
     * A handler for dealing with memory checking task
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Get singleton instance
     * @return singleton instance
     */
    public static synchronized MemoryCheckHelper getInstance(){
    	if(sInstance == null){
    		sInstance = new MemoryCheckHelper();
    	}
    	return sInstance;
    }
    
    /**
     * Private so that getInstance() stays the only way to get an instance.
     */
    private MemoryCheckHelper(){
    	
    }
    
    /**
     * Set looper
     * @param looper looper the checking task runs on
     */
    public void setLooper(Looper looper){
    	// Call this before enable(). removeCallbacks() only clears tasks queued on the handler it
    	// is called on, so a check already posted on the old handler keeps running and disable()
    	// can no longer cancel it.
    	mHandler = new Handler(looper);
    }
    
    /**
     * Enable the checking
     */
    public void enable(){
    	Log.d(TAG, "enable");
    	// Checks run only on dongle devices. On other devices enable() and disable() do nothing.
    	if(LandeRelFeatureUtils.getInstance().isDongle()){
    		// Removing first means repeated enable() calls leave a single pending check. The first
    		// check runs 60,000 ms (1 minute) later.
    		mHandler.removeCallbacks(mCheckMemoryUsageRunnable);
    		mHandler.postDelayed(mCheckMemoryUsageRunnable, CHECK_MEMEOY_DELAY);
    	}
    }
    
    /**
     * Disable the checking
     */
    public void disable(){
    	Log.d(TAG, "disable");
    	if(LandeRelFeatureUtils.getInstance().isDongle()){
    		mHandler.removeCallbacks(mCheckMemoryUsageRunnable);
    	}
    }
    
    /**
     * The runnable using for memory checking.
     */
	private Runnable mCheckMemoryUsageRunnable = new Runnable(){
		// Runs on the handler's looper, the main looper unless setLooper() was called.
		public void run() {
			// calculate memory usage
			final long jmaxMem = Runtime.getRuntime().totalMemory();
			// totalMemory() is the heap size reserved right now, not a ceiling. Used memory is
			// that size minus free memory.
			final long jallocMem = jmaxMem - Runtime.getRuntime().freeMemory();
			final long nmaxMem = Debug.getNativeHeapSize();
			final long nallocMem = Debug.getNativeHeapAllocatedSize();
			
			ActivityManager am = (ActivityManager) ContextUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	        am.getMemoryInfo(mi);
	        
	        final long devicemax = mi.totalMem;
	        final long devicefree = mi.availMem;
	        
			// log
			Log.d(TAG, "jheap:" + jmaxMem / (1024 * 1024) + ", juse:" + jallocMem / (1024 * 1024) + ", nheap:"
					+ nmaxMem / (1024 * 1024) + ", nuse:" + nallocMem / (1024 * 1024) + ", all:" + devicemax / (1024 * 1024)
					+ ", free:" + devicefree / (1024 * 1024));
			
			// check memory limit
			if(jallocMem / (1024 * 1024) >= MAX_DALVIK_MEM || nallocMem / (1024 * 1024) >= MAX_NATIVE_MEM){
				// memory limit exceeded
				PingbackManager.getInstance().sendMemOverflowPingback(String.valueOf(jmaxMem / (1024 * 1024)), 
																		String.valueOf(jallocMem / (1024 * 1024)), 
																		String.valueOf(nmaxMem / (1024 * 1024)), 
																		String.valueOf(nallocMem / (1024 * 1024)), 
																		String.valueOf(devicefree / (1024 * 1024)),
																		PingbackUtils.getNetworkStatus());
				Log.d(TAG, "use meet max, jmax:" + MAX_DALVIK_MEM + ", nmax: " + MAX_NATIVE_MEM + ", exit 1");
				// The process ends here after the pingback call, so the reschedule below is never
				// reached.
				System.exit(1);
			}
			
			// cancel all previous checking tasks
			mHandler.removeCallbacks(mCheckMemoryUsageRunnable);
			
			// start a new checking task
			mHandler.postDelayed(mCheckMemoryUsageRunnable, CHECK_MEMEOY_INTERVAL);
		}
	};
}
