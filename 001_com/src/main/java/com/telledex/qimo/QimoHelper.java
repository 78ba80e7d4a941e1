/*
 * Runs one process-wide media renderer on a given network interface and passes control messages
 * between it and the rest of the app. start() tears down any previous renderer, builds a new one
 * from the interface's IP, hardware version, host name, linked IP, serial numbers and persisted
 * UUID, and starts it. The three Qimo adapter listeners are created once and handed to every
 * renderer, so a callback registered through them later still reaches the current renderer. The
 * DLNA, QPlay and AVTransport callbacks are only read when a renderer is built or started, so they
 * must be registered before start(). Messages sent while no renderer exists are held and delivered
 * by the next start().
 */
package com.telledex.qimo;

import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.DeviceName;
import com.iqiyi.android.dlna.sdk.mediarenderer.AVTransportListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.iqiyi.android.dlna.sdk.mediarenderer.QPlayListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.cybergarage.util.MD5Util;

public class QimoHelper {
    private static final String TAG = "QimoHelper";

    // 嫁接ip设置时的时间戳
    private long mLinkedNanoTimeStamp;

    private static QimoHelper mQimoHelper;
    private String mHostName = "Qimo";
    // 标记是否支持qplay
    private boolean mQPlaySupport = true;

    // 手机端端ip and tvguo的sn
    private String mLinkedIP = null;
    /**
     * Serial and PCBA values are cleared by stop(), so they must be set again before the next
     * start() if the renderer should advertise them.
     */
    private String mLanderelSN = null;
    private String mLanderelPCBA = null;

    private MediaRenderer mMediaRenderer;
    /**
     * Hold at most one pending external message and one pending internal message while no renderer
     * exists; a later message of the same kind replaces the earlier one.
     */
    private String unsentExternalMsg;
    private String unsentInternalMsg;

    /**
     * Created once and reused by every renderer; registerQimoCallback() only swaps the callback
     * inside them.
     */
    private QimoMessageListener mQimoMessageListener = new QimoMessageListener();
    private QimoQuickMessageListener mQimoQuicklyMessageListener = new QimoQuickMessageListener();
    private QimoConnectionListener mQimoConnectionListener = new QimoConnectionListener();

    private QimoCallbackListener mQimoCallbackListener;
    private StandardDLNAListener mDlnaCallbackListener;
    private QPlayListener mQPlayListener;
    private AVTransportListener mAvTransportListener;

    public boolean isQPlaySupported() {
        return mQPlaySupport;
    }

    public void setQPlaySupported(boolean support) {
        mQPlaySupport = support;
    }

    /**
     * The IP is used only by the next createMediaRenderer(), which clears it afterwards, so each
     * call applies to one renderer start.
     */
    public void setLinkedIP(String linkedIP) {
        mLinkedIP = linkedIP;
        mLinkedNanoTimeStamp = System.nanoTime();
    }

    public void setLanderelSN(String sn) {
        mLanderelSN = sn;
    }

    /**
     * Creates the single instance lazily on the first call and returns the same object on every
     * later call.
     */
    public static QimoHelper getInstance() {
        if (mQimoHelper == null) {
            mQimoHelper = new QimoHelper();
        }
        return mQimoHelper;
    }

    /**
     * Fans one callback out to the normal-message, quick-message and connection adapters. Because
     * those adapters are shared with the running renderer, this takes effect without a restart.
     */
    public void registerQimoCallback(QimoCallbackListener callback) {
        mQimoCallbackListener = callback;

        mQimoMessageListener.setOnQimoListener(mQimoCallbackListener);
        mQimoQuicklyMessageListener
                .setOnQimoQuicklySendMessageListener(mQimoCallbackListener);
        mQimoConnectionListener
                .setOnQimoConnectionListener(mQimoCallbackListener);
    }

    /**
     * Stored only; the renderer receives it in createMediaRenderer(), so a change takes effect at
     * the next start().
     */
    public void registerDLNACallback(StandardDLNAListener callback) {
        mDlnaCallbackListener = callback;
    }

    public void registerQPlayCallback(QPlayListener callback) {
        mQPlayListener = callback;
    }

    public void registerAVTransportCallback(AVTransportListener callback) {
        mAvTransportListener = callback;
    }

    /**
     * Returns an empty string rather than null when no renderer is running.
     */
    public String getLanderelIP() {
        String new_landerelIP = "";
        if (mMediaRenderer != null) {
            new_landerelIP = mMediaRenderer.getInterfaceAddress();
        }
        return new_landerelIP;
    }

    public MediaRenderer getMediaRenderer() {
        return mMediaRenderer;
    }
    
