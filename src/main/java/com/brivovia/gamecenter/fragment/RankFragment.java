/*
 * Hosts three ChildRankFragment tabs, New, Top and Weekly, behind a radio group, and passes each
 * tab its type in a "type" argument. check(1) selects the starting tab, and refreshData passes the
 * refresh to the child that is showing.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;

public class RankFragment extends BaseRadioGroupFragment {
	public static final String TYPE_NEW = "New";
	public static final String TYPE_TOP = "Top";
	public static final String TYPE_WEEKLY = "Weekly";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutView(R.layout.rank_fragment_view);
		check(1);
	}

	@Override
	public void addChildFragment(int[] radioIds) {
		String[] types = new String[] { TYPE_NEW, TYPE_TOP, TYPE_WEEKLY };
		for (int i = 0; i < types.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putString("type", types[i]);
			// radioIds[i] pairs with types[i], so radioIds needs at least three ids in that order.
			mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(), radioIds[i], ChildRankFragment.class, bundle));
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
