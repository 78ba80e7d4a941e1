/*
 * Shows the current zoom percentage in a full-screen system overlay that does not take input. The
 * rate can be set before or after the dialog is created. Before onCreate, setRate stores the value
 * in mRate, and onCreate then displays it. Once the view exists, setRate writes straight to the
 * TextView and leaves mRate unchanged.
 */
package com.telledex.miscservice.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telledex.miscservice.R;

public class ZoomDialog extends Dialog {

    private Context mContext;
    private int mRate = 100;
    private TextView mTextRate;

    public ZoomDialog(Context context) {
        super(context, R.style.ThemeZoom);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        Window window = getWindow();
        // The system overlay type lets the dialog draw above other applications' windows.
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // Not focusable plus not touch-modal means key and touch events reach the windows behind,
        // so the overlay never blocks the screen it covers.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        View view = inflater.inflate(R.layout.zoom_dialog, null);
        mTextRate = (TextView) view.findViewById(R.id.zoom_rate);
        mTextRate.setText("" + mRate + "%");
        setContentView(view);
    }

    public void setRate(int rate) {
        // For example, setRate(150) before show sets mRate to 150, so onCreate renders "150%". The
        // same call after creation updates the text immediately.
        if (null != mTextRate) {
            mTextRate.setText("" + rate + "%");
        } else {
            mRate = rate;
        }
    }

}
