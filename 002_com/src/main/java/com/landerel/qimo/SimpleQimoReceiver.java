/*
 * Exposes QimoHelper and the DLNA listener handlers through string commands: controlCommand gives
 * a name and argument array to a CommandExecutor built on this object, which invokes the matching
 * @Command method. Most commands delegate to the shared QimoHelper, the DLNAListenerHandler and
 * QPlayListenerImpl singletons, or straight to the helper's MediaRenderer. init wires the
 * listeners and must precede startQimoService; clear nulls the stored references.
 */
package com.landerel.qimo;

import android.content.Context;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.iqiyi.android.dlna.sdk.mediarenderer.PushServiceController;
import com.landerel.dlna.DLNAListenerHandler;
import com.landerel.dlna.StandardDLNAListenerImpl;
import com.landerel.qplay.QPlayListenerImpl;
import com.landerel.qplay.QPlayTrack;
import com.telledex.multiscreen.pushscreen.CommandExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;

public class SimpleQimoReceiver implements  IQimoReceiver {
	
	private static final String TAG = SimpleQimoReceiver.class.getSimpleName();
	
	private QimoHelper mQimoHelper;
	
	private DLNAListenerHandler mDLNAHandler;
	private QPlayListenerImpl mQPlayListener;
	
    private CommandExecutor mCommandExecutor ;
	
		
	public SimpleQimoReceiver() {
		mCommandExecutor = new CommandExecutor(this);

		mQimoHelper = QimoHelper.getInstance();

		mDLNAHandler = DLNAListenerHandler.getInstance();
		mQPlayListener = QPlayListenerImpl.getInstance();
	}

	@Override
	public Object controlCommand(String cmd, Object... params) {
		try {
			return mCommandExecutor.invoke(cmd, params);
		} catch (CommandExecutor.InvocationException e) {
			Log.e(TAG, "controlCommandError:");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "controlCommandError:");
			e.printStackTrace();
		}

		return null;
	}

	@CommandExecutor.Command
	public void init(String vendor, String pcba) {
        StandardDLNAListenerImpl mStandardDLNAListener = new StandardDLNAListenerImpl();
        
        mDLNAHandler.setStandardDLNAListener(mStandardDLNAListener);
        mDLNAHandler.setQPlayDLNAListener(mQPlayListener);
        
        mQimoHelper.registerDLNACallback(mDLNAHandler);
        mQimoHelper.registerQPlayCallback(mQPlayListener);
        mQimoHelper.registerAVTransportCallback(mStandardDLNAListener);
        
        mQimoHelper.setDeviceId(vendor,pcba);
	}
      
	@CommandExecutor.Command
	public QPlayTrack getQPlayTrack(int mSongId) {
		return QPlayListenerImpl.getInstance().getQPlayTrack(mSongId);
	}

	@CommandExecutor.Command
	public boolean startQimoService(String serverIP, String hwVer, String hwPath, String uuid, long hwOper, String Devicename, String vendor, String pcba,String linkedIp,int bitmap) {
		Log.d(TAG, "startQimoService");
		return mQimoHelper.start(serverIP, hwVer, hwPath, uuid, hwOper, Devicename, vendor, pcba,linkedIp, bitmap);
	}
	
	@CommandExecutor.Command
	public boolean stopQimoService() {
		Log.d(TAG, "stopQimoService");
		return mQimoHelper.stop();
	}

	@CommandExecutor.Command
	public void clear() {
		mQimoHelper = null;
	    
		mDLNAHandler = null;
	    mQPlayListener= null;
	}

	@CommandExecutor.Command
	public void setDeviceName(String name) {
		mQimoHelper.setName(name);
		PushServiceController.getInstance().rename(name);
	}

	@CommandExecutor.Command
	public Vector<String> getClientList() {
		return mQimoHelper.getClientList();
	}

	@CommandExecutor.Command
	public void onStopDLNA() {
		mDLNAHandler.onStopDLNA();
	}
	
	@CommandExecutor.Command
	public void onStoped() {
		mDLNAHandler.onStoped();
	}

	@CommandExecutor.Command
	public void onPaused() {
		mDLNAHandler.onPaused();
	}

	@CommandExecutor.Command
	public void onPlaying() {
		mDLNAHandler.onPlaying();
	}

	@CommandExecutor.Command
	public void onContinued() {
		mDLNAHandler.onContinued();
	}

	@CommandExecutor.Command
	public void onStopQplay() {
		mDLNAHandler.onStopQplay();
	}

    @CommandExecutor.Command
    public void setLinkedIP(final String IP){
        mQimoHelper.setLinkedIP(IP);
    }

    @CommandExecutor.Command
    public void notifyDLNAVolumeState(int volume, boolean isMute) {
         MediaRenderer mr = QimoHelper.getInstance().getMediaRenderer();
         if (mr != null) {
             mr.getRenderingControl().setVolumeState(volume, isMute);
         }
    }

	@CommandExecutor.Command
	public void NotifyMessage(String json, boolean isOnline) {
		mQimoHelper.NotifyMessage(json, isOnline);
	}
	
	@CommandExecutor.Command
	public String getLanderelIP() {
		return mQimoHelper.getLanderelIP();
	}
	
	@CommandExecutor.Command
    public boolean startPushService(Context context,
            String devType, String devID, String uidType, String deviceVersion, String deviceName, String bitmap, String pcba, String market) {
        return mQimoHelper.getMediaRenderer()
        		.startPushService(context, devType, devID, uidType, deviceVersion, deviceName, bitmap, pcba, market);
    }

	@CommandExecutor.Command
	public boolean stopPushService() {
         return mQimoHelper.getMediaRenderer().stopPushService();
	}

	@CommandExecutor.Command
	public boolean startBleModule(Context context, int mode, int version, int featureBitMap, String deviceName) {
         return mQimoHelper.getMediaRenderer().startBleModule(context, mode, version, featureBitMap, deviceName);
	}

	@CommandExecutor.Command
	public boolean stopBleModule() {
         return mQimoHelper.getMediaRenderer().stopBleModule();
	}

	@CommandExecutor.Command
	public ConcurrentSkipListSet getPushServiceClients() {
         return mQimoHelper.getMediaRenderer().getPushServiceClients();
	}
	
	@CommandExecutor.Command
	public	void setImHost(String host) {
		 Log.i(TAG,"setImHost:"+host);
         mQimoHelper.getMediaRenderer().setImHost(host);
	}
}
