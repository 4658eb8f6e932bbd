/*
 * Hosts two radio-button tabs, Hot and All. Each tab is a ChildFeaturedFragment that receives its
 * type in the "type" argument. refreshData is passed on to the currently shown child, if there is
 * one.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.LogUtils;

public class FeaturedFragment extends BaseRadioGroupFragment {
	
	public static final String TYPE_HOT ="Hot";
	public static final String TYPE_ALL ="All";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutView(R.layout.featured_fragment_view);
	}

	@Override
	public void addChildFragment(int[] radioButtonIds) {
		// types[i] is paired with radioButtonIds[i], so the id array must hold at least two
		// entries.
		String[] types = new String[] { FeaturedFragment.TYPE_HOT,FeaturedFragment.TYPE_ALL};
		for(int i=0;i<types.length;i++) {
			Bundle bundle  = new Bundle();
			bundle.putString("type", types[i]);
			mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getActivity(),radioButtonIds[i],ChildFeaturedFragment.class,bundle));
		}
	}
	
	@Override
	public void refreshData() {
		LogUtils.i("refreshData");
		if(this.mCurrentFragment !=null) {
			this.mCurrentFragment.refreshData();
		}
	}
}
