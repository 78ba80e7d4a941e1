/*
 * Embedded promotion registered under the key "error". Each createView inflates a fresh error
 * layout, and that view's attach to and detach from a window drive the owning UI's displaying
 * flag, which PromotionUIInserter.isUIDisplaying reports.
 */
package com.telledex.promotionui.uis;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.telledex.mediacenter.R;
import com.telledex.promotionui.EmbeddedPromotionUI;
import com.telledex.tvguotools.util.StateProperties;

public class VideoErrorPromotionUI extends EmbeddedPromotionUI {

    public VideoErrorPromotionUI(StateProperties prop) {
        super(prop);
    }

    @Override
    public String getKey() {
        return "error";
    }

    @Override
    public View createView(Context context) {
        return new ErrorPromotionView(context);
    }

    @Override
    public void disableView(View view) {
        // do nothing, ignore disable
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void destory() {
        super.destory();
    }

    /**
     * The flag follows the latest attach or detach among all views this UI created, since they
     * share the outer instance's single flag.
     */
    private class ErrorPromotionView extends FrameLayout implements StateProperties.PropObserver {

        public ErrorPromotionView(Context context) {
            super(context);
            inflate(context, R.layout.promotion_video_error, this);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Setting it here rather than in the constructor means a view that is created but
            // never attached leaves the UI reported as not displaying.
            setDisplaying(true);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            setDisplaying(false);
        }
    }
}
