/*
 * Holds a paged list of apps and hands each row to a SimpleAppListItemView, which does the
 * drawing. Page 1 replaces the contents. Later pages are appended after dropping apps whose id is
 * already listed. On page 1, a type-2 app marked "isTop" wins over non-top type-2 entries with the
 * same id, which are removed. The item views share one options map and one statistics map, which
 * callers can swap through the setters.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleAppListAdapter extends BaseAdapter {
    private Context mContext;
    private List<App> mAppList; //mAppList只用来保存数据 显示由SimpleAppListItemView来完成
    private Map<String, Object> mMap;
    private HashMap<String, String> mStatisticsMap;

    public SimpleAppListAdapter(Context context) {
        mContext = context;
        mAppList = new ArrayList<App>();
        mMap = new HashMap<String, Object>();
        mStatisticsMap = new HashMap<String, String>();
    }

    /**
     * The passed list is changed in place when duplicates are removed. Every type-2 app must carry
     * an "isTop" Boolean in its map, since a missing value fails when unboxed.
     */
    public void setAppList(List<App> appList, int pageNo) {
        // Page 1 always clears the stored apps, so a null or empty first page leaves an empty list
        // and still triggers a redraw.
        if (pageNo == 1) {
            mAppList.clear();
            if (appList != null && appList.size() > 0) {
                List<App> topApps = new ArrayList<App>();
                for (App obj : appList) {
                    if (obj.getType() == 2) {
                        boolean isTop = (Boolean) obj.getMap().get("isTop");
                        if (isTop) {
                            topApps.add(obj);
                        }
                    }
                }
                // For example, if page 1 holds app 7 as a top entry and again as a normal type-2
                // entry, the normal one is removed and app 7 shows once, at its top position.
                List<App> removeTop = new ArrayList<App>();//存放上热门的列表中相同项
                if (topApps.size() > 0) {
                    for (App obj : appList) {
                        if (obj.getType() == 2) {
                            boolean isTop = (Boolean) obj.getMap().get("isTop");
                            if (!isTop) {
                                for (App topApp : topApps) {
                                    if (obj.getAppId().equals(topApp.getAppId())) {
                                        removeTop.add(obj);
                                    }
                                }
                            }
                        }
                    }
                }
                if (removeTop.size() > 0) {
                    appList.removeAll(removeTop);
                }
            }

        }
        // Only runs when apps are already stored; a later page arriving with an empty list keeps
        // it as is and appends without removing duplicates.
        if (mAppList.size() > 0 && pageNo > 1) {
            if (appList == null || appList.size() == 0) {
                // Returns before notifyDataSetChanged, so an empty later page changes nothing on
                // screen.
                return;  //如果不是第一页传入appList不能为空
            }
            // Each incoming app whose id matches any stored app is collected; for example, with
            // stored ids 1,2,3 and a page of 3,4 only app 4 is appended.
            List<App> duplicates = new ArrayList<App>();//存放与已有列表中的相同项
            for (App listedApp : mAppList) {
                for (App obj : appList) {
                    if (obj.getAppId().equals(listedApp.getAppId())) {
                        duplicates.add(obj);
                    }
                }
            }
            if (duplicates.size() > 0) {
                appList.removeAll(duplicates);
            }
        }
        if (appList != null) {
            mAppList.addAll(appList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mAppList != null) ? mAppList.size() : 0;
    }

    @Override
    public App getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleAppListItemView appView;
        // A convertView of another type is not reused and a new item view is built instead.
        if (convertView != null && convertView instanceof SimpleAppListItemView) {
            appView = (SimpleAppListItemView) convertView;
        } else {
            appView = new SimpleAppListItemView(mContext);
        }
        // The adapter's context must be a FragmentActivity, or this cast fails.
        appView.setActivity((FragmentActivity) mContext);
        appView.setMap(mMap);
        appView.setStatisticsMap(mStatisticsMap);
        App app = getItem(position);
        appView.setApp(app);
        return appView;
    }

    /**
     * Replaces the map reference without a redraw; rows receive it the next time getView runs.
     */
    public void setMap(Map<String, Object> map) {
        mMap = map;
    }

    public void setStatisticsMap(HashMap<String, String> statisticsMap) {
        mStatisticsMap = statisticsMap;
    }
}
