/*
 * Runs the multi-screen services, three bit flags, through a state machine with three sibling
 * states: Disabled, Initiating and Enabled, starting in Disabled. Callers post ServiceMsg codes.
 * Disabled picks an interface and moves to Initiating, whose enter() asks MultiScreenService to
 * start services and then waits for a START_SERVER_RESULT whose arg1 is the bitmap of services
 * that came up. If the mandatory bits are set, it moves to Enabled, which keeps asking for missing
 * services every 2 s and stops all services when it exits. The states share mServiceInterface,
 * mCurServiceBitmap and ip, and a state defers any message it can't act on yet, so it is replayed
 * after the next transition.
 */
package com.telledex.mediacenter;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.util.State;
import com.android.util.StateMachine;
import com.telledex.multiscreen.qimo.LandeRelMediaController;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.multiscreen.wifidisplay.WifiDisplayHelper;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;

/* 
 * service state machine:
 * disabled:
 * 1.if the service condition is met, choose the interface and transition to initiating state.
 *   
 * initiating:
 * 1.start services, wait for the start result, then transition to enabled or back to disabled.
 * 
 * enabled:
 * 1.resuming service, which was unstarted successfully, every 2s;
 * 2.stop all on exiting;
 * 3.on interface or environment changes, transition to disabled and defer the message there.
 * 
 * */
public class MediaCenterServiceStateMachine extends StateMachine {
    private static final String TAG = "MediaCenterServiceStateMachine";
    /**
     * Each service is one bit, so a set of services is an OR of these values: QIMO=1, AIRPLAY=2,
     * KEPLER=4.
     */
    public static final int QIMO_SERVICE = 0x01 << 0;
    public static final int AIRPLAY_SERVICE = 0x01 << 1;
    public static final int KEPLER_SERVICE = 0x01 << 2;
    /**
     * Set in Disabled just before the move to Initiating, so Initiating's enter() and every retry
     * start services on it; START_SERVER sets it to empty.
     */
    private String mServiceInterface = ""; //wlan0, p2p0 or empty
    private MultiScreenService mMultiScreenService;
    /**
     * Read for mServiceInterface only when Initiating succeeds; Enabled compares it with
     * NetProfile.getIp() to notice a network change on START_SERVER.
     */
    private String ip = "";
    
    /* start result fields */
    private int mCurServiceBitmap = 0; //bitmap of services started successfully
    /**
     * Value 7; Enabled keeps asking for services until a result bitmap covers all three bits.
     */
    private int mFullServiceBitmap = QIMO_SERVICE | AIRPLAY_SERVICE | KEPLER_SERVICE; //all services should start.
    private int mMinServiceBitmap = 0; //mandatory services, starting fails unless all of them are started
    
    /* service states */
    private MediaCenterDisabledState mMediaCenterDisabledState;
    private MediaCenterInitiatingState mMediaCenterInitiatingState;
    private MediaCenterEnabledState mMediaCenterEnabledState;
    
    /**
     * The three states are added with no parent, so a message a state returns false for goes to
     * StateMachine's unhandled-message path and not to another state. The minimum set is fixed
     * here: 4 (KEPLER) on CATV devices, otherwise 5 (QIMO|KEPLER).
     */
    public MediaCenterServiceStateMachine(MultiScreenService msService) {
        super(TAG);
        mMultiScreenService = msService;
        mMediaCenterDisabledState = new MediaCenterDisabledState();
        mMediaCenterInitiatingState = new MediaCenterInitiatingState();
        mMediaCenterEnabledState = new MediaCenterEnabledState();
        addState(mMediaCenterDisabledState);
        addState(mMediaCenterInitiatingState);
        addState(mMediaCenterEnabledState);
        setInitialState(mMediaCenterDisabledState);
        if (DeviceUtils.isCATVInternal()){ //CATV only requires kepler
            mMinServiceBitmap = KEPLER_SERVICE;
        }else{
            mMinServiceBitmap = QIMO_SERVICE | KEPLER_SERVICE;
        }

    }

    /**
     * Returns false only when the current SSID starts with one fixed prefix; every start message
     * in Disabled is then dropped, so the machine stays Disabled.
     */
    private boolean checkServiceCondition() {
        boolean shouldStart = true;
        if (NetProfile.getSSID().startsWith("CMCC-QLINK"))  {
            shouldStart = false;
            Log.d(TAG, "don't start service in CMCC net");         
        }
        return shouldStart;
    }

