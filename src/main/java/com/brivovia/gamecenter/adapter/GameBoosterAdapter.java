/*
 * Fills one grid page with a title and an icon for each AppInfo in the list given to the
 * constructor. The adapter keeps that list by reference, so the caller owns it and its contents.
 * getView reuses cells through a ViewHolder kept as the cell's tag, sets the app name, and asks
 * AppIconLoader to load the icon for the app's package name into the cell's ImageView.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.AppInfo;

import java.util.ArrayList;

/**
 * One page of the booster grid: icon and name of each boosted game. The items are
 * GameBoosterAPP objects, whose package name comes from their own getPackageName.
 */
public class GameBoosterAdapter extends BaseAdapter {
    private ArrayList<AppInfo> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    public GameBoosterAdapter(Context context, ArrayList<AppInfo> list) {
        // Not copied: changes the caller makes to this list appear on the next getCount and
        // getView.
        mList = list;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so layout_* attributes on the item layout's root are
            // ignored and the grid decides the cell's size.
            convertView = mInflater.inflate(R.layout.game_booster_grid_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.app_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppInfo appInfo = mList.get(position);
        holder.title.setText(appInfo.getAppName());
        // The icon is keyed by package name, not by URL; a recycled cell's ImageView is handed
        // over again with the new package each time it is bound.
        AppIconLoader.getInstance(mContext).displayImage(appInfo.getPackageName(), holder.icon);
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        ImageView icon;
    }
}
