/*
 * Callback for a button click inside a list item; it receives the view, the position and a type
 * code.
 */
package com.brivovia.gamecenter.listener;

import android.view.View;

public interface OnItemButtonClickListener {

    void OnItemButtonClick(View view, int position, int type);

}
