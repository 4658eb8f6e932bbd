/*
 * Shows game apps in a list, each with an add button that puts the app in the game booster. The
 * adapter keeps its own copy of the app list, and each row is built with a view holder. The icon
 * is loaded by package name. Tapping add on an app not yet added marks it as added, redraws the
 * list, stores it through the application's game booster helper and records a "btn_boost_add"
 * statistic.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterManagerAdapter extends BaseAdapter {
    private List<GameBoosterAPP> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * The list is created before setAppList runs because setAppList clears and fills it; the
     * passed list must not be null.
     */
    public GameBoosterManagerAdapter(List<GameBoosterAPP> list, Context context) {
        mList = new ArrayList<GameBoosterAPP>();
        setAppList(list);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter; it does
     * not call notifyDataSetChanged, so the caller must trigger a redraw after a later
     * replacement.
     */
    public void setAppList(List<GameBoosterAPP> list) {
        mList.clear();
        mList.addAll(list);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The id is the row position, so ids change when entries move.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row layout is inflated once and its child views are kept in a ViewHolder tag, so
        // recycled rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.game_booster_manager_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.app_title);
            holder.icon = (RoundedImageView) convertView.findViewById(R.id.app_icon);
            holder.appAdd = (ImageButton) convertView.findViewById(R.id.add_app);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final GameBoosterAPP gameBoosterAPP = mList.get(position);
        holder.title.setText(gameBoosterAPP.getAppName());

        AppIconLoader.getInstance(mContext).displayImage(gameBoosterAPP.getPackageName(), holder.icon);

        // status 1: already added to the booster
        if (gameBoosterAPP.getStatus() == GameBoosterAPP.STATUS_ADD) {
            holder.appAdd.setImageResource(R.drawable.btn_added);
            // The listener is cleared here because a recycled row may still hold the click
            // listener of an app that had not been added.
            holder.appAdd.setOnClickListener(null);
        } else {
            holder.appAdd.setImageResource(R.drawable.btn_add_selector);
            holder.appAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is set before notifyDataSetChanged so the redraw takes the
                    // "added" branch and shows the btn_added image with no listener.
                    gameBoosterAPP.setStatus(GameBoosterAPP.STATUS_ADD);
                    notifyDataSetChanged();
                    BrivoViaApplication.getInstance().getGameBoosterHelper().addGameBoosterApp(gameBoosterAPP);
                    BrivoViaApplication.getInstance().addStat("btn_boost_add", gameBoosterAPP.getAppName(), "", "");
                }
            });
        }

        return convertView;
    }

    private class ViewHolder {
        TextView title;
        RoundedImageView icon;
        ImageButton appAdd;
    }
}
