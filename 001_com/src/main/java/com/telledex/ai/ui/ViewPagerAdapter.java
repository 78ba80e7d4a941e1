package com.telledex.ai.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the voice-result posters. Each page is the list's PosterView, tagged with its position so
 * the window can find the page it shows; the positions the pager holds now are kept.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final List<PosterView> mViews;
    private final List<Integer> mInstantiated = new ArrayList<Integer>();

    public ViewPagerAdapter(List<PosterView> views) {
        mViews = views;
    }

    /** Positions whose pages the pager holds now. */
    public List<Integer> getInstantiatedList() {
        return mInstantiated;
    }

    @Override
    public int getCount() {
        return mViews == null ? 0 : mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PosterView view = mViews.get(position);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setTag(position);
        container.addView(view);
        if (!mInstantiated.contains(position)) {
            mInstantiated.add(position);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mInstantiated.remove(Integer.valueOf(position));
    }
}
