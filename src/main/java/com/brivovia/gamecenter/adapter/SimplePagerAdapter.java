package com.brivovia.gamecenter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages a list of fragments. The list can be swapped later with setFragments.
 */
public class SimplePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> mFragments;

    public SimplePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    /**
     * Replaces the pages with the given fragments and redraws the pager.
     */
    public void setFragments(ArrayList<Fragment> fragments) {
        mFragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so after setFragments the pager destroys the old
        // fragments and asks getItem for the new ones.
        return POSITION_NONE;
    }
}
