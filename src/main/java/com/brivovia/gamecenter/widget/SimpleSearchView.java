package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.client4.R;

/**
 * The search box of the action bar: a text field and a search button. The search key of the
 * keyboard or the button hands the typed text to the OnQueryTextListener.
 */
public class SimpleSearchView extends LinearLayout {

    public interface OnQueryTextListener {
        void onQueryTextSubmit(String query);
    }

    private EditText mSearchSrcText;
    private OnQueryTextListener mOnQueryTextListener;

    public SimpleSearchView(Context context) {
        this(context, null);
    }

    public SimpleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.simple_search_view, this, true);
        mSearchSrcText = (EditText) findViewById(R.id.search_src_text);
        mSearchSrcText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Some keyboards send Enter as a key event instead of the search action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onSubmitQuery();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_go_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitQuery();
            }
        });
    }

    private void onSubmitQuery() {
        String query = mSearchSrcText.getText().toString();
        // As with the framework SearchView, blank text is not submitted.
        if (mOnQueryTextListener != null && TextUtils.getTrimmedLength(query) > 0) {
            mOnQueryTextListener.onQueryTextSubmit(query);
        }
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryTextListener = listener;
    }

    public void setQueryHint(CharSequence hint) {
        mSearchSrcText.setHint(hint);
    }

    public EditText getSearchSrcText() {
        return mSearchSrcText;
    }
}
