/*
 * Shows a web page for the add-on in a title-less activity. It appends the channel id, "gp=off"
 * and the screen width and height to a URL taken from a string resource. It then passes the URL,
 * with refresh turned off and a breadcrumb of "addon", to a WebViewFragment. The fragment is added
 * only on a fresh start; after a recreation the restored one is looked up. The fragment is asked
 * to refresh, if needed, each time the activity starts.
 */
package com.brivovia.gamecenter.addon;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.fragment.WebViewFragment;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.Util;

public class AddonDialogActivity extends FragmentActivity {

    private WebViewFragment mWebViewFrament;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.addon_content_view);

        String url = getString(R.string.uc_plus_addon_url);
        url += "?ch=" + BusinessUtil.getChannelId(this) + "&gp=off&width=" + Util.getScreenWidth(this) + "&height=" + Util.getScreenHeight(this);

        // A new fragment is built on every create, but after a recreation it is replaced below by
        // the restored instance, so the field always points at the fragment on screen.
        mWebViewFrament = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("allow_refresh", false);
        Bundle breadcrumb = new Bundle();
        breadcrumb.putString("from_primary", "addon");
        bundle.putBundle("breadcrumb", breadcrumb);
        mWebViewFrament.setArguments(bundle);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.addon_webview, mWebViewFrament).commit();
        } else {
            // after a recreation the fragment manager has already restored the page's fragment
            mWebViewFrament = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.addon_webview);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, including the first, so it depends on onCreate having set the
        // fragment field.
        mWebViewFrament.refreshIfNeeded();
    }
}
