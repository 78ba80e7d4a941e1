/*
 * Wraps one DLNA MediaRenderer: the constructor creates it and attaches the shared DLNA,
 * quick-send and connection listener adapters, while the register methods only store callbacks in
 * fields. start() first runs updateMediaRenderer, which copies the device name, fixed model
 * strings, server IP, version, icon, the stored callbacks and optional serial, PCBA and linked-IP
 * values onto the renderer. It then initializes the renderer with the uuid and starts it. The
 * register methods and setLinkedIP must therefore run before start(), because their values reach
 * the renderer only there.
 */
package com.landerel.qimo;

import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.DeviceName;
import com.iqiyi.android.dlna.sdk.mediarenderer.AVTransportListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.iqiyi.android.dlna.sdk.mediarenderer.QPlayListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;

import java.util.Vector;

import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.cybergarage.util.Debug;
import org.cybergarage.util.MD5Util;

public class QimoHelper {
	private static final String TAG = "QimoHelper";
	private MediaRenderer mMediaRenderer;
	private StandardDLNAListener mDlnaCallbackListener;
	private QPlayListener mQPlayListener;
	private AVTransportListener mAvTransportListener;
	/**
	 * Friendly name until setName replaces it; start() always calls setName(Devicename) first, so
	 * this default is overwritten on each start.
	 */
	private String mHostName = "Qimo";
	/**
	 * Nothing in this class clears this flag, so updateMediaRenderer advertises the QPlay
	 * capability on every start.
	 */
	private boolean mQPlaySupport = true;
    /**
     * Stays 0 until setLinkedIP runs; it is a relative nanoTime reading, not wall-clock time, and
     * is handed to the renderer together with the linked IP.
     */
    private long mLinkedNanoTimeStamp; 

	private static QimoHelper mQimoHelper;

	public static synchronized QimoHelper getInstance() {
		if (mQimoHelper == null)
			mQimoHelper = new QimoHelper();
		return mQimoHelper;
	}

	public QimoHelper() {
		mMediaRenderer = new MediaRenderer(1, 0);
		mMediaRenderer
				.setQiyiDLNAListener(QiyiDLNAListenerAdapter.getInstance());
		mMediaRenderer
				.setQuicklySendMessageListener(QuicklySendMessageListenerAdapter
						.getInstance());
		mMediaRenderer
		         .setControlPointConnectRendererListener(QimoConnectionListener
		        		 .getInstance());
	}

    public void setLinkedIP(final String IP) {
       // Only the time of linking is recorded; the address itself arrives with start()
       mLinkedNanoTimeStamp = System.nanoTime(); 
    }
	public void registerDLNACallback(StandardDLNAListener listener) {
		mDlnaCallbackListener = listener;
	}

	public void registerQPlayCallback(QPlayListener listener) {
		mQPlayListener = listener;
	}

	public void registerAVTransportCallback(AVTransportListener listener) {
		mAvTransportListener = listener;
	}

	public String getLanderelIP() {
		return mMediaRenderer.getInterfaceAddress();
	}

	public MediaRenderer getMediaRenderer() {
		return mMediaRenderer;
	}

	/**
	 * Synchronized together with stop() so that configuring and starting the renderer cannot
	 * interleave with a stop; it returns the renderer's own start result.
	 */
	public synchronized boolean start(String serverIP, String hwVer,
			String hwPath, String uuid, long hwOper, String Devicename,
			String vendor, String pcba,String linkedIp,int bitmap) {
		Log.d(TAG, "QimoHelper start");
		updateMediaRenderer(serverIP, hwVer, hwPath, uuid, hwOper, Devicename,
				vendor, pcba,linkedIp,bitmap);
		boolean result = mMediaRenderer.start();
		return result;
	}

	public synchronized boolean stop() {
		Log.d(TAG, "QimoHelper stop");
		return mMediaRenderer.stop();
	}

	public void NotifyMessage(String json, boolean isOnline) {
		mMediaRenderer.NotifyMessage(json, isOnline);
	}

