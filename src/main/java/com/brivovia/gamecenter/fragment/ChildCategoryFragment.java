/*
 * Shows the categories of one kind in a pull-to-refresh grid and opens the chosen one. The
 * fragment owns its Api, registering for category callbacks in onCreate and releasing it in
 * onDestroy. onCreateView starts the first load, while pulling or refreshData reloads with the
 * flag set to true. onGetCategory ends the refresh animation and hands a successful list to the
 * adapter. Depending on the click URL, a click either opens a featured detail page or starts
 * CategoryDetailActivity with a prefixed category key.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.CategoryDetailActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.CategoryAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Category;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.util.HashMap;
import java.util.List;

public class ChildCategoryFragment extends BaseFragment implements Api.OnGetCategoryCallback {
    private GridView gridView;
    private CategoryAdapter adapter;
    /**
     * Comes from the "type" argument; 0 gives the "cg." key prefix and any other value gives
     * "mp.".
     */
    private int mType;
    private Api mApi;
    private PullToRefreshGridView mPullToRefreshGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment creates its own Api with the application's custom user agent.
        mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
        mApi.registerOnGetCategoryCallback(this);
        mType = getArguments().getInt("type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            mApi.unregisterOnGetCategoryCallback(this);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.category_item, container, false);

        mPullToRefreshGridView = (PullToRefreshGridView) v.findViewById(R.id.category_grid);
        mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // The first load passes false; both refresh paths pass true.
        mApi.getCategory(getActivity(), mType, false);

        // Set as the grid's empty view, so it stays visible until the adapter has items.
        View loadingView = inflater.inflate(R.layout.app_list_loading_view, null, false);

        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                mPullToRefreshGridView.setRefreshing();
                mApi.getCategory(getActivity(), mType, true);
            }
        });

        gridView = mPullToRefreshGridView.getRefreshableView();

        adapter = new CategoryAdapter(getActivity());
        // The adapter gets eleven background shapes to colour the cells.
        if (mType == 0) {
            adapter.setColors(new int[]{R.drawable.category_shape1, R.drawable.category_shape2, R.drawable.category_shape3,
             R.drawable.category_shape4, R.drawable.category_shape5, R.drawable.category_shape6, R.drawable.category_shape7,
             R.drawable.category_shape8, R.drawable.category_shape9, R.drawable.category_shape10, R.drawable.category_shape11});
        } else {
            adapter.setColors(new int[]{R.drawable.category_shape1, R.drawable.category_shape2, R.drawable.category_shape3,
                R.drawable.category_shape4, R.drawable.category_shape5, R.drawable.category_shape6, R.drawable.category_shape7,
                R.drawable.category_shape8, R.drawable.category_shape9, R.drawable.category_shape10, R.drawable.category_shape11});
        }
        gridView.setEmptyView(loadingView);
        gridView.setAdapter(adapter);
        // The over-scroll glow is turned off where the platform supports it, API 9 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            gridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < adapter.getCount()) {
                    Category category = adapter.getItem(position);

                    // The scheme is stripped, then the text between the first slash and ".html?"
                    // is taken. For example, a URL ending in /featured-games/12.html?x yields
                    // match featured-games/12 and colmid featured-games.12. A URL without ".html?"
                    // makes substring throw StringIndexOutOfBoundsException, and a featured path
                    // without a second segment makes values[1] throw.
                    String url = category.getClickUrl().replace("http://", "");
                    String match = url.substring(url.indexOf("/") + 1, url.indexOf(".html?"));

                    if (match.startsWith("featured-games")) {
                        String[] values = match.split("/");
                        String colmid = values[0] + "." + values[1];
                        HashMap<String, String> statisticsMap = new HashMap<>();
                        statisticsMap.put("value", category.getTitle());
                        Util.openFeaturedDetail(getActivity(), colmid, statisticsMap);
                    }else {
                        // Other categories open CategoryDetailActivity with the title prefixed by
                        // kind; e.g. title X under type 0 becomes "cg.X", passed under the extra
                        // key "catkey".
                        String prefix = mType == 0 ? "cg." : "mp.";

                        Intent intent = new Intent(getActivity(), CategoryDetailActivity.class);
                        intent.putExtra("catkey", prefix + category.getTitle());
                        startActivity(intent);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onHomeClick() {
        // A home click scrolls the grid back to the first cell.
        gridView.setSelection(0);
    }

    @Override
    public void onGetCategory(int errorCode, List<Category> list) {
        mPullToRefreshGridView.onRefreshComplete();
        // Lack of network is reported through the hosting activity, which must be a
        // BaseFragmentActivity for this cast.
        if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
            ((BaseFragmentActivity) getActivity()).showNoNetworkView();
        }
        // 0 means success
        if (errorCode == 0) {
            if (list != null) {
                // A failed or null result leaves the adapter as it was.
                adapter.addCategory(list);
            }
        }
    }

    @Override
    public void refreshData() {
        LogUtils.i("refreshData");
        // Does the same as a pull: shows the refresh indicator and reloads with the flag true.
        mPullToRefreshGridView.setRefreshing();
        mApi.getCategory(getActivity(), mType, true);
    }
}
