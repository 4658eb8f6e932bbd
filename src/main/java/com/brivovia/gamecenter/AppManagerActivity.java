/*
 * Shows a two-tab screen that switches between a download (file manager) fragment and a game
 * booster fragment through FragmentHelper. onCreate builds the views and tabs, then applies the
 * launch intent. The intent picks the tab by a simulated click, may start
 * CheckPendingDownloadTaskService for a game id in the data uri, and sets the group to expand. The
 * two isClick flags let programmatic clicks skip the tab statistics. A guide overlay is shown once
 * per app version, and back navigation broadcasts "gamecenter_back", opens MainActivity and
 * finishes.
 */
package com.brivovia.gamecenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.fragment.DownloadFragment;
import com.brivovia.gamecenter.fragment.GameBoosterFragment;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.GameBoosterUIController;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, GameBoosterUIController.OnAnimationListener {
	/**
	 * Index 0 is the file manager tab and index 1 the game booster tab; updatePageState and the
	 * tabx extra rely on this order.
	 */
	private RelativeLayout mTabs[];
	private View mBadgeView;
	/**
	 * Group position from the "expand" extra, -1 when absent; onNewIntent hands it to the download
	 * fragment.
	 */
	private int mExpandGroup = -1;
	/**
	 * Set to false just before a programmatic click on the booster tab so that onClick skips its
	 * statistic; onClick then sets it back to true.
	 */
	private boolean isClickGameBooster = true;
	private boolean isClickGameFileManager = true;
	/**
	 * Holds one fragment per tab, and element 0 is cast to DownloadFragment in onNewIntent.
	 */
	private List<Fragment> mFragments;
	private FragmentHelper mFragmentHelper;
	private int appVersionCode;
	private GameBoosterUIController mAnimationController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list must exist before setupViews adds to it, and setupViews must run before
		// handleIntent, which clicks tabs and needs mTabs and mFragmentHelper.
		mFragments = new ArrayList<Fragment>();
		setupViews();
		handleIntent(getIntent());
		// Runs after setupViews because it reads appVersionCode, which setupViews fills in.
		showBoosterGuide();
	}

	private void showBoosterGuide() {
		boolean isFromWebFastdownload = false;
		Intent intent = getIntent();
		if (null != intent) {
			isFromWebFastdownload = intent.getBooleanExtra("from_fastdownload",
					false);
		}

		// Launches marked with from_fastdownload never show the guide.
		if (!isFromWebFastdownload) {
			// The key includes the version code, so the guide appears once per version until
			// dismissed; for example, version 12 checks "pref_key_booster_guide12".
			if (!Prefs
					.getSharedPreferences()
					.getBoolean(
							"pref_key_booster_guide" + appVersionCode,
							false)) {
				View boosterGuide = LayoutInflater.from(this).inflate(
						R.layout.booster_guide_view, null);
				// Clicks on the overlay go to onClick, whose booster_guide branch stores the flag
				// and removes the overlay.
				boosterGuide.setOnClickListener(this);
				rootWindow.addView(boosterGuide, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	private void setupViews() {
		setContentView(R.layout.app_manager_activity);
		setBackActionBar();
		setClickBackFinish(false);
		mTabs = new RelativeLayout[2];
		mTabs[0] = (RelativeLayout) findViewById(R.id.file_manager);
		mTabs[0].setOnClickListener(this);
		mTabs[1] = (RelativeLayout) findViewById(R.id.game_booster);
		mTabs[1].setOnClickListener(this);
		mBadgeView = findViewById(R.id.badge_view);
		// The badge starts hidden.
		updateTab(false);
		appVersionCode = Util.getVersionCode(getApplicationContext());
		mFragments.add(new DownloadFragment());
		mFragments.add(new GameBoosterFragment());
		mFragmentHelper = new FragmentHelper(getSupportFragmentManager(),
				R.id.fragment_container);
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this,
				R.id.file_manager, DownloadFragment.class));
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this,
				R.id.game_booster, GameBoosterFragment.class));
		BrivoViaApplication.getInstance().getGameBoosterHelper()
				.resetCheckedApp();
		mAnimationController = new GameBoosterUIController(this);
		mAnimationController.setOnAnimationListener(this);
		BrivoViaApplication.getInstance().getGameBoosterHelper().reloadContent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
		((DownloadFragment) mFragments.get(0)).reloadContent();
		((DownloadFragment) mFragments.get(0))
				.setExpandPosition(mExpandGroup);
	}

	private void handleIntent(Intent intent) {
		if (intent == null) {
			isClickGameFileManager = false;
			mTabs[0].performClick();
		} else {
			boolean comeFromGameBooster = intent.getBooleanExtra(
					"game_booster", false);
			if (comeFromGameBooster) {
				BrivoViaApplication.getInstance().addStatOnlyAction(
						"btn_boost_startup");
			}
			// tabx defaults to 0 and must be 0 or 1, because it indexes mTabs directly.
			int tab = intent.getIntExtra("tabx", 0);
			mExpandGroup = intent.getIntExtra("expand", -1);
			// Clearing the chosen tab's flag keeps the simulated click below from recording a
			// statistic.
			if (tab == 1) {
				isClickGameBooster = false;
			} else if (tab == 0) {
				isClickGameFileManager = false;
			}
			mTabs[tab].performClick();
			String dataString = intent.getDataString();
			if (!TextUtils.isEmpty(dataString)) {
				// the game id follows "id=" in the data uri
				int idIndex = dataString.indexOf("id=");
				String gameId = idIndex < 0 ? "" : dataString.substring(idIndex
						+ "id=".length(), dataString.length());
				if (!TextUtils.isEmpty(gameId)) {
					// A data string containing "9pk" anywhere starts the service with true.
					if (dataString.contains("9pk")) {
						CheckPendingDownloadTaskService.start(this, gameId, true);
					} else {
						CheckPendingDownloadTaskService.start(this, gameId, false);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The count is 2 here, since the list is filled once with two fragments and afterwards
		// only element 0 is replaced.
		outState.putInt("tabsCount", mFragments.size());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// Exceptions from any branch are printed and swallowed.
		try {
			if (id == R.id.game_booster) {
				switchFragment(id);
				updatePageState(1);
				// Only user clicks record the tab statistic; the flag is then restored for the
				// next click.
				if (isClickGameBooster) {
					BrivoViaApplication.getInstance().addStat(
							"btn_boost",
							new String[] { "tab", "", "" });
				}
				isClickGameBooster = true;
			} else if (id == R.id.file_manager) {
				// The file manager branch checks its flag before switching, and resets it the same
				// way afterwards.
				if (isClickGameFileManager) {
					BrivoViaApplication.getInstance().addStat("btn_fm```");
				}
				switchFragment(id);
				updatePageState(0);
				isClickGameFileManager = true;
			} else if (id == R.id.actionbar_back_img) {
				sendBackBroadcast(false);
			} else if (id == R.id.booster_guide) {
				// Saving true for this version code keeps the guide from showing again, and the
				// booster tab is then opened without a statistic.
				Prefs.putObj("pref_key_booster_guide"
						+ appVersionCode, Boolean.valueOf(true));
				rootWindow.removeView(v);
				isClickGameBooster = false;
				mTabs[1].performClick();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void updateTab(boolean isShow) {
		if (isShow) {
			mBadgeView.setVisibility(View.VISIBLE);
		} else {
			mBadgeView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int which) {
		updatePageState(which);
	}

	public void updatePageState(int current) {
		// Exactly one tab is selected when current is 0 or 1; any other value deselects both.
		for (int i = 0; i < 2; i++) {
			if (i == current) {
				mTabs[i].setSelected(true);
			} else {
				mTabs[i].setSelected(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back key does not call super; it goes through sendBackBroadcast, which finishes this
		// activity.
		mAnimationController.setBack(true);
		sendBackBroadcast(false);
	}

	public int getExpandGroupPosition() {
		return mExpandGroup;
	}

	@Override
	public void refreshData() {
		
	}

	public GameBoosterUIController getAnimationController() {
		return mAnimationController;
	}

	@Override
	public void addChildMenuItem() {
		addMenuItem(this.getResources().getString(R.string.game_booster),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BrivoViaApplication.getInstance().addStat(
								"btn_boost",
								new String[] { "menu", "", "" });
						// The menu records its own statistic with the source "menu", so the tab
						// click skips the tab statistic.
						isClickGameBooster = false;
						mTabs[1].performClick();
						menuWindow.dismiss();
					}
				});
	}

	private void switchFragment(int viewId) {
		Fragment shown = mFragmentHelper.show(viewId, false);
		// element 0 becomes the file manager's fragment on screen, the one onNewIntent reloads
		if (viewId == R.id.file_manager) {
			mFragments.set(0, shown);
		}
	}

	public void sendBackBroadcast(boolean toHome) {
		Intent intent = new Intent();
		intent.setAction("gamecenter_back");
		// The home extra carries toHome, and both callers here pass false.
		intent.putExtra("home", toHome);
		sendBroadcast(intent);
		// MainActivity is started before finishing, so leaving this screen through this method
		// lands on it.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public void onAnimationStart() {
		// The action bar is hidden while a booster animation runs and shown again when it ends.
		getBaseActionBar().setVisibility(View.GONE);
	}

	@Override
	public void onAnimationEnd() {
		getBaseActionBar().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAnimationController.release();
		// Undoes the setOnAnimationListener(this) made in setupViews, after the controller has
		// been released.
		mAnimationController.setOnAnimationListener(null);
	}

}
