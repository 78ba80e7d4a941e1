/*
 * Receives string commands and hands each one to a method marked @Command, which then calls the
 * shared QimoHelper, its renderer, or the DLNA handler. init must run before the other commands,
 * because it fills the helper and handler fields that they use and links the DLNA, QPlay and AV
 * transport listeners to the helper. clear empties the helper field, so commands that rely on it
 * fail until init runs again. getQPlayTrack and notifyDLNAVolumeState fetch their singletons
 * directly and do not need init.
 */
package com.landerel.qimo;

import android.content.Context;
import android.util.Log;

import com.iqiyi.android.dlna.sdk.mediarenderer.MediaRenderer;
import com.landerel.dlna.DLNAListenerHandler;
import com.landerel.dlna.StandardDLNAListenerImpl;
import com.landerel.qplay.QPlayListenerImpl;
import com.landerel.qplay.QPlayTrack;
import com.landerel.utils.CommandExecutor;
import com.landerel.utils.CommandExecutor.Command;
import com.landerel.utils.CommandExecutor.InvocationException;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;

public class SimpleQimoReceiver implements IQimoReceiver {
    private static final String TAG = SimpleQimoReceiver.class.getSimpleName();

    private QimoHelper mQimoHelper;
    private DLNAListenerHandler mDLNAHandler;
    private StandardDLNAListenerImpl mStandardDLNAListener;
    private QPlayListenerImpl mQPlayListener;
    private CommandExecutor mCommandExecutor = new CommandExecutor(this);

    public SimpleQimoReceiver() {

    }

    @Override
    public Object controlCommand(String cmd, Object ... params) {
        try
        {
            return mCommandExecutor.invoke(cmd, params);
        }
        catch (InvocationException e)
        {
            Log.e(TAG, "controlCommandError:");
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            Log.e(TAG, "controlCommandError:");
            e.printStackTrace();
        }
        return null;
    }

    @Command
    public void init() {
        mQimoHelper = QimoHelper.getInstance();
        mDLNAHandler = DLNAListenerHandler.getInstance();
        mQPlayListener = QPlayListenerImpl.getInstance();
        // A single listener object serves both the standard DLNA callbacks and the AV transport
        // callbacks registered below.
        mStandardDLNAListener = new StandardDLNAListenerImpl();

        mDLNAHandler.setStandardDLNAListener(mStandardDLNAListener);
        mDLNAHandler.setQPlayDLNAListener(mQPlayListener);
        // The helper receives the handler, not the listener itself, so standard DLNA events pass
        // through the handler.
        mQimoHelper.registerDLNACallback(mDLNAHandler);
        mQimoHelper.registerQPlayCallback(mQPlayListener);
        mQimoHelper.registerAVTransportCallback(mStandardDLNAListener);
    }

    @Command
    public QPlayTrack getQPlayTrack(int pos){
        return QPlayListenerImpl.getInstance().getQPlayTrack(pos);
    }

    @Command
    public boolean startQimoService(String  serverIP,
            String serial,String iconpath,
            String applicationPath,long packageid,String devicename,String snSource,String pcbaSource, String linkedIP, int featureBitmap) {
        // Start-up order is init, then startQimoService, because start copies the registered
        // listeners into the renderer.
        return mQimoHelper.start(serverIP, serial, iconpath, applicationPath, packageid,devicename, snSource, pcbaSource, linkedIP, featureBitmap);
    }

    @Command
    public boolean stopQimoService() {
        return mQimoHelper.stop();
    }

    @Command
    public void clear() {
        // Leaves the helper singleton running and only drops this object's reference to it.
        mQimoHelper = null;
    }

    @Command
    public void setDeviceName(String name) {
        mQimoHelper.setName(name);
    }

    @Command
    public Vector<String> getClientList() {
        return mQimoHelper.getClientList();
    }

    //Controller Operation

    @Command
    public void onStopDLNA() {
        mDLNAHandler.onStopDLNA();
    }

    @Command
    public void onStoped() {
        mDLNAHandler.onStoped();
    }

    @Command
    public void onPaused() {
        mDLNAHandler.onPaused();
    }

    @Command
    public void onPlaying() {
        mDLNAHandler.onPlaying();
    }

    @Command
    public void onContinued() {
        mDLNAHandler.onContinued();
    }

    @Command
    public void onStopQplay() {
        mDLNAHandler.onStopQplay();
    }


    @Command
    public void setLinkedIP(String IP) {
        mQimoHelper.setLinkedIP(IP);
    }

    @Command
    public void notifyDLNAVolumeState(int volume, boolean mute) {
        // Uses the singleton directly, and the null check skips the update if no renderer is
        // returned.
        MediaRenderer render = QimoHelper.getInstance().getMediaRenderer();
        if (render != null) {
            render.getRenderingControl().setVolumeState(volume, mute);
        }
    }

    @Command
    public void NotifyMessage(String message, boolean isExternal) {
        mQimoHelper.NotifyMessage(message, isExternal);
    }

    @Command
    public String getLanderelIP(){
        return mQimoHelper.getLanderelIP();
    }

    @Command
    public boolean startPushService(Context context, String key, String sec, String serial, String model, String tvid, String tvip, String mac, String tvCommand) {
        // Unlike the volume command, this does not check the renderer for null and depends on init
        // having set mQimoHelper.
        return mQimoHelper.getMediaRenderer().startPushService(context, key, sec, serial, model, tvid, tvip, mac, tvCommand);
    }

    @Command
    public boolean stopPushService() {
        return mQimoHelper.getMediaRenderer().stopPushService();
    }

    @Command
    public boolean startBleModule(Context context, int key, int sec, int serial, String model) {
        return mQimoHelper.getMediaRenderer().startBleModule(context, key, sec, serial, model);
    }

    @Command
    public boolean stopBleModule() {
        return mQimoHelper.getMediaRenderer().stopBleModule();
    }

    @Command
    public ConcurrentSkipListSet getPushServiceClients() {
        return mQimoHelper.getMediaRenderer().getPushServiceClients();
    }
}
