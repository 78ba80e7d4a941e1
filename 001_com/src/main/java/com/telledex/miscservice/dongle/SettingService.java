/*
 * Changes the display zoom rate and the video resolution through the LanderelPal singleton and
 * reports the outcome on the main thread. Zoom changes show a ZoomDialog that closes 5 s after the
 * last change, and resolution changes show a Toast. The public setters can be called from any
 * thread, since they only post messages to a main-looper handler, and only that handler touches
 * mDialog. destroy drops every pending message, including a queued dialog timeout.
 */
package com.telledex.miscservice.dongle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telledex.miscservice.R;
import com.telledex.miscservice.ui.ZoomDialog;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

public class SettingService implements Handler.Callback {
    private static final String TAG = CommonUtils.getTag(SettingService.class
            .getSimpleName());

    private static final int MSG_SET_RATE = 0;
    private static final int MSG_RATE_TIMEOUT = 1;
    private static final int MSG_SET_RESOLUTION = 2;
    private static final int LENGTH_MAX = 2;

    private Context mContext;
    private ZoomDialog mDialog;

    private int mCurrentRate;
    /**
     * Bound to the main looper with this class as its callback, so handleMessage runs on the UI
     * thread whoever posts.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), this);

    public SettingService(Context context) {
        this.mContext = context;
        // The starting rate is read from the device once, at construction.
        this.mCurrentRate = LanderelPal.getInstance().requestGetZoomRate();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "msg: " + msg.what);

        switch (msg.what) {
        case MSG_SET_RATE: {
            Log.d(TAG, "rate: " + mCurrentRate);
            // The dialog is reused while it is open, and each new rate resets the 5 s timeout, so
            // it closes 5 s after the last change. It shows the field mCurrentRate, not msg.arg1,
            // so it always shows the latest value.
            if (mDialog == null) {
                mDialog = new ZoomDialog(mContext);
            }
            mDialog.setRate(mCurrentRate);
            mDialog.show();

            mHandler.removeMessages(MSG_RATE_TIMEOUT);
            Message msgTimeOut = mHandler.obtainMessage(MSG_RATE_TIMEOUT);
            mHandler.sendMessageDelayed(msgTimeOut, 5 * 1000);
            break;
        }

        case MSG_RATE_TIMEOUT: {
            if (mDialog != null) {
                mDialog.dismiss();
                // Cleared so the next rate change builds a fresh dialog.
                mDialog = null;
            }
            break;
        }
        case MSG_SET_RESOLUTION: {
            // arg1 carries the duration value computed in setResolution and is passed unchanged to
            // Toast.makeText.
            Toast.makeText(mContext, (String) msg.obj, msg.arg1).show();
            break;
        }
        default:
            break;
        }
        return true;
    }

    /**
     * Clamps the shown rate to 80..100: 120 gives 100 and 50 gives 80. The device call below still
     * receives the argument exactly as given.
     */
    public void setZoomRate(int rate) {
        if (rate > 100) {
            mCurrentRate = 100;
        } else if (rate < 80) {
            mCurrentRate = 80;
        } else {
            mCurrentRate = rate;
        }
        mHandler.obtainMessage(MSG_SET_RATE, mCurrentRate, -1).sendToTarget();
        LanderelPal.getInstance().requestSetZoomRate(rate);
    }

    public void setResolution(String resolution) {
        if (resolution != null) {
            // Accepts strings containing an uppercase P (its last one is used) or "auto" in any
            // case; anything else, like null, does nothing.
            int indexP = resolution.lastIndexOf("P");
            if (indexP != -1 || resolution.equalsIgnoreCase("auto")) {
                int res = LanderelPal.getInstance().requestSetVedioRes(resolution);
                int duration = 1;

                // && binds tighter than ||, so the duration is 2 whenever the hardware version is
                // 5, or when it is 4 and res is not -1.
                if (res != -1
                        && LandeRelFeatureUtils.getInstance().getHardwareVersion() == 4
                        || LandeRelFeatureUtils.getInstance().getHardwareVersion() == 5) {
                    duration = 2;
                }
                String message = null;
                // Result 0 reports the auto text, 1 reports a switch, and any other value reports
                // the resolution as unsupported.
                if (res == 0) {
                    message = mContext.getString(R.string.tvguor_video_resolution_switched)
                            + mContext.getString(R.string.tvguor_video_resolution_auto);
                } else {
                    // A space goes after the last P: "1080P60" becomes "1080P 60". For "auto"
                    // indexP is -1, so the text becomes " auto".
                    StringBuffer stringBuffer = new StringBuffer(resolution.substring(0, indexP + 1));
                    stringBuffer.append(" ").append(resolution.substring(indexP + 1));
                    if (res == 1) {
                        message = mContext.getString(R.string.tvguor_video_resolution_switched)
                                + stringBuffer.toString();
                    } else {
                        message = mContext.getString(R.string.tvguor_video_resolution_unsupported)
                                + stringBuffer.toString();
                    }
                }
                mHandler.obtainMessage(MSG_SET_RESOLUTION, duration, -1, message).sendToTarget();
            }
        }
    }

    public String getVideoResolution() {
        return LanderelPal.getInstance().requestGetVedioRes();
    }

    public int getZoomRate() {
        return mCurrentRate;
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
