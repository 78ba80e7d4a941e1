/*
 * A CompoundButton drawn as a rounded two-part bar: one part in a background colour, the other in
 * a thumb colour, with the on or off label centred over the background part. Colours come from two
 * ColorStateLists, one keyed on checked and one on focused, resolved in drawableStateChanged. The
 * split is baked into a horizontal LinearGradient with hard stops, rebuilt when the size, checked
 * state or drawable state changes. Label size is re-measured on checked or text-size changes, and
 * keys toggle the state.
 */
package com.landerel.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.CompoundButton;

public class TvSwitchButton extends CompoundButton {

    /** 滑块占总宽度的比例 */
    private float mThumbRatio = 0.5F;

    /**
     * Copied in onSizeChanged and zero before the first layout, so a shader built earlier spans an
     * empty rectangle.
     */
    private int width;
    private int height;

    private RectF mBackgroundRectF;
    /**
     * Set only in drawableStateChanged from the two state lists below, and read by setupShader.
     */
    private int mCurrentBackgroundColor;
    private int mCurrentThumbColor;

    private ColorStateList mBackgroundColor;
    private ColorStateList mThumbColor;

    private Shader mShader;
    private Paint mPaint;

    /**
     * Points at the TextView's own paint, so setTextSize changes its size and the label must be
     * measured again.
     */
    private TextPaint mTextPaint;
    private float mTextHeight;
    private float mTextWidth;

    /** 开状态显示的文字 */
    private String textOn = "开";
    /** 关状态显示的文字 */
    private String textOff = "关";

    public TvSwitchButton(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public TvSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public TvSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Skips measuring for any call made before initAttrs has assigned the paint.
        if (mTextPaint != null) {
            String text = isChecked() ? this.textOn : this.textOff;
            mTextWidth = mTextPaint.measureText(text);
            Rect r = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), r);
            mTextHeight = r.height();
        }
    }

    /**
     * 初始化字段
     *
     * @param context
     *            the current context
     * @param attrs
     *            attribute set
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        setClickable(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // An empty state set matches every state, so it sits last. Checked takes the first colour
        // and anything else takes the second.
        int[][] stateBackgroundColor = new int[][] { new int[] { android.R.attr.state_checked }, new int[] { } };
        mBackgroundColor = new ColorStateList(
                stateBackgroundColor,
                new int[]{Color.parseColor("#6cc900"), Color.parseColor("#3f3f3f")});

        // Same pattern keyed on focus. Focused takes the first thumb colour, unfocused the second.
        int[][] stateThumbColor = new int[][] { new int[] { android.R.attr.state_focused }, new int[] { } };
        mThumbColor = new ColorStateList(
                stateThumbColor,
                new int[]{Color.parseColor("#ffffff"), Color.parseColor("#7f3f3f3f")});

        mBackgroundRectF = new RectF();
        mTextPaint = getPaint();
        mTextPaint.setColor(Color.WHITE);
        // Measures the label for the current state, since any setChecked call made before this
        // point skipped measuring while mTextPaint was null.
        String text = isChecked() ? this.textOn : this.textOff;
        mTextWidth = mTextPaint.measureText(text);
        Rect r = new Rect();
        mTextPaint.getTextBounds(text, 0, text.length(), r);
        mTextHeight = r.height();
    }

    @Override
    protected void drawableStateChanged() {
        // The fallback colours apply only if no state set matches. The shader is rebuilt because
        // the colours are baked into it.
        mCurrentBackgroundColor = mBackgroundColor.getColorForState(getDrawableState(), Color.parseColor("#3f3f3f"));
        mCurrentThumbColor = mThumbColor.getColorForState(getDrawableState(), Color.parseColor("#7f3f3f3f"));
        setupShader(isChecked());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // On the first layout oldw and oldh are 0, so any non-zero size builds the shader.
        if (oldw != w || oldh != h) {
            setupShader(isChecked());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (mTextPaint != null) {
            String text = isChecked() ? this.textOn : this.textOff;
            mTextWidth = mTextPaint.measureText(text);
            Rect r = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), r);
            mTextHeight = r.height();
        }
        // Rebuilds the gradient so the colour split moves to the new side straight away.
        setupShader(checked);
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (this.isEnabled()) {
            // Enter flips the state. Left acts only when on and right only when off, so a press
            // toward the side already set falls through to the superclass. When disabled, every
            // key returns false.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                toggle();
                ret = true;
            } else if (isChecked() && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                setChecked(false);
                ret = true;
            } else if (!isChecked() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                setChecked(true);
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

    /**
     * setup the shader if the button state changed.
     *
     * @param checked
     *            is the button checked.
     */
    private void setupShader(boolean checked) {
        if (mPaint != null) {
            mBackgroundRectF.set(0, 0, width, height);
            float[] position;
            int[] colors;
            if (checked) {
                // Two stops at the same position make a hard edge. With ratio 0.5 and width 100,
                // the background spans 0 to 50 px and the thumb 50 to 100 px.
                position = new float[] { 0.0f, 1.0f - mThumbRatio, 1.0f - mThumbRatio, 1.0f };
                colors = new int[] { mCurrentBackgroundColor, mCurrentBackgroundColor, mCurrentThumbColor,
                        mCurrentThumbColor };
            } else {
                // 把过渡控制在0.01
                position = new float[] { 0.0f, mThumbRatio, mThumbRatio + 0.01f, mThumbRatio, 1.0f };
                // Unchecked mirrors the checked layout, with the thumb colour on the left and the
                // background on the right.
                colors = new int[] { mCurrentThumbColor, mCurrentThumbColor, mCurrentBackgroundColor,
                        mCurrentBackgroundColor, mCurrentBackgroundColor };
            }
            // The gradient runs across the width only, so each vertical column is one colour.
            // CLAMP repeats the edge colours beyond the ends.
            mShader = new LinearGradient(0, 0, width, 0, colors, position, Shader.TileMode.CLAMP);
            mPaint.setShader(mShader);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One shader-filled rounded rectangle with a corner radius of 8 px draws both parts at
        // once.
        canvas.drawRoundRect(mBackgroundRectF, 8, 8, mPaint);
        float textX;
        if (isChecked()) {
            // Centres the label in the background part. With width 100, ratio 0.5 and text width
            // 20, checked gives x = (50 - 20) / 2 = 15 and unchecked gives x = (150 - 20) / 2 =
            // 65.
            textX = (width * (1 - mThumbRatio) - mTextWidth) / 2;
        } else {
            textX = (width * (mThumbRatio + 1) - mTextWidth) / 2;
        }
        // Puts the baseline at the middle plus half the glyph height, so the text box sits roughly
        // centred. For example, height 40 and text height 16 give 28.
        float textY = (height + mTextHeight) / 2;
        canvas.drawText(isChecked() ? this.textOn : this.textOff, textX, textY, mTextPaint);
    }
}
