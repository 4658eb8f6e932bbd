/*
 * Shows paged search results for one list type, driven by the keyword and category held by the
 * hosting SearchActivity. Every load goes through getSearchList, which asks the Api for the page
 * after mCurrentPage. The Api answers through onGetSearchList, which passes the page to the
 * adapter and stores the page number, total and version token. If the first page is short, that
 * callback requests the next page at once. Reaching the last item or calling refreshData loads
 * further pages. resetSearchList restarts from page one whenever the activity's keyword or
 * category differ from the stored ones, which is checked on resume and when the tab is shown
 * again.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.SearchActivity;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 子搜索Fragment
 */
public class ChildSearchFragment extends PullToRefreshListviewFragment implements Api.OnGetSearchListCallback{
	private SimpleAppListAdapter mAdapter;
	private String mKeyWord;
	private int mCatId;
	private ProgressBar mProgressBar;
	private boolean isAddFooterView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Api and its callback registration live from onCreate until onDestroy, so responses
		// keep arriving through onGetSearchList while the view is rebuilt.
		mApi = new Api(getActivity(),BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetSearchListCallback(this);
		
		mLayoutId = R.layout.child_search_fragment;
		mStatisticsMap.put("primary","search");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		// The "type" argument is set by newInstance and sent with every request.
		mType = this.getArguments().getString("type");
		
		mAdapter = new SimpleAppListAdapter(getActivity());
		mAdapter.setStatisticsMap(mStatisticsMap);
		mListView.setAdapter(mAdapter);
		// Pull gestures are disabled, so further pages come only from onListViewLastItemVisible or
		// refreshData.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		// When there is no activity the first request still runs, using whatever keyword and
		// category are already stored.
		if(getActivity() !=null) {
			mKeyWord = ((SearchActivity) getActivity()).getKeyWord();
			mCatId = ((SearchActivity) getActivity()).getCatId();
		}
		getSearchList(mVer,mKeyWord,mCatId);
		mPullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The keyboard is hidden only when the user starts a touch scroll; flings and
				// programmatic scrolls leave it alone.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					Util.hideKeyboard(getActivity());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {				
			}
			
		});
		return view;
	}
	
	@Override
	public void onListViewLastItemVisible() {
		getSearchList(mVer,mKeyWord,mCatId);
	}

	/**
	 * Does nothing once onDestroy has cleared mApi. The requested page is mCurrentPage + 1 with a
	 * fixed size of 10; after a reset this is page 1. A footer is added only while the progress
	 * bar is hidden, so the first load after a reset shows the progress bar instead.
	 * isAddFooterView lets the callback remove that footer exactly once.
	 */
	private void getSearchList(String ver,String keyWord,int catId) {
		if(mApi !=null) {
			mInLoadingState = true;
			int loadPage = mCurrentPage + 1;
			if(mProgressBar.getVisibility() ==View.GONE) {
				mListView.addFooterView(mFooterView);
				isAddFooterView = true;
			}
			mApi.getGetSearchList(getActivity(),loadPage,mType,ver,10,keyWord,catId);
			// An empty keyword keeps the stored one, but the category is always overwritten.
			if(!TextUtils.isEmpty(keyWord)) {
				mKeyWord = keyWord;
			}
			mCatId = catId;
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = mListView.getChildAt(i);
			if (v instanceof SimpleAppListItemView) {
				SimpleAppListItemView itemView = (SimpleAppListItemView) v;
				itemView.detachFromApp();
				itemView.cleanBitmap();
				itemView.clearAnimation();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mApi !=null) {
			mApi.unregisterOnGetSearchListCallbacks(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}
	
	@Override
	public void onGetSearchList(int errorCode, List<App> appList, int currentPage, int totalCount,String ver) {
		// Refresh state, footer and loading flag are cleared before the error check, so a failed
		// request still allows a later load.
		mPullToRefreshListView.onRefreshComplete();
		if(isAddFooterView) {
			mListView.removeFooterView(mFooterView);
			isAddFooterView = false;
		}
		mInLoadingState =false;
		if(BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE){
			((BaseFragmentActivity)getActivity()).showNoNetworkView();
		}
		// The keyword goes to the adapter's map alongside the list for each successful page.
		if(errorCode == 0 && appList !=null) {
			Map<String,Object> map = new HashMap<String,Object>();
		    map.put("keyword", mKeyWord);
			mAdapter.setMap(map);
			mAdapter.setAppList(appList, currentPage);
			// Page 1 means a new search, so the list jumps back to the top.
			if(currentPage ==1) {
				mListView.setSelection(0);
			}
			// Once hidden, the progress bar makes later page loads use the footer instead.
			mProgressBar.setVisibility(View.GONE);
			mCurrentPage = currentPage;
			mTotalCount = totalCount;
			if(!TextUtils.isEmpty(ver)) {
				mVer= ver;
			}
			// A short first page triggers the next page right away; for example, 7 results set
			// mCurrentPage to 1 and request page 2.
			if(currentPage ==1 && appList.size() < 10) {
				getSearchList(mVer,mKeyWord,mCatId);
			}
		}
	}
	
	/**
	 * Clearing mCurrentPage makes the next request page 1. Passing an empty version stops the old
	 * version token from being sent, and the visible progress bar keeps the footer from being
	 * added.
	 */
	public void resetSearchList(String keyword,int catId) {
		mProgressBar.setVisibility(View.VISIBLE);
		mCurrentPage =0;
		getSearchList("",keyword,catId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resetIfSearchChanged();
	}

	/** A tab shown again by its tab switch (hide/show) gets no onResume: it checks the search here. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			resetIfSearchChanged();
		}
	}

	/**
	 * Runs only while attached and casts the host to SearchActivity. For example, the same keyword
	 * with a different category still triggers a reset.
	 */
	private void resetIfSearchChanged() {
		if(this.isAdded()) {
			SearchActivity activity = (SearchActivity)getActivity();
			String keyword = activity.getKeyWord();
			int catId = activity.getCatId();
			if(!mKeyWord.equals(keyword) || mCatId !=catId) {
				resetSearchList(keyword,catId);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// Header rows shift adapter positions, so positions falling outside the adapter after
		// subtracting the header count are ignored.
		position = position - mListView.getHeaderViewsCount();
		if (position >= 0 && position < mAdapter.getCount()) {
			App game = mAdapter.getItem(position);
			int gameId = game.getGameId();
			mStatisticsMap.put("value",String.valueOf(gameId));
			Util.openAppDetail(getActivity(), gameId,mStatisticsMap);
		}
	}
	
	public static BaseFragment newInstance(String type) {
		ChildSearchFragment fragment = new ChildSearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type",type);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void refreshData() {
		// Loads the next page and does not restart the search.
		getSearchList(mVer,mKeyWord,mCatId);
	}
}
