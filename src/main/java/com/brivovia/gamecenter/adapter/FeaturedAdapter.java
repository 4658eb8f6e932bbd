/*
 * Backs a plain list of Featured items using a layout the caller chooses, showing an icon, name,
 * description and, when the layout has the field, a game count. Rows are recycled through a
 * ViewHolder kept in the view's tag. Icons load through the Volley image loader, with a large
 * default icon for the hot list and 0 otherwise. setList either replaces the data or appends only
 * items whose id is not listed yet, then redraws.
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
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Featured;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据源适配器
 */
public class FeaturedAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Starts empty, so getCount returns 0 until setList is called.
     */
    private List<Featured> mLists = new ArrayList<Featured>();
    private LayoutInflater mLayoutInflater;
    private int mLayoutId;
    /**
     * Chooses the default icon passed to the image loader.
     */
    private boolean isHot;

    /**
     * 构造函数
     *
     * @param context  上下文环境对象
     * @param layoutId 布局资源文件
     * @param isHot    是否为热门列表
     */
    public FeaturedAdapter(Context context, int layoutId, boolean isHot) {
        mLayoutInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        this.isHot = isHot;
        this.mContext = context;
    }

    /**
     * 获取列表大小
     */
    @Override
    public int getCount() {
        return mLists.size();
    }

    /**
     * 获取列表中所指定位数的对象
     *
     * @param position 指定的列表的位数
     */
    @Override
    public Featured getItem(int position) {
        return mLists.get(position);
    }

    /**
     * 获取指定列表的Id
     *
     * @param position 指定的列表的位数
     */
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow positions rather than items.
        return position;
    }

    /**
     * 获取列表项视图
     *
     * @param position    指定的列表的位数
     * @param convertView 刷新的视图对象
     * @param parent      指定的布局对象
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The holder is built once per inflated view; recycled views get it back from the tag
            // instead of searching for the child views again.
            convertView = mLayoutInflater.inflate(mLayoutId, null);
            if (isHot) {
                holder.icon = (ImageView) convertView
                        .findViewById(R.id.featured_icon);
            } else {

                // Both branches look up the same id; this one only requires the non-hot layout to
                // hold a RoundedImageView there.
                holder.icon = (RoundedImageView) convertView
                        .findViewById(R.id.featured_icon);
            }

            holder.name = (TextView) convertView
                    .findViewById(R.id.featured_name);
            holder.description = (TextView) convertView
                    .findViewById(R.id.featured_description);
            holder.gameCount = (TextView) convertView
                    .findViewById(R.id.featured_gamecount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Featured featured = mLists.get(position);

        if (isHot) {

            VolleyImageLoaderUitl.getInstance(mContext).loadForBitmapForListView(holder.icon,
                    featured.getImageUrl(), R.drawable.app_icon_default_large);
        } else {
            VolleyImageLoaderUitl.getInstance(mContext).loadForBitmapForListView(holder.icon,
                    featured.getImageUrl(), 0);
        }

        holder.name.setText(featured.getName());
        holder.description.setText(featured.getDescription());
        // Null when the layout has no featured_gamecount view. A count of 12 shows "12games", with
        // no space.
        if(holder.gameCount!=null){
            holder.gameCount.setText(featured.getGamecnt() + "games");
        }
        return convertView;

    }

    private class ViewHolder {

        public TextView name;
        public TextView description;
        public ImageView icon;
        public TextView gameCount;
    }

    /**
     * 设置列表数据源集合
     *
     * @param lists 数据源集合
     * @param isRefresh true,重新加载,false，继续添加
     */
    public void setList(List<Featured> lists, boolean isRefresh) {
        // On refresh mLists is emptied first, so the loop below has nothing to scan and lists is
        // appended as given. Otherwise the items whose id is already listed are left out.
        if(isRefresh){
            mLists.clear();
        }

        // A copy, so removing items doesn't change the caller's list. For example, listed ids {1,
        // 2} and incoming ids {2, 3} leave newItems as {3}, giving {1, 2, 3}.
        List<Featured> newItems = new ArrayList<Featured>(lists);
        for(Featured listed :mLists){
            for(Featured item : lists){
                if(listed.getId() == item.getId()){
                    newItems.remove(item);
                }
            }
        }
        mLists.addAll(newItems);

        notifyDataSetChanged();

    }
}
