/*
 * Lists featured entries for one type in a pull-to-refresh list and pages through them. Each load
 * requests the page after mCurrentPage, ten at a time, behind a footer spinner. onGetFeaturedList
 * clears the footer and loading flag, passes the entries to the adapter and records page, total
 * and version. Reaching the last item loads more; pulling or refreshData asks for page one again.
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
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.FeaturedAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Featured;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;

import java.util.List;

public class ChildFeaturedFragment extends PullToRefreshListviewFragment implements Api.OnGetFeaturedListCallback {
    private FeaturedAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi.registerOnGetFeaturedListCallback(this);
        // Read in onCreate and must be non-null, because onCreateView calls equals on it.
        mType = getArguments().getString("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //Bind adapter to listview.
        if (mType.equals("All")) {
            mAdapter = new FeaturedAdapter(getActivity(), R.layout.all_item, false);
        } else {
            mAdapter = new FeaturedAdapter(getActivity(), R.layout.hot_item, true);
            mListView.setDividerHeight(getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.listitem_divider_height));

            int padding = getResources().getDimensionPixelSize(R.dimen.featured_hot_padding_horizontal);
            mListView.setPadding(padding, 0, padding, 0);
        }

        mListView.setAdapter(mAdapter);
        // Inflated against the list with attachToRoot false, so the footer gets list layout params
        // without being added yet; getFeaturedList adds it.
        mFooterView = inflater.inflate(R.layout.app_list_loading_view, mListView, false);
        getFeaturedList();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onListViewLastItemVisible() {
        getFeaturedList();
    }

    private void getFeaturedList() {
        mInLoadingState = true;
        // For example, after page 2 has arrived the next request is for page 3.
        int page = mCurrentPage + 1;

        mListView.addFooterView(mFooterView);
        mApi.getFeaturedList(getActivity(), page, mType, mVer, 10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            mApi.unregisterOnGetFeaturedListCallbacks(this);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public void onGetFeaturedList(int errorCode, List<Featured> featuredList, int page, int totalNum, String ver) {
        mPullToRefreshListView.onRefreshComplete();
        mListView.removeFooterView(mFooterView);
        mInLoadingState = false;

        if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
            ((BaseFragmentActivity) getActivity()).showNoNetworkView();
        }

        // 0 means success
        if (errorCode == 0) {
            // Unlike the app lists, a short first page triggers no further request here.
            if (featuredList != null) {
                // The second argument is true only when the response is for page 1.
                mAdapter.setList(featuredList, page == 1);
                mCurrentPage = page;
                mTotalCount = totalNum;
                // mVer is kept unless the response supplies a non-empty version.
                if (!TextUtils.isEmpty(ver))
                    mVer = ver;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Header rows are subtracted so that the index matches the adapter.
        int index = position - mListView.getHeaderViewsCount();

        if (index >= 0 && index < mAdapter.getCount()) {
            Featured featured = mAdapter.getItem(index);
            // The entry name is stored as "secondary" in the shared statistics map before the
            // detail is opened by id.
            mStatisticsMap.put("secondary", featured.getName());
            Util.openFeaturedDetail(getActivity(), String.valueOf(featured.getId()), mStatisticsMap);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        refreshData();
    }

    @Override
    public void refreshData() {
        // The reload shows the refresh indicator and asks for page 1 without adding the footer.
        mPullToRefreshListView.setRefreshing();
        mApi.getFeaturedList(getActivity(), 1, mType, mVer, 10);
    }
}
