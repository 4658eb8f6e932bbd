/*
 * Pages between two fragments, people playing and hot games, and keeps two radio buttons in step
 * with the pager in both directions. A change to the checked state of the "other playing" button
 * moves the pager: checked selects page 0 and unchecked selects page 1. Swiping sets both buttons
 * to match the page shown. The action bar's back image opens MainActivity, and other clicks go to
 * the base class.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.adapter.SimplePagerAdapter;
import com.brivovia.gamecenter.fragment.HotGamesFragment;
import com.brivovia.gamecenter.fragment.OtherPlayingFragment;

import java.util.ArrayList;

public class HotAndOthersPlayingGamesActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener{
	
    private SimplePagerAdapter mAdapter;
    private ViewPager mViewPager;
    private RadioButton btnOtherPlaying;
    private RadioButton btnHotGame;
    /**
     * The order in which fragments are added fixes page indices 0 and 1, which the radio listener
     * and onPageSelected both rely on.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_other_layout);
		init();
		initListener();
	}
	
	private void init()
	{
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		btnOtherPlaying = (RadioButton) findViewById(R.id.btnOtherPlaying);
		btnHotGame = (RadioButton) findViewById(R.id.btnHotGame);
		
		setBackActionBar();
		
		mFragments.add(new OtherPlayingFragment());
		mFragments.add(new HotGamesFragment());
		
		mAdapter = new SimplePagerAdapter(getSupportFragmentManager(), mFragments);
		mViewPager.setAdapter(mAdapter);
		// Swipes report back through onPageSelected, which updates the buttons.
		mViewPager.setOnPageChangeListener(this);
		
	}

	@Override
	protected void onDestroy() {
	    // The fragment list is emptied before the base class tears the activity down.
	    mFragments.clear();
		super.onDestroy();
	}
	
	private void initListener()
	{
		// Only this button has a listener, so its checked state alone decides which page is shown.
		btnOtherPlaying.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					mViewPager.setCurrentItem(0);
				}
				else 
				{
					mViewPager.setCurrentItem(1);
				}
				
			}
			
		});
	}
	
	@Override
	public void refreshData() {
		
	}

	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
		
	}

	

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		if(position == 0)
		{
			// A change in checked state here fires the listener above, which asks the pager for
			// the page that is already current.
			btnOtherPlaying.setChecked(true);
			btnHotGame.setChecked(false);
		}
		else
		{
			btnOtherPlaying.setChecked(false);
			btnHotGame.setChecked(true);
		}
		
	}

	@Override
	public void onClick(View v) {
		// The back image opens MainActivity instead of just finishing; every other click is left
		// to the base class.
		if(v.getId() == R.id.actionbar_back_img)
		{
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}
		else super.onClick(v);
	}

}
