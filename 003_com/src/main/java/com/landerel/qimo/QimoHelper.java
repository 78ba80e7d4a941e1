/*
 * Sets up and runs a single shared media renderer that announces this device on the network and
 * passes playback events to registered listeners. Callers register their DLNA, QPlay and AV
 * transport listeners first and then call start, which writes the device description, icon,
 * identifiers and listeners into the renderer before starting it. The isQimoAlive flag, set by
 * start and cleared by stop, decides whether NotifyMessage sends a message at once or keeps it. A
 * kept message is sent on the next successful start.
 */
package com.landerel.qimo;

import android.text.TextUtils;

import com.iqiyi.android.dlna.sdk.DeviceName;
import com.iqiyi.android.dlna.sdk.mediarenderer.AVTransportListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.iqiyi.android.dlna.sdk.mediarenderer.QPlayListener;
import com.iqiyi.android.dlna.sdk.mediarenderer.StandardDLNAListener;

import java.util.Vector;

import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.cybergarage.util.MD5Util;

public class QimoHelper {
    private static final String TAG = "QimoHelper";
    private StandardDLNAListener mDlnaCallbackListener;
    private AVTransportListener  mAvTransportListener;
    private QPlayListener        mQPlayListener;
    /**
     * True only after a start call whose renderer start returned true, and false again after stop.
     */
    private boolean              isQimoAlive = false;

    private MediaRenderer mMediaRenderer ;
    private String mHostName = "Qimo";
    private boolean mQPlaySupport = true;

    private static QimoHelper mQimoHelper;

    /**
     * Holds the System.nanoTime value from the last setLinkedIP call and is passed with the linked
     * IP in updateMediaRenderer. It stays 0 if setLinkedIP was never called.
     */
    private long mLinkedNanoTimeStamp;

    public QimoHelper() {
        // The adapter listeners are attached once here, while the per-start listeners are attached
        // in updateMediaRenderer.
        mMediaRenderer = new MediaRenderer(1, 0);
        mMediaRenderer.setQiyiDLNAListener(QiyiDLNAListenerAdapter.getInstance());
        mMediaRenderer.setQuicklySendMessageListener(QuicklySendMessageListenerAdapter.getInstance());
        mMediaRenderer.setControlPointConnectRendererListener(QimoConnectionListener.getInstance());
    }
    public void setLinkedIP(String IP) {
        mLinkedNanoTimeStamp = System.nanoTime();
    }
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static QimoHelper getInstance() {
        if(mQimoHelper == null) {
            mQimoHelper = new QimoHelper();
        }
        return mQimoHelper;
    }

    public void registerDLNACallback(StandardDLNAListener dlnalistener){
        mDlnaCallbackListener = dlnalistener;
    }

    public void registerQPlayCallback(QPlayListener qplayListener) {
        mQPlayListener = qplayListener;
    }

    public void registerAVTransportCallback(AVTransportListener av) {
        mAvTransportListener = av;
    }

    public String getLanderelIP(){
        return mMediaRenderer.getInterfaceAddress();
    }

    public MediaRenderer getMediaRenderer(){
        return mMediaRenderer;
    }

    /**
     * Each buffer holds one message, so a second message on the same channel before start replaces
     * the first.
     */
    private String unsentExternalMsg;
    private String unsentInternalMsg;
    /**
     * The renderer is reconfigured on every call, so listeners or names changed since the last
     * start take effect only here.
     */
    public synchronized boolean start(String  serverIP,String serial,String iconpath,String applicationPath,long packageid,String devicename,String snSource,String pcbaSource, String linkedIP, int featureBitmap){
        updateMediaRenderer(serverIP, serial, iconpath,applicationPath,packageid,devicename, snSource, pcbaSource, linkedIP, featureBitmap);
        boolean ret = mMediaRenderer.start();
        isQimoAlive = ret;
        // Buffered messages are sent only after a successful start, external first, and each
        // buffer is then cleared so it is not sent again.
        if (isQimoAlive && unsentExternalMsg != null) {
            NotifyMessage(unsentExternalMsg, true);
            unsentExternalMsg = null;
        }
        if (isQimoAlive && unsentInternalMsg != null) {
            NotifyMessage(unsentInternalMsg, false);
            unsentInternalMsg = null;
        }

        return ret;
    }


