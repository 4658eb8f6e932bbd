/*
 * Shows one grid page of game-booster apps taken from the "appinfolist" argument. Tapping an app
 * starts the host AppManagerActivity's fast-start animation for that package and logs a
 * "btn_open_boost" stat with the app name, an empty value and "tab".
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.GameBoosterAdapter;
import com.brivovia.gamecenter.model.AppInfo;

import java.util.ArrayList;

/**
 * booster子Fragment
 */
public class GameBoosterChildFragment extends Fragment {
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_booster_child_fragment, container, false);
		final GridView gridView = (GridView)view.findViewById(R.id.game_booster_grid);	
		// GameBoosterFragment.setupViews fills this argument with at most 12 apps per page.
		final ArrayList<AppInfo> list  = getArguments().getParcelableArrayList("appinfolist");
		gridView.setAdapter(new GameBoosterAdapter(getActivity(),list));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps arriving after detach are ignored; the cast requires the host to be
				// AppManagerActivity.
				if(isAdded() && getActivity() !=null){
					((AppManagerActivity)getActivity()).getAnimationController().showFastStartAnimation(list.get(position).getPackageName());
					
					String appName = list.get(position).getAppName();
					String[] values = new String[] {
							appName,
							"",
							"tab"
					};
					BrivoViaApplication.getInstance().addStat(
							"btn_open_boost", values);
				}
				
			}

		});
		return view;
	}
}
