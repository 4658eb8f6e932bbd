/*
 * Pages through the apps of one category, for one list type, in a pull-to-refresh list. Each load
 * asks the Api for the page after mCurrentPage with ten items, shows a footer spinner and sets
 * mInLoadingState. The registered callback onGetCategoryDetailList removes the footer, stores
 * page, total and version, and hands the apps to the adapter. Scrolling to the last item requests
 * the next page, and a pull or refreshData re-requests page one.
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

public class ChildCategoryDetailFragment extends PullToRefreshListviewFragment implements Api.OnGetCategoryDetailListCallback {

    private String mCatekey = "";
    private SimpleAppListAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so responses reach this fragment only
        // while it exists.
        mApi.registerOnGetCategoryDetailListCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Both keys are set by CategoryDetailFragment and by newInstance; they are read before the
        // first request so that it carries the right type and category.
        mType = getArguments().getString("type");
        mCatekey = getArguments().getString("catekey");

        mAdapter = new SimpleAppListAdapter(getActivity());
        // The statistics map is shared with the adapter and later receives the clicked game id
        // under "value".
        mStatisticsMap.put("primary", "category");
        mStatisticsMap.put("secondary", mCatekey);
        mAdapter.setStatisticsMap(mStatisticsMap);
        mListView.setAdapter(mAdapter);

        getAppList();

        return v;
    }

    @Override
    public void onListViewLastItemVisible() {
        getAppList();
    }

    private void getAppList() {
        mInLoadingState = true;
        // The next page is one past the last page received, e.g. 1 before any response and 3 after
        // page 2 arrives.
        int page = mCurrentPage + 1;

        // The footer is removed again at the start of the callback.
        mListView.addFooterView(mFooterView);
        mApi.getGetCategoryDetailList(getActivity(), page, mType, mCatekey, mVer, 10);
    }

    /**
     * Builds the same argument keys that CategoryDetailFragment puts in its bundles.
     */
    public static ChildCategoryDetailFragment newInstance(String type, String catekey) {
        ChildCategoryDetailFragment myFragment = new ChildCategoryDetailFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("catekey", catekey);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            mApi.unregisterOnGetCategoryDetailListCallbacks(this);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the item views currently laid out are released: each is detached from its app, its
        // bitmap is cleaned and its animation is cleared.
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
    public void onGetCategoryDetailList(int errorCode, List<App> appsList, int page, int totalNum, String ver) {
        mPullToRefreshListView.onRefreshComplete();
        mListView.removeFooterView(mFooterView);
        mInLoadingState = false;

        // Lack of network is reported through the hosting activity, which must be a
        // BaseFragmentActivity for this cast.
        if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
            ((BaseFragmentActivity) getActivity()).showNoNetworkView();
        }

        // 0 means success
        if (errorCode == 0) {
            if (appsList != null) {
                mAdapter.setAppList(appsList, page);
                mCurrentPage = page;
                mTotalCount = totalNum;
                // A returned version replaces mVer only when it is non-empty, and later requests
                // send it back.
                if (!TextUtils.isEmpty(ver))
                    mVer = ver;
                // A first page shorter than the page size of ten fetches page 2 straight away;
                // e.g. 6 apps on page 1 trigger a request for page 2.
                if (page == 1 && appsList.size() < 10) {
                    getAppList();
                }
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        refreshData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position ,id);
        // ListView positions count header rows, so these are subtracted before indexing the
        // adapter.
        int index = position - mListView.getHeaderViewsCount();
        if (index >= 0 && index < mAdapter.getCount()) {
            App info = mAdapter.getItem(index);
            mStatisticsMap.put("value", String.valueOf(info.getGameId()));
            Util.openAppDetail(getActivity(), info.getGameId(), mStatisticsMap);
        }
    }

    @Override
    public void refreshData() {
        // Unlike getAppList, this adds no footer and leaves mInLoadingState unchanged; the reply
        // still arrives through onGetCategoryDetailList with page 1.
        mApi.getGetCategoryDetailList(getActivity(), 1, mType, mCatekey, mVer, 10);
    }
}
