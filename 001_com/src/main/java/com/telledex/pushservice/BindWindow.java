/*
 * Singleton. show and dismiss only post messages to a handler bound to the main looper, so the
 * dialog is built, shown and dismissed on the main thread whatever thread calls them. The first
 * SHOW message inflates the view and renders the QR code once, so the code's timestamp stays fixed
 * for the rest of the instance's life. The touchable flag chooses the window type each time the
 * dialog is shown.
 */
package com.telledex.pushservice;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telledex.mediacenter.R;
import com.telledex.tvguotools.util.MD5Utils;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.CompatUtils;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.QRCodeUtils;
import com.telledex.utils.RSAUtils;

import java.lang.ref.WeakReference;

/**
 * Floating dialog that shows the device binding QR code.
 */
public class BindWindow {

    private static final String TAG = "BindWindow";

    private static BindWindow mInstance;

    private Dialog mDialog;

    private ImageView mQrCodeView;

    /**
     * Set at the end of initView, and checked by the handler so the view and QR code are built
     * once.
     */
    private boolean isInited = false;

    /**
     * Created with the instance, so messages can be posted before any view exists.
     */
    private MyHandler mHandler = new MyHandler(this);

    private BindWindow() {
    }

    public static synchronized BindWindow getInstance() {
        if (mInstance == null) {
            mInstance = new BindWindow();
        }
        return mInstance;
    }

    private void initView() {
        View v = View.inflate(ContextUtil.getContext(), R.layout.window_bind, null);

        // An alpha of 153 out of 255 gives a black backdrop at about 60% opacity.
        Drawable dm = new ColorDrawable(Color.argb(153, 0, 0, 0));

        CompatUtils.setBackgroundCompat(v, dm);

        mDialog = new Dialog(ContextUtil.getContext(), R.style.FloatDialog);

        mDialog.setContentView(v);

        setTouchable(false);

        Window w = mDialog.getWindow();

        WindowManager.LayoutParams lp = w.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0.0f; // 不需要灰暗背景

        w.setAttributes(lp);

        mQrCodeView = (ImageView) w.findViewById(R.id.bind_qrcode_view);

        fillDeviceInfoQR();

        // Leaves the dialog hidden after building it. The SHOW handler that called initView then
        // sets the window type and shows it.
        mDialog.dismiss();
        isInited = true;
    }

    /**
     * true selects TYPE_SYSTEM_ALERT and false selects TYPE_SYSTEM_ERROR. The flag only chooses
     * between these two window types.
     */
    private void setTouchable(boolean touchable) {
        if (touchable) {

            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {

            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
    }

    private boolean isShown() {
        // Returns false before the first initView, when mDialog is still null.
        return mDialog != null ? mDialog.isShowing() : false;
    }

    public void show() {
        Log.d(TAG, "show");
        // The no-argument form shows the dialog in non-touchable mode.
        show(false);
    }

    public void dismiss() {
        Log.d(TAG, "dismiss");
        mHandler.sendEmptyMessage(DISMISS_DIALOG);
    }

    public void show(boolean touchable) {
        // The flag travels as arg1, 1 or 0, and is read back in handleMessage.
        mHandler.obtainMessage(SHOW_DIALOG, touchable ? 1 : 0, 0).sendToTarget();
    }

    private void fillDeviceInfoQR() {
        // A 300x300 bitmap of the bind URL. It is built only from initView, so the URL's ts is
        // taken at the first show.
        Bitmap bmap = QRCodeUtils.createQRImage(BindWindow.generateBindUrl(), 300, 300);
        mQrCodeView.setImageBitmap(bmap);
    }

    /**
     * k is the MD5 of "deviceid", the device id, "ts", the current millisecond timestamp and
     * RSAUtils.getSalt(), joined in that order. The URL carries the device id, ts and k as query
     * parameters.
     */
    public static synchronized String generateBindUrl() {
        String deviceId = CommonUtil.getDeviceId();
        String ts = String.valueOf(System.currentTimeMillis());
        String k = MD5Utils.getMD5String(new StringBuilder().append("deviceid").append(deviceId)
                .append("ts").append(ts).append(RSAUtils.getSalt()).toString());
        return new StringBuilder()
                .append("http://static.bindqr.example/ext/common/bindqr.html?deviceid=")
                .append(deviceId).append("&ts=").append(ts).append("&k=").append(k).toString();
    }

    private static final int SHOW_DIALOG = 0;
    private static final int DISMISS_DIALOG = 1;

    private static class MyHandler extends Handler {
        /**
         * The weak reference lets the handler skip messages once the window has been collected,
         * since the handler does not hold the window itself.
         */
        private final WeakReference<BindWindow> mBinderWindow;

        public MyHandler(BindWindow window) {
            super(Looper.getMainLooper());
            mBinderWindow = new WeakReference<BindWindow>(window);
        }

        @Override
        public void handleMessage(Message msg) {
            BindWindow mWindow = mBinderWindow.get();
            if (mWindow != null) {
                switch (msg.what) {
                    case SHOW_DIALOG: {
                        // A SHOW message is ignored while the dialog is already showing, so a new
                        // touchable flag only takes effect after a dismiss.
                        if (!mWindow.isShown()) {
                            if (!mWindow.isInited) {
                                mWindow.initView();
                            }
                            mWindow.setTouchable(msg.arg1 == 1);
                            mWindow.mDialog.show();
                        }
                    }
                        break;
                    case DISMISS_DIALOG: {
                        // DISMISS does nothing before the first show or while the dialog is
                        // hidden.
                        if (mWindow.isShown() && mWindow.isInited) {
                            mWindow.mDialog.dismiss();
                        }
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
