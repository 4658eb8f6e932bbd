/*
 * Opens WebViewActivity the way the app does, with a url extra and a breadcrumb bundle, and checks
 * what the WebView loads through Robolectric's shadow. open sets controller, activity, webView and
 * page, which every other helper and test reads, so it runs first in each test.
 * withClientParameters rebuilds the url the client should load, and the tests compare it as a
 * string with the last loaded url. Errors and link clicks are sent straight to the WebViewClient
 * the activity installed, and the tests check the error view, the reload and the activities that
 * start.
 */
package com.brivovia.gamecenter.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.Util;

/** B8: the in-app web page, opened as the app opens it (extras url and breadcrumb). */
public class WebPageTest extends BrowseTestCase {

    /**
     * The four fields are set by open and are null before it.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;
    private String page;

    private void open() {
        page = server.getBaseUrl() + "/addon.html";
        Bundle breadcrumb = new Bundle();
        // from_primary is checked later to be passed on unchanged to a new page.
        breadcrumb.putString("from_primary", "appdetails");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", page).putExtra("breadcrumb", breadcrumb);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = findShown(activity.findViewById(android.R.id.content), WebView.class);
    }

    /** The url with the parameters the client adds to the pages it loads. */
    private String withClientParameters(String url) {
        // Uses "&" when the url already has a query and "?" otherwise: ".../addon.html" becomes
        // ".../addon.html?ve=...", and ".../1001.html?from=store" becomes "...?from=store&ve=...".
        // The result is compared as a whole string, so the order ve, si, ch, ss, nt must match
        // exactly.
        Context c = activity;
        return url + (url.contains("?") ? "&" : "?") + "ve=" + Util.getVersionName(c) + "&si=" + Util.getAppUUID(c)
                + "&ch=" + BusinessUtil.getChannelId(c) + "&ss=" + Util.getScreenResolution(c)
                + "&nt=" + NetworkUtil.getNetworkState(c).getName();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private String errorText() {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    @Test
    public void aPageLoadsWithTheClientParametersAndUserAgentAndANewIntentLoadsTheNextPage() throws Exception {
        open();
        assertEquals(withClientParameters(page), loaded());
        for (String name : new String[] {"ve", "si", "ch", "ss", "nt"}) {
            assertNotEquals(name, "", Uri.parse(loaded()).getQueryParameter(name));
        }
        String ua = webView.getSettings().getUserAgentString();
        assertTrue(ua, ua.contains("; BrivoViaClient/android ve/" + Util.getVersionName(activity) + " si/"
                + Util.getAppUUID(activity) + " ch/" + BusinessUtil.getChannelId(activity)));

        // a second start comes to this activity as a new intent: its launch mode keeps one on top
        ActivityInfo info = activity.getPackageManager().getActivityInfo(
                new ComponentName(activity, WebViewActivity.class), 0);
        // A launch mode other than standard lets a second start reach this activity;
        // controller.newIntent delivers it as a new intent.
        assertNotEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
        String next = server.getBaseUrl() + "/game/1001.html?from=store";
        controller.newIntent(new Intent().putExtra("url", next));
        assertEquals(withClientParameters(next), loaded());
    }

    @Test
    public void aFailedPageShowsTheErrorViewWhoseButtonRetriesOrOpensTheNetworkSettings() throws Exception {
        open();
        View error = activity.findViewById(R.id.error_view);
        // The error is fed straight to the client while a network is still active, which must give
        // the server error text.
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", loaded());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Server Error!", errorText());
        // Loading about:blank first makes the retry's reload of the page visible in the last
        // loaded url.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.error_button).performClick();
        assertEquals(withClientParameters(page), loaded());
        assertEquals(View.INVISIBLE, error.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the same kind of error must give the no-connection text, and the
        // button must open the wireless settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no network", loaded());
        assertEquals("No Internet Connection!", errorText());
        activity.findViewById(R.id.error_button).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // back on line, the page loads again by itself
        shadowOf(cm).setActiveNetworkInfo(network);
        // The blank load again makes a reload visible; idling the main looper lets the
        // connectivity broadcast reach the activity's receiver.
        webView.loadUrl("about:blank");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(withClientParameters(page), loaded());
    }

    @Test
    public void linksGoToTheStoreAppThisViewOrANewPageByTheirKind() throws Exception {
        open();
        String market = "market://details?id=" + server.getCatalog().games().get(0).getString("package");
        // A market link must be taken over by the client, returning true, and open the Play Store
        // package.
        assertTrue(client().shouldOverrideUrlLoading(webView, market));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(market, play.getDataString());
        assertEquals("com.android.vending", play.getPackage());

        String inPlace = server.getBaseUrl() + "/game/1002.html?load_in_place=true";
        // load_in_place=true keeps the link in this WebView, with client parameters added and no
        // activity started.
        client().shouldOverrideUrlLoading(webView, inPlace);
        assertEquals(withClientParameters(inPlace), loaded());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String other = server.getBaseUrl() + "/game/1003.html?from=store";
        client().shouldOverrideUrlLoading(webView, other);
        // Any other link starts a new WebViewActivity with the bare url and the same breadcrumb.
        Intent next = nextStarted(activity, WebViewActivity.class);
        assertEquals(other, next.getStringExtra("url"));
        assertEquals("appdetails", next.getBundleExtra("breadcrumb").getString("from_primary"));
    }
}
