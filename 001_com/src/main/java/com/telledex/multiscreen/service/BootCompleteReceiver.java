/*
 * Starts MultiScreenService when the boot-completed broadcast arrives, but only after
 * CommonUtil.isEnable passes. On devices that are not dongles it first records BY_BOOT_COMPLETE
 * through BootWay, so the start is counted as a boot start.
 */
package com.telledex.multiscreen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class BootCompleteReceiver extends BroadcastReceiver {
	public static String TAG = "MultiScreenBootCompleteReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent) {
        if(!CommonUtil.isEnable(context)){
             Log.d(TAG, "run cts or signature wrong, service not start");
             return ;
        }
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i(TAG, "receive boot complete broadcast");
			// Dongle devices start the service without a boot way being set here.
			if(!LandeRelFeatureUtils.getInstance().isDongle()){
				BootWay.set(BootWay.BY_BOOT_COMPLETE);
			}
			
			Intent multiScreenIntent = new Intent();
			multiScreenIntent.setClass(context, MultiScreenService.class);
			context.startService(multiScreenIntent);
		}
	}
}
