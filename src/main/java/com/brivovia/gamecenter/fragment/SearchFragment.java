/*
 * Holds three ChildSearchFragment tabs keyed by lowercase type strings and passes search changes
 * from SearchActivity to the tab that is showing. onCreate casts the activity to SearchActivity,
 * so the fragment only works inside that activity. Switching tabs hides the keyboard, and
 * refreshData passes the refresh to the current child.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.SearchActivity;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.Util;

public class SearchFragment extends BaseRadioGroupFragment implements SearchActivity.OnSearchChangedListener {
	public static final String TYPE_NEW = "new";
	public static final String TYPE_TOP = "top";
	public static final String TYPE_WEEKLY = "weekly";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutView(R.layout.search_fragment_view);
		((SearchActivity) getActivity()).setOnSearchChangedListener(this);
		check(1);
	}

	@Override
	public void addChildFragment(int[] radioIds) {
		String[] types = new String[] { TYPE_NEW, TYPE_TOP, TYPE_WEEKLY };
		for (int i = 0; i < types.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putString("type", types[i]);
			mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(), radioIds[i], ChildSearchFragment.class, bundle));
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The base class switches tabs first, then the keyboard is hidden.
		super.onCheckedChanged(group, checkedId);
		Util.hideKeyboard(getActivity());
	}

	@Override
	public void onSearchChanged(String keyword, int catId) {
		// Until a tab is shown, search changes are dropped; the cast holds because
		// addChildFragment adds only ChildSearchFragment.
		if (mCurrentFragment != null) {
			((ChildSearchFragment) mCurrentFragment).resetSearchList(keyword, catId);
		}
	}

	@Override
	public void refreshData() {
		if (mCurrentFragment != null) {
			mCurrentFragment.refreshData();
		}
	}
}
