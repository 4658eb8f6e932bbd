/*
 * Base class for the paged list screens: builds a pull-to-refresh ListView and a loading footer,
 * and holds the paging state that subclasses update from their Api callbacks. onCreate creates the
 * Api, so subclasses register callbacks after calling super.onCreate. Subclasses must let
 * onCreateView run before they touch mListView or mFooterView. When the last item shows and no
 * load is running, it either shows a toast that all games are loaded or calls the subclass's
 * onListViewLastItemVisible.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.util.Util;

import java.util.HashMap;

public abstract class PullToRefreshListviewFragment extends BaseFragment implements
        PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

    /**
     * Used both as the request size and by hasLoadedAllApp.
     */
    protected static final int PAGE_SIZE = 10;
    protected Api mApi;
    /**
     * 0 selects pull_listview_layout; a subclass may set another layout before onCreateView.
     */
    protected int mLayoutId;
    protected PullToRefreshListView mPullToRefreshListView;
    protected ListView mListView;
    protected View mFooterView;
    protected BaseAdapter mAdapter;
    protected int mCurrentPage;
    protected int mTotalCount;
    protected String mVer;
    /**
     * True from sending a page request until its callback, which blocks duplicate requests from
     * the last-item listener.
     */
    protected boolean mInLoadingState;
    protected String mType = "";
    protected HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mLayoutId == 0) {
            mLayoutId = R.layout.pull_listview_layout;
        }
        View rootView = inflater.inflate(mLayoutId, container, false);
        mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_listview);
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                if (!mInLoadingState) {
                    // Example: page 3 loaded of 30 in total, 3*10 >= 30, so all are loaded; with
                    // 31, the next page is requested. Before any result both values are 0, which
                    // also counts as all loaded.
                    if (hasLoadedAllApp(mCurrentPage, mTotalCount)) {
                        Util.showToast(getActivity(), "No more new games");
                    } else {
                        onListViewLastItemVisible();
                    }
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        // Inflated with the list for layout params but not attached; subclasses add and remove it
        // around each request.
        mFooterView = inflater.inflate(R.layout.app_list_loading_view, mListView, false);
        mListView.setOnItemClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // setOverScrollMode only exists from API 9 on.
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    public abstract void onListViewLastItemVisible();

    @Override
    public void onHomeClick() {
        super.onHomeClick();
        // A home click scrolls the list back to the top.
        mListView.setSelection(0);
    }

    private boolean hasLoadedAllApp(int currentPage, int totalCount) {
        if (currentPage * PAGE_SIZE >= totalCount) {
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Only shows the refreshing state; subclasses call this and then request their data.
        mPullToRefreshListView.setRefreshing();
    }
}
