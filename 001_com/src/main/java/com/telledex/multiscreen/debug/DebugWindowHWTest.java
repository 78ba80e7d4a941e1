/*
 * Shows one overlay dialog with a text message near the bottom of the screen during hardware test
 * runs, built once and reused. The first getInstance call inflates the layout, gives it a
 * translucent background and makes the dialog window a system overlay. show sets the text and the
 * window placement before it displays the dialog. dismiss hides the dialog only while the autoplay
 * test property is empty.
 */
package com.telledex.multiscreen.debug;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.R;
import com.telledex.utils.CompatUtils;

/**
 * 实现一个Dialog的效果
 */
public class DebugWindowHWTest {

    private final String TAG = "DebugWindow-L";

    private Context mContext;
    private Dialog mDialog;
    private Window mWindow;
    private TextView mTvMessage;

    /**
     * Single shared instance: the Context passed on the first getInstance call is the one kept,
     * and contexts passed later are ignored.
     */
    private static DebugWindowHWTest mDebugWindow;

    private DebugWindowHWTest(Context context) {

        mContext = context;

        initWindow();
    }

    public static synchronized DebugWindowHWTest getInstance(Context context) {
        if (mDebugWindow == null) {
            mDebugWindow = new DebugWindowHWTest(context);
        }
        return mDebugWindow;
    }

    /** 初始化视图. */
    private void initWindow() {
        Log.i(TAG, "initWindow");
        View contentView = View.inflate(mContext, R.layout.window_debug_hw_test, null);

        Drawable drawable = mContext.getResources().getDrawable(R.drawable.debug_window_hw_test_bg);
        // An alpha of 0xcc out of 0xff is 204/255, about 80% opaque, so content behind the message
        // shows through faintly.
        drawable.setAlpha(0xcc);

        CompatUtils.setBackgroundCompat(contentView, drawable);

        mDialog = new Dialog(mContext, R.style.debug_dialog_hw_test);
        mDialog.setContentView(contentView);

        mWindow = mDialog.getWindow();
        // Uses a system overlay window type, so the dialog is not tied to an activity window; it
        // can be built from the application context that callers pass.
        mWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);

        mTvMessage = (TextView) mWindow.findViewById(R.id.tv_message);
    }

    /**
     * 显示Debug窗口.
     * 
     * @param message 显示的信息
     */
    public void show(String message) {
        mTvMessage.setText(message);
        WindowManager.LayoutParams wl = mWindow.getAttributes();
        wl.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A dim amount of zero leaves the screen behind the dialog undimmed. With bottom gravity,
        // the y value of 50 lifts the window 50 pixels above the bottom edge.
        wl.dimAmount = 0.0f;
        wl.y = 50;
        mWindow.setAttributes(wl);

        mDialog.show();
    }

    /** 消除Debug窗口. */
    public void dismiss() {
        // While persist.sys.test.autoplay holds any value, as MediaReceiver sets it for autoplay
        // runs, dismiss requests are ignored and the counters stay on screen.
        if( "".equals(SystemProperties.get("persist.sys.test.autoplay",  "") ) ) {
            mDialog.dismiss();
        } else {
            Log.d(TAG, "persist.sys.test.autoplay not empty, HWTest Window will not be dismissed!!");
        }
    }

}
