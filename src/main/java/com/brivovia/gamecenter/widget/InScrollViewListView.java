package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView placed inside a ScrollView. It measures all its rows and takes their full height,
 * so the ScrollView does the scrolling.
 */
public class InScrollViewListView extends ListView {

    public InScrollViewListView(Context context) {
        super(context);
    }

    public InScrollViewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InScrollViewListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ScrollView measures its child UNSPECIFIED, where a ListView shows one row only. AT_MOST
        // with the largest size a spec can carry makes it measure every row.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
