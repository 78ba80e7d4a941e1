/*
 * Handles LTE and landerel broadcasts. A received SMS is passed to SmsManager.
 * LANDEREL_STATE_CHANGED carries a state string in EXTRA_LANDEREL_STATE that sets the LED colour
 * through RK4GUtils, turns off the hotspot and sets LTE mode when LTE starts, and dismisses
 * BindWindow on configuration or mode changes. Numeric arguments arrive as strings in
 * EXTRA_LANDEREL_ARG1 and are parsed here; values that fail to parse are only logged.
 */
package com.telledex.multiscreen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.multiscreen.util.SmsManager;
import com.telledex.pushservice.BindWindow;
import com.telledex.utils.NetProfile;
import com.telledex.utils.P2PUtils;
import com.telledex.utils.RK4GUtils;

public class LTEReceiver extends BroadcastReceiver {
	public static final String TAG = "LTEReceiver";
	
	public static final String LANDEREL_STATE_CHANGED = "android.net.wifi.LANDEREL_STATE_CHANGED";
	
	public static final String EXTRA_LANDEREL_STATE = "landerelState";
	
	public static final String EXTRA_LANDEREL_ARG1 = "landerelArg1";
	
	public static final String EXTRA_LANDEREL_ARG2 = "landerelArg2";
	
	public static final String WIFI_LTE_MODE_STARTED = "wifi_lte_mode_started";
	
	public static final String WIFI_LTE_MODE_FAILURE = "wifi_lte_mode_failure";
	
	public static final String WIFI_LTE_DC_CHANGED = "wifi_lte_dc_changed";
	
	public static final String WIFI_LTE_SIGNAL_CHANGED = "wifi_lte_signal_changed";
	
	public static final String WIFI_LTE_SWITCH_MODE = "wifi_lte_switch_mode";
	
	public static final String WIFI_LTE_SMS_RECEIVED = "wifi_lte_sms_received";
	
	public static final String WIFI_LTE_SMS_SEND_SUCCESS = "wifi_lte_sms_send_success";
	
	public static final String WIFI_LTE_SMS_SEND_FAILURE = "wifi_lte_sms_send_failure";
	
	public static final String WIFI_LTE_SMS_NUMBER = "wifi_lte_sms_number";
	
	public static final String WIFI_LTE_SMS_CONTENT = "wifi_lte_sms_content";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Log.d(TAG, action);
		// SMS send results are accepted but nothing is done with them.
		if (action.equals(WIFI_LTE_SMS_SEND_SUCCESS)) {
			
		} else if (action.equals(WIFI_LTE_SMS_SEND_FAILURE)) {
			
		} else if (action.equals(WIFI_LTE_SMS_RECEIVED)) {
			String number = intent.getStringExtra(WIFI_LTE_SMS_NUMBER);
			String content = intent.getStringExtra(WIFI_LTE_SMS_CONTENT);
			// number and content are passed on as read; either is null if its extra is missing.
			SmsManager.getInstance().onGetSms(number, content);
		} else if (action.equals(LANDEREL_STATE_CHANGED)) {
			String landerelState = intent.getStringExtra(EXTRA_LANDEREL_STATE);
			Log.d(TAG, "state: " + landerelState);
			if (WIFI_LTE_MODE_STARTED.equals(landerelState)) {
				// The LED colour is taken from the current LTE signal level reported by
				// NetProfile.
				RK4GUtils.setLedColor(NetProfile.getLteSignalLevel());
				
				// The hotspot and LTE flags are set in NetProfile and P2PUtils before
				// UPDATE_NETWORK_TYPE goes to the media centre state machine.
				NetProfile.setHotspot(false);
				P2PUtils.setHotspot(false);
				P2PUtils.setLTEMode(true);
				MediaCenterStateMachine.getInstance().sendMessage(MediaCenterStateMachine.Msg.UPDATE_NETWORK_TYPE);
			} else if (WIFI_LTE_MODE_FAILURE.equals(landerelState)) {
				RK4GUtils.setLedColor(0);
			} else if ("wifi_smart_config_started".equals(landerelState) ||
					"association_start".equals(landerelState)) {
				// Starting smart config or association sets LED colour 5 and closes the bind
				// window.
				RK4GUtils.setLedColor(5);
				BindWindow.getInstance().dismiss();
			} else if (WIFI_LTE_DC_CHANGED.equals(landerelState)) {
				String strState = intent.getStringExtra(EXTRA_LANDEREL_ARG1);
				// A missing or empty argument leaves the LED unchanged.
				if (!TextUtils.isEmpty(strState)) {
					try {
						int state = Integer.valueOf(strState);
						// Only 0 changes the LED here: "0" sets colour 0, while "1" or text that
						// fails to parse does nothing.
						if (state == 0) {
							RK4GUtils.setLedColor(0);
						}
					} catch (Exception e) {
						Log.w(TAG, "parse integer extra exception", e);
					}
				}
			} else if (WIFI_LTE_SIGNAL_CHANGED.equals(landerelState)) {
				String strLevel = intent.getStringExtra(EXTRA_LANDEREL_ARG1);
				if (!TextUtils.isEmpty(strLevel)) {
					try {
						int signalLevel = Integer.valueOf(strLevel);
						// A positive level is used directly as the colour, so "3" sets 3; zero and
						// negative values leave the LED as it is.
						if (signalLevel > 0) {
							RK4GUtils.setLedColor(signalLevel);
						}
					} catch (Exception e) {
						Log.w(TAG, "parse integer extra exception", e);
					}
				}
			} else if (WIFI_LTE_SWITCH_MODE.equals(landerelState)) {
				BindWindow.getInstance().dismiss();
			} else if ("wifi_display_mode_started".equals(landerelState)) {
				BindWindow.getInstance().dismiss();
			}
		}
	}

}
