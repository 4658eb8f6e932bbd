/*
 * Spreads the game-booster app list over a ViewPager at 12 apps per GameBoosterChildFragment page,
 * with a row of dots marking the current page. The list is read from the application's booster
 * helper when the view is built. It is read again on each "gamebooster_changed" broadcast, whose
 * receiver is registered in onCreate and unregistered in onDestroy. Separately, a fixed featured
 * column is requested only to learn its title. The bottom button then uses that title as its stat
 * label and as "primary" when opening the column's detail screen.
 */
package com.brivovia.gamecenter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimplePagerAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameBoosterFragment extends Fragment implements
		Api.OnGetFeatureDeatialsCallback {

	/**
	 * The pager's page-change listener keeps the dot row in step with the selected page.
	 */
	private ViewPager mViewPager;
	private SimplePagerAdapter mAdapter;
	private ProgressBar mProgressBar;
	private LinearLayout mPointLayout;
	/**
	 * Index of the red dot. resetPointLayout paints dot 0 red and sets this back to 0.
	 */
	private int lastSelect;
	/**
	 * Holds null until the column response arrives in onGetFeatureDeatials.
	 */
	private String buttomFeaturedTitle;
	private static final String BUTTOM_COLMID = "featured-games.launch";
	private Api mApi;
	private final int PAGE_SIZE = 12;
	private String ACTION = "gamebooster_changed";
	private MyReceiver mReceiver = new MyReceiver();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerMyReceiver();
		mApi = new Api(getActivity(),BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetFeatureDeatialsCallback(this);
	}


	@Override
	public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_booster_fragment,container,false);
		mViewPager = (ViewPager)view.findViewById(R.id.viewpager);	
		mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	
			}

			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
		});
		mPointLayout = (LinearLayout)view.findViewById(R.id.point_layout);
		
		View bottomBtn = view.findViewById(R.id.bottom_btn);
		bottomBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BrivoViaApplication.getInstance().addStat("btn_boost_recom", buttomFeaturedTitle,"","tab");
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("primary", buttomFeaturedTitle);
				Util.openFeaturedDetail(getActivity(),BUTTOM_COLMID,map);
			}
		});
		loadContent();
		
		// Requests page 0 with size 0 and no version, since only the returned title is used.
		mApi.getFeatureDetails(getActivity(),0,0,BUTTOM_COLMID,"");
		return view;
	}
	
	/**
	 * 重置页指示位置
	 * @param size
	 */
	private void resetPointLayout(int size) {
		// Rebuilds the dots from scratch. Dot 0 is red to match the pager's first page after a
		// reload.
		if(this.isAdded() && getActivity()!=null){
			mPointLayout.removeAllViews();
			lastSelect = 0;
			// The dot size is also used as the gap between dots.
			int pointSize = getResources().getDimensionPixelSize(R.dimen.banner_point);
			
			for(int i=0;i<size;i++) {
				ImageView point = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointSize,pointSize);			
				// setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if(i ==0) {			
						point.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_red));
					}else {
						point.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
					}
				}else {
					if(i ==0) {
						point.setBackground(getResources().getDrawable(R.drawable.point_red));
					}else {
						point.setBackground(getResources().getDrawable(R.drawable.point_gray));
					}
				}
				
				// Every dot except the last gets a right margin, so 3 dots have 2 gaps.
				if(i<(size-1)) {
					params.setMargins(0, 0, pointSize, 0);
				}				
				point.setLayoutParams(params);
				mPointLayout.addView(point);
			}
		}
	}
	
	/**
	 * 选中某页的指示物
	 * @param position
	 */
	private void selectPoint(int position) {
		// Turns the previous dot gray and the new one red. The dot count must equal the page
		// count, which setupViews keeps by calling resetPointLayout(totalPage).
		if(this.isAdded()){
			mPointLayout.getChildAt(lastSelect).setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
			mPointLayout.getChildAt(position).setBackgroundDrawable(getResources().getDrawable(R.drawable.point_red));
			lastSelect = position;
		}
	}
		
	/**
	 * 加载加速游戏列表
	 */
	private void loadContent() {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		setupViews(app.getGameBoosterHelper().getGameBoosterAppList());
	}
	
	private void setupViews(List<GameBoosterAPP> appList) {
		if(this.isAdded() && getActivity()!=null){
			ArrayList<Fragment> fragments = new ArrayList<Fragment>();
			
			int size = appList.size();
			// Rounds up: 25 apps give 3 pages, the last holding sublist 24..25; 24 apps give 2; an
			// empty list gives 0 pages and no dots.
			int totalPage = size % PAGE_SIZE ==0 ? size/PAGE_SIZE : (size/PAGE_SIZE + 1);		
			for(int i=0;i<totalPage;i++) {
				List<GameBoosterAPP> list = null;
				if(i == totalPage -1) {
					list = appList.subList(i * PAGE_SIZE, appList.size());
				}else {
					list = appList.subList(i * PAGE_SIZE, i * PAGE_SIZE + PAGE_SIZE);
				}
				// The sublist is copied into an ArrayList because putParcelableArrayList takes an
				// ArrayList and subList is only a view of the source list.
				ArrayList<GameBoosterAPP> childList = new ArrayList<GameBoosterAPP>();
				childList.addAll(list);
				GameBoosterChildFragment child = new GameBoosterChildFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("appinfolist", childList);
				child.setArguments(bundle);
				fragments.add(child);	
			}
			
			// The first load creates the adapter; later broadcasts only swap its fragment list.
			if(this.mAdapter ==null) {
				this.mAdapter = new SimplePagerAdapter(getChildFragmentManager(),fragments);
				mViewPager.setAdapter(this.mAdapter);
			}else {
				mAdapter.setFragments(fragments);
			}
			resetPointLayout(totalPage);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 注册广播接收器
	 */
	private void registerMyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        getActivity().registerReceiver(mReceiver, filter);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		if (mApi != null) {
			mApi.unregisterOnGetFeatureDeatialsCallback(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}
	
	private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the registered action triggers a reload of the list from the helper.
			if(intent.getAction().equals(ACTION)) {
				loadContent();
			}	
		}
	}


	@Override
	public void onGetFeatureDeatials(int errorCode, List<App> appList,
			int currentPage, int totalCount, String ver, String url,
			String description, String title, String colmid) {
		// Responses for any other column are ignored, and only the title is kept from this one.
		if(colmid.equals(BUTTOM_COLMID)) {
			this.buttomFeaturedTitle = title;
		}
		
	}
}
