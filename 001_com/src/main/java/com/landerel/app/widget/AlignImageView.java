package com.landerel.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of a gallery page. With an alignment set (-1 left, 1 right) the picture keeps its
 * aspect ratio, fills the view and is cropped on the far side, so a narrow side page shows the
 * edge of the picture that faces the centre; alignment 0 draws as a plain ImageView.
 */
public class AlignImageView extends ImageView {

    private int align = 0;

    public AlignImageView(Context context) {
        super(context);
    }

    public AlignImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlignImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAlign(int align) {
        if (this.align != align) {
            this.align = align;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (align == 0 || drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onDraw(canvas);
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float dx = align < 0 ? 0 : viewWidth - drawableWidth * scale;
        float dy = (viewHeight - drawableHeight * scale) / 2;

        Rect oldBounds = drawable.copyBounds();
        int saveCount = canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
        canvas.translate(getPaddingLeft() + dx, getPaddingTop() + dy);
        canvas.scale(scale, scale);
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        canvas.restoreToCount(saveCount);
    }
}