    public synchronized boolean stop(){
        mMediaRenderer.stop();
        isQimoAlive = false;
        return true;
    }

    /**
     * While the renderer is stopped the message is kept for the next start rather than dropped.
     */
    public void NotifyMessage(String message, boolean isExternal) {
        if (isQimoAlive) {
            mMediaRenderer.NotifyMessage(message, isExternal);
        } else {
            if (isExternal) {
                unsentExternalMsg = message;
            } else {
                unsentInternalMsg = message;
            }
        }
    }

    public Vector<String> getClientList() {
        return mMediaRenderer.getClientList();
    }
    /*
        MediaRenderer组装
     */
    private void updateMediaRenderer(String  serverIP,String serial,String iconpath,String applicationPath,long packageid,String devicename,String snSource,String pcbaSource, String linkedIP, int featureBitmap){

        setName(devicename);

        //ModelXml元素
        mMediaRenderer.setManufacture("Microsoft Corporation");

        mMediaRenderer.setManufactureURL("http://www.microsoft.com");


        if(mQPlaySupport){
            mMediaRenderer.setQPlaySoftwareCapability("QPlay:2.1");
        }

        mMediaRenderer.setServerIP(serverIP);

        mMediaRenderer.setFriendlyName(mHostName);
        mMediaRenderer.setModelDescription("LANDEREL Media Renderer");
        mMediaRenderer.setModelName("Windows Media Player");
        mMediaRenderer.setModelURL("http://go.microsoft.com/fwlink/?LinkId=105927");
        mMediaRenderer.setIQIYIDEVICE(DeviceName.IQIYI_DONGLE);

        // dongle 所属应用市场渠道号
        mMediaRenderer.setTVGUOMARKETCHANNEL(packageid);
        // For example, serial "3" selects version V3, and "7" or "" fall to the TV app value. A
        // null serial throws NullPointerException here.
        if(serial.equals("1")){
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V1);
        }else if(serial.equals("2")){
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V2);
        }else if(serial.equals("3")){
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V3);
        }else if(serial.equals("4")){
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V4);
        }else if(serial.equals("5")){
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V5);
        }else if(serial.equals("6")){
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_V6);
        }else{
            mMediaRenderer.setDONGLEVERSION(DeviceName.IQIYI_DONGLE_TVAPP);
        }

        mMediaRenderer.setTVGUOFEATUREBITMAP(featureBitmap);

        //Icon相关信息
        IconList iconlist = mMediaRenderer.getIconList();
        // Adds to the list the renderer already holds, then stores that list back.
        Icon icon = new Icon(94,94,"8","dongle_icon.png");
        iconlist.add(icon);
        mMediaRenderer.setIconList(iconlist);
        mMediaRenderer.setIconPath(iconpath);

        //回调
        mMediaRenderer.setStandardDLNAListener(mDlnaCallbackListener);
        mMediaRenderer.setQPlayListener(mQPlayListener);

        mMediaRenderer.setQuicklySend(true);

        // 设置LINKEDIP
        if (!TextUtils.isEmpty(linkedIP)) {
            mMediaRenderer.setLINKEDIP(linkedIP, mLinkedNanoTimeStamp);
        }

        // 设置TVGUOSN
        if (!TextUtils.isEmpty(snSource)) {
            mMediaRenderer.setTVGUOSN(snSource);
        }

        // 设置TVGUOPCBA
        if (!TextUtils.isEmpty(pcbaSource)) {
            mMediaRenderer.setTVGUOPCBA(pcbaSource);
        }

        mMediaRenderer.initialize(applicationPath);

        // Set after initialize, on the transport object the renderer returns once initialized.
        mMediaRenderer.getAVTransport().setAVTransportListener(mAvTransportListener);
    }

    /**
     * Stores the name for the next start and, if the renderer exists, renames it immediately.
     */
    public void setName(String name){
        mHostName = name;
        if(mMediaRenderer != null){
            mMediaRenderer.setFriendlyName(name);
            // Clears the stored description content, then reads the description back and hashes
            // its bytes, so the stored MD5 is computed after the rename.
            mMediaRenderer.setDescriptionXmlContent("");
            byte[] desBytes = mMediaRenderer.getDescriptionXml().getBytes();
            mMediaRenderer.setDescriptionXmlMd5(MD5Util.getMd5(desBytes, desBytes.length));
        }
    }
}
