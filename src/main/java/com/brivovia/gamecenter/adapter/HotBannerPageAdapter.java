package com.brivovia.gamecenter.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Banner pages: one ready-made view per page. AutoScrollViewPager wraps from the last page back
 * to the first, so the count is just the number of views.
 */
public class HotBannerPageAdapter extends PagerAdapter {
    private List<View> mViews;

    public HotBannerPageAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is removed rather than mViews.get(position): HomeFragment refills the
        // same list with new views before it sets a new adapter.
        container.removeView((View) object);
    }
}
