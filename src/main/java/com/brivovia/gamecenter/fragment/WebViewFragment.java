/*
 * Shows one web page inside a pull-to-refresh web view and swaps between the page, a loading bar
 * and an error panel, according to a load state field. The fragment's arguments supply the url,
 * the refresh switch and a breadcrumb bundle. Building the view configures the web view, registers
 * a connectivity receiver and registers a JsBridge with AppStateManager; destroying the view
 * unregisters both. A load sets the state to loading, and web view callbacks then move it to
 * complete or an error state, while link taps either reload in place or open a new activity. Page
 * scripts reach native code through prompt(), which the bridge answers.
 */
package com.brivovia.gamecenter.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.bridge.JsBridge;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment {

    /**
     * Values stored in mPageState; the field starts at 0, so a new fragment counts as loading
     * until a load finishes.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_SERVER_ERROR = 1;
    private static final int STATE_NETWORK_ERROR = 2;
    private static final int STATE_LOAD_COMPLETE = 3;

    private String mUrl;
    private boolean mAllowRefresh;
    private Bundle mBreadcrumb;
    private int mPageState; // 0: loading  1: server error 2: network error 3: loading complete
    private String mLastOverrideUrl;
    private String mOriginalUA;
    private PullToRefreshWebView mPullRefreshWebView;
    private WebView mWebView;
    private View mErrorView;
    private TextView mErrorText;
    private Button mErrorButton;
    private ProgressBar mLoadingBar;
    private JsBridge mJsBridge;
    private NetworkStateReceiver mNetworkStateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUrl = bundle.getString("url");
            // Refresh defaults to on when the argument is absent, matching the no-arguments
            // branch.
            mAllowRefresh = bundle.getBoolean("allow_refresh", true);
            mBreadcrumb = bundle.getBundle("breadcrumb");
        } else {
            mUrl = null;
            mAllowRefresh = true;
        }
        // Always leaves a non-null breadcrumb, since the bridge and launched activities receive
        // it.
        if (mBreadcrumb == null) {
            mBreadcrumb = new Bundle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_fragment, container, false);
        mErrorView = view.findViewById(R.id.error_view);
        mErrorText = (TextView) mErrorView.findViewById(R.id.error_text);
        mErrorButton = (Button) mErrorView.findViewById(R.id.error_button);
        mErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's action follows the current error: network error opens settings,
                // server error forces a reload of the same url, and any other state does nothing.
                if (mPageState == STATE_NETWORK_ERROR) {
                    gotoNetworkSettingsActivity();
                } else if (mPageState == STATE_SERVER_ERROR) {
                    loadUrl(mUrl, true);
                }
            }
        });
        mLoadingBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        initWebView(view);
        return view;
    }

    /**
     * Runs once per created view, so each receiver and bridge registration here is paired with the
     * unregistration in onDestroyView.
     */
    @SuppressLint({"NewApi", "JavascriptInterface"})
    private void initWebView(View view) {
        mPullRefreshWebView = (PullToRefreshWebView) view.findViewById(R.id.web_view);
        if (mAllowRefresh) {
            mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        mWebView = mPullRefreshWebView.getRefreshableView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SimpleWebViewClient());
        // Before 4.2 a page's scripts could reach any Java class through an added object, so
        // the object is added from 4.2 on only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface(new CallbackJavaScriptInterface(), "OutLocalStorage");
        }
        mWebView.setWebChromeClient(new SimpleChromeClient());
        initWebViewAttributes();
        CookieManager.getInstance().setAcceptCookie(true);
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkStateReceiver = new NetworkStateReceiver();
        getActivity().registerReceiver(mNetworkStateReceiver, networkIntentFilter);
        // The bridge gets every app state change under the "all" key and also answers page prompts
        // in SimpleChromeClient.
        mJsBridge = new JsBridge(mWebView, mBreadcrumb);
        AppStateManager am = AppStateManager.getInstance();
        am.registerOnAppStateChangeCallback("all", mJsBridge);
        // Before Ice Cream Sandwich a long press is consumed here and turned into a simulated
        // shift press instead of the default handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    emulateShiftHeldForWebView();
                    return true;
                }
            });
        }
    }

    private void emulateShiftHeldForWebView() {
        try {
            // A key-down event for left shift with zero times, no repeat and no meta state, sent
            // straight to the web view.
            KeyEvent shiftPressEvent = new KeyEvent(0,0, 0, KeyEvent.KEYCODE_SHIFT_LEFT,0, 0);
            shiftPressEvent.dispatch(mWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCustomizedUA(WebSettings webSettings) {
        // The original agent string is kept from the first call, so later calls rebuild from it
        // rather than appending the extra part again.
        if (mOriginalUA == null) {
            mOriginalUA = webSettings.getUserAgentString();
        }
        StringBuilder customizedUA = new StringBuilder(mOriginalUA);
        customizedUA.append("; ");
        Util.getUserAgentExtra(getActivity(), customizedUA);
        webSettings.setUserAgentString(customizedUA.toString());
    }

    private void initWebViewAttributes() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(false);
        setCustomizedUA(webSettings);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the last overridden url lets the same link be handled again after the user
        // returns, for example from an activity it opened.
        mLastOverrideUrl = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in initWebView; the view must have been built for these
        // references to be set.
        getActivity().unregisterReceiver(mNetworkStateReceiver);
        AppStateManager am = AppStateManager.getInstance();
        am.unregisterOnAppStateChangeCallback("all", mJsBridge);
    }


    @Override
    public void refreshData() {
        // Do nothing
    }

    public void refreshIfNeeded() {
        // A page that finished loading is left as it is; any other state triggers a load without
        // forcing.
        loadUrl(mUrl, false);
    }

    public void loadUrl(String url, boolean forceReload) {
        // Example: with state complete and forceReload false nothing happens; with state loading
        // or any error the load proceeds.
        if (forceReload || this.mPageState != STATE_LOAD_COMPLETE) {
            // The client parameters go on every url except the one the view already shows with them.
            boolean isNeedBuildingUrl = !this.isSamePage(url, this.mWebView.getUrl());
            this.mUrl = url;
            // An empty or null url stores the url but changes neither the state nor the view.
            if (!TextUtils.isEmpty(mUrl)) {
                if (this.isNetworkConnected()) {
                    updateView(STATE_LOADING);
                    String finalUrl = isNeedBuildingUrl ? Util.buildWebUrl(this.getActivity(), url) : url;
                    this.mWebView.loadUrl(finalUrl);
                } else {
                    updateView(STATE_NETWORK_ERROR);
                }
            }
        }
    }

    private boolean isSamePage(String urlA, String urlB) {
        boolean result;
        // Null and empty count as equal here, so two missing urls are the same page.
        if (TextUtils.isEmpty(urlA) && TextUtils.isEmpty(urlB)) {
            result = true;
        } else if (!TextUtils.isEmpty(urlA) && !TextUtils.isEmpty(urlB)){
            result = urlA.equals(urlB);
        } else {
            result = false;
        }
        return result;
    }

    private boolean isNetworkConnected() {
        return NetworkUtil.getNetworkState(getActivity()) != NetworkState.UNAVAILABLE;
    }

    private void updateView(int state) {
        // The state is stored before the views change, so callbacks running later see the new
        // value.
        mPageState = state;
        if (state == STATE_LOADING) {
            mErrorView.setVisibility(View.INVISIBLE);
            mLoadingBar.setVisibility(View.VISIBLE);
        } else if (state == STATE_LOAD_COMPLETE) {
            // Ends any pull-to-refresh gesture still running, then shows the page and hides both
            // the error panel and the bar.
            mPullRefreshWebView.onRefreshComplete();
            mWebView.scrollTo(0, 1);
            mErrorView.setVisibility(View.INVISIBLE);
            mPullRefreshWebView.setVisibility(View.VISIBLE);
            mLoadingBar.setVisibility(View.INVISIBLE);
        } else if (state == STATE_NETWORK_ERROR) {
            mErrorView.setVisibility(View.VISIBLE);
            mPullRefreshWebView.setVisibility(View.INVISIBLE);
            mLoadingBar.setVisibility(View.INVISIBLE);
            mErrorText.setText("No Internet Connection!");
            mErrorButton.setText("Setup Internet");
        } else if (state == STATE_SERVER_ERROR) {
            mErrorView.setVisibility(View.VISIBLE);
            mPullRefreshWebView.setVisibility(View.INVISIBLE);
            mLoadingBar.setVisibility(View.INVISIBLE);
            mErrorText.setText("Server Error!");
            mErrorButton.setText("Retry");
        }
    }

    private void gotoWebViewActivity(String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("breadcrumb", mBreadcrumb);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void gotoNetworkSettingsActivity() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The new task flag opens the system settings screen separately from this app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only when the connection is back and the page is showing a network error; a
            // server error or a loaded page is left alone.
            if (WebViewFragment.this.isNetworkConnected() && WebViewFragment.this.mPageState == STATE_NETWORK_ERROR) {
                // Rebuilds the agent string from the saved original before the forced reload.
                setCustomizedUA(mWebView.getSettings());
                loadUrl(mUrl, true);
            }
        }
    }

    private class CallbackJavaScriptInterface {
        public void localStorageCallback(String cookie, String callbackId) {
        }
    }

    private class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A url equal to the last one handled is ignored until onStart clears it, so repeated
            // callbacks for one link act once.
            if (getActivity() != null && !url.equals(mLastOverrideUrl)) {
                mLastOverrideUrl = url;
                // Market links go to the store handler and record a click stat, named for push
                // messages when the launching intent has from_gcm equal to 1, otherwise for other
                // messages.
                if (url != null && url.startsWith("market://")) {
                    Util.openMarketUrl(getActivity(), url);
                    int fromGcm = getActivity().getIntent().getIntExtra("from_gcm", 0);
                    String state = "msg_click";
                    if (fromGcm == 1) {
                        state = "gcm_click";
                    }
                    addState(state);
                } else if (url.contains("load_in_place=true") || isFacebookPage(mUrl)) {
                    loadUrl(url, true);
                } else  {
                    gotoWebViewActivity(url);
                }
            }
            // Always true, so the web view never follows a link itself and every navigation goes
            // through the branches above.
            return true;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (getActivity() != null) {
                // The error type follows the connection at the moment of the failure: connected
                // means a server error, otherwise a network error.
                if (isNetworkConnected()) {
                    updateView(STATE_SERVER_ERROR);
                } else {
                    updateView(STATE_NETWORK_ERROR);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getActivity() != null) {
                // Both this callback and the one for progress 100 mark completion; whichever comes
                // first only sets the state, and the next call shows the page. Example: progress
                // reaches 100, the state becomes complete, then this call finds it complete, shows
                // the page and records a display stat.
                if (mPageState == STATE_LOADING) {
                    mPageState = STATE_LOAD_COMPLETE;
                } else if (mPageState == STATE_LOAD_COMPLETE) {
                    updateView(mPageState);

                    int fromGcm = getActivity().getIntent().getIntExtra("from_gcm", 0);
                    String state = "msg_display_done";
                    if (fromGcm == 1) {
                        state = "gcm_display_done";
                    }
                    addState(state);
                }
            }

        }

        private void addState(String state) {
            Intent intent = getActivity().getIntent();
            // Missing extras default to 0 and are sent as strings with an empty last value.
            int notificationId = intent.getIntExtra("notifications_id", 0);
            int notificationType = intent.getIntExtra("notifications_type", 0);
            BrivoViaApplication.getInstance().addStat(state, String.valueOf(notificationId),String.valueOf(notificationType),"");

        }

        private boolean isFacebookPage(String url) {
            boolean isFacebookPage = false;
            try {
                // The scheme must start the string and the domain must follow a dot, so a url with
                // a host of www plus the domain matches while the bare domain directly after the
                // scheme does not.
                Pattern pattern = Pattern.compile("^(https|http)://.*\\.facebook\\.com");
                Matcher matcher = pattern.matcher(url);
                isFacebookPage = matcher.find();
            } catch (Exception e) {
                // A null url makes the matcher throw; the exception is caught here and the result
                // stays false.
                e.printStackTrace();
            }
            return isFacebookPage;
        }
    }

    private class SimpleChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks console messages as handled, so page logs are not passed on.
            return true;
        }

        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            // The prompt text goes to the bridge and its reply becomes the value prompt() returns
            // to the page, with no dialog shown.
            result.confirm(mJsBridge.callNative(getActivity(), message));
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // Alerts are confirmed at once without showing a dialog, so page scripts do not block
            // on them.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Only full progress counts; it shares the two-step completion with onPageFinished but
            // records no stat.
            if (progress == 100) {
                if (mPageState == STATE_LOADING) {
                    mPageState = STATE_LOAD_COMPLETE;
                } else if (mPageState == STATE_LOAD_COMPLETE) {
                    updateView(mPageState);
                }
            }
        }
    }

}
