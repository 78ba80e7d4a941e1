package com.landerel.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.landerel.app.R;
import com.landerel.app.widget.infinitegallery.InfiniteGallery;
import com.landerel.app.widget.infinitegallery.ItemInfo;

/**
 * Row of dots, one per gallery item, with the dot of the centred item drawn selected. Size, margin
 * and the two drawables come from the CircleIndicator attributes.
 */
public class CircleIndicator extends LinearLayout implements InfiniteGallery.GalleryChangeListener {

    private int mIndicatorWidth;
    private int mIndicatorHeight;
    private int mIndicatorMargin;
    private int mSelectedResId = R.drawable.indicator_selected;
    private int mUnselectedResId = R.drawable.indicator_normal;

    private InfiniteGallery mGallery;
    private int mLastPosition = -1;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int defaultSize = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        mIndicatorWidth = defaultSize;
        mIndicatorHeight = defaultSize;
        mIndicatorMargin = defaultSize;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
            mIndicatorWidth = ta.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, defaultSize);
            mIndicatorHeight = ta.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, defaultSize);
            mIndicatorMargin = ta.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, defaultSize);
            mSelectedResId = ta.getResourceId(R.styleable.CircleIndicator_ci_drawable, mSelectedResId);
            mUnselectedResId = ta.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, mUnselectedResId);
            ta.recycle();
        }
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Builds one dot per item of the gallery and follows its selection from now on. Called again
     * after the gallery's item count changes.
     */
    public void setInfiniteGallery(InfiniteGallery gallery) {
        if (mGallery != null) {
            mGallery.removeGalleryChangeListener(this);
        }
        mGallery = gallery;
        mGallery.addGalleryChangeListener(this);

        removeAllViews();
        mLastPosition = -1;
        int count = gallery.getItemCount();
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            dot.setBackgroundResource(mUnselectedResId);
            LayoutParams lp = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
            lp.leftMargin = mIndicatorMargin;
            lp.rightMargin = mIndicatorMargin;
            addView(dot, lp);
        }
        select(gallery.getCurrentCenterDataPosition());
    }

    private void select(int position) {
        if (position < 0 || position >= getChildCount() || position == mLastPosition) {
            return;
        }
        if (mLastPosition >= 0 && mLastPosition < getChildCount()) {
            getChildAt(mLastPosition).setBackgroundResource(mUnselectedResId);
        }
        getChildAt(position).setBackgroundResource(mSelectedResId);
        mLastPosition = position;
    }

    @Override
    public void onBeginSelectGallery(View selectedView) {
        Object tag = selectedView == null ? null : selectedView.getTag(R.id.poster_info_tag);
        if (tag instanceof ItemInfo) {
            select(((ItemInfo) tag).getDataPosition());
        }
    }

    @Override
    public void onEndSelectGallery(View selectedView) {
    }
}
