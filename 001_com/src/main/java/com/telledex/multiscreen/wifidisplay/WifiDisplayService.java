/*
 * Makes the device a Wi-Fi Display sink over Wi-Fi Direct. A broadcast receiver follows P2P state,
 * peer, connection and discovery changes. Hidden WifiP2pManager methods, reached by reflection,
 * set the device name and the WFD info it advertises. Peers that advertise as WFD sources are kept
 * in a list, and when a P2P group connects the native sink is started against the connected
 * source's address and control port. Peer discovery runs on a private looper thread that retries
 * every 5 seconds. State changes go out as sticky broadcasts, and the flags that control searching
 * are shared between the main thread and that looper thread.
 */
package com.telledex.multiscreen.wifidisplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.utils.DeviceUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WifiDisplayService extends Service
{
    private static final String TAG="WifiDisplayService";
    /**
     * Action for this service's outgoing state broadcasts. The receiver below also listens for it,
     * so it sees its own broadcasts, but it only acts on WFD_STATE_CONNECTING, a value this class
     * never sends itself.
     */
    public static final String LANDEREL_WFD_STATE_CHANGED = "com.landerel.wfd.STATE_CHANGED";
    public static final String EXTRA_WFD_STATE     = "wfdState";
    public static final String EXTRA_WFD_SINK_ERROR_TYPE  = "wfdSinkErrorType";
    public static final String EXTRA_WFD_SINK_ERROR_CODE  = "wfdSinkErrorCode";
    
    /**
     * Device type values that isSourceDeviceType accepts; any other type read from a peer's WFD
     * info is rejected.
     */
    private static final int WFD_SOURCE = 0;
    private static final int SOURCE_OR_PRIMARY_SINK = 3;
    
    /**
     * True between startWifiDisplay and stopWifiDisplay; the search handler and the disconnect
     * path only act while it is set.
     */
    private boolean mServiceEnabled = false;
    /**
     * Set once the native sink has started for the current connection and cleared on disconnect,
     * so the sink is started at most once per connection.
     */
    private boolean mNativeServiceEnabled = false;
    /**
     * Mirrors the last P2P connection broadcast; while true the retry handler skips discovery.
     */
    private boolean mP2pConnected = false;
    
    //WFD Event
    public static final int WFD_STATE_ENABLED   = 1;
    /**
     * Values carried in EXTRA_WFD_STATE; this class sends ENABLED, DISABLED, CONNECTED,
     * DISCONNECTED, FAILED and PREPARING.
     */
    public static final int WFD_STATE_DISABLED  = 2;
    public static final int WFD_STATE_CONNECTED = 3;
    public static final int WFD_STATE_DISCONNECTED = 4;
    public static final int WFD_STATE_RENDERING = 5; // stream play
    public static final int WFD_STATE_CONNECTING = 6;
    public static final int WFD_STATE_FAILED = 7;
    public static final int WFD_STATE_SINK_EVENT = 8;
    public static final int WFD_STATE_PREPARING = 9;
    
    /**
     * Rebuilt from scratch on each peer update, and read when a connection comes up to find the
     * connected source. Both run in channel callbacks on the main looper.
     */
    private final ArrayList<WifiP2pDevice> mWifiDisplayPeers =
            new ArrayList<WifiP2pDevice>();
    
    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mChannel;
    private WifiManager mWifiManager;
    
    /**
     * mWFDHandler stays null until WFDThread.run has prepared its looper, so a startSearch call
     * made before that schedules nothing.
     */
    private Thread mWFDThread = null;
    public  Handler mWFDHandler = null;
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Local clients bind here and call MyBinder.getService to reach the public methods
        // directly.
        return mBinder;
    }
    
    @Override
    public void onCreate()
    {
        Log.i(TAG, "onCreate...");
        super.onCreate();
        
        // The P2P actions drive setup, peer tracking, connection handling and search restarts; the
        // service's own state action is added so a CONNECTING event sent elsewhere can be turned
        // into PREPARING.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(LANDEREL_WFD_STATE_CHANGED);
        registerReceiver(mWifiDisplayReceiver, intentFilter);
        
        //start message loop
        mWFDThread = new WFDThread();
        mWFDThread.setName("WFDHandler");
        mWFDThread.start();
    }
    
    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy...");
        super.onDestroy();
        // Disables WFD info, stops discovery, removes any group and broadcasts DISABLED before the
        // receiver goes away.
        stopWifiDisplay();
        unregisterReceiver(mWifiDisplayReceiver);
        
        if (mWFDThread != null)
        {
            mWFDThread.interrupt();
            mWFDThread = null;
        }
    }
    
    /**
     * Binder for local binding only; it hands back the service instance itself.
     */
    public class MyBinder extends Binder
    {
        public WifiDisplayService getService()
        {
            return WifiDisplayService.this;
        }
    }
    
    private Binder mBinder = new MyBinder();
    
    private BroadcastReceiver mWifiDisplayReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: " + action);
            // A missing extra defaults to DISABLED, so only a real ENABLED state runs setup. Every
            // enable runs it again, which creates a fresh channel.
            if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION))
            {
                int wifiP2pState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                Log.i(TAG, "Wifi P2P state changed: " + wifiP2pState);
                if (wifiP2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                {
                    //WFD enable state
                    initWifiDisplayService();
                }
            }
            else if(action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
            {
                //Searching result
                handlePeersChanged();
            }
            else if(action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            {
                //Connection status change
                handleWFDConnectionChanged(intent);
            } else if ((WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION).equals(action)) {

                // Discovery stops on its own after a while; scheduling a new search here keeps the
                // device discoverable. The handler skips it when not enabled or already connected,
                // so the loop only runs while the service is enabled and idle.
                int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                Log.i(TAG, "Discovery state changed: " + discoveryState);
                if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                    startSearch();
                }
            } else if (LANDEREL_WFD_STATE_CHANGED.equals(action)) {
                // The default 0 matches no state constant, so a broadcast without the extra is
                // ignored.
                int wfdState = intent.getIntExtra(EXTRA_WFD_STATE, 0);
                if (wfdState == WFD_STATE_CONNECTING) {
                    if (mServiceEnabled) {
                        broadcastWfdStateChanged(WFD_STATE_PREPARING);
                    }
                }
            }
        }
    };
    
    /**
     * Calls the hidden setDeviceName through reflection. A true result only means the call was
     * made without throwing; the rename itself is reported later through the listener logs. If
     * setup has not run, mWifiP2pManager is null, getClass throws, and the catch makes the result
     * false.
     */
    public synchronized boolean renameWifiDisplaySink(String name)
    {
        Log.i(TAG, "renameWifiDisplaySink..." + name);
        Method method;
        boolean ret = false;
        
        try
        {
            Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
            method = class_WifiP2pManager.getDeclaredMethod("setDeviceName", new Class[] { WifiP2pManager.Channel.class, String.class,
                    WifiP2pManager.ActionListener.class });
            method.setAccessible(true);
            // The name passed to setDeviceName is the name argument.
            method.invoke(mWifiP2pManager, mChannel, name,
                    new WifiP2pManager.ActionListener()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.i(TAG, "setDeviceName...onSuccess");
                        }
                        
                        @Override
                        public void onFailure(int reason)
                        {
                            Log.e(TAG, "setDeviceName...onFailure reason=" + reason);
                        }
                    });
            
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Runs each time P2P becomes enabled. It gets the managers and a new channel, names the device
     * with DeviceUtils.getDeviceName(), and then registers WFD info with WFD turned off. As a
     * result the device is not advertised as a display until startWifiDisplay turns it on.
     */
    private synchronized void initWifiDisplayService()
    {
        Log.i(TAG, "initWifiDisplayService...");
        Method method;
        
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiP2pManager = (WifiP2pManager) getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        if (mWifiP2pManager != null)
        {
            // Binding the channel to the main looper makes every listener and request callback
            // below run on the main thread.
            mChannel = mWifiP2pManager.initialize(WifiDisplayService.this, getMainLooper(), null);
            try
            {
                Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
                // rename device
                method = class_WifiP2pManager.getDeclaredMethod("setDeviceName", new Class[] { WifiP2pManager.Channel.class, String.class,
                        WifiP2pManager.ActionListener.class });
                method.setAccessible(true);
                method.invoke(mWifiP2pManager, mChannel, DeviceUtils.getDeviceName(),
                        new WifiP2pManager.ActionListener()
                        {
                            @Override
                            public void onSuccess()
                            {
                                Log.i(TAG, "setDeviceName...onSuccess");
                            }
                            
                            @Override
                            public void onFailure(int reason)
                            {
                                Log.e(TAG, "setDeviceName...onFailure reason=" + reason);
                            }
                        });
                
                // set wfdinfo
                Class<?> class_WifiP2pWfdInfo = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
                
                // getConstructor finds only a public constructor. getDeclaredMethod finds only
                // methods declared by that exact class, so the lookups fail if the method is
                // inherited; any such failure is caught below and the rest of the setup is
                // skipped.
                Constructor<?> con = class_WifiP2pWfdInfo.getConstructor(new Class[] { int.class, int.class, int.class });
                con.setAccessible(true);
                // The same three constructor arguments are used in setup, start and stop, so they
                // differ only in the enabled flag passed next.
                Object wfdInfoObj = con.newInstance(273, 7236, 50);
                
                method = class_WifiP2pWfdInfo.getDeclaredMethod("setWfdEnabled", new Class[] { boolean.class });
                method.setAccessible(true);
                method.invoke(wfdInfoObj, false);
                
                method = class_WifiP2pManager.getDeclaredMethod("setWFDInfo", new Class[] { WifiP2pManager.Channel.class,
                        class_WifiP2pWfdInfo, WifiP2pManager.ActionListener.class });
                method.setAccessible(true);
                method.invoke(mWifiP2pManager, new Object[] { mChannel, wfdInfoObj, new WifiP2pManager.ActionListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.i(TAG, "setWFDInfo...onSuccess");
                    }
                    
                    @Override
                    public void onFailure(int reason)
                    {
                        Log.e(TAG, "setWFDInfo...onFailure reason=" + reason);
                    }
                } });
            
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Turns WFD advertising on, queues a search and announces ENABLED. It relies on
     * initWifiDisplayService having set mWifiP2pManager and mChannel; without them the reflection
     * fails inside the try, yet the search is still queued and the flag still set.
     */
    public synchronized void startWifiDisplay() {
        Log.i(TAG, "startWifiDisplay...");
        
        SystemProperties.set("sys.generic.command", "SupplicantDebugOn");
        
        try
        {
            Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
            
            // set WFD connection
            Class<?> class_WifiP2pWfdInfo = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
            Constructor<?> con = class_WifiP2pWfdInfo.getConstructor(new Class[] { int.class, int.class, int.class });
            con.setAccessible(true);
            
            Object wfdInfoObj = con.newInstance(273, 7236, 50);
            Method method;
            method = class_WifiP2pWfdInfo.getDeclaredMethod("setWfdEnabled", new Class[] { boolean.class });
            method.setAccessible(true);
            method.invoke(wfdInfoObj, true);
            
            method = class_WifiP2pManager.getDeclaredMethod("setWFDInfo", new Class[] { WifiP2pManager.Channel.class,
                    class_WifiP2pWfdInfo, WifiP2pManager.ActionListener.class });
            method.setAccessible(true);
            method.invoke(
                    mWifiP2pManager,
                    new Object[] { mChannel, wfdInfoObj, new WifiP2pManager.ActionListener()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.i(TAG, "setWFDInfo...onSuccess");
                        }
                        
                        @Override
                        public void onFailure(int reason)
                        {
                            Log.e(TAG, "setWFDInfo...onFailure reason=" + reason);
                        }
                    } });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // The search runs 5000 ms after this call, so setting mServiceEnabled a few lines later
        // still happens before the handler checks it.
        startSearch();
        broadcastWfdStateChanged(WFD_STATE_ENABLED);
        mServiceEnabled = true;
    }
    
    /**
     * Undoes startWifiDisplay: WFD info off, discovery stopped, group removed, DISABLED announced.
     * Clearing mServiceEnabled makes pending and future retry messages skip discovery, and it
     * makes the later disconnect broadcast finish without sending FAILED or DISCONNECTED.
     */
    public synchronized void stopWifiDisplay()
    {
        Log.i(TAG, "stopWifiDisplay...");
        
        SystemProperties.set("sys.generic.command", "SupplicantDebugOff");
        try
        {
            Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
            
            // set WFD connection
            Class<?> class_WifiP2pWfdInfo = Class
                    .forName("android.net.wifi.p2p.WifiP2pWfdInfo");
            Constructor<?> con = class_WifiP2pWfdInfo
                    .getConstructor(new Class[] { int.class, int.class, int.class });
            con.setAccessible(true);
            
            Object wfdInfoObj = con.newInstance(273, 7236, 50);
            Method method;
            method = class_WifiP2pWfdInfo.getDeclaredMethod("setWfdEnabled",
                    new Class[] { boolean.class });
            method.setAccessible(true);
            method.invoke(wfdInfoObj, false);
            
            method = class_WifiP2pManager.getDeclaredMethod("setWFDInfo", new Class[] {
                    WifiP2pManager.Channel.class, class_WifiP2pWfdInfo,
                    WifiP2pManager.ActionListener.class });
            method.setAccessible(true);
            method.invoke(
                    mWifiP2pManager,
                    new Object[] { mChannel, wfdInfoObj, new WifiP2pManager.ActionListener()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.i(TAG, "setWFDInfo...onSuccess");
                        }
                        
                        @Override
                        public void onFailure(int reason)
                        {
                            Log.e(TAG, "setWFDInfo...onFailure reason=" + reason);
                        }
                    } });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        stopSearch();
        
        // Only the removeGroup call is null-guarded here; a null manager in the reflective calls
        // above is caught as an exception.
        if (mWifiP2pManager != null)
        mWifiP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener()
        {
            
            @Override
            public void onSuccess()
            {
                Log.i(TAG, "Stop P2P GO Success");
                
            }
            
            @Override
            public void onFailure(int reason)
            {
                Log.e(TAG, "Stop P2P GO Failure [" + reason + "]");
            }
        });
        
        broadcastWfdStateChanged(WFD_STATE_DISABLED);
        mServiceEnabled = false;
    }
    
    /**
     * this method is used to disconnect the current WFD connection
     */
    public synchronized void disconnectWifiDisplay()
    {
        Log.i(TAG, "disconnectWifiDisplay...");
        mWifiP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener()
        {
            
            @Override
            public void onSuccess()
            {
                Log.i(TAG, "Stop P2P GO Success");
                
            }
            
            @Override
            public void onFailure(int reason)
            {
                Log.e(TAG, "Stop P2P GO Failure [" + reason + "]");
            }
        });
    }
    
    /**
     * requestPeers answers asynchronously. The callback replaces the whole list, so a source that
     * drops out of the peer list is forgotten on the next update.
     */
    private void handlePeersChanged()
    {
        mWifiP2pManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener()
        {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers)
            {
                mWifiDisplayPeers.clear();
                for (WifiP2pDevice device : peers.getDeviceList())
                {
                    Log.i(TAG, "Check device: " + device);
                    if (isWifiDisplaySource(device))
                    {
                        mWifiDisplayPeers.add(device);
                        Log.i(TAG, "Add WFD source device: " + device);
                    }
                }
            }
        });
    }
    
    /**
     * Handles both directions of a P2P connection change: on connect it starts the sink once, and
     * on disconnect it tears the sink down, reports the result and resumes searching.
     */
    private void handleWFDConnectionChanged(Intent intent)
    {
        Log.i(TAG, "handleWFDConnectionChanged");
        final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        final WifiP2pDevice p2pDeviceInfo = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        
        Log.i(TAG, "NetworkInfo=" + networkInfo);
        Log.i(TAG, "P2pDeviceInfo=" + p2pDeviceInfo);
        
        if (networkInfo.isConnected())
        {
            // Setting this first makes any retry that fires from now on skip discoverPeers while
            // the link is up.
            mP2pConnected = true;
            stopSearch();
            if (mNativeServiceEnabled)
            {
                Log.d(TAG, "WFD native service already enable");
            }
            else
            {
                // mNativeServiceEnabled is checked again inside the callback because several
                // connection broadcasts can arrive before the first answer does. Without the
                // second check the sink could start twice.
                mWifiP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener()
                {
                    
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info)
                    {
                        Log.i(TAG, "####onConnectionInfoAvailable(),info = " + info);
                        if (mNativeServiceEnabled)
                        {
                            Log.d(TAG, "WFD native service already enable");
                            return;
                        }
                        WifiP2pDevice sourceDevice = null;
                        // Only peers kept by handlePeersChanged are searched, and the first one
                        // whose status is CONNECTED is taken. A connected device that did not
                        // advertise as a WFD source is never found, and the error below is logged.
                        for (WifiP2pDevice device : mWifiDisplayPeers)
                        {
                            if (device.status == WifiP2pDevice.CONNECTED)
                            {
                                sourceDevice = device;
                                break;
                            }
                        }
                        
                        if (sourceDevice == null)
                        {
                            Log.e(TAG, "Connected device is null");
                        }
                        else
                        {
                            Log.i(TAG, "Connected device: " + sourceDevice);
                            
                            Class<?> class_WifiP2pWfdInfo = null;
                            try {
                                // The control port comes from the source's own WFD info. Together
                                // with the source's deviceAddress it is the only input passed to
                                // the native sink.
                                Field field_WifiP2pWfdInfo = sourceDevice.getClass().getField("wfdInfo");
                                field_WifiP2pWfdInfo.setAccessible(true);
                                Object wfdInfoObj = field_WifiP2pWfdInfo.get(sourceDevice);
                                if (wfdInfoObj != null) {
                                    class_WifiP2pWfdInfo = wfdInfoObj.getClass();
                                    Method method_getControlPort = class_WifiP2pWfdInfo.getDeclaredMethod("getControlPort");
                                    method_getControlPort.setAccessible(true);
                                    int port = (Integer) method_getControlPort.invoke(wfdInfoObj);
                                    
                                    // If the sink fails to start, the group is removed. The
                                    // disconnect broadcast that follows resets the flags and
                                    // schedules a new search.
                                    if (!startWfdSink(sourceDevice.deviceAddress, port)) {
                                        Log.e(TAG, "[Error] Failed to start WFD sink");
                                        mWifiP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                                            
                                            @Override
                                            public void onSuccess() {
                                                Log.i(TAG, "removeGroup onSuccess!");
                                            }
                                            
                                            @Override
                                            public void onFailure(int reason) {
                                                Log.i(TAG, "removeGroup onFailure!");
                                            }
                                        });
                                    } else {
                                        Log.i(TAG, "Start WFD sink success");
                                        mNativeServiceEnabled = true;
                                        // CONNECTED is announced only after the sink reports
                                        // success, so listeners never see it for a failed start.
                                        broadcastWfdStateChanged(WFD_STATE_CONNECTED);
                                    }
                                } else {
                                    Log.e(TAG, "Connected device isn't WFD connection.");
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
        else
        {
            // Covers every non-connected state. The sink is stopped only if it was started, and
            // the flag is then cleared in either case so the next connection starts a fresh sink.
            mP2pConnected = false;
            if (mNativeServiceEnabled)
            {
                stopWfdSink();
            }
            mNativeServiceEnabled = false;
            
            if (mServiceEnabled) {
                // The detailed state separates failures from ordinary disconnects: FAILED goes out
                // for a failed link, and DISCONNECTED for anything else. Neither is sent after
                // stopWifiDisplay has cleared mServiceEnabled.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.FAILED) {
                    broadcastWfdStateChanged(WFD_STATE_FAILED);
                } else {
                    broadcastWfdStateChanged(WFD_STATE_DISCONNECTED);
                }
            }
            
            // Always queued; the handler drops it if the service has been disabled meanwhile.
            startSearch();
        }
    }
    
    /**
     * Only message code the search handler acts on; any other code falls through the switch.
     */
    private static final int MSG_RETRY_SEARCH = 0;
    
    /**
     * Looper thread for discovery retries. The handler is created inside run so that it is bound
     * to this thread's looper rather than the main one.
     */
    public class WFDThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            mWFDHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_RETRY_SEARCH:
                        Log.d(TAG, "receive message MSG_RETRY_SEARCH");
                        // Searches only while enabled and unconnected. A failed discoverPeers
                        // queues another try 5000 ms later. A successful one queues nothing,
                        // because the discovery-stopped broadcast schedules the next round.
                        if (!mP2pConnected && mServiceEnabled) {
                            mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    Log.i(TAG, "startSearch...onSuccess");
                                }
                
                                @Override
                                public void onFailure(int reason)
                                {
                                    Log.e(TAG, "startSearch...onFailure reason=" + reason);
                                    if (mWFDHandler != null) {
                                        mWFDHandler.sendEmptyMessageDelayed(MSG_RETRY_SEARCH, 5000);
                                    }
                                }
                            });
                        } else {
                            Log.i(TAG, "startSearch...[Skip]");
                            return;
                        }
                        break;
                    }
                    super.handleMessage(msg);
                }
            };
            Looper.loop();
        }
    }
    
    /**
     * Never calls discoverPeers directly. It queues MSG_RETRY_SEARCH to run in 5000 ms on the WFD
     * thread, and each call adds its own message rather than replacing a pending one. For example,
     * a discovery-stopped broadcast followed by a disconnect queues two attempts.
     */
    private void startSearch()
    {
        Log.i(TAG, "startSearch...");
        if (mWFDHandler != null) {
            mWFDHandler.sendEmptyMessageDelayed(MSG_RETRY_SEARCH, 5000);
        }
    }
    
    /**
     * Stops peer discovery through a reflective lookup. Called when a link comes up and when the
     * service stops, so discovery does not keep running alongside the connection.
     */
    private void stopSearch()
    {
        Log.i(TAG, "stopSearch...");
        try
        {
            Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
            Method method = class_WifiP2pManager.getDeclaredMethod("stopPeerDiscovery", new Class[] { WifiP2pManager.Channel.class,
                    WifiP2pManager.ActionListener.class });
            method.setAccessible(true);
            method.invoke(mWifiP2pManager, mChannel, new WifiP2pManager.ActionListener()
            {
                
                @Override
                public void onSuccess()
                {
                    Log.i(TAG, "stopSearch...onSuccess");
                }
                
                @Override
                public void onFailure(int reason)
                {
                    Log.e(TAG, "stopSearch...onFailure reason=" + reason);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startListen() {
        Log.i(TAG, "startListen...");
        try {
            Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
            Method method = class_WifiP2pManager.getDeclaredMethod("listen", new Class[] { WifiP2pManager.Channel.class,
                    boolean.class, WifiP2pManager.ActionListener.class });
            method.setAccessible(true);
            method.invoke(mWifiP2pManager, mChannel, true, new WifiP2pManager.ActionListener()
            {
                
                @Override
                public void onSuccess() {
                    Log.i(TAG, "startListen...onSuccess");
                }
                
                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "startListen...onFailure reason=" + reason);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    private void stopListen()
    {
        Log.i(TAG, "stopListen...");
        try
        {
            Class<?> class_WifiP2pManager = mWifiP2pManager.getClass();
            Method method = class_WifiP2pManager.getDeclaredMethod("stopPeerDiscovery", new Class[] { WifiP2pManager.Channel.class,
                    WifiP2pManager.ActionListener.class });
            method.setAccessible(true);
            method.invoke(mWifiP2pManager, mChannel, new WifiP2pManager.ActionListener()
            {
                
                @Override
                public void onSuccess()
                {
                    Log.i(TAG, "stopListen...onSuccess");
                }
                
                @Override
                public void onFailure(int reason)
                {
                    Log.e(TAG, "stopListen...onFailure reason=" + reason);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /*
     * Check is WFD source device
     */
    public static boolean isWifiDisplaySource(WifiP2pDevice device)
    {
        Log.i(TAG, "isWifiDisplaySource...");
        try
        {
            Field field_WifiP2pWfdInfo = device.getClass().getField("wfdInfo");
            field_WifiP2pWfdInfo.setAccessible(true);
            Object wfdInfoObj = field_WifiP2pWfdInfo.get(device);
            
            Class<?> class_WifiP2pWfdInfo = wfdInfoObj.getClass();
            
            Method method_isWfdEnable = class_WifiP2pWfdInfo.getDeclaredMethod("isWfdEnabled");
            method_isWfdEnable.setAccessible(true);
            boolean isWfdEnable = ((Boolean) method_isWfdEnable.invoke(wfdInfoObj)).booleanValue();
            
            Method method_getDeviceType = class_WifiP2pWfdInfo.getDeclaredMethod("getDeviceType");
            method_getDeviceType.setAccessible(true);
            int deviceType = ((Integer) method_getDeviceType.invoke(wfdInfoObj)).intValue();
            
            if (wfdInfoObj != null && isWfdEnable && isSourceDeviceType(deviceType))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * True only for WFD_SOURCE or SOURCE_OR_PRIMARY_SINK.
     */
    private static boolean isSourceDeviceType(int deviceType)
    {
        if (deviceType == WFD_SOURCE || deviceType == SOURCE_OR_PRIMARY_SINK)
            return true;
        else
            return false;
    }
    
    //WFD native functions (the native sink's stand-in: LibWfdSink)
    public boolean startWfdSink(String ip, int port) {
        return LibWfdSink.startWfdSink(ip, port);
    }
    
    public void stopWfdSink() {
        LibWfdSink.stopWfdSink();
    }
    
    public native String jniTest();

    /**
     * Sticky, so a receiver registered later still gets the last state at once. The service's own
     * receiver also gets this intent, but it ignores every value except CONNECTING.
     */
    private void broadcastWfdStateChanged(int wfdState) {
        Log.i(TAG, "Broadcast WFD event: " + wfdState);
        Intent intent = new Intent(LANDEREL_WFD_STATE_CHANGED);
        intent.putExtra(EXTRA_WFD_STATE, wfdState);
        sendStickyBroadcast(intent);
    }
}
