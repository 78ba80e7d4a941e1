/*
 * Keeps one process-wide wrapper around the HTML video API entity supplied by SimplePlayer and
 * forwards video list, id, image, danmaku and control requests to it. Loading registers a listener
 * that times each API call. Timed results are reported through PingbackManager, together with the
 * network status. If the entity is not loaded, every accessor logs, tries to load it again and
 * returns its default value (null or an empty string). The reload only helps later calls.
 */
package com.telledex.plugin;

import android.os.SystemClock;
import android.util.Log;

import com.landerel.htmlvideoapi.HtmlVideoApiEntity;
import com.landerel.htmlvideoapi.HtmlVideoMediaInfo;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.video.DFMController;
import com.telledex.utils.NetProfile;

import java.util.List;

public class ApiPluginInstance
{
	private static final String TAG = "ApiPluginInstance";
	/**
	 * Stays null until loadHtmlApiPlugin() succeeds, and is set back to null after any exception
	 * during loading.
	 */
	private HtmlVideoApiEntity mHtmlApiEntity = null;
	/**
	 * API插件单例对象，使用双重检查加锁（double-checked locking）创建，volatile关键字用于禁止指令重排，
	 * 进而保证该单例对象的线程安全
	 */
	private volatile static ApiPluginInstance instance=null;

	private ApiPluginInstance()
	{
	}

	public static ApiPluginInstance getInstance()
	{
	    // The outer check skips locking once the instance exists, and the inner check stops two
	    // threads that both saw null from each creating one.
	    if(instance == null){
	    	//避免重复创建对象，提升性能
	        synchronized(ApiPluginInstance.class){
	            if(instance == null){
	                instance = new ApiPluginInstance();
	            }
	        }
	    }
	    return instance;
	}
	
	public void initHtmlVideoApiPlugin()
	{
	    loadHtmlApiPlugin();
	}

    private void loadHtmlApiPlugin()
    {
        try
        {
            // 记录API plugin API调用时间
            SimplePlayer.setLandeRelApiInvokeListener(new SimplePlayer.LandeRelAPIInvokeListener()
            {
                // Holds the start time set in beforeInvoke, then is overwritten with the elapsed
                // milliseconds in afterInvoke.
                private long timestamp;

                @Override
                public void beforeInvoke(int methodId, Object[] args)
                {
                    timestamp = SystemClock.elapsedRealtime();
                }

                @Override
                public void afterInvoke(int methodId, Object[] args, Object result)
                {
                    timestamp = SystemClock.elapsedRealtime() - timestamp;
                    switch (methodId)
                    {
                        // Only method id 0 is reported, with args[1] taken as the URL string; a
                        // null or empty result list reports "0" and any other result reports "1".
                        case 0:
                            if (result == null || ((List<HtmlVideoMediaInfo>) result).size() == 0)
                            {
                                PingbackManager.getInstance().sendApiPluginUrlPingback((String) args[1], "0", timestamp, PingbackUtils.getNetworkStatus());
                            }
                            else
                            {
                                PingbackManager.getInstance().sendApiPluginUrlPingback((String) args[1], "1", timestamp, PingbackUtils.getNetworkStatus());
                            }
                            break;
                    }
                }
            });
            mHtmlApiEntity = SimplePlayer.getLandeRelApiEntity();
            // The MAC address is set right after the entity is fetched; an exception from either
            // step leaves the entity null.
            mHtmlApiEntity.setMacAddress(NetProfile.getMacAddressEthFirst());
        }
        catch (Exception e)
        {
            Log.w(TAG, "load plguin exception", e);
            mHtmlApiEntity = null;
        }
    }

	public DFMController.DanmakuContentFetcher getDanmakuFetcher()
	{
        return new DFMController.DanmakuContentFetcher() 
        {
            @Override
            public String getDanmaku(String url, String browser, String ua) 
            {
				// Two steps: "getcid" with browser, url and ua gives a cid, then "getDanmaku" with
				// browser and that cid gives the text; a null at either step returns null.
				Object cid_object = controlCommand("getcid", browser, url, ua);
				if (cid_object != null) 
				{
					String cid = (String) cid_object;
					Object danmuku_object = controlCommand("getDanmaku", browser,
							cid);
					if (danmuku_object != null)
					{
						return (String) danmuku_object;
					}
				}
                return null;
            }
            
        };
	}
	
	/**
	 * args[0] must be the browser string, and the whole args array, browser included, is passed on
	 * to getVideoListWithParams.
	 */
	public List<HtmlVideoMediaInfo> getVideoList(String url, Object...args)
	{
		List<HtmlVideoMediaInfo> info = null;
		long timestamp = SystemClock.elapsedRealtime();
		String browser = (String) args[0];
		if (mHtmlApiEntity != null)
		{
			info = mHtmlApiEntity.getVideoListWithParams(url, args);
		} else{
			Log.w(TAG, "api plugin hasn't be loaded");
			// On this path info stays null, so this call returns null and reports status "0".
			loadHtmlApiPlugin();
		}
		
		// The measured time includes any reload attempt, and the status codes are null "0", empty
		// "2" and non-empty "1".
		timestamp = SystemClock.elapsedRealtime() - timestamp;
		if (info == null)
		{
			PingbackManager.getInstance().sendApiPluginListPingback(browser, "0", timestamp, PingbackUtils.getNetworkStatus());
		}
		else if (info.size() == 0)
		{
			PingbackManager.getInstance().sendApiPluginListPingback(browser, "2", timestamp, PingbackUtils.getNetworkStatus());
		}
		else
		{
			PingbackManager.getInstance().sendApiPluginListPingback(browser, "1", timestamp, PingbackUtils.getNetworkStatus());
		}
		return info;
	}
	
	public String getId1(String url, String browser)
	{
		// Returns an empty string when the plugin is not loaded.
		String info = "";
		if (mHtmlApiEntity != null)
		{
			info = mHtmlApiEntity.getId1(url, browser);
		} else{
			Log.w(TAG, "api plugin hasn't be loaded");
			loadHtmlApiPlugin();
		}
		return info;
	}
	
	public String getId2(String url, String browser)
	{
		String info = "";
		if (mHtmlApiEntity != null)
		{
			info = mHtmlApiEntity.getId2(url, browser);
		} else{
			Log.w(TAG, "api plugin hasn't be loaded");
			loadHtmlApiPlugin();
		}
		return info;
	}
	
	public String getImageUrl(String url, String browser, String ua)
	{
		String info = "";
		if (mHtmlApiEntity != null)
		{
			info = mHtmlApiEntity.getImageUrl(url, browser, ua);
		} else{
			Log.w(TAG, "api plugin hasn't be loaded");
			loadHtmlApiPlugin();
		}
		return info;
	}
	
	/**
	 * Returns null when the plugin is not loaded, which getDanmakuFetcher treats as no result.
	 */
	public Object controlCommand(String cmd, Object... args)
	{
		Object info = null;
		if (mHtmlApiEntity != null)
		{
			info = mHtmlApiEntity.controlCommand(cmd, args);
		} else{
			Log.w(TAG, "api plugin hasn't be loaded");
			loadHtmlApiPlugin();
		}
		return info;
	}
}
