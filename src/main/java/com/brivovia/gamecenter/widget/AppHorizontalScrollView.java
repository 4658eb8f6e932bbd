/*
 * Decides who owns each drag by comparing the distance from the down point with the system touch
 * slop. It tells the parent chain through requestDisallowInterceptTouchEvent and still passes
 * every event to the HorizontalScrollView through super.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip inside the vertical pull-to-refresh ScrollView of the detail page. Once a
 * drag is mainly horizontal, the parents may no longer take the gesture; a vertical drag is left
 * to them.
 */
public class AppHorizontalScrollView extends HorizontalScrollView {

    private int startX, startY;
    private int mTouchSlop;

    public AppHorizontalScrollView(Context context) {
        super(context);
        init();
    }

    public AppHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The down point is kept per gesture, in this view's own coordinates.
            startX = (int) ev.getX();
            startY = (int) ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            int endX = (int) ev.getX();
            int endY = (int) ev.getY();
            // With a slop of 16, a move of 30 across and 10 down locks the gesture here; 10 across
            // and 30 down hands it back. Each move is checked again, so a drag that turns vertical
            // is released.
            if (Math.abs(endX - startX) > mTouchSlop
                    && Math.abs(endX - startX) > Math.abs(endY - startY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (Math.abs(endY - startY) > mTouchSlop) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Cleared at the end of every gesture so that the next one starts with the parents
            // free to intercept.
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
