/*
 * Shows one ranking of apps, chosen by the "type" argument, as a paged pull-to-refresh list.
 * getRankList asks the Api for the next page of ten behind a footer spinner. onGetRankList clears
 * the footer and loading flag, gives the apps to the adapter, records page, total and version, and
 * fetches page 2 at once when page 1 is short. Scrolling to the end loads more, and a pull or
 * refreshData reloads page one.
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
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.List;

public class ChildRankFragment extends PullToRefreshListviewFragment implements Api.OnGetRankListCallback {

    private SimpleAppListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        mApi.registerOnGetRankListCallback(this);

        mType = getArguments().getString("type");

        // The statistics map is filled before onCreateView hands it to the adapter; clicks later
        // add the game id under "value".
        mStatisticsMap.put("primary", "rank");
        mStatisticsMap.put("secondary", mType);
    }

    private void getRankList() {
        mInLoadingState = true;
        // One past the last page received, so 1 on the first call.
        int page = mCurrentPage + 1;

        // Removed again at the start of onGetRankList.
        mListView.addFooterView(mFooterView);
        mApi.getRankList(getActivity(), page, mType, mVer, 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //Bind adapter to listview.
        mAdapter = new SimpleAppListAdapter(getActivity());
        mAdapter.setStatisticsMap(mStatisticsMap);
        mListView.setAdapter(mAdapter);

        getRankList();

        return v;
    }

    @Override
    public void onListViewLastItemVisible() {
        getRankList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases only item views currently attached to the list: each is detached, its bitmap is
        // cleaned and its animation is cleared.
        int count = mListView.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = mListView.getChildAt(i);

            if (view instanceof SimpleAppListItemView) {
                SimpleAppListItemView itemView = (SimpleAppListItemView) view;
                itemView.detachFromApp();
                itemView.cleanBitmap();
                itemView.clearAnimation();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            mApi.unregisterOnGetRankListCallbacks(this);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public void onGetRankList(int errorCode, List<App> appsList, int page, int totalNum, String ver) {
        mPullToRefreshListView.onRefreshComplete();
        mListView.removeFooterView(mFooterView);
        mInLoadingState = false;

        // The hosting activity must be a BaseFragmentActivity for this cast.
        if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
            ((BaseFragmentActivity) getActivity()).showNoNetworkView();
        }

        // 0 means success
        if (errorCode == 0) {
            if (appsList != null) {
                mAdapter.setAppList(appsList, page);
                mCurrentPage = page;
                mTotalCount = totalNum;
                // The stored version changes only when the response carries a non-empty one.
                if (!TextUtils.isEmpty(ver))
                    mVer = ver;
                // Fewer than ten apps on page 1, e.g. 4, immediately request page 2.
                if (page == 1 && appsList.size() < 10) {
                    getRankList();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position ,id);
        // Header rows are subtracted before indexing the adapter.
        int index = position - mListView.getHeaderViewsCount();

        if (index >= 0 && index < mAdapter.getCount()) {
            App info = mAdapter.getItem(index);
            mStatisticsMap.put("value",String.valueOf(info.getGameId()));
            Util.openAppDetail(getActivity(), info.getGameId(), mStatisticsMap);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        refreshData();
    }

    @Override
    public void refreshData() {
        // Page 1 is requested with the current mVer; no footer is added.
        mPullToRefreshListView.setRefreshing();
        mApi.getRankList(getActivity(), 1, mType, mVer, 10);
    }

}
