/*
 * Backs a grid or list of game booster apps that ends with one extra "add" entry. In edit mode
 * each real app shows a delete button. setAppList copies the caller's apps and appends a
 * placeholder whose package name is "add". getView draws that placeholder with the add icon and no
 * title. A delete tap removes the app through the game booster helper, drops it from the list,
 * redraws and records a "btn_boost_delete" statistic. setAppEdit toggles the delete buttons and
 * redraws.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.GameBoosterAPP;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterWindowAdapter extends BaseAdapter {
    private List<GameBoosterAPP> mList;
    private LayoutInflater mInflater;
    /**
     * Edit mode; while true, every real app row shows its delete button.
     */
    private boolean isEdit;
    private Context mContext;

    public GameBoosterWindowAdapter(List<GameBoosterAPP> list, Context context) {
        mList = new ArrayList<GameBoosterAPP>();
        setAppList(list);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * With two apps the list becomes [app1, app2, add], and with none it is just [add]; both
     * branches put the placeholder last.
     */
    public void setAppList(List<GameBoosterAPP> list) {
        mList.clear();
        mList.addAll(list);
        // placeholder entry shown as the "add" button at the end of the list
        GameBoosterAPP gameBoosterAPP = new GameBoosterAPP();
        gameBoosterAPP.setPackageName("add");
        if (list.size() == 0) {
            mList.add(gameBoosterAPP);
        } else {
            mList.add(mList.size(), gameBoosterAPP);
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.game_booster_window_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.app_title);
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.delete = (Button) convertView.findViewById(R.id.app_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final GameBoosterAPP gameBoosterAPP = mList.get(position);
        // The placeholder is recognised only by its package name, so a real app whose package name
        // is "add" would be drawn as the add button.
        if (gameBoosterAPP.getPackageName().equals("add")) {
            // The add icon drawable is passed along with the name "add" so the loader can show it
            // for this entry.
            AppIconLoader.getInstance(mContext).displayImage(gameBoosterAPP.getPackageName(), holder.icon,
                    mContext.getResources().getDrawable(R.drawable.btn_window_app_add_selector));
            // The delete button stays hidden on the placeholder even in edit mode.
            holder.delete.setVisibility(View.GONE);
            holder.title.setText("");
        } else {
            AppIconLoader.getInstance(mContext).displayImage(gameBoosterAPP.getPackageName(), holder.icon);
            holder.title.setText(gameBoosterAPP.getAppName());
            if (isEdit) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }

        }
        // The listener captures this row's position and app, and it is set on every getView, so a
        // recycled row always deletes its current entry.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrivoViaApplication.getInstance().getGameBoosterHelper().removeGameBoosterApp(gameBoosterAPP);
                // Removing by position shifts the later entries, placeholder included, up by one
                // before the redraw.
                mList.remove(position);
                notifyDataSetChanged();
                BrivoViaApplication.getInstance().addStat("btn_boost_delete", gameBoosterAPP.getAppName(), "", "");
            }
        });
        return convertView;
    }

    /**
     * Redraws at once so every visible row shows or hides its delete button.
     */
    public void setAppEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    private class ViewHolder {
        TextView title;
        ImageView icon;
        Button delete;
    }

}
