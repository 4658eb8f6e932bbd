/*
 * Shows a paged list of hot games and removes any game already installed on the device. onCreate
 * registers the hot-games callback and fixes the page size. onCreateView sets up the adapter,
 * requests the first page and records a view stat. The callback updates paging state shared with
 * the base class; reaching the last item requests the next page, and pull-to-refresh starts again
 * at page 1.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;

import java.util.List;

public class HotGamesFragment extends PullToRefreshListviewFragment {
    private SimpleAppListAdapter mAdapter;
    /**
     * Set in onCreate from getPageSizeByScreen; used for every request and for the
     * short-first-page check.
     */
    private int pageSize = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi.registerOnHotGamesCallback(onGetHotGamesCallback);
        pageSize = getPageSizeByScreen();
    }

    private Api.OnGetHotGamesCallback onGetHotGamesCallback = new Api.OnGetHotGamesCallback() {

        @Override
        public void OnGetHotGamesList(int resultCode, List<App> items, int pageNum, int totalCount,
                String ver) {
            // Runs for every result, so the spinner stops and more pages can be requested even
            // after a failure.
            mPullToRefreshListView.onRefreshComplete();
            mListView.removeFooterView(mFooterView);
            mInLoadingState = false;
            if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
                ((BaseFragmentActivity) getActivity()).showNoNetworkView();
            }
            if (resultCode == 0 && items != null) {
            	// Drop games that are already installed
            	for(int i = 0; i < items.size(); i++){
            		if(Util.isAppInstalled(getActivity(),items.get(i).getAppId())){
            			items.remove(i);
            			i--;
                	}
            	}
            	
                mAdapter.setAppList(items, pageNum);
                mCurrentPage = pageNum;
                mTotalCount = totalCount;
                if (!TextUtils.isEmpty(ver)) {
                    mVer = ver;
                }
                // Counted after filtering. Example: 10 fetched, 4 installed, 6 shown, 6 < 10, so
                // page 2 is requested at once; mTotalCount still holds the server's unfiltered
                // total.
                if (pageNum == 1 && items.size() < pageSize) {
                    getHotGameList();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mAdapter = new SimpleAppListAdapter(getActivity());
        // "primary" is set here, so it is not in the map until the view is built.
        mStatisticsMap.put("primary", "boostrecom_hg");
        mAdapter.setStatisticsMap(mStatisticsMap);
        mListView.setAdapter(mAdapter);
        getHotGameList();
        BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_hg");
        return rootView;
    }

    @Override
    public void onListViewLastItemVisible() {
        getHotGameList();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        refreshData();
    }

    @Override
    public void refreshData() {
        if (isAdded()) {
            mPullToRefreshListView.setRefreshing();
            // Requests page 1 directly, without the footer or the loading flag.
            mApi.getHotGameList(getActivity(), 1, pageSize, mVer);
        }
    }

    /**
     * Sets the loading flag and adds the footer, then requests page mCurrentPage + 1; the callback
     * clears both.
     */
    private void getHotGameList() {
        mInLoadingState = true;
        int pageNum = mCurrentPage + 1;
        mListView.addFooterView(mFooterView);
        mApi.getHotGameList(getActivity(), pageNum, pageSize, mVer);
    }

    /**
     * Returns PAGE_SIZE whatever the screen size.
     */
    private int getPageSizeByScreen() {
        return PAGE_SIZE;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header is added here, so idx equals position unless a header is added elsewhere.
        int idx = position - mListView.getHeaderViewsCount();
        if (idx >= 0 && idx < mAdapter.getCount()) {
            App item = mAdapter.getItem(idx);
            mStatisticsMap.put("value", String.valueOf(item.getGameId()));
            mStatisticsMap.put("secondary", "applist");
            Util.openAppDetail(getActivity(), item.getGameId(), mStatisticsMap);
            BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            mApi.unregisterHotGamesCallbacks(onGetHotGamesCallback);
            // The callback is unregistered, then the field is nulled along with the Api.
            onGetHotGamesCallback = null;
            mApi.setNullable(null);
            mApi = null;
        }
    }
}
