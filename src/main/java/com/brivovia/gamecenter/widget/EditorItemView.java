/*
 * Shows one editor's-choice game as a fixed-size tile with icon, rating bar and short name, and
 * reports clicks on the whole tile. setData binds the entry and starts loading its icon. A click
 * reaches the callback only after both setData and setOnClickCallback have been called. Sizes come
 * from screen width only: a 720 px or wider screen fits four tiles across, a narrower one about
 * three and a half.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.EditorChoice;
import com.makeramen.RoundedImageView;

public class EditorItemView extends RelativeLayout implements
        View.OnClickListener {

    private RoundedImageView image;
    private SimpleRatingBar ratebar;
    private EditorChoice editor;
    private OnClickCallback mOnClickListener;
    private TextView shortNameView;
    private Context mContext;

    public EditorItemView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Example: 720 px wide uses factor 4, so the tile is 180x216 and the icon 120 square. 480 px
     * wide uses 3.5, so the tile is 137x144 and the icon 80 square.
     */
    private void init(Context c) {
        mContext = c;
        LayoutInflater.from(c).inflate(R.layout.editor_choice_item, this);
        image = (RoundedImageView) findViewById(R.id.editor_choice_item_image);
        ratebar = (SimpleRatingBar) findViewById(R.id.editor_choice_item_ratingbar);
        shortNameView = (TextView) findViewById(R.id.editor_choice_item_tv);
        int width = c.getResources().getDisplayMetrics().widthPixels;
        int realWidth;
        float factor = 3.5f;
        if (width >= 720) {
            factor = 4.0f;
        }
        realWidth = (int) (width / factor);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(realWidth, (int) (width *0.3f));
        View v = findViewById(R.id.editor_choice_item_layout);
        v.setLayoutParams(params);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (width / 6.0f),
                (int) (width / 6.0f));
        findViewById(R.id.editor_choice_item_image).setLayoutParams(p);
        setOnClickListener(this);
    }

    public void setData(EditorChoice editor) {
        this.editor = editor;
        ratebar.setRating(editor.getLevel());
        shortNameView.setText(editor.getShortName());
        VolleyImageLoaderUitl.getInstance(mContext).load(image, editor.getIconUrl());
    }

    @Override
    public void onClick(View v) {
        // Before setData or without a callback the click is dropped silently.
        if (editor != null && mOnClickListener != null) {
            mOnClickListener.onClick(editor);
        }
    }

    public ImageView getImage() {
        return image;
    }

    public void setOnClickCallback(OnClickCallback listener) {
        mOnClickListener = listener;
    }

    public interface OnClickCallback {
        void onClick(EditorChoice object);
    }
}
