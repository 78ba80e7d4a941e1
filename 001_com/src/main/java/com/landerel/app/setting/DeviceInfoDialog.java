package com.landerel.app.setting;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landerel.app.R;
import com.telledex.utils.NetProfile;
import com.telledex.utils.StringUtils;

/**
 * "More information" of the settings screen: the device's IP and MAC address and the feedback
 * contact, full screen like the other setting dialogs.
 */
public class DeviceInfoDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.FloatDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.dialog_device_info, container, false);
		((TextView) contentView.findViewById(R.id.textView_ip)).setText(
				StringUtils.getString(R.string.ip_format, NetProfile.getIp()));
		((TextView) contentView.findViewById(R.id.textView_mac)).setText(
				StringUtils.getString(R.string.mac_format, NetProfile.getMacAddressEthFirstWithColon()));
		((TextView) contentView.findViewById(R.id.textView_qq)).setText(StringUtils.getString(R.string.qq_info));
		return contentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
	}

	public void show(FragmentManager fm) {
		show(fm, "device_info");
		fm.executePendingTransactions();
	}
}
