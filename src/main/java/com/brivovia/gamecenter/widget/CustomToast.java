package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

/**
 * 加强版的水刷新的toast,会不停的刷新水印直到调用 {@code hide}方法才消失
 *
 */

public class CustomToast {

    public static final int LENGTH_MAX = -1;
    private Context mContext;
    private Toast mToast;
    private Handler mHandler;
    /**
     * True means not showing. show() starts the loop only from this state, so repeated calls never
     * stack re-show loops.
     */
    private boolean mCanceled = true;


    public CustomToast(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
    }

    public void setView(View view) {
        mToast.setView(view);
    }

    public void show() {
        if (mCanceled) {
            mToast.setDuration(Toast.LENGTH_LONG);
            mCanceled = false;
            showUntilCancel();
        }

    }

    public void hide() {
        mToast.cancel();
        mCanceled = true;
        // The pending re-show goes too, so a show() right after starts the only loop.
        mHandler.removeCallbacksAndMessages(this);
    }


    private void showUntilCancel() {

        if (!mCanceled) {
            mToast.show();
            // The toast is re-shown every 3000 ms, inside a long toast's display time, so it stays
            // up. The tick is posted with this object as its token, so hide() removes it.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    showUntilCancel();
                }
            }, this, SystemClock.uptimeMillis() + 3000);
        }
    }

}
