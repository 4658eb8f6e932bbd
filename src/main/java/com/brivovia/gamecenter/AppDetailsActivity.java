/*
 * Hosts an AppDetailsFragment in the app_details_root container and shows the no-network view when
 * the application reports no network.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.fragment.AppDetailsFragment;
import com.brivovia.gamecenter.fragment.BaseFragment;
import com.brivovia.gamecenter.network.NetworkState;

public class AppDetailsActivity extends BaseFragmentActivity {

	private BaseFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_details);

	
		setBackActionBar();

		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity gets its fragment back from the saved state; one is added only when
		// there is none.
		fragment = (BaseFragment) fm.findFragmentById(R.id.app_details_root);
		if (fragment == null) {
			// commitAllowingStateLoss lets the add go through even after state has been saved, at
			// the cost of the add possibly not being restored.
			fragment = new AppDetailsFragment();
			fm.beginTransaction().add(R.id.app_details_root, fragment)
					.commitAllowingStateLoss();
		}
		// The check runs once at creation, and the fragment is added either way.
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE){
			showNoNetworkView();
		} 
		
	}
	@Override
	public void refreshData() {
		// Refresh requests go to the fragment found or created in onCreate.
		fragment.refreshData();
		
	}

	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
		
	}

	
}