    /**
     * Codes carried in Message.what; commandDesc turns them into names for the log lines of each
     * state.
     */
    public static class ServiceMsg { 
        public static final int START_SERVER=1;
        public static final int STOP_SERVER=2;
        public static final int START_SERVER_RESULT=3; //receive start result from service
        public static final int START_UNCOMPLETE_SERVER=4;
        public static final int RENAME_DEVICE=5;
        public static final int START_SERVER_INP2P=6; //service should be restarted on p2p0 interface
        public static final int STOP_SERVER_INP2P=7; //service should be stopped if running on p2p0
        public static final int STOP_SERVER_NOWIFI=8; //service should be stopped unless wifi display is running
        public static final int START_SERVER_INWLAN=9; //service should be restarted on wlan0 interface
        public static final int SET_LANDEREL_SSID=10; //change landerel ssid

        /**
         * Returns the constant's name, or "Unknown Command: " plus the number for any code that
         * has no case.
         */
        public static String commandDesc(int msg) {
            String cmdStr;
            switch (msg) {
                case START_SERVER:
                    cmdStr = "START_SERVER";
                    break;
                case STOP_SERVER:
                    cmdStr = "STOP_SERVER";
                    break;
                case START_SERVER_RESULT:
                    cmdStr = "START_SERVER_RESULT";
                    break;
                case START_UNCOMPLETE_SERVER:
                    cmdStr = "START_UNCOMPLETE_SERVER";
                    break;
                case START_SERVER_INP2P:
                    cmdStr = "START_SERVER_INP2P";
                    break;    
                case STOP_SERVER_INP2P:
                    cmdStr = "STOP_SERVER_INP2P";
                    break;    
                case STOP_SERVER_NOWIFI:
                    cmdStr = "STOP_SERVER_NOWIFI";
                    break;    
                case START_SERVER_INWLAN:
                    cmdStr = "START_SERVER_INWLAN";
                    break;
                case SET_LANDEREL_SSID:
                    cmdStr = "SET_LANDEREL_SSID";
                    break;
                default:
                    cmdStr = "Unknown Command: " + msg;
                    break;
            }
            return cmdStr;
        }
    }

