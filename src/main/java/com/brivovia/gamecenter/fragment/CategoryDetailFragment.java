/*
 * Shows one category as two tabs, each a ChildCategoryDetailFragment: the first child asks for the
 * "top" list and the second for the "new" list, and both receive the category key from this
 * fragment's own arguments. Refresh requests go only to whichever child is current, if there is
 * one.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.util.FragmentHelper;

public class CategoryDetailFragment extends BaseRadioGroupFragment {
    public static final String TYPE_TOP = "top";
    public static final String TYPE_NEW = "new";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutView(R.layout.category_detail_fragment);
    }

    @Override
    public void addChildFragment(int[] ids) {
        // Order matters: type[i] is paired with ids[i], so the ids array needs at least two
        // entries.
        String[] type = new String[]{TYPE_TOP, TYPE_NEW};

        for (int i = 0; i < type.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("type", type[i]);
            bundle.putString("catekey", getArguments().getString("catekey"));
            mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(), ids[i],
                    ChildCategoryDetailFragment.class, bundle));
        }
    }

    @Override
    public void refreshData() {
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshData();
        }
    }

}