    /**
     * Any running renderer is stopped first, so at most one is active. Returns false when no valid
     * IP is available (the renderer is then null) or when the renderer fails to start.
     */
    public synchronized boolean start(String serviceInterface) {
    	
        boolean result = false;
        if (mMediaRenderer != null) {
            mMediaRenderer.stop();
        }
        mMediaRenderer = createMediaRenderer(serviceInterface);
        if (mMediaRenderer != null) {
            result = mMediaRenderer.start();
        }

        // The AVTransport listener is attached only after a successful start.
        if (result) {
            mMediaRenderer.getAVTransport().setAVTransportListener(mAvTransportListener);
        }

        // Pending messages are flushed whenever a renderer object exists, even if its start()
        // returned false, and each is cleared so it is sent at most once.
        if (mMediaRenderer != null && unsentExternalMsg != null) {
            NotifyMessage(unsentExternalMsg, true);
            unsentExternalMsg = null;
        }
        if (mMediaRenderer != null && unsentInternalMsg != null) {
            NotifyMessage(unsentInternalMsg, false);
            unsentInternalMsg = null;
        }
        return result;
    }

    /**
     * Always returns true. The linked IP and host name are kept, but the serial and PCBA values
     * are cleared.
     */
    public synchronized boolean stop() {
        if (mMediaRenderer != null) {
            mMediaRenderer.stop();
            mMediaRenderer = null;
        }
        
        mLanderelSN = null;
        mLanderelPCBA = null;
        return true;
    }
    
    /**
     * status selects the message kind: true is treated as external and false as internal, both for
     * sending and for choosing the pending slot.
     */
    public void NotifyMessage(String msg, boolean status) {
        if (mMediaRenderer != null) {
            mMediaRenderer.NotifyMessage(msg, status);
        } else {
            if (status) {
                unsentExternalMsg = msg;
            } else {
                unsentInternalMsg = msg;
            }
        }
    }

    /**
     * Returns null when no renderer is running.
     */
    public Vector<String> getClientList() {
        if (mMediaRenderer != null) {
            return mMediaRenderer.getClientList();
        }

        return null;
    }

