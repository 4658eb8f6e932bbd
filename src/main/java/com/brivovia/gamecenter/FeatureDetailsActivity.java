/*
 * Hosts a FeaturedDetailsFragment inside the base shell, with the back-style action bar and a Game
 * Center menu item. The fragment is created fresh, or after recreation it is found again in the
 * container. refreshData forwards to it when it is present. The no-network panel opens immediately
 * if the network is UNAVAILABLE.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.fragment.FeaturedDetailsFragment;
import com.brivovia.gamecenter.network.NetworkState;

public class FeatureDetailsActivity extends BaseFragmentActivity {
	private FeaturedDetailsFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_details);
		setBackActionBar();
		
		// A recreated activity (after rotation) gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			fragment = (FeaturedDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		} else {
			fragment =new FeaturedDetailsFragment();
			// commitAllowingStateLoss does not throw if the state was already saved, but the add
			// may then be lost on restore.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commitAllowingStateLoss();
		}
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
			showNoNetworkView();
		}
	}
	
	@Override
	public void refreshData() {
		if (fragment != null) {
			fragment.refreshData();
		}
	}

	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}
}
