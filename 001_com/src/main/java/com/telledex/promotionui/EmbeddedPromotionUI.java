/*
 * Promotion UI whose views are inserted into a host layout found by getKey; it keeps one
 * displaying flag per instance and reports each change of it to a single DisplayListener.
 * initialize and destory force the flag to false, so the listener hears false only if it was true.
 */
package com.telledex.promotionui;

import android.content.Context;
import android.view.View;

import com.telledex.tvguotools.util.StateProperties;

public abstract class EmbeddedPromotionUI extends PromotionUI {

    private boolean mIsDisplaying;
    private DisplayListener mDisPlayListener;

    public interface DisplayListener {
        public void onDisplayStateChanged(boolean isDisplaying);
    }

    public EmbeddedPromotionUI(StateProperties prop) {
        super(prop);
    }

    public void setDisplayListener(DisplayListener listener) {
        mDisPlayListener = listener;
    }

    @Override
    public void initialize() {
        super.initialize();
        setDisplaying(false);
    }

    @Override
    public void destory() {
        super.destory();
        setDisplaying(false);
    }

    public boolean isDisplaying() {
        return mIsDisplaying;
    }

    public void setDisplaying(boolean isDisplaying) {
        // Repeated calls with the same value are dropped, so from false the sequence true, true,
        // false gives exactly two callbacks.
        if (mIsDisplaying != isDisplaying) {
            mIsDisplaying = isDisplaying;
            if (mDisPlayListener != null) {
                mDisPlayListener.onDisplayStateChanged(mIsDisplaying);
            }
        }
    }

    public abstract View createView(Context context);
    public abstract void disableView(View view);
    public abstract String getKey();
}