	public Vector<String> getClientList() {
		return mMediaRenderer.getClientList();
	}



	/**
	 * setName runs first because it fixes mHostName, which is applied again as the friendly name
	 * further down; initialize(uuid) runs last so every setting is in place before the renderer is
	 * initialized.
	 */
	private void updateMediaRenderer(String serverIP, String hwVer,
			String hwPath, String uuid, long hwOper, String Devicename,
			String vendor, String pcba,String linkedIp,int bitmap) {
		setName(Devicename);
		mMediaRenderer.setManufacture("Microsoft Corporation");
		mMediaRenderer.setManufactureURL("http://www.microsoft.com");

		if (mQPlaySupport) {
			mMediaRenderer.setQPlaySoftwareCapability("QPlay:2.1");
		}
		mMediaRenderer.setServerIP(serverIP);

		mMediaRenderer.setFriendlyName(mHostName);
		mMediaRenderer.setModelDescription("LANDEREL Media Renderer");
		mMediaRenderer.setModelName("Windows Media Player");
		mMediaRenderer.setModelURL("http://go.microsoft.com/fwlink/?LinkId=105927");
		mMediaRenderer.setIQIYIDEVICE(DeviceName.IQIYI_DONGLE);
		mMediaRenderer.setTVGUOMARKETCHANNEL(hwOper);

		int version = 0;

		// A null or non-numeric hwVer, such as "v3", is logged and leaves version at 0, while "3"
		// gives 3.
		try {
			version = Integer.parseInt(hwVer);
		} catch (Exception e) {
			Debug.message("hwVer=" + hwVer);
		}
		mMediaRenderer.setDONGLEVERSION(version);
		mMediaRenderer.setTVGUOFEATUREBITMAP(bitmap);

		IconList iconList = new IconList();
		Icon smallIcon = new Icon(94, 94, "8", "dongle_icon.png");
		iconList.add(smallIcon);

		mMediaRenderer.setIconList(iconList);
		mMediaRenderer.setIconPath(hwPath);

		mMediaRenderer.setStandardDLNAListener(mDlnaCallbackListener);
		mMediaRenderer.setQPlayListener(mQPlayListener);
		mMediaRenderer.setAVTransportListener(mAvTransportListener);

		mMediaRenderer.setQuicklySend(true);
        
		// An empty or null linkedIp skips the call, so no linked address or timestamp is set in
		// that case.
		if(!TextUtils.isEmpty(linkedIp))    
			mMediaRenderer.setLINKEDIP(linkedIp,mLinkedNanoTimeStamp);

		if(!TextUtils.isEmpty(vendor))    
			mMediaRenderer.setTVGUOSN(vendor);
		if(!TextUtils.isEmpty(pcba))    
			mMediaRenderer.setTVGUOPCBA(pcba);

		mMediaRenderer.initialize(uuid);
	}
	
	/**
	 * Clearing the cached description XML forces getDescriptionXml to rebuild it with the new
	 * name, so the MD5 stored next is computed over the current bytes. getBytes uses the platform
	 * default charset.
	 */
	public void setName(String name) {
		mHostName = name;
		if (mMediaRenderer != null) {
			mMediaRenderer.setFriendlyName(name);
			mMediaRenderer.setDescriptionXmlContent("");
			String str = mMediaRenderer.getDescriptionXml();
			byte[] bytes = str.getBytes();
			mMediaRenderer.setDescriptionXmlMd5(MD5Util.getMd5(bytes,
					bytes.length));
		}
	}
	
	/**
	 * Empty or null values are skipped, so passing "" never clears a serial or PCBA that is
	 * already set.
	 */
	public void setDeviceId(String id,String pcba) {
		if(!TextUtils.isEmpty(id))    
			mMediaRenderer.setTVGUOSN(id);
		if(!TextUtils.isEmpty(pcba)) 
			mMediaRenderer.setTVGUOPCBA(pcba);
	}
}
