// Stand-in for the browser add-on SDK's Browser (what the browser offers an add-on), which no registry serves.
// Only the util.startActivity service is offered; it starts the activity through the attached Context.
package com.uc.addon.sdk.remote;

import android.content.Context;
import android.content.Intent;

public class Browser {

    public final Util util;

    Browser(Context context) {
        util = new Util(context);
    }

    public static class Util {

        private final Context mContext;

        Util(Context context) {
            mContext = context;
        }

        public void startActivity(Intent intent) {
            mContext.startActivity(intent);
        }
    }
}
