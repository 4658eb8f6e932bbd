/*
 * Provides the shared shell for the game-center screens. onCreate installs a base layout with an
 * action bar, a content container, a no-network panel and a full-screen overlay view, and the
 * overridden setContentView places each subclass layout inside that container. A popup menu is
 * built once during onCreate from Exit, Check Update and whatever the subclass adds in
 * addChildMenuItem, and it is shown under the action bar. Exiting works by broadcast: every
 * instance listens for one exit action and finishes. Upgrade checks run through
 * CheckUpgradeService, which replies through a Messenger whose messages only count while
 * mCheckingUpgrade is set.
 */
package com.brivovia.gamecenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.actionbar.ActionBar;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.service.CheckUpgradeService;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AutoCancleAlterDialog;
import com.uc.dialog.ProgressDialog;

public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener{
	/**
	 * Read only by onClick: when false, tapping the back image leaves the screen open.
	 */
	private boolean clickBackFinish = true;
	private ActionBar actionBar;
	/**
	 * Holds the subclass content. It is filled by the overridden setContentView and hidden while
	 * the no-network panel shows.
	 */
	private LinearLayout rootContain;
	public RelativeLayout rootWindow;
	public RelativeLayout noNetworkLayout;
	private LinearLayout menuLayout;
	public PopupWindow menuWindow;
	/**
	 * Full-screen view laid over rootWindow; showActionBarMenu makes it visible and raises it
	 * above the other children while the menu is open.
	 */
	public View frontview;
	public static final int DLG_CHECKING_UPGRADE = 100;
	/**
	 * Set when a check starts and cleared when the progress dialog is cancelled. The callback
	 * handler drops every message while it is false.
	 */
	private boolean mCheckingUpgrade;

	public void setClickBackFinish(boolean b) {
		clickBackFinish = b;
	}

	public ActionBar getBaseActionBar() {
		return actionBar;
	}

	/**
	 * Every instance registers this in onCreate, so one "com.brivovia.gamecenter.exit" broadcast
	 * finishes all open screens derived from this class.
	 */
	private BroadcastReceiver exitReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private void registerExitReciver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brivovia.gamecenter.exit");
		registerReceiver(exitReciver, filter);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate, so the receiver does not outlive the finished
		// activity.
		unregisterReceiver(exitReciver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the superclass version because this class overrides setContentView to add into
		// rootContain, and rootContain only exists once this base layout is inflated. Subclasses
		// must therefore call setContentView after super.onCreate.
		super.setContentView(R.layout.base_activity);
		registerExitReciver();
		rootWindow = (RelativeLayout) findViewById(R.id.root_window);
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		rootContain = (LinearLayout) findViewById(R.id.root_contain);

		Button btn_setup = (Button) findViewById(R.id.no_network_setup);
		Button btn_refresh = (Button) findViewById(R.id.no_network_refresh);
		btn_setup.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);

		noNetworkLayout = (RelativeLayout) findViewById(R.id.no_network_layout);
		// Added after the base layout is in place and spans the whole window.
		frontview = new View(this);
		rootWindow.addView(frontview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Runs while the subclass is still inside super.onCreate, so addChildMenuItem sees none of
		// the fields that the subclass sets later in its own onCreate.
		initMenu();
	}

	private void initMenu() {
		// Each item is inserted at index 0, so later additions land above earlier ones. When a
		// subclass adds Game Center, the menu reads Game Center, Check Update, Exit from top to
		// bottom.
		addExitMenu();
		addCheckUpdateMenu();
		addChildMenuItem();
		// Comes last because the popup wraps menuLayout. Items added afterwards still appear,
		// since the popup holds the same layout object.
		createMenu();
	}

	/**
	 * 弹出无网络提示界面
	 */
	public void showNoNetworkView() {
		noNetworkLayout.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the content and the action bar in their space, so the
		// layout does not shift when hideNoNetworkView restores them.
		rootContain.setVisibility(View.INVISIBLE);
		actionBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 隐藏无网络提示界面
	 */
	public void hideNoNetworkView() {
		noNetworkLayout.setVisibility(View.INVISIBLE);
		rootContain.setVisibility(View.VISIBLE);
		actionBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent, so the XML root's layout params are dropped and replaced by
		// MATCH_PARENT in both directions when the view is added to rootContain.
		View v = View.inflate(this, layoutResID, null);
		rootContain.addView(v, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Each set*ActionBar method shows exactly one of the home, back and search bar variants and
	 * hides the other two. The home and back variants route their buttons to this class's onClick;
	 * the search variant wires none here.
	 */
	public void setHomeActionBar() {
		actionBar.findViewById(R.id.actionbar_home).setVisibility(View.VISIBLE);
		actionBar.findViewById(R.id.back_actionbar).setVisibility(View.GONE);
		actionBar.findViewById(R.id.search_actionbar).setVisibility(View.GONE);
		actionBar.findViewById(R.id.actionbar_home_logo).setOnClickListener(this);
		actionBar.findViewById(R.id.actionbar_home_menu).setOnClickListener(this);
		actionBar.findViewById(R.id.actionbar_home_search).setOnClickListener(this);
		actionBar.findViewById(R.id.actionbar_home_down).setOnClickListener(this);
	}

	public void setBackActionBar() {
		actionBar.findViewById(R.id.actionbar_home).setVisibility(View.GONE);
		actionBar.findViewById(R.id.back_actionbar).setVisibility(View.VISIBLE);
		actionBar.findViewById(R.id.search_actionbar).setVisibility(View.GONE);
		actionBar.findViewById(R.id.actionbar_back_img).setOnClickListener(this);
		actionBar.findViewById(R.id.actionbar_back_menu).setOnClickListener(this);
		actionBar.findViewById(R.id.actionbar_back_search).setOnClickListener(this);
	}

	public void setSearchActionBar() {
		actionBar.findViewById(R.id.actionbar_home).setVisibility(View.GONE);
		actionBar.findViewById(R.id.back_actionbar).setVisibility(View.GONE);
		actionBar.findViewById(R.id.search_actionbar)
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Search is removed with GONE, while the menu button is INVISIBLE and so keeps its slot in the
	 * bar.
	 */
	public void setNoMenuActionbar() {
		setBackActionBar();
		actionBar.findViewById(R.id.actionbar_back_search).setVisibility(
				View.GONE);
		actionBar.findViewById(R.id.actionbar_back_menu).setVisibility(
				View.INVISIBLE);
	}

	/**
	 * idx is the position within menuLayout, with 0 at the top. The container is created lazily on
	 * the first call, using the menu width from resources and vertical stacking.
	 */
	public void addMenuItem(String title, View.OnClickListener onClickListener,
			int idx) {
		if (menuLayout == null) {
			menuLayout = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (getResources().getDimension(R.dimen.menu_width)),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			menuLayout.setLayoutParams(params);
			menuLayout.setOrientation(LinearLayout.VERTICAL);
		}

		View item = LayoutInflater.from(this).inflate(
				R.layout.popup_action_menu_item, null);
		TextView tv = (TextView) item.findViewById(R.id.menu_item_title);
		tv.setText(title);
		item.setOnClickListener(onClickListener);
		menuLayout.addView(item, idx);
	}

	public void addMenuItem(String title, View.OnClickListener onClickListener) {
		addMenuItem(title, onClickListener, 0);
	}

	private void createMenu() {
		// Width matches menuLayout's width and the height wraps the items.
		menuWindow = new PopupWindow(menuLayout, (int) (getResources()
				.getDimension(R.dimen.menu_width)), ViewGroup.LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(true);
		// Together with focusable and outside-touchable, the empty BitmapDrawable gives the window
		// a background, which PopupWindow needs before an outside touch or the back key will
		// dismiss it.
		menuWindow.setBackgroundDrawable(new BitmapDrawable());
		menuWindow.update();
	}

	/**
	 * Button 0 is Yes: it clears fromAppShortCutIcon and broadcasts the exit action, and every
	 * registered instance, this one included, finishes on it. No only dismisses.
	 */
	public void showConfirmExitDlg() {
		final AutoCancleAlterDialog alterDialog = new AutoCancleAlterDialog(
				this, new String[] { "Yes", "No" });
		alterDialog.setTitle("Exit");
		alterDialog.addMorePadding(12, 12, 12, 12);
		alterDialog.setMsg("Are you sure?");
		alterDialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {

			@Override
			public void onItemClick(View v, int idx) {
				alterDialog.dismiss();
				if (idx == 0) {
					BrivoViaApplication app = BrivoViaApplication.getInstance();
					app.fromAppShortCutIcon = false;
					Intent exit = new Intent();
					exit.setAction("com.brivovia.gamecenter.exit");
					BaseFragmentActivity.this.sendBroadcast(exit);
					// Formats to btn_conform`diabox`` with backtick-separated fields.
					BrivoViaApplication.getInstance().addStat(
							String.format("btn_conform`%s`%s`%s",
									"diabox", "", ""));
				}
			}
		});
		// Skipped when the activity is already finishing, so no dialog window opens for an
		// activity that is going away.
		if (!alterDialog.isShowing() && !isFinishing())
			alterDialog.show();
	}

	/**
	 * Indices follow the button array: 0 is "Remove" and starts uninstalling com.brivovia.client4,
	 * 1 is "Exit".
	 */
	public void showUninstallOldCientDlg() {
		final AutoCancleAlterDialog alterDialog = new AutoCancleAlterDialog(
				this, new String[] { "Remove", "Exit" });
		alterDialog.setTitle("Latest Version Installed");
		alterDialog.addMorePadding(12, 12, 12, 12);
		alterDialog.setMsg("Please remove the old version.");
		alterDialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {

			@Override
			public void onItemClick(View v, int idx) {
				alterDialog.dismiss();
				if (idx == 1) {
					BrivoViaApplication app = BrivoViaApplication.getInstance();
					app.fromAppShortCutIcon = false;
					Intent exit = new Intent();
					exit.setAction("com.brivovia.gamecenter.exit");
					BaseFragmentActivity.this.sendBroadcast(exit);
					BrivoViaApplication.getInstance().addStat("uninstalloldver", "Exit",
							"", "");
				} else if (idx == 0) {
					Util.startUninstall(BaseFragmentActivity.this,
							"com.brivovia.client4");
					BrivoViaApplication.getInstance().addStat("uninstalloldver", "uninstall",
							"", "");
				}
			}
		});
		// The popup statistic is recorded only when the dialog actually shows.
		if (!alterDialog.isShowing() && !isFinishing()) {
			alterDialog.show();
			BrivoViaApplication.getInstance().addStatOnlyAction("uninstallpopup");
		}
	}

	/**
	 * If com.brivovia.booster is installed, the user gets the remove-old-version prompt instead of
	 * the plain exit confirmation.
	 */
	public void exitClient() {
		final boolean boosterExist = Util.isAppInstalled(
				getApplicationContext(), "com.brivovia.booster");
		if (boosterExist) {
			showUninstallOldCientDlg();
		} else {
			showConfirmExitDlg();
		}
	}

	/**
	 * model 1 marks a user-started check, and the menu passes 1. Only that model shows the
	 * progress dialog and toasts; other values run silently. If CheckUpgradeService is already
	 * running, no second check starts. mCheckingUpgrade is set just before the start so the
	 * handler accepts the replies.
	 */
	public void startCheckUpgrade(int model) {
		if (Util.isServiceRunning(this,
				CheckUpgradeService.class.getCanonicalName())) {
			if (model == 1)
				Util.showToast(this, "Checking, please wait!");
		} else {
			if (model == 1) {
				// Managed dialog: onCreateDialog creates it on first use, and the callback handler
				// closes it with dismissDialog.
				showDialog(DLG_CHECKING_UPGRADE);
			}
			mCheckingUpgrade = true;
			CheckUpgradeService.startCheck(this, mCheckUpgradeCallback, model);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DLG_CHECKING_UPGRADE) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage("Checking, please wait......");
			// Outside touches cannot cancel it, so only the back key can.
			pd.setCanceledOnTouchOutside(false);
			pd.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.progress_medium_uc));
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface paramDialogInterface) {
					// Cancelling clears the flag, so later replies from the service are ignored.
					mCheckingUpgrade = false;
				}
			});
			dialog = pd;
		}
		return dialog;
	}

	/**
	 * The Handler is built during field initialisation on the main thread, so it binds to the main
	 * looper and handleMessage can touch views directly. The Messenger lets CheckUpgradeService
	 * post results into it.
	 */
	private Messenger mCheckUpgradeCallback = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mCheckingUpgrade) {
				// 1: check failed, 2: upgrade found, 3: already the latest version
				Context threadContext = BaseFragmentActivity.this;
				switch (msg.what) {
				case 1:
					// For failure and latest-version replies, obj is the Integer model passed to
					// startCheckUpgrade. Only model 1 closes the dialog and shows a toast.
					Integer exceptionModel = (Integer) msg.obj;

					if (exceptionModel.intValue() == 1) {
						dismissDialog(DLG_CHECKING_UPGRADE);
						Util.showToast(threadContext, "Check upgrade failed!");
					}
					break;
				case 2:
					// An upgrade reply carries a Bundle with the model and the version details
					// read by showUpgradeDlg. The prompt appears for every model, silent checks
					// included.
					Bundle b = (Bundle) msg.obj;
					Integer model = b.getInt("model");
					if (model == 1) {
						dismissDialog(DLG_CHECKING_UPGRADE);
					}
					showUpgradeDlg(b);
					break;
				case 3:
					// For example, a menu check that gets what 3 with obj 1 closes the dialog and
					// shows the latest-version toast, while a model 0 check with the same reply
					// shows nothing.
					Integer latestModel = (Integer) msg.obj;
					if (latestModel == 1) {
						dismissDialog(DLG_CHECKING_UPGRADE);
						Util.showToast(threadContext,
								"You have the latest version!");
					}
					break;
				}
			}
		};
	});

	/**
	 * A non-empty desc is shown as it is. Otherwise the text is built: versionName 2.1 and
	 * versionCode 21 give Found new version 2.1(21), with a forced-update note appended when force
	 * is true. force changes only this text.
	 */
	private void showUpgradeDlg(Bundle b) {
		String versionName = b.getString("versionName");
		final int versionCode = b.getInt("versionCode");
		final String url = b.getString("apk_url");
		String desc = b.getString("desc");
		final int gameId = b.getInt("gameId");
		boolean force = b.getBoolean("force");
		BrivoViaApplication.getInstance().addStat("btn_checkupdate```");
		final AutoCancleAlterDialog alterDialog = new AutoCancleAlterDialog(
				this, new String[] { "Upgrade", "Later" });
		alterDialog.setTitle("Upgrade");
		alterDialog.addMorePadding(12, 12, 12, 12);
		if (TextUtils.isEmpty(desc)) {
			String text = "Found new version " + versionName + "(" + versionCode
					+ ")";
			if (force) {
				text = text + "\r\nNote: This is a Forced Updates";
			}
			alterDialog.setMsg(text);
		} else {
			alterDialog.setMsg(desc);
		}
		alterDialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {

			@Override
			public void onItemClick(View v, int idx) {
				alterDialog.dismiss();
				if (idx == 0) {
					// Uses the Application context, so the download request does not hold this
					// activity.
					CheckUpgradeService.startDownload(
							getApplication(), url, gameId);
					BrivoViaApplication.getInstance().addStat(
							"btn_update`" + String.valueOf(versionCode) + "``");
				} else {
					// Any choice other than Upgrade, including Later, stores the time of refusal
					// in Prefs.
					Prefs.putObj(Prefs.PREF_KEY_LAST_REJECT_UPGRADE_TIMESTAMP, System.currentTimeMillis());
				}
			}
		});
		if (!alterDialog.isShowing() && !isFinishing())
			alterDialog.show();
	}

	/**
	 * index picks the app manager's starting section: 0 comes from Game Center and the download
	 * button, 1 from the booster menu.
	 */
	private void gotoAppManagerActivity(int index) {
		//添加统计
		BrivoViaApplication.getInstance().addStat("btn_gamecenter```");
		Util.openAppManager(this, index, -1, false);
	}

	private void gotoSearchActivity() {
		Intent intent = new Intent(this,SearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Anchors the popup to the top-right, 10 pixels in from the right edge, with its top at the
	 * action bar's bottom. A bar at screen y 50 that is 96 tall places it at y 146.
	 */
	public void showActionBarMenu(View view) {
		int[] location = new int[2];
		getBaseActionBar().getLocationOnScreen(location);
		menuWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 10,
				location[1] + getBaseActionBar().getHeight());
		frontview.setVisibility(View.VISIBLE);
		frontview.bringToFront();
	}
	
	public void gotoSetNetwork(){
		// Opens the system Wi-Fi settings screen by its action string.
		Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
		startActivity(wifiSettingsIntent);
	}

	/**
	 * Called by onClick after the no-network panel is hidden, when refresh is pressed and the
	 * network is no longer UNAVAILABLE.
	 */
	public abstract void refreshData();

	/**
	 * Called from the base onCreate through initMenu, before createMenu. Implementations add items
	 * with addMenuItem, which puts them at the top.
	 */
	public abstract void addChildMenuItem();

	private void addExitMenu() {
		addMenuItem("Exit", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//统计退出
				BrivoViaApplication.getInstance().addStat(String.format("btn_exit`%s`%s`%s",
						"tc", "", ""));
				// The statistic above formats to btn_exit`tc``. exitClient only opens a dialog, so
				// the screen stays until a choice is made there.
				exitClient();
				menuWindow.dismiss();
			}
		});
	}

	private void addCheckUpdateMenu() {
		addMenuItem("Check Update", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCheckUpgrade(1);
				menuWindow.dismiss();
			}
		});
	}

	public void addGameCenterMenu() {
		addMenuItem("Game Center", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoAppManagerActivity(0);
				menuWindow.dismiss();
			}
		});
	}
	
	public void addGameBoosterMenu(){
		addMenuItem(getResources().getString(R.string.game_booster),new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three statistic values: the source menu and two empty fields.
				String [] values = new String [3];
				values[0] = "menu";
				values[1]="";
				values[2]="";
				BrivoViaApplication.getInstance().addStat("btn_boost",values);
				gotoAppManagerActivity(1);
				menuWindow.dismiss();
			}
		});
	}

	/**
	 * Shared listener for the action bar buttons and the no-network panel's two buttons,
	 * dispatched by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_home_down:
			gotoAppManagerActivity(0);
			break;
		case R.id.actionbar_home_menu:
			showActionBarMenu(v);
			break;
		case R.id.actionbar_home_search:
			gotoSearchActivity();
			break;

		case R.id.actionbar_back_img:
			if (clickBackFinish)
				finish();
			break;

		case R.id.actionbar_back_menu:
			showActionBarMenu(v);
			break;

		case R.id.actionbar_back_search:
			gotoSearchActivity();
			break;
		case R.id.no_network_setup:
			gotoSetNetwork();
			break;
		case R.id.no_network_refresh:
			// Refresh leaves the no-network panel only once the application reports a state other
			// than UNAVAILABLE. Otherwise the panel stays and a toast reports the failure.
			if (BrivoViaApplication.getInstance()
					.getNetworkState() == NetworkState.UNAVAILABLE) {
				Toast.makeText(getApplicationContext(), "connect failed",
						Toast.LENGTH_SHORT).show();
			} else {
				hideNoNetworkView();
				refreshData();
			}
			break;
		default:
			break;
		}
	}
}
