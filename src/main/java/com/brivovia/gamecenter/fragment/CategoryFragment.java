/*
 * Shows the category overview as radio-selected tabs, creating one ChildCategoryFragment per id in
 * the array it is handed and forwarding refresh to the current tab.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;

public class CategoryFragment extends BaseRadioGroupFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutView(R.layout.category_fragment_view);
    }

    @Override
    public void addChildFragment(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Bundle bundle = new Bundle();
            // The tab's position becomes its integer type; ChildCategoryFragment uses type 0 for
            // the "cg." key prefix and any other value for "mp.".
            bundle.putInt("type", i);
            mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(), ids[i],
                    ChildCategoryFragment.class, bundle));
        }
    }

    @Override
    public void refreshData() {
        LogUtils.i("refreshData");
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshData();
        }
    }
}
