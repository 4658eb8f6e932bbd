/*
 * Backs a comment list with an in-memory list that grows two ways: pages from the server are
 * appended at the end, and a comment the user posts goes in at index 0. Each change calls
 * notifyDataSetChanged so the list redraws. getView binds the name, message and time of the
 * comment at the row's position, and reuses inflated rows through a ViewHolder kept as the row's
 * tag.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.model.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's comments: name, message and date per row.
 */
public class AppCommentAdapter extends BaseAdapter {
    private List<Comment> mCommentList;
    private LayoutInflater mInflater;

    public AppCommentAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mCommentList = new ArrayList<Comment>();
    }

    /**
     * Adds a comment the user has just posted. It goes to the top: it is the newest, and the pages
     * still to load are appended below.
     */
    public void addComment(Comment comment) {
        // Index 0 moves every loaded comment down one row; with 20 loaded, the new comment becomes
        // row 0 and the old row 19 becomes row 20.
        mCommentList.add(0, comment);
        notifyDataSetChanged();
    }

    /**
     * Appends one page of comments from the server.
     */
    public void addCommentList(List<Comment> list) {
        // The page must not be null, since addAll of null throws NullPointerException; an empty
        // page changes nothing but still triggers a redraw.
        mCommentList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCommentList.size();
    }

    @Override
    public Comment getItem(int position) {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift by one for every comment that addComment
        // inserts at the top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no row to recycle, the row is inflated with the parent for its layout params but
        // not attached, because the list attaches it itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.comment_name);
            holder.message = (TextView) convertView.findViewById(R.id.comment_message);
            holder.time = (TextView) convertView.findViewById(R.id.comment_time);
            // The stored holder lets a recycled row skip the three findViewById lookups on later
            // calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Comment comment = mCommentList.get(position);
        holder.name.setText(comment.getName());
        holder.message.setText(comment.getMessage());
        holder.time.setText(comment.getTime());
        return convertView;
    }

    private class ViewHolder {
        TextView name;
        TextView message;
        TextView time;
    }
}
