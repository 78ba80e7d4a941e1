/*
 * Builds the main guide screen: it inflates the layout and fills in the device name, network
 * status, a bind QR code, the software version and three tip lines. onNetworkInfoChanged and
 * onLanderelNameChanged refresh the name and network parts later. Network type, name, signal
 * strength and the limit flag are read from the LanderelStateInfo singleton on every update and
 * are not cached here. A no-network state shows a tip bar, and later network updates hide or
 * re-show it. Each resume also tries to reset the animator duration scale to 1.0.
 */
package com.landerel.app.guide;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landerel.app.R;
import com.landerel.app.setting.SettingActivity;
import com.landerel.app.utils.LanderelStateInfo;
import com.telledex.multiscreen.util.PingbackUtils;
import com.telledex.pingback.PingbackManager;
import com.telledex.pushservice.BindWindow;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.QRCodeUtils;
import com.telledex.utils.StringUtils;

public class MainGehuaFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener, MainActivity.StatusChangeListener{

    private final static String TAG = "MainGehuaFragment";
    /**
     * Placeholder word put into the second tip line and then covered by an image span in
     * formatSpanIntoText; it must match exactly, since the span is found with indexOf.
     */
    private final static String PEOPLE_REPLACE = "replacePeople";

    private TextView deviceNameTextView;
    private TextView networkTextView;
    private ImageView deviceInfoQR;
    private TextView versionNameTextView;
    private TextView settingButton;

    private TextView tipLine1TextView;
    private TextView tipLine2TextView;

    private TextView tipLine3TextView;

    private TextView tipsTextView;

    /**
     * Posted by showTips when a positive delay is given. It re-evaluates the network, which hides
     * the tip bar if a connection now exists and keeps the no-network tip otherwise.
     */
    private Runnable hideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            updateNetworkInfo();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View mainView = inflater.inflate(R.layout.layout_main_gehua, container, false);
        deviceNameTextView = (TextView)mainView.findViewById(R.id.tv_landerel_name);
        networkTextView = (TextView)mainView.findViewById(R.id.tv_internet);

        tipsTextView = (TextView) mainView.findViewById(R.id.tv_tips);

        deviceInfoQR = (ImageView)mainView.findViewById(R.id.deviceinfo_qr_image);
        versionNameTextView = (TextView)mainView.findViewById(R.id.landerel_version);
        settingButton = (TextView)mainView.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
        settingButton.setOnFocusChangeListener(this);

        tipLine1TextView = (TextView)mainView.findViewById(R.id.tv_main_tip1);
        tipLine2TextView = (TextView)mainView.findViewById(R.id.tv_main_tip2);
        tipLine3TextView = (TextView)mainView.findViewById(R.id.tv_main_tip3);

