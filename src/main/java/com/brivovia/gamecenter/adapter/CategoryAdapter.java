package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * The category grid. Each tile shows the category title on a background taken in turn from the
 * drawables given to setColors.
 */
public class CategoryAdapter extends BaseAdapter {
    private List<Category> mCategoryList;
    private LayoutInflater mInflater;
    private int[] mColors;

    public CategoryAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mCategoryList = new ArrayList<Category>();
    }

    /**
     * Sets the tile backgrounds. Tile n uses drawableIds[n % drawableIds.length].
     */
    public void setColors(int[] drawableIds) {
        mColors = drawableIds;
    }

    /**
     * Shows the given categories. Each reply carries the whole category list, so it replaces the
     * current one; a pull-down refresh therefore does not add the tiles twice.
     */
    public void addCategory(List<Category> list) {
        mCategoryList.clear();
        mCategoryList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCategoryList.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.category_item_view, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.category_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Category category = mCategoryList.get(position);
        holder.title.setText(category.getTitle());
        convertView.setBackgroundResource(mColors[position % mColors.length]);
        return convertView;
    }

    private class ViewHolder {
        TextView title;
    }
}
