/*
 * Shows a full-screen completion message as a system overlay window that ignores focus and touch,
 * and can also draw a string as a zxing barcode bitmap. makeText inflates one of two layouts,
 * chosen by device type, and keeps the container view and the detail text view. show posts a show
 * runnable to the handler and, when the duration is positive, a delayed hide. handleShow and
 * handleHide run on the handler's thread and are the only code that adds or removes mView through
 * the WindowManager.
 */
package com.telledex.miscservice.dongle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.telledex.miscservice.R;
import com.telledex.miscservice.utils.CommonUtils;

import java.text.DecimalFormat;
import java.util.Hashtable;

public class LanderelCompletedQRToast {
    private static final String TAG = CommonUtils.getTag("FbComToast");

    /**
     * Milliseconds, as passed to postDelayed: the default hides the window 10 s after show.
     */
    public static final int LENGTH_SHORT = 10000;

    private static final int IMAGE_HALFWIDTH = 302;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the instance, so that
     * thread must have a looper; every show and hide runs there.
     */
    private final Handler mHandler = new Handler();

    private int mDuration = LENGTH_SHORT;
    private int mGravity = Gravity.CENTER|Gravity.BOTTOM;
    private int mX, mY;
    private float mHorizontalMargin;
    private float mVerticalMargin;
    private int mSpeed;
    private String mContent;
    /**
     * mView is the view currently handed to the WindowManager, or null; mNextView is the view the
     * next handleShow will add, and comparing the two decides whether a show does anything.
     */
    private View mView;
    private View mNextView;
    private Context mContext;
    private TextView mDetailTextView;
    private TextView mResolutionTextView;
    private TextView mSpeedNotificationTextView;
    private WindowManager mWM;
    private String[] mResolutionArray;

    /**
     * Filled once in init and passed to every addView of this instance.
     */
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

    public LanderelCompletedQRToast(Context context) {
        init(context);
    }

    /**
     * speed and flag are only logged, and content is only stored. The returned instance is not
     * shown until show is called, and a duration of zero or less means it never hides by itself.
     */
    public static LanderelCompletedQRToast makeText(Context context, String content,
            int speed, int duration, int flag) {
        Log.d(TAG, "makeText flag="+flag+" speed="+speed);

        LanderelCompletedQRToast result = new LanderelCompletedQRToast(context);
        View v = null;

        LayoutInflater inflate = LayoutInflater.from(context);
        // Both layouts must contain the ids linearlayout and tv_complete_app, because handleShow
        // writes text into the second and adds the first to the window.
        if (CommonUtils.vipDevice())
            v = inflate.inflate(R.layout.landerel_toast_fb_completed_1_layout_vip, null);
        else
            v = inflate.inflate(R.layout.landerel_toast_fb_completed_1_layout, null);

        RelativeLayout linearLayout
                = (RelativeLayout) v.findViewById(R.id.linearlayout);

        result.mNextView = linearLayout;
        result.mDuration = duration;


        result.mContent = content;

        result.mDetailTextView = (TextView) v.findViewById(R.id.tv_complete_app);

        return result;
    }



    /**
     * Takes effect at the next show, and only if it differs from the view already shown.
     */
    public void setView(View view) {
        mNextView = view;
    }