        // These fill calls must come after every findViewById above, since each one writes into
        // the view fields and would hit null otherwise.
        updateDeviceName();
        updateNetworkInfo();
        fillDeviceInfoQR();
        updateVersionName();
        updateBindTip();
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        initAnimationDurationScale();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting:
                Intent startSettingActivity = new Intent(getActivity(), SettingActivity.class);
                startActivity(startSettingActivity);
                // The pingback records the network status at the moment settings was opened.
                PingbackManager.getInstance().sendSettingPingbackInfo(PingbackUtils.getNetworkStatus());
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == null) {
            Log.e(TAG, "focus view is null.");
            return;
        }
        switch (v.getId()) {
            case R.id.btn_setting:
                if (hasFocus) {
                    settingButton.setTextColor(Color.WHITE);
                    // setCompoundDrawables draws using the drawable's own bounds, so bounds are
                    // set first; without them the icon would not appear at its size.
                    Drawable mDrawable = getResources().getDrawable(R.drawable.setting_icon_selected);
                    mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
                    settingButton.setCompoundDrawables(mDrawable,null,null,null);
                } else {
                    // Opaque dark grey text for the unfocused state, paired with the plain icon.
                    settingButton.setTextColor(0xff333333);
                    Drawable mDrawable = getResources().getDrawable(R.drawable.setting_icon);
                    mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(), mDrawable.getMinimumHeight());
                    settingButton.setCompoundDrawables(mDrawable,null,null,null);
                }
                break;
        }
    }

    @Override
    public void onNetworkInfoChanged() {
        updateNetworkInfo();
    }

    @Override
    public void onLanderelNameChanged() {
        updateDeviceName();
    }

    private void updateNetworkInfo() {
        int networkType = LanderelStateInfo.getInstance().getNetworkType();
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            updateWifiRSSI();
            hideTips();
        } else if (networkType == ConnectivityManager.TYPE_ETHERNET
                || networkType == 17) {
            if (LanderelStateInfo.getInstance().isLimit()) {
                networkTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.guide_ethernet_limit_icon, 0, 0, 0);
            } else {
                networkTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.guide_ethernet_icon, 0, 0, 0);
            }
            networkTextView.setText(StringUtils.getString(R.string.wired_network));
            hideTips();
        } else {
            networkTextView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.guide_nowifi_icon, 0, 0, 0);
            networkTextView.setText(StringUtils.getString(R.string.no_network));
            // A time of -1 posts no hide timer, so the tip stays until a later update finds a
            // network and calls hideTips.
            showTips(StringUtils.getString(R.string.no_network_toast), -1);
        }
    }

    private void updateWifiRSSI() {
        String wifiName = LanderelStateInfo.getInstance().getNetworkName();
        if (LanderelStateInfo.getInstance().isLimit()) {
            networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi_signal_limit, 0, 0, 0);
            networkTextView.setText(wifiName);
        } else {
            int rssi = LanderelStateInfo.getInstance().getRssi();
            int drawId;
            // Bands run from strongest to weakest. For example, -45 fails the first test and
            // passes the second, giving wifi_signal_3, while exactly -30 also falls in that band.
            // -100 and anything lower, including a missing reading reported as a very low value,
            // end in wifi_signal_0.
            if (rssi > -30) {
                drawId = R.drawable.wifi_signal_4;
            } else if (rssi > -50 && rssi <= -30) {
                drawId = R.drawable.wifi_signal_3;
            } else if (rssi > -70 && rssi <= -50) {
                drawId = R.drawable.wifi_signal_2;
            } else if (rssi > -100 && rssi <= -70) {
                drawId = R.drawable.wifi_signal_1;
            } else {
                drawId = R.drawable.wifi_signal_0;
            }
            networkTextView.setCompoundDrawablesWithIntrinsicBounds(drawId, 0, 0,0);
            networkTextView.setText(wifiName);
        }
    }

    private void updateDeviceName() {
        String deviceName = LanderelStateInfo.getInstance().getLanderelName();
        deviceNameTextView.setText(deviceName);
    }

    private void fillDeviceInfoQR() {
        // Encodes the bind URL as a 250x250 pixel QR bitmap; it is built once per view creation
        // and not refreshed afterward.
        Bitmap bitmap= QRCodeUtils.createQRImage(BindWindow.generateBindUrl(), 250, 250);
        deviceInfoQR.setImageBitmap(bitmap);
    }

    private void updateVersionName() {
        String version = CommonUtil.getSoftwareVersionName();

        versionNameTextView.setText(version);
    }

    private void updateBindTip() {
        String text1 = getString(R.string.gehua_tip1);
        formatSpanIntoText(text1, tipLine1TextView);

        // The spaces keep the image apart from the words. With a 4-character left part, the
        // placeholder starts at index 5 and the span covers indices 5 to 18, because the
        // placeholder is 13 characters long.
        String text2 = getString(R.string.gehua_tip2_left) + " " + PEOPLE_REPLACE + " " +  getString(R.string.gehua_tip2_right);
        formatSpanIntoText(text2, tipLine2TextView);

        String text3 = getString(R.string.gehua_tip3_left) + getString(R.string.gehua_tip3_right);
        formatSpanIntoText(text3, tipLine3TextView);
    }



    private void formatSpanIntoText(String text, TextView tipLine) {
        if (text.contains(PEOPLE_REPLACE)) {
            Drawable drawable = getResources().getDrawable(R.drawable.gehua_tip_people);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableString spanableString = new SpannableString(text);

            // Only the first occurrence gets the image; any later copy of the placeholder stays as
            // plain text.
            int start = text.indexOf(PEOPLE_REPLACE);
            spanableString.setSpan(imageSpan, start, start + PEOPLE_REPLACE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tipLine.setText(spanableString);
        } else {
            tipLine.setText(text);
        }
    }

    protected void showTips(String text, int time) {
        // Cancelling first stops an earlier pending timer from firing and re-evaluating the
        // network in the middle of this new tip.
        tipsTextView.removeCallbacks(hideTipsRunnable);
        tipsTextView.setText(text);
        tipsTextView.setVisibility(View.VISIBLE);
        // A time of zero or below leaves the tip showing with no timer; a positive time is in
        // milliseconds.
        if (time > 0) {
            tipsTextView.postDelayed(hideTipsRunnable, time);
        }
    }

    protected void hideTips() {
        tipsTextView.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
       super.onStart();
    }

    @Override
    public void onStop() {
       super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initAnimationDurationScale() {
    	float value = 0.0f;
    	// Settings.Global only exists from API 17. Below that, value stays 0.0f, so the reset
    	// below is always attempted.
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		value = Settings.Global.getFloat(
    						ContextUtil.getContext().getContentResolver(), 
    						Settings.Global.ANIMATOR_DURATION_SCALE, 
    						0.0f);
    		Log.d(TAG, "animation DurationScale: " + value);
    	}
    	// 如果不为 1.0f，则进行设置操作
    	if (value != 1.0f) {
    		try {
    			// setDurationScale is a static method, so it is invoked with a null receiver.
    			// Reflection is used because the method is not public API; if it is missing or
    			// blocked, the Throwable is only logged.
    			ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1.0f);
    		} catch (Throwable e) {
    			Log.w(TAG, "initAnimationDurationScale exception: " + e.getMessage());
    		}
    	}
    }
}
