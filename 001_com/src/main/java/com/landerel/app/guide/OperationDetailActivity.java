/*
 * Shows one operation image, whose URI comes in the "image" intent extra, under the same
 * device-name and network-status header as the main guide screen. The base class's hooks refresh
 * that header from LanderelStateInfo when the name or network changes.
 */
package com.landerel.app.guide;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.landerel.app.BaseStatusActivity;
import com.landerel.app.R;
import com.landerel.app.utils.LanderelStateInfo;
import com.telledex.utils.StringUtils;

public class OperationDetailActivity extends BaseStatusActivity {

	private ImageView detailImageView;

	private TextView deviceNameTextView;
	private TextView networkTextView;

	private TextView tipsTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operation_detail);
		
		this.detailImageView = (ImageView)findViewById(R.id.imageView_detail);
		this.deviceNameTextView = (TextView) findViewById(R.id.tv_landerel_name);
		this.networkTextView = (TextView) findViewById(R.id.tv_internet);
		this.tipsTextView = (TextView) findViewById(R.id.tv_tips);
		
		showOperationDetail();
		
		updateDeviceName();
		updateNetworkInfo();
	}
	
	private void showOperationDetail() {
		Intent intent = getIntent();
		// finish() only schedules the close, so onCreate still goes on to fill the header before
		// the activity goes away.
		if (!intent.hasExtra("image")) {
			finish();
			return;
		}
		
		String image = intent.getStringExtra("image");
		
		// No memory or disk cache is used, so each opening loads the image again. The placeholder
		// covers an empty URI, loading and failure, and IN_SAMPLE_POWER_OF_2 decodes at a
		// power-of-two reduced size to limit memory.
		DisplayImageOptions options = (new DisplayImageOptions.Builder()).cacheInMemory(false).cacheOnDisk(false)
                .showImageForEmptyUri(R.drawable.place_holder).showImageOnFail(R.drawable.place_holder)
                .showImageOnLoading(R.drawable.place_holder).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        ImageLoader.getInstance().displayImage(image, this.detailImageView, options);
	}

	@Override
	protected void onNetworkInfoChanged() {
		updateNetworkInfo();
	}

	@Override
	protected void onLanderelNameChanged() {
		updateDeviceName();
	}

	private void updateDeviceName() {
		String deviceName = LanderelStateInfo.getInstance().getLanderelName();
		this.deviceNameTextView.setText(deviceName);
	}

	private void updateNetworkInfo() {
		int networkType = LanderelStateInfo.getInstance().getNetworkType();
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			updateWifiRSSI();
			hideTips();
		} else if (networkType == ConnectivityManager.TYPE_ETHERNET
				|| networkType == 17) {
			if (LanderelStateInfo.getInstance().isLimit()) {
				this.networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_ethernet_limit_icon, 0, 0, 0);
			} else {
				this.networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_ethernet_icon, 0, 0, 0);
			}
			this.networkTextView.setText(StringUtils.getString(R.string.wired_network));
			hideTips();
		} else {
			this.networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guide_nowifi_icon, 0, 0, 0);
			this.networkTextView.setText(StringUtils.getString(R.string.no_network));
			showTips(StringUtils.getString(R.string.no_network_toast));
		}
	}

	private void updateWifiRSSI() {
		String wifiName = LanderelStateInfo.getInstance().getNetworkName();
		if (LanderelStateInfo.getInstance().isLimit()) {
			this.networkTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi_signal_limit, 0, 0, 0);
			this.networkTextView.setText(wifiName);
		} else {
			int rssi = LanderelStateInfo.getInstance().getRssi();
			int drawId;
			// Same bands as the main fragment. For example, an RSSI of -60 gives wifi_signal_2,
			// -70 gives wifi_signal_1, and -100 or lower gives wifi_signal_0.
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
			this.networkTextView.setCompoundDrawablesWithIntrinsicBounds(drawId, 0, 0, 0);
			this.networkTextView.setText(wifiName);
		}
	}
	
	/**
	 * There is no delay argument and no timer here. The tip stays visible until updateNetworkInfo
	 * sees Wi-Fi or a wired type and calls hideTips.
	 */
	protected void showTips(String text) {
		this.tipsTextView.setText(text);
		this.tipsTextView.setVisibility(View.VISIBLE);
	}

	protected void hideTips() {
		this.tipsTextView.setVisibility(View.GONE);
	}
}
