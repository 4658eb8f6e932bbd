/*
 * Hosts a WebViewFragment, giving it the intent's url and breadcrumb bundle. It records a click
 * stat when opened from a push notification, asks the fragment to refresh on every start, and
 * loads the url of any later intent into the same fragment.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.fragment.WebViewFragment;
import com.brivovia.gamecenter.network.NetworkState;

public class WebViewActivity extends BaseFragmentActivity implements View.OnClickListener{
	private WebViewFragment mWebViewFrament;
	public static final String NOTIFICATIONS_ID="notifications_id";
	public static final String NOTIFICATIONS_TYPE="notifications_type";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		mWebViewFrament = new WebViewFragment();
		String url = getIntent().getStringExtra("url");
		Bundle args = new Bundle();
		Bundle breadcrumb = getIntent().getBundleExtra("breadcrumb");
		args.putString("url", url);
		args.putBundle("breadcrumb", breadcrumb);
		mWebViewFrament.setArguments(args);
		setBackActionBar();
		// On a fresh start it adds the fragment built above; otherwise that instance is dropped.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(
					R.id.webview_root_layout, mWebViewFrament).commitAllowingStateLoss();
		} else {
			// after a recreation the fragment manager has already restored the page's fragment
			mWebViewFrament = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_root_layout);
		}
		boolean fromPushService = getIntent().getBooleanExtra("from_push_service", false);
		// The stat is "gcm_click" when from_gcm is 1, otherwise "msg_click"; a missing id or type
		// is sent as "0".
		if (fromPushService) { // 推送点击
			int messageId = getIntent().getIntExtra(NOTIFICATIONS_ID, 0);
			int messageType = getIntent().getIntExtra(NOTIFICATIONS_TYPE, 0);
			int fromgcm = getIntent().getIntExtra("from_gcm", 0);
			String stat = "msg_click";
			if (fromgcm == 1) {
				stat = "gcm_click";
			}
			BrivoViaApplication.getInstance().addStat(stat,
					String.valueOf(messageId), String.valueOf(messageType), "");
		}
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
			showNoNetworkView();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from another screen, so the fragment has to be
		// set before this point.
		mWebViewFrament.refreshIfNeeded();
	}
	@Override
	public void refreshData() {		
	}
	@Override
	public void addChildMenuItem() {
		addGameCenterMenu();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		// The new intent is not stored with setIntent, so getIntent still returns the one that
		// created the activity.
		mWebViewFrament.loadUrl(url,true);
	}

}
