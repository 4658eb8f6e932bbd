package com.brivovia.gamecenter.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

/**
 * Tab manager: one fragment per tab view id, shown one at a time in a single container. A tab's
 * fragment is created on its first show, then hidden and shown again on later switches, so it
 * keeps its state and its views (hosts push data into a tab's views, e.g. the details intro, and
 * keep reaching the tabs through the manager's added fragments).
 */
public class FragmentHelper {

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final SparseArray<OperationInfo> mItems = new SparseArray<OperationInfo>();
    private OperationInfo mCurrent;

    public FragmentHelper(FragmentManager fm, int containerId) {
        mFragmentManager = fm;
        mContainerId = containerId;
    }

    /**
     * Registers a tab. A fragment the manager already holds under this tab's tag (restored after
     * a process restart, or left from before the host rebuilt its view) is taken over and
     * hidden, so show() shows it again instead of adding a second one.
     */
    public void addFragmentItem(OperationInfo info) {
        info.fragment = mFragmentManager.findFragmentByTag(info.tag);
        if (info.fragment != null && !info.fragment.isHidden()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.hide(info.fragment);
            ft.commit();
        }
        mItems.put(info.viewId, info);
    }

    /**
     * Shows the tab registered for viewId and hides the one shown before. With
     * executeImmediately the transaction is run at once, so the fragment is shown when this
     * returns; otherwise it runs on the next main-loop pass.
     *
     * @return the tab's fragment, or null if no tab is registered for viewId
     */
    public Fragment show(int viewId, boolean executeImmediately) {
        OperationInfo info = mItems.get(viewId);
        if (info == null) {
            return null;
        }
        if (info != mCurrent) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if (mCurrent != null && mCurrent.fragment != null) {
                ft.hide(mCurrent.fragment);
            }
            if (info.fragment == null) {
                info.fragment = Fragment.instantiate(info.context, info.fragmentClass.getName(),
                        info.args);
                ft.add(mContainerId, info.fragment, info.tag);
            } else {
                ft.show(info.fragment);
            }
            mCurrent = info;
            ft.commit();
            if (executeImmediately) {
                mFragmentManager.executePendingTransactions();
            }
        }
        return info.fragment;
    }

    /**
     * One tab: the view id that selects it, the fragment class and its arguments.
     */
    public static class OperationInfo {
        private final Context context;
        private final int viewId;
        private final Class<?> fragmentClass;
        private final Bundle args;
        private final String tag;
        private Fragment fragment;

        public OperationInfo(Context context, int viewId, Class<?> fragmentClass) {
            this(context, viewId, fragmentClass, null);
        }

        public OperationInfo(Context context, int viewId, Class<?> fragmentClass, Bundle args) {
            this.context = context;
            this.viewId = viewId;
            this.fragmentClass = fragmentClass;
            this.args = args;
            this.tag = fragmentClass.getName() + ":" + viewId;
        }
    }
}
