/*
 * Shows one featured column's game list under a header with an icon, title and description taken
 * from the first page's response. The column id comes from the activity intent's "colmid" extra,
 * and the statistics map comes from its "statistics" extra. getAppList asks for the page after
 * mCurrentPage, ten items at a time. The callback clears the loading footer, fills the header on
 * page 1, hands each page to the adapter, and fetches page 2 at once when page 1 is short. When
 * the screen was opened from a push notification, a click stat is logged in onCreate and a
 * display-done stat after the first successful page.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.makeramen.RoundedImageView;

import java.util.HashMap;
import java.util.List;

public class FeaturedDetailsFragment extends PullToRefreshListviewFragment {
	private SimpleAppListAdapter mAdapter;
	private View headerView;
	private RoundedImageView headerIcon;
	private TextView headerTitle;
	private TextView headerDescription;
	private boolean isFromPushService;
	private int fromGcm;
	private boolean loadComplete;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The callback is registered before onCreateView issues the first request.
		mApi.registerOnGetFeatureDeatialsCallback(mOnGetFeatureDeatialsCallback);
		
		Intent intent= getActivity().getIntent();
		// The intent's map replaces the inherited one; "primary" falls back to "featured" when
		// missing or empty.
		mStatisticsMap = (HashMap<String,String>)intent.getSerializableExtra("statistics");
		if(TextUtils.isEmpty(mStatisticsMap.get("primary"))) {
			mStatisticsMap.put("primary","featured");
		}
		isFromPushService = intent.getBooleanExtra("from_push_service",false);
		// The stat name is "gcm_click" only when from_gcm is 1, otherwise "msg_click"; a missing
		// id or type is logged as "0".
		if(isFromPushService) {
			int notificationId = intent.getIntExtra("notifications_id",0);
			int notificationType = intent.getIntExtra("notifications_type",0);
			fromGcm = intent.getIntExtra("from_gcm",0);
			String name = "msg_click";
			if(fromGcm ==1) {
				name = "gcm_click";
			}
			BrivoViaApplication.getInstance().addStat(name,String.valueOf(notificationId),String.valueOf(notificationType),"");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = super.onCreateView(inflater,container,savedInstanceState);
		mAdapter = new SimpleAppListAdapter(getActivity());
		// The header is added before setAdapter is called, the order ListView required on older
		// platform versions.
		initHeaderView();
		
		mAdapter.setStatisticsMap(mStatisticsMap);
		mListView.setAdapter(mAdapter);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		getAppList();
		return view;
	}
	
	private void initHeaderView() {
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.feature_details_header, null);
        headerIcon = (RoundedImageView) headerView.findViewById(R.id.feature_details_header_icon);
        headerTitle = (TextView) headerView.findViewById(R.id.feature_details_header_title);
        headerDescription = (TextView) headerView.findViewById(R.id.feature_details_header_description);
        mListView.addHeaderView(headerView);
        // The header stays hidden until page 1 arrives.
        headerView.setVisibility(View.GONE);
    }
	
	/**
	 * Adds the footer on every request; the callback removes it unconditionally.
	 */
	private void getAppList() {
		mInLoadingState = true;
		int loadPage = mCurrentPage + 1;
		mListView.addFooterView(mFooterView);
		mApi.getFeatureDetails(getActivity(),loadPage,10,getActivity().getIntent().getStringExtra("colmid"),mVer);
	}
	
	@Override
	public void onDestroy() {
		// The header image drawable is released before the base class tears down.
		Util.releaseImageDrawable(headerIcon);
		super.onDestroy();
		if(mApi !=null) {
			if(mOnGetFeatureDeatialsCallback !=null) {
				mApi.unregisterOnGetFeatureDeatialsCallback(mOnGetFeatureDeatialsCallback);
			}
			mApi.setNullable(null);
			mApi = null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting the header count maps a list position to an adapter index, so clicks on the
		// header or footer fall out of range and are ignored.
		position = position - mListView.getHeaderViewsCount();
		if (position >= 0 && position < mAdapter.getCount()) {
			App game = mAdapter.getItem(position);
			Util.openAppDetail(getActivity(), game.getGameId(),mStatisticsMap);
		}
	}
	
	@Override
	public void onListViewLastItemVisible() {
		getAppList();
	}
	
	@Override
	public void refreshData() {
		getAppList();
	}
	
	private Api.OnGetFeatureDeatialsCallback mOnGetFeatureDeatialsCallback = new Api.OnGetFeatureDeatialsCallback() {
		
		@Override
		public void onGetFeatureDeatials(int errorCode, List<App> appList, int currentPage, int totalCount,String ver,String url,String description,String title,String colmid) {
			mPullToRefreshListView.onRefreshComplete();
			mListView.removeFooterView(mFooterView);
			mInLoadingState =false;
			if(BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE){
				((BaseFragmentActivity)getActivity()).showNoNetworkView();
			}
			if(errorCode == 0 && appList !=null) {
				// Header text and icon are set only from page 1; later pages leave them as they
				// are.
				if(currentPage ==1) {
					headerView.setVisibility(View.VISIBLE);
					headerTitle.setText(title);
					headerDescription.setText(description);
					VolleyImageLoaderUitl.getInstance(getActivity()).load(headerIcon,url);
				}
				mAdapter.setAppList(appList, currentPage);
				mCurrentPage = currentPage;
				mTotalCount = totalCount;
				if(!TextUtils.isEmpty(ver)) {
					mVer= ver;
				}

				// A first page with fewer than 10 apps requests page 2 immediately.
				if(currentPage ==1 && appList.size() < 10) {
					getAppList();
				}
				// loadComplete makes the display-done stat fire once per fragment, even when
				// several pages arrive.
				if(!loadComplete && getActivity() !=null) {
					Intent intent= getActivity().getIntent();
					if(isFromPushService) {
						int notificationId = intent.getIntExtra("notifications_id",0);
						int notificationType = intent.getIntExtra("notifications_type",0);
						String name = "msg_display_done";
						if(fromGcm ==1) {
							name = "gcm_display_done";
						}
						BrivoViaApplication.getInstance().addStat(name,String.valueOf(notificationId),String.valueOf(notificationType),"");
					}
					loadComplete = true;
				}
			}
		}
	};
}
