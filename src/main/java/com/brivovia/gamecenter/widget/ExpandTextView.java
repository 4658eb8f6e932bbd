/*
 * Switches text between one ellipsized line and full multi-line display. It starts collapsed, and
 * each toggle call flips the state, updates ellipsizing and single-line mode together, then tells
 * the optional listener which way it went.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandTextView extends TextView {

    private boolean collapsed = true;
    private OnExpandListener mListener;

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        this.mListener = onExpandListener;
    }

    private void init(Context context, AttributeSet attrs) {
        setEllipsize(TextUtils.TruncateAt.END);
        // Uses the initial collapsed value, so a new view always starts as one line ending in an
        // ellipsis.
        setSingleLine(collapsed);
    }

    public void toggle() {
        if (collapsed == true) {
            collapsed = false;
            // Ellipsizing is removed when expanding so the full text can wrap across lines.
            setEllipsize(null);
            setSingleLine(collapsed);
            if (mListener != null) {
                mListener.onExpand();
            }
        } else {
            collapsed = true;
            setEllipsize(TextUtils.TruncateAt.END);
            setSingleLine(collapsed);
            if (mListener != null) {
                mListener.onCollapse();
            }
        }
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public interface OnExpandListener {
        public void onExpand();

        public void onCollapse();
    }
}
