/*
 * Shows one shared custom toast comparing two megabyte figures, then hides it after a delay. Each
 * customToast call fills the inflated view, shows it and takes a new call number. A background
 * task sleeps, then sends that number as arg1. The handler hides the toast only if no later call
 * has happened since.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.widget.CustomToast;

public class ToastUtils {

    /**
     * The singleton keeps the first Context passed; later contexts are ignored.
     */
    private static ToastUtils instance = null;
    private boolean hasShow = false;
    private CustomToast customToast = null;
    /** Number of the latest customToast call; only that call's hide is carried out. */
    private int shown = 0;
    /**
     * Built without a Looper argument, so it runs on the thread that first calls getInstance,
     * which must have a Looper.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == shown) {
                customToast.hide();
            }
        };
    };

    private View view;

    private ToastUtils(Context c) {
        customToast = new CustomToast(c, handler);
        view = LayoutInflater.from(c).inflate(R.layout.accelerate_start_hint, null);
    }

    public static ToastUtils getInstance(Context c) {
        if (instance == null) {
            instance = new ToastUtils(c);
        }
        return instance;
    }

    public void customToast(final long before, final long after, final Context context) {
        TextView beforeTv = (TextView) view.findViewById(R.id.before_tv);
        TextView afterTv = (TextView) view.findViewById(R.id.after_tv);
        TextView speedTV = (TextView) view.findViewById(R.id.toast_speed_up);
        beforeTv.setText(before + "Mb");
        afterTv.setText(after + "Mb");

        // With before 200 and after 250, 50 / 200 * 100 gives "25.0", and the substring keeps one
        // decimal. A before of 0 yields Infinity or NaN with no dot, so indexOf returns -1 and
        // only the first character remains.
        String num = (after - before) / (float) before * 100 + "";
        num = num.substring(0, num.indexOf(".") + 2);
        speedTV.setText("Speed Up " + num + "%, Runs more Smoothly!");

        customToast.setView(view);

        customToast.show();
        final int call = ++shown;

        // The first toast is hidden after 5 s and later ones after 3 s. Each call posts its own
        // hide, which is dropped once a later call has shown the toast again.
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                try {
                    if (hasShow) {
                        Thread.sleep(3000);
                    } else {
                        Thread.sleep(5000);
                    }
                    // Set only after the first sleep, so every call made before then also waits 5
                    // s.
                    hasShow = true;
                    handler.sendMessage(handler.obtainMessage(0, call, 0));

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });

    }

}
