// Stand-in for the browser add-on SDK's AbstractExtension (the browser's side of an add-on), which no registry serves.
// The host (the browser, or a test) creates the extension, attaches a Context with attach() and then calls onInvoke().
package com.uc.addon.sdk.remote;

import android.content.Context;

public abstract class AbstractExtension {

    private Context mApplicationContext;
    private Browser mBrowser;

    public AbstractExtension() {
    }

    /** Called by the host before it invokes the extension. */
    public void attach(Context context) {
        mApplicationContext = context.getApplicationContext();
        mBrowser = new Browser(mApplicationContext);
    }

    /** The user picked the add-on in the browser. */
    public abstract void onInvoke();

    public Browser getBrowser() {
        return mBrowser;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
