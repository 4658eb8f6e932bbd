/*
 * Hosts child fragments switched by a RadioGroup with id tab_controller. A subclass calls
 * setLayoutView, and optionally check, before the view is created. onCreateView then collects one
 * id per radio child, hands them to addChildFragment and shows the default one through
 * FragmentHelper. Later check changes show the matching fragment, and home clicks go to whichever
 * fragment is current.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.util.FragmentHelper;

import java.lang.reflect.Field;

public abstract class BaseRadioGroupFragment extends BaseFragment implements
        RadioGroup.OnCheckedChangeListener {

    public BaseFragment mCurrentFragment;

    protected FragmentHelper mFragmentHelper;

    /**
     * 默认选中第几个viewpage
     */
    private int mDefaultPosition;

    /**
     * radiogroup布局的id
     */
    protected int mLayoutViewId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentHelper = new FragmentHelper(getChildFragmentManager(),
                R.id.fragment_container);
    }

    public void setLayoutView(int layoutViewId) {
        mLayoutViewId = layoutViewId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // An id of zero or less means setLayoutView was never called.
        if (mLayoutViewId <= 0) {
            throw new IllegalStateException("没有找到可用的布局");
        }
        View rootView = inflater.inflate(mLayoutViewId, container, false);
        // 布局中需要有id为tab_controller的RadioGroup
        RadioGroup tabController = (RadioGroup) rootView
                .findViewById(R.id.tab_controller);
        tabController.setOnCheckedChangeListener(this);

        int[] viewIds = new int[tabController.getChildCount()];
        for (int i = 0; i < tabController.getChildCount(); i++) {

            int id = tabController.getChildAt(i).getId();
            // A child without an id is keyed by its index, for example 2 for the third button.
            if (id == View.NO_ID) {
                id = i;
            }
            tabController.getChildAt(i).setTag(i);
            viewIds[i] = id;
        }
        addChildFragment(viewIds);
        // mDefaultPosition must be below the number of radio children, or this indexing throws; 0
        // selects the first.
        switchFragment(viewIds[mDefaultPosition]);
        return rootView;
    }

    public abstract void addChildFragment(int[] viewIds);

    /**
     * 选中某个item
     */
    public void check(int position) {
        mDefaultPosition = position;
    }

    private void switchFragment(int id) {
        Fragment fragment = mFragmentHelper.show(id, true);
        // If FragmentHelper returns null, the previous current fragment stays.
        if (fragment != null) {
            mCurrentFragment = (BaseFragment) fragment;
        }
    }

	@Override
    public void onDetach() {
        super.onDetach();
        // 通过反射清空子FragmentManager
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Reflection targets the support Fragment's private field; if that field is missing or
            // inaccessible, detaching throws a RuntimeException.
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e1) {
            throw new RuntimeException(e1);
        }
    }

    @Override
    public void onHomeClick() {
        // 转发给当前的fragment
        if(mCurrentFragment != null){
            mCurrentFragment.onHomeClick();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the checked button's view id, matching the ids collected in onCreateView
        // for buttons that have one.
        switchFragment(checkedId);
    }
}
