/*
 * Builds the home screen: a paged app list whose header holds a daily-picks view and an
 * auto-scrolling banner pager with one position dot per banner. onCreate registers three Api
 * callbacks. onCreateView builds the header and sends the first app, banner and daily requests,
 * and each callback fills its view when the result arrives. The base class shares the paging state
 * (mCurrentPage, mTotalCount, mVer, mInLoadingState) and the footer spinner, and it calls
 * onListViewLastItemVisible to ask for the next page. Pull-to-refresh requests all three sources
 * again starting at page 1, and onDestroy unregisters the callbacks and drops the Api.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.AutoScrollViewPager;
import com.brivovia.gamecenter.adapter.HotBannerPageAdapter;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.Banner;
import com.brivovia.gamecenter.model.Daily3;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.Daily3View;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends PullToRefreshListviewFragment {
    public static final String TAG = "HomeFragment";
    private Daily3View mDaily3View;
    private AutoScrollViewPager mBannerViewPager;
    private LinearLayout mPointLayout;
    private SimpleAppListAdapter mAdapter;
    /**
     * Version string sent with each banner request; a callback replaces it only when it returns a
     * non-empty version.
     */
    private String mBannerListVer;
    /**
     * Page views handed to HotBannerPageAdapter; rebuilt on every non-empty banner result after
     * the old pages' images are released.
     */
    List<View> viewList = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before onCreateView sends any request, so the first results reach these
        // callbacks; onDestroy unregisters them.
        mApi.registerOnGetDaily3Callback(mOnGetDaily3Callback);
        mApi.registerOnGetAppCallback(mOnGetAppCallback);
        mApi.registerOnGetBannerListCallback(mOnGetBannerListCallback);
        // One map serves all stats: "primary" set here stays, while "secondary" and "value" are
        // overwritten before each stat is sent.
        mStatisticsMap.put("primary", "home");
    }

    private Api.OnGetDaily3Callback mOnGetDaily3Callback = new Api.OnGetDaily3Callback() {

        @Override
        public void onGetDaily3(int resultCode, List<Daily3> items) {
            // A null list leaves the daily view unchanged; resultCode is not checked.
            if (items != null)
                mDaily3View.setDaily3(items);
        }
    };

    private Api.OnGetBannerListCallback mOnGetBannerListCallback = new Api.OnGetBannerListCallback() {

        @Override
        public void onGetBannerList(int resultCode, List<Banner> items, String ver) {
            // A null or empty list keeps the current banner pages, but a non-empty version is
            // still stored below for the next request.
            if (items != null && items.size() > 0) {
                setupBannerView(items);
            }
            if (!TextUtils.isEmpty(ver)) {
                mBannerListVer = ver;
            }
        }
    };

    private Api.OnGetAppCallback mOnGetAppCallback = new Api.OnGetAppCallback() {

        @Override
        public void onGetApp(int resultCode, List<App> items, int pageNum, int totalCount,
                String ver, int totalPage, int showStyle) {
            // These steps run for every result, failed or not, so the spinner stops, the footer
            // goes and the last-item listener may request again.
            mPullToRefreshListView.onRefreshComplete();
            mListView.removeFooterView(mFooterView);
            mInLoadingState = false;
            if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
                ((BaseFragmentActivity) getActivity()).showNoNetworkView();
            }
            // totalPage and showStyle reach the adapter through the "span" and "priority" keys.
            if (resultCode == 0 && items != null) {
                Map<String, Object> extras = new HashMap<String, Object>();
                extras.put("span", totalPage);
                extras.put("priority", showStyle);
                mAdapter.setMap(extras);
                mAdapter.setAppList(items, pageNum);
                mCurrentPage = pageNum;
                mTotalCount = totalCount;
                if (!TextUtils.isEmpty(ver)) {
                    mVer = ver;
                }
                // A short first page is followed by loading the next one right away
                if (pageNum == 1 && items.size() < PAGE_SIZE) {
                    // Example: page 1 returns 7 items (fewer than PAGE_SIZE 10), mCurrentPage is
                    // now 1, so getAppList requests page 2.
                    getAppList();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Pulling works from the top only; further pages come from the base class's last-item
        // listener.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        View headerView = inflater.inflate(R.layout.home_fragment_header_view, null, false);
        mDaily3View = (Daily3View) headerView.findViewById(R.id.daily3_view);
        mBannerViewPager = (AutoScrollViewPager) headerView.findViewById(R.id.viewpager);
        mPointLayout = (LinearLayout) headerView.findViewById(R.id.point_layout);
        // The header scrolls with the list and shifts item positions by the header count, which
        // onItemClick subtracts.
        mListView.addHeaderView(headerView);
        mAdapter = new SimpleAppListAdapter(getActivity());
        mStatisticsMap.put("secondary", "applist");
        mAdapter.setStatisticsMap(mStatisticsMap);
        mListView.setAdapter(mAdapter);
        // mCurrentPage starts at 0, so this first call requests page 1.
        getAppList();
        mApi.getBannerList(getActivity(), mBannerListVer);
        mApi.getDaily3(getActivity(), false);

        return rootView;
    }

    private void setupBannerView(List<Banner> items) {
        if (items == null || items.size() < 1) {
            return;
        }
        // Images of the previous pages are released before the list is cleared, as onDestroyView
        // also does.
        for (View view : viewList) {
            ImageView bannerIcon = (ImageView) view.findViewById(R.id.banner_icon);
            if (bannerIcon != null) {
                Util.releaseImageDrawable(bannerIcon);
            }
        }
        viewList.clear();
        // Checked after the release: if the fragment is detached, no pages are built and the pager
        // keeps its old adapter.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Banner banner : items) {
            View view = inflater.inflate(R.layout.banner_item_view, null);
            ImageView bannerIcon = (ImageView) view.findViewById(R.id.banner_icon);
            VolleyImageLoaderUitl.getInstance(getActivity()).load(bannerIcon, banner.getImageurl(),
                    0);
            viewList.add(view);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String bannerUrl = banner.getAdkey();
                    mStatisticsMap.put("secondary", "banner");
                    if (bannerUrl.startsWith("market://")) {
                        Util.openMarketUrl(getActivity(), bannerUrl);
                        String pkgName = bannerUrl.substring(bannerUrl.indexOf("=") + 1,
                                bannerUrl.length());
                        mStatisticsMap.put("value", pkgName);
                    } else {
                        if (banner.getType() == 1) {
                            mStatisticsMap.put("value", banner.getTitle());
                            Util.openFeaturedDetail(getActivity(), bannerUrl, mStatisticsMap);
                        } else {
                            mStatisticsMap.put("value", bannerUrl);
                            Util.openAppDetail(getActivity(), Integer.parseInt(bannerUrl),
                                    mStatisticsMap);
                        }
                    }
                    // The stat is sent after opening the target, with "secondary" and "value" as
                    // set by this click.
                    BrivoViaApplication.getInstance().addStat("btn_click",
                            mStatisticsMap);
                }
            });
        }

        // Every banner result gets a new adapter; auto-scroll also restarts in onResume and stops
        // in onPause.
        mBannerViewPager.setAdapter(new HotBannerPageAdapter(viewList));
        mBannerViewPager.startAutoScroll();
        mBannerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectPoint(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // One dot per banner, the first highlighted to match the first page.
        initPointLayout(items.size());
    }

    /**
     * Builds square dots sized by the banner_point dimension, with a gap of one dot width after
     * every dot but the last. Example: 3 banners give dots 0 and 1 a right margin, dot 2 none, and
     * only dot 0 dark red.
     */
    private void initPointLayout(int size) {
        mPointLayout.removeAllViews();
        int pointSize = getResources().getDimensionPixelSize(R.dimen.banner_point);
        for (int i = 0; i < size; i++) {
            ImageView point = new ImageView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pointSize, pointSize);
            if (i == 0) {
                point.setBackgroundColor(getResources().getColor(R.color.dark_red));
            } else {
                point.setBackgroundColor(getResources().getColor(
                        android.R.color.white));
            }
            if (i < size - 1) {
                lp.setMargins(0, 0, pointSize, 0);
            }
            point.setLayoutParams(lp);
            mPointLayout.addView(point);
        }
    }

    /**
     * Paints the dot at position dark red and the rest white; position indexes the dots directly,
     * which assumes one dot per page.
     */
    private void selectPoint(int position) {
        // getResources needs an attached fragment, so page changes after detach are ignored.
        if (!isAdded())
            return;
        for (int i = 0; i < mPointLayout.getChildCount(); i++) {
            ImageView point = (ImageView) mPointLayout.getChildAt(i);
            if (i == position) {
                point.setBackgroundColor(getResources().getColor(R.color.dark_red));
            } else {
                point.setBackgroundColor(getResources().getColor(
                        android.R.color.white));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: with one header, a tap at position 3 is adapter item 2; the header and footer
        // rows fall outside the range and are ignored.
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
    public void onListViewLastItemVisible() {
        getAppList();
    }

    /**
     * Sets the loading flag and shows the footer before requesting page mCurrentPage + 1;
     * mOnGetAppCallback clears both when the result arrives.
     */
    private void getAppList() {
        mInLoadingState = true;
        int page = mCurrentPage + 1;
        mListView.addFooterView(mFooterView);
        mApi.getApp(getActivity(), false, page, PAGE_SIZE, mVer);
    }

    /**
     * Releases the banner images, then unbinds each list row now attached as a child of the list
     * from its app and frees its bitmap and animation.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (View view : viewList) {
            ImageView bannerIcon = (ImageView) view.findViewById(R.id.banner_icon);
            if (bannerIcon != null) {
                Util.releaseImageDrawable(bannerIcon);
            }
        }
        viewList.clear();

        final int listChildCount = mListView.getChildCount();
        for (int i = 0; i < listChildCount; i++) {
            View item = mListView.getChildAt(i);
            if (item instanceof SimpleAppListItemView) {
                SimpleAppListItemView appItem = (SimpleAppListItemView) item;
                appItem.detachFromApp();
                appItem.cleanBitmap();
                appItem.clearAnimation();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters all three callbacks, clears the Api through setNullable(null) and drops the
        // reference.
        if (mApi != null) {
            mApi.unregisterOnGetDaily3Callback(mOnGetDaily3Callback);
            mApi.unregisterOnGetAppCallback(mOnGetAppCallback);
            mApi.unregisterOnGetBannerListCallbacks(mOnGetBannerListCallback);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Auto-scroll runs only while the fragment is resumed.
        mBannerViewPager.stopAutoScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBannerViewPager.startAutoScroll();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        super.onRefresh(refreshView);
        refreshData();
    }

    @Override
    public void refreshData() {
        // Skipped when detached, since getActivity would be null; page 1 is requested with the
        // refresh flag, and the callback then resets mCurrentPage to 1.
        if (isAdded()) {
            mPullToRefreshListView.setRefreshing();
            mApi.getBannerList(getActivity(), mBannerListVer);
            mApi.getDaily3(getActivity(), true);
            mApi.getApp(getActivity(), true, 1, PAGE_SIZE, mVer);
        }
    }
}
