/*
 * A RelativeLayout card that stacks a full-size AlignImageView under a full-size stroke overlay,
 * over a shadow background. The overlay's drawable depends on a local focus flag and the view's
 * selected state. Size and padding setters turn null into zeros. They touch layout only when the
 * requested value differs from what is applied, and store the new object only then.
 */
package com.landerel.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landerel.app.R;
import com.landerel.app.guide.gallery.ViewPadding;
import com.landerel.app.guide.gallery.ViewSize;

public class PagerImageView extends RelativeLayout {

    /**
     * A focus flag of its own, separate from the View's real focus. Only updateStroke(boolean,
     * boolean) changes it.
     */
    private boolean focused = false;

    private AlignImageView imageView;

    private View strokeView;

    private ViewSize viewSize;

    private ViewPadding viewPadding;

    public PagerImageView(Context context) {
        super(context);
        init(context);
    }

    public PagerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void imageAlignLeft() {
        imageView.setAlign(-1);
    }

    public void imageAlignRight() {
        imageView.setAlign(1);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.pager_shadow);
        imageView = new AlignImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams imageViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Added before the stroke view, so the stroke is drawn on top of the image.
        addView(imageView, imageViewLP);
        strokeView = new View(context);
        LayoutParams strokeViewLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(strokeView, strokeViewLP);
        updateStroke();
    }

    public ImageView getImageView() {
        return imageView;
    }

    private void updateStroke() {
        // Focused without selected falls through to the plain stroke, so focus alone shows no
        // highlight.
        if (focused && isSelected()) {
            strokeView.setBackgroundResource(R.drawable.pager_stroke_selected_focused);
        } else if (isSelected()) {
            strokeView.setBackgroundResource(R.drawable.pager_stroke_selected);
        } else {
            strokeView.setBackgroundResource(R.drawable.pager_stroke);
        }
    }

    public void updateStroke(boolean focused, boolean selected) {
        // Skips the drawable swap when neither flag changed. Selection uses the View's own
        // selected state, which the private updateStroke then reads back.
        if (this.focused != focused || isSelected() != selected) {
            this.focused = focused;
            setSelected(selected);
            updateStroke();
        }
    }

    public ViewSize getViewSize() {
        return viewSize;
    }

    public void setViewSize(ViewSize viewSize) {
        if (viewSize == null) {
            viewSize = new ViewSize(0, 0);
        }
        // Requires the view to already have layout params, as it does once added to a parent.
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Compares against the applied layout params, not the stored viewSize. For example, if the
        // params are 200x120 and the new size is 200x120, nothing happens and the old viewSize
        // object is kept.
        if (lp.width != viewSize.width || lp.height != viewSize.height) {
            this.viewSize = viewSize;
            lp.width = viewSize.width;
            lp.height = viewSize.height;
            this.requestLayout();
        }
    }

    public ViewPadding getViewPadding() {
        return viewPadding;
    }

    public void setViewPadding(ViewPadding viewPadding) {
        if (viewPadding == null) {
            viewPadding = new ViewPadding(0, 0, 0, 0);
        }
        // Compares against the padding actually applied. A null argument becomes all zeros and so
        // clears any padding.
        if (getPaddingLeft() != viewPadding.left || getPaddingTop() != viewPadding.top
                || getPaddingRight() != viewPadding.right || getPaddingBottom() != viewPadding.bottom) {
            this.viewPadding = viewPadding;
            this.setPadding(viewPadding.left, viewPadding.top, viewPadding.right, viewPadding.bottom);
        }
    }
}
