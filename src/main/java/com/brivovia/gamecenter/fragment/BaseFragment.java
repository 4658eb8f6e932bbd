/*
 * Base for the app's fragments: each subclass must implement refreshData, and a home click does
 * nothing unless overridden.
 */
package com.brivovia.gamecenter.fragment;

import android.support.v4.app.Fragment;

import com.brivovia.gamecenter.listener.OnHomeClickListener;

public abstract class BaseFragment extends Fragment implements OnHomeClickListener{

	public abstract void refreshData();

	@Override
	public void onHomeClick() {
		
	}
}
