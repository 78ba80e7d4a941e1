/*
 * A Button that, while selected, draws a check bitmap near its right edge, vertically centred and
 * tinted to the current text colour. The bitmap and its size are loaded once at construction. Its
 * position is worked out whenever the view is resized, and onDraw paints it over the normal button
 * content.
 */
package com.landerel.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.landerel.app.R;

public class SelectadbleButton extends Button {

    private Bitmap selectedBitmap;
    private int left;
    private int top;
    private int bitmapWidth;
    private int bitmapHeight;

    public SelectadbleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SelectadbleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectadbleButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The cast requires the selected drawable resource to be a plain bitmap.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.selected);
        selectedBitmap = bd.getBitmap();
        bitmapWidth = selectedBitmap.getWidth();
        bitmapHeight = selectedBitmap.getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Places the bitmap inside the right padding with an extra 18dp gap. For example, width
        // 300, padding 20, bitmap 24 and a gap of 18 px give left 238.
        left = w - getPaddingRight() - bitmapWidth - getResources().getDimensionPixelSize(R.dimen.dimen_18dp);
        // Uses integer division. For example, height 60 and bitmap height 24 give top 18.
        top = (h - bitmapHeight) / 2;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            TextPaint p = getPaint();
            // SRC_IN keeps the bitmap's alpha but replaces its colour with the paint's text
            // colour. The filter is cleared right after, so later text drawing with the shared
            // paint is not tinted.
            p.setColorFilter(new PorterDuffColorFilter(p.getColor(), PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(selectedBitmap, left, top, p);
            p.setColorFilter(null);
        }
    }

}