    public View getView() {
        return mNextView;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setMargin(float horizontalMargin, float verticalMargin) {
        mHorizontalMargin = horizontalMargin;
        mVerticalMargin = verticalMargin;
    }

    public float getHorizontalMargin() {
        return mHorizontalMargin;
    }

    public float getVerticalMargin() {
        return mVerticalMargin;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        mGravity = gravity;
        mX = xOffset;
        mY = yOffset;
    }

    public int getGravity() {
        return mGravity;
    }

    public int getXOffset() {
        return mX;
    }

    public int getYOffset() {
        return mY;
    }

    /**
     * Both runnables go to the same handler, so the show always runs before its hide. A second
     * show while the same view is displayed changes nothing, but it queues another hide.
     */
    public void show() {
        Log.d(TAG, "show");
        mHandler.post(mShow);
        if (mDuration > 0)
            mHandler.postDelayed(mHide, mDuration);
    }

    /**
     * Posted rather than called directly, so removal happens on the handler thread after any
     * pending show.
     */
    public void hide() {
        mHandler.post(mHide);
    }

    private final Runnable mShow = new Runnable() {
       public void run() {
           handleShow();
       }
    };

    private final Runnable mHide = new Runnable() {
        public void run() {
            Log.d(TAG, "mHide handleHide");
            handleHide();
        }
     };

    /**
     * params.gravity is copied from mGravity here only, so setGravity after construction changes
     * getGravity but not the window's layout params.
     */
    private void init(Context context) {
        mContext = context;
        final WindowManager.LayoutParams params = mParams;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = mGravity;
        // Keeps the screen on while the window is up, and the window never takes focus or touches,
        // so input reaches the windows beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
         | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
         | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        // Adding a TYPE_SYSTEM_OVERLAY window needs the system alert window permission; without it
        // addView throws.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.setTitle("LanderelCompletedQRToast");

        mResolutionArray = context.getResources().getStringArray(R.array.landerel_public_net_speed2resolution);

        mWM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Maps a speed into the range 0..4: 0 gives 0, anything up to 1000 (negatives included) gives
     * 1, 1001..2000 gives 2, 2001..5000 gives 3, and above 5000 gives 4. For example, 1500 gives
     * 2.
     */
    private int  getResolutionIdx(int speed){
        int index =0;
        if(speed==0){
            index=0;
        }else if(speed<=1000){
            index=1;
        }else if(speed>1000&&speed<=2000){
            index=2;
        }else if(speed>2000&&speed<=5000){
            index=3;
        }else if(speed>5000){
            index =4;
        }
        return index;
    }

    /**
     * Below 1000 it prints the integer with Kb/s. From 1000 to 9999 it divides by 1000 and keeps
     * two decimals (2500 gives "2.50Mb/s"), and from 10000 up it keeps one decimal (12300 gives
     * "12.3Mb/s"). DecimalFormat uses the default locale, so the decimal separator can be a comma.
     */
    private String getSpeedString(int speed){
        float fspeed = speed;
        String rspeed = "";
        if (speed < 1000) {
            rspeed = speed+"Kb/s";
        } else if (speed < 10000){
            DecimalFormat dfmt = new DecimalFormat("#0.00");
            rspeed = dfmt.format(fspeed/1000)+"Mb/s";
        } else {
            DecimalFormat dfmt = new DecimalFormat("#0.0");
            rspeed = dfmt.format(fspeed/1000)+"Mb/s";
        }
        return rspeed;
    }

    /**
     * Removing the old view first and then detaching the new one if it still has a parent avoids
     * addView failing on a view that is already attached.
     */
    private void handleShow() {
        if (mView != mNextView) {
            // remove the old view if necessary
            handleHide();
            mView = mNextView;
            if(mView.getParent()!=null)
                mWM.removeView(mView);
            // The three green spans cover fixed character ranges, with exclusive ends, up to index
            // 26. The string resource must therefore be at least 26 characters long, or setSpan
            // throws.
            SpannableString Detail = new SpannableString( mContext.getString(R.string.landerel_fb_completed_txt_6));
            Detail.setSpan(new ForegroundColorSpan(Color.parseColor("#05bc00")), 9, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Detail.setSpan(new ForegroundColorSpan(Color.parseColor("#05bc00")), 14, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Detail.setSpan(new ForegroundColorSpan(Color.parseColor("#05bc00")), 21, 26, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDetailTextView.setText(Detail);

            // The text is set before addView, so the first drawn frame already shows the coloured
            // text.
            mWM.addView(mView, mParams);

        }
    }

    /**
     * mView is cleared even if it was never attached, so the next handleShow adds the view again.
     */
    private void handleHide() {
        if (mView != null) {
            // checking parent() just to make sure the view has been added
            if (mView.getParent() != null) {
                mWM.removeView(mView);
            }
            mView = null;
        }

    }

    /**
     * Throws WriterException when encoding fails. The size is read back from the matrix rather
     * than assumed to be 900.
     */
    public Bitmap creatCodeWithoutIcon(String string, BarcodeFormat format)
            throws WriterException {
        // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = null;
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        // The UTF-8 hint makes non-ASCII content encode as UTF-8 bytes.
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // 生成二维矩阵
        matrix = writer.encode(string, format, 900, 900, hst);
        // 二维矩阵转为一维像素数组,也就是一直横着排了
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Cells that are not set keep the array's default of 0, which in ARGB_8888 is fully
        // transparent rather than white.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index y*width+x matches the stride of width passed to setPixels
                    // below.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
