/*
 * Shows a category detail fragment inside the base shell, with the back-style action bar and a
 * Game Center menu item. On a fresh start it creates the fragment and passes the catkey intent
 * extra to it under the argument key catekey. The no-network panel opens at once when the
 * application reports no network.
 */
package com.brivovia.gamecenter;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.fragment.CategoryDetailFragment;
import com.brivovia.gamecenter.network.NetworkState;

public class CategoryDetailActivity extends BaseFragmentActivity {
	private CategoryDetailFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_detail_layout);
		setBackActionBar();
		
		// A recreated activity (after rotation) gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			fragment = (CategoryDetailFragment) getSupportFragmentManager().findFragmentById(R.id.category_detail_root);
		} else {
			fragment = new CategoryDetailFragment();
			Bundle b = new Bundle();
			b.putString("catekey", getIntent().getStringExtra("catkey"));
			fragment.setArguments(b);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.category_detail_root, fragment).commitAllowingStateLoss();
		}
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
			showNoNetworkView();
		}
	}

	@Override
	public void refreshData() {
		// fragment stays null if the saved-state lookup found no fragment in the container.
		if (fragment != null)
			fragment.refreshData();
	}

	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}

}