    /**
     * Returns null when the interface has no usable IP; otherwise returns a renderer that is
     * configured and initialized but not started.
     */
    private MediaRenderer createMediaRenderer(String serviceInterface) {

        String serverIP = NetProfile.getIp(serviceInterface);
        if (serverIP == null || serverIP.equals("Guest") || serverIP.equals("0.0.0.0")) { // 没有获取到有效ip不用启动
            Log.e(TAG, "Failed to createMediaRenderer: [" + serverIP + "]");
            return null;
        }

        MediaRenderer mediaRenderer = new MediaRenderer(1, 0);
        mediaRenderer.setManufacture("Microsoft Corporation");
        mediaRenderer.setManufactureURL("http://www.microsoft.com");
        if (mQPlaySupport) {
            mediaRenderer.setQPlaySoftwareCapability("QPlay:2.1");
        }
        mediaRenderer.setServerIP(serverIP); // 设置本设备的 ip 地址
        mediaRenderer.setFriendlyName(mHostName); // 设置友好名称
        mediaRenderer.setModelDescription("LANDEREL Media Renderer");
        mediaRenderer.setModelName("Windows Media Player");
        mediaRenderer.setModelURL("http://go.microsoft.com/fwlink/?LinkId=105927");
        mediaRenderer.setIQIYIDEVICE(DeviceName.IQIYI_DONGLE); // 设置高级服务设备 dongle tv
        String hwVersion = CommonUtil.getHardwareVersion();
        
        // 区分TVGUO渠道
        mediaRenderer.setTVGUOMARKETCHANNEL(CommonUtil.getHardwareOption());
        
        // Hardware versions "1" and "2" share one feature bitmap, and "3" to "5" share another.
        // Any other value, including an unexpected string, falls back to the TV-app device type,
        // whose bitmap depends on evaluation mode.
        if (hwVersion.equals("1")) {
            mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V1);
            mediaRenderer.setTVGUOFEATUREBITMAP(163835);
        } else if (hwVersion.equals("2")) {
            mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V2);
            mediaRenderer.setTVGUOFEATUREBITMAP(163835);
        } else if (hwVersion.equals("3")) {
            mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V3);
            mediaRenderer.setTVGUOFEATUREBITMAP(1048571);
        } else if (hwVersion.equals("4")) {
          mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V4);
          mediaRenderer.setTVGUOFEATUREBITMAP(1048571);
        } else if (hwVersion.equals("5")) {
            mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V5);
            mediaRenderer.setTVGUOFEATUREBITMAP(1048571);
        } else {
            if (SharePrefereceUtil.getInstance().isEvaluationMode()) {
                mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_TVAPP);
                mediaRenderer.setTVGUOFEATUREBITMAP(1048571);
            } else {
                
                // 区分渠道
                mediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_TVAPP);
                mediaRenderer.setTVGUOFEATUREBITMAP(282907);
            }
        }

        // 修改图标和图标路径
        IconList myIconlist = mediaRenderer.getIconList();
        Icon icon = new Icon(94, 94, "8", "dongle_icon.png");
        myIconlist.add(icon);

        mediaRenderer.setIconList(myIconlist);
        String path = ContextUtil.getContext().getFilesDir().getAbsolutePath() + "/dongle.png";
        mediaRenderer.setIconPath(path); // 设置图标的路径

        mediaRenderer.setStandardDLNAListener(mDlnaCallbackListener); // 传入设备外部的应答回调
        
        // Qplay回调
        mediaRenderer.setQPlayListener(mQPlayListener);

        mediaRenderer.setQiyiDLNAListener(mQimoMessageListener);

        // 设置启用快速消息，则以下两项需要配置
        mediaRenderer.setQuicklySend(true);
        mediaRenderer.setQuicklySendMessageListener(mQimoQuicklyMessageListener);

        // 设置手机到tvguo的网页嫁接消息
        mediaRenderer.setControlPointConnectRendererListener(mQimoConnectionListener);

        // The linked IP is consumed here and set to null, so only this renderer gets it; its
        // timestamp from setLinkedIP() goes with it.
        if (mLinkedIP != null) {
            mediaRenderer.setLinkedIp(formatLinkedIp(mLinkedIP), mLinkedNanoTimeStamp); // tvguo已经嫁接到该ip上了
            mLinkedIP = null;
        }

        if (mLanderelSN != null) {
            mediaRenderer.setLanderelSN(mLanderelSN); // tvguo的整机sn码
        }

        if (!TextUtils.isEmpty(mLanderelPCBA)) {
            mediaRenderer.setLanderelPCBA(mLanderelPCBA);
        }

        // Runs after all setters, using the UUID stored in preferences so the device keeps the
        // same identity across restarts.
        mediaRenderer.initialize(SharePrefereceUtil.getInstance().getQimoUUID());

        return mediaRenderer;
    }

    /**
     * The name is always saved for future renderers. For a running renderer, the description
     * content is emptied and its MD5 is then recomputed from getDescriptionXml() after the new
     * friendly name is set, so this order must be kept.
     */
    public void setName(String name) {
        mHostName = name;
        if (mMediaRenderer != null) {
            mMediaRenderer.setFriendlyName(name);
            mMediaRenderer.setDescriptionXmlContent("");
            byte[] md5_bytes = mMediaRenderer.getDescriptionXml().getBytes();
            mMediaRenderer.setDescriptionXmlMd5(MD5Util.getMd5(md5_bytes, md5_bytes.length));
        }
    }
    
    /**
     * 格式化嫁接的ip地址
     */
    private String formatLinkedIp(String ip) {
    	
    	// Input without "@" is returned unchanged. With "@", only the text after the first "@" is
    	// kept. If that text has no dot, it is treated as hex octets and completed from this
    	// device's IP; this can return null when the local IP is invalid.
    	if (ip.contains("@")) {
    		ip = ip.substring(ip.indexOf("@")+1);
    		if (!ip.contains(".")) {
    			ip = concatAppIp(NetProfile.getIp(), ip);
    		}
		}
    	
    	return ip;
	}
    
    /**
     * 用tvguo的ip补全十六进制编码的嫁接ip
     */
    private String concatAppIp(String landerelIP, String linkdIP) {
    	
    	// The same invalid-address rules as createMediaRenderer() apply; null is returned and no
    	// address is built.
    	if (landerelIP == null || landerelIP.equals("Guest") || landerelIP.equals("0.0.0.0")) {
            Log.e(TAG, "Failed to get wlan ip: [" + landerelIP + "]");
            return null;
        }
    	
    	String[] landerelIPexs = landerelIP.split("\\.");
    	// Takes two-character lowercase hex pairs, plus a single trailing character when the
    	// length is odd. For example, "0a05" gives 10 and 5.
    	Pattern p = Pattern.compile("[0-9a-z]{2}|.$");  
    	Matcher m = p.matcher(linkdIP);
    	StringBuffer sb = new StringBuffer();
    	List<String> newLinkIP = new ArrayList<String>();
    	int groupCount = 0;
    	while (m.find()) {
			Integer hexCode = Integer.valueOf(m.group(), 16);
			newLinkIP.add(hexCode.toString());
			groupCount++;
		}
    	
    	for (int i = 0; i < 4 - groupCount; i++) {
    		if (i == 0) {
    			sb.append(landerelIPexs[i]);
    		} else {
    			sb.append("." + landerelIPexs[i]);
			}
		}
    	
    	for (int i = 0; i < groupCount; i++) {
    		sb.append((sb.length() > 0 ? "." : "") + newLinkIP.get(i));
    	}
    	
    	return sb.toString();
    }

	public void setLanderelPCBA(String pcba) {
		this.mLanderelPCBA = pcba;
	}
}
