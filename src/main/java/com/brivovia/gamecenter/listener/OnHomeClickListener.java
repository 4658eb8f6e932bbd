/*
 * Callback with no arguments, for a click on the home control.
 */
package com.brivovia.gamecenter.listener;

public interface OnHomeClickListener {
    void onHomeClick();
}
