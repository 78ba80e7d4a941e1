/*
 * Promotion UI shown in its own window: subclasses pass views to addView and removeView, which go
 * through the service context's WindowManager.
 */
package com.telledex.promotionui;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.telledex.tvguotools.util.StateProperties;

public abstract class StandalonePromotionUI extends PromotionUI{

    private WindowManager mWindowManager;
    protected Context mContext;

    public StandalonePromotionUI(StateProperties prop, Context serviceContext) {
        super(prop);
        mContext = serviceContext;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }


    protected void addView(View view, LayoutParams params) {
        // Overwrites any type the caller set with a system alert overlay and ORs in
        // FLAG_NOT_FOCUSABLE, so the overlay never takes key focus.
        params.type = LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = params.flags | LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowManager.addView(view, params);
    }

    protected void removeView(View view) {
        mWindowManager.removeView(view);
    }
}