    /* disabled: 
     * 1.update interface, see if it's necessary to enable 
     * */
    private class MediaCenterDisabledState extends State {
        @Override
        public void enter() {
            Log.d(TAG, "Enter DisabledState: " + ServiceMsg.commandDesc(getCurrentMessage().what));
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "DisabledState process message: " + ServiceMsg.commandDesc(msg.what));
            boolean retValue = true;
            // Only the three start messages leave Disabled, and each first fixes the interface
            // that Initiating will use; stop, rename and stale results are accepted and dropped
            // because nothing is running in this state.
            switch(msg.what) {
                case ServiceMsg.START_SERVER:
                    if (checkServiceCondition()) {
                        mServiceInterface = "";
                        transitionTo(mMediaCenterInitiatingState);
                    }
                    break;
                case ServiceMsg.STOP_SERVER:
                    break;
                case ServiceMsg.STOP_SERVER_INP2P:
                    break;
                case ServiceMsg.STOP_SERVER_NOWIFI:
                    break;
                case ServiceMsg.START_SERVER_RESULT:  //means redundant start flow happened parallel, just discard it
                     break;
                 case ServiceMsg.RENAME_DEVICE:
                     break; 
                 case ServiceMsg.START_SERVER_INP2P:
                     if (checkServiceCondition()) {
                         mServiceInterface = "p2p0";
                         transitionTo(mMediaCenterInitiatingState);
                     }
                     break;
                 case ServiceMsg.START_SERVER_INWLAN:
                     if (checkServiceCondition()) {
                         mServiceInterface = "wlan0";
                         transitionTo(mMediaCenterInitiatingState);
                     }
                     break;
                case ServiceMsg.SET_LANDEREL_SSID:
                    // obj must be an Object[] of {ssid String, password String, hidden Boolean},
                    // and the third element must not be null because it is unboxed.
                    Object[] argsSet = (Object[]) msg.obj;
                    String ssid = (String) argsSet[0];
                    String password = (String) argsSet[1];
                    boolean hidden = (Boolean) argsSet[2];
                    NetProfile.setLandeRelSSid(ssid, password, hidden);
                    break;
                 default:
                     retValue = false;
                     break;
            }
             return retValue;
        }
        
    }
    
    /* initiating: 
     * 1.get all starting result, then transition to enable
     * 2.if mandatory services can't be started and the interface is unavailable, transition to disable
     * 3.postponed all enable & disable operation on exiting
     * */
    private class MediaCenterInitiatingState extends State {
        /**
         * One immediate retry is allowed; after that Initiating gives up only if the interface has
         * no usable address, and otherwise keeps retrying every 2 s.
         */
        private static final int MAX_RETRY = 1;
        private int retryCount = 0;
        /**
         * Only STOP_SERVER sets this; a failed result then stops services and goes to Disabled
         * instead of retrying.
         */
        private boolean mStopPending = false;
        @Override
        public void enter() {
            Log.d(TAG, "Enter InitiatingState: " + ServiceMsg.commandDesc(getCurrentMessage().what));
            // The per-attempt state is reset on each entry, and 0 is passed as the bitmap of
            // services already started.
            mCurServiceBitmap = 0;
            retryCount = 0;
            mStopPending = false;
            mMultiScreenService.startMultiScreenServices(mServiceInterface, mCurServiceBitmap);
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "InitiatingState process message: " + ServiceMsg.commandDesc(msg.what));
            boolean retValue = true;
            switch(msg.what) {
                // Every control message is deferred and replays once Initiating transitions. If
                // the start succeeds, a deferred STOP_SERVER is handled in Enabled and takes it to
                // Disabled; if the start fails, mStopPending ends the attempt early.
                case ServiceMsg.START_SERVER:
                case ServiceMsg.STOP_SERVER_INP2P:
                case ServiceMsg.STOP_SERVER_NOWIFI:
                case ServiceMsg.STOP_SERVER: 
                    //all stop actions are postponed on InitiatingState.
                case ServiceMsg.START_SERVER_INP2P:
                case ServiceMsg.START_SERVER_INWLAN:
                case ServiceMsg.SET_LANDEREL_SSID:
                    deferMessage(msg);
                    if (msg.what == ServiceMsg.STOP_SERVER) {
                        mStopPending = true;
                    }
                    break;
                case ServiceMsg.START_SERVER_RESULT:
                    // arg1 is the bitmap of services that did start.
                    mCurServiceBitmap = msg.arg1;
                    String curIp = NetProfile.getIp(mServiceInterface);

                    // Example on a non-CATV device: arg1=5 (QIMO|KEPLER) gives 5&5==5 and moves to
                    // Enabled even without AIRPLAY; arg1=6 gives 6&5=4, which is a failure.
                    if ((mCurServiceBitmap&mMinServiceBitmap) == mMinServiceBitmap) { //start complete, now transit state to enabled
                        // The address is kept only on success, for Enabled's START_SERVER check.
                        ip = curIp;
                        transitionTo(mMediaCenterEnabledState);
                    }  else {
                        //retry if some mandatory service started unsuccessfully
                        //wait 2 second before start service again
                        if (mStopPending) {
                            // Stops whatever did start before leaving, because only Enabled's
                            // exit() stops services on a transition.
                            mMultiScreenService.stopMultiScreenServices();
                            transitionTo(mMediaCenterDisabledState);
                        } else if (retryCount < MAX_RETRY) {
                            retryCount++;
                            Log.i(TAG, "wait 2s to start service again");
                            try {
                                // Sleeping here blocks the state machine's thread, so every other
                                // message, deferred ones included, waits the full 2 s.
                                Thread.sleep(2000); //wait 2 second before start service again
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                            }
                            // Passes the interface and the bitmap of services that already
                            // started.
                            mMultiScreenService.startMultiScreenServices(mServiceInterface, mCurServiceBitmap);
                        } else {
                            if (curIp == null || curIp.equals("Guest") || curIp.equals("0.0.0.0")) {
                                Log.i(TAG, mServiceInterface + " interface is unavailable");
                                transitionTo(mMediaCenterDisabledState);
                            } else {
                                //network is available but can't start service, wait 2s and try again
                                Log.i(TAG, "network available, wait 2s to start service again");
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                }
                                // No counter limits this branch, so failures with a usable address
                                // repeat every 2 s until a result meets the minimum set or a
                                // STOP_SERVER is pending.
                                mMultiScreenService.startMultiScreenServices(mServiceInterface, mCurServiceBitmap);
                            }
                        }
                    }
                    break;
                case ServiceMsg.RENAME_DEVICE: //postphone rename service operation.
                    deferMessage(msg);
                    break; 
                default:
                    retValue = false;
                    break;
                
            }
            return retValue;
        }
    }
    
    /* working state: 
     *    1.stop all services on exiting.
     * */
    private class MediaCenterEnabledState extends State {
        @Override
        public void enter() {
            Log.d(TAG, "Enter EnabledState: " + ServiceMsg.commandDesc(getCurrentMessage().what));
            LandeRelMediaController.getInstance().getQimoVideoCallbackInfo();
            sendMessage(ServiceMsg.START_UNCOMPLETE_SERVER); //handle uncomplete service starting.
        }

        @Override
        public void exit() {
            Log.d(TAG, "EXIT EnabledState");
            // Every transition out of Enabled passes through here, so each handler below that
            // moves to Disabled also stops all services.
            mMultiScreenService.stopMultiScreenServices();
        }
               
        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, "EnabledState process message: " + ServiceMsg.commandDesc(msg.what));
            boolean retValue = true;
            switch(msg.what) {
                case ServiceMsg.START_SERVER_RESULT: //starting result, 
                    mCurServiceBitmap = msg.arg1;
                    // Example: arg1=5 gives 5&7=5, not 7, so START_UNCOMPLETE_SERVER is queued
                    // 2000 ms later; this loops until all three bits are set or Enabled is left.
                    if ((mCurServiceBitmap&mFullServiceBitmap)!=mFullServiceBitmap){
                        sendMessageDelayed(ServiceMsg.START_UNCOMPLETE_SERVER,2000);
                    }
                    break;
                case ServiceMsg.RENAME_DEVICE:
                     mMultiScreenService.renameService((String)msg.obj);
                     break; 
                case ServiceMsg.START_SERVER: //in-case the wifi switches from connecting to another, etc.
                    // Reacts only when the services are not on p2p0 and the address saved on
                    // enable differs from the current one. The transition takes effect after
                    // processMessage returns, so deferring after transitionTo still works:
                    // Disabled replays START_SERVER and restarts with an empty interface.
                    if (! "p2p0".equals(mServiceInterface) && !TextUtils.equals(ip, NetProfile.getIp())) {
                        transitionTo(mMediaCenterDisabledState);
                        deferMessage(msg);
                    }
                    break;
                case ServiceMsg.START_SERVER_INWLAN:
                    // Nothing happens if the services already run on wlan0; otherwise the switch
                    // goes through Disabled, which replays the message and picks wlan0.
                    if (! "wlan0".equals(mServiceInterface)) {
                        transitionTo(mMediaCenterDisabledState);
                        deferMessage(msg);
                    }
                    break;
                case ServiceMsg.START_UNCOMPLETE_SERVER:
                    // Checked again because a result may have completed the set since this message
                    // was queued.
                    if ((mCurServiceBitmap&mFullServiceBitmap)!=mFullServiceBitmap) {
                        mMultiScreenService.startMultiScreenServices(mServiceInterface, mCurServiceBitmap);
                    }
                    break;    
                case ServiceMsg.STOP_SERVER_INP2P:
                    if ("p2p0".equals(mServiceInterface)) {
                        transitionTo(mMediaCenterDisabledState);
                    }
                    break;
                case ServiceMsg.STOP_SERVER_NOWIFI:
                    // Ignored while a wifi display session is running, so the services stay up.
                    if (!WifiDisplayHelper.isWifiDisplaying()) {
                        transitionTo(mMediaCenterDisabledState);
                    }
                    break;
                case ServiceMsg.START_SERVER_INP2P:
                    if (! "p2p0".equals(mServiceInterface)) {
                        transitionTo(mMediaCenterDisabledState);
                        deferMessage(msg);
                    }
                    break;
                case  ServiceMsg.STOP_SERVER: //leaving enabled state stops all services.
                    transitionTo(mMediaCenterDisabledState);
                    break;
                case ServiceMsg.SET_LANDEREL_SSID: //handled in disabled state
                    // After Disabled applies the SSID, services stay stopped until another start
                    // message arrives, because Disabled never starts services on its own.
                    deferMessage(msg);
                    transitionTo(mMediaCenterDisabledState);
                    break;
                default:
                    retValue = false;
                    break;
            }
            return retValue;
        }
    }

}
