/*
 * Hosts the main screen: a ViewPager of four fragments (home, category, rank, featured) kept in
 * step with four bottom tab layouts, since both tab clicks and page swipes end in updateTabState.
 * On creation it takes exactly one startup branch: offer to remove or open an installed booster,
 * offer to install a downloaded booster APK, fetch a new client on Wi-Fi, or start an upgrade
 * check. It then registers for download-state callbacks and a broadcast receiver. A download badge
 * is recounted from DAO records on prepare, complete and error callbacks. onDestroy closes the DB
 * helper and undoes both registrations made in onCreate.
 */
package com.brivovia.gamecenter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.adapter.SimplePagerAdapter;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.fragment.BaseFragment;
import com.brivovia.gamecenter.fragment.CategoryFragment;
import com.brivovia.gamecenter.fragment.FeaturedFragment;
import com.brivovia.gamecenter.fragment.HomeFragment;
import com.brivovia.gamecenter.fragment.RankFragment;
import com.brivovia.gamecenter.listener.OnHomeClickListener;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AutoCancleAlterDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 主Activity，实现 ViewPager，首页、分类、排行、精选功能。*/
public class MainActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, DownloadService.DownloadStateChangeCallback{

    /**
     * Action sent when returning from the download manager page; MyReceiver matches it by string
     * equality.
     */
    private String ACTION_GAMECENTER_BACK = "gamecenter_back";
    private String ACTION_DOWNLOAD_BOOSTER_SUCCESS = "download_booster_success";
    private ViewPager mViewPager;
    /**
     * mTabs, mTabImages and mTabLayouts are parallel arrays indexed by page position 0 to 3, and
     * updateTabState loops over all three using the length of mTabs.
     */
    private TextView[] mTabs;
    private ImageView[] mTabImages;
    private LinearLayout[] mTabLayouts;
    private SimplePagerAdapter mAdapter;
    /**
     * The order in which setupViews adds fragments fixes each page index; refreshData casts the
     * entry at mCurrent to BaseFragment.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private BrivoViaDBHelper mDbHelper;
    private BrivoViaDAO mDao;
    private TextView mDownloadBadge;
    /**
     * Created together with the activity so that the same instance can be unregistered in
     * onDestroy.
     */
    private MyReceiver myReceiver = new MyReceiver();
    /**
     * Index of the selected tab, written only by updateTabState.
     */
    private int mCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the branches below, because updateBadge and showNewClientInstallDilaog
        // read mDao, which setupViews creates.
        setupViews();
        BrivoViaApplication.getInstance().addStat("startup```"); // 启动统计
        LogUtils.i("onCreate");
        // The branches are exclusive and checked in order. For example, on Wi-Fi with the stored
        // flag true but getBoosterApkPath returning null, the second test fails and the Wi-Fi
        // branch runs.
        if(Util.isAppInstalled(getApplicationContext(), "com.brivovia.booster")){// 如果安装有加速器客户端
            showOpenOrUninstallDialog();
        }else if(Prefs.getSharedPreferences().getBoolean("pref_download_booster", false)
                && Util.getBoosterApkPath(this) != null){ // 如果静默加速器下载完成
            showInstallDialog(); // 显示加速器下载完成的dialog
        }else if(BrivoViaApplication.getInstance().getNetworkState() == NetworkState.WIFI){ // 如果是wifi
            NetService.downloadNewClient(this);
        }else{
            startCheckUpgrade(2);// 检查是否有新版本
        }
        // Paired with the unregister call in onDestroy; the callbacks below recount the badge.
        DownloadService.registerDownloadStateChangeCallback(this);// 监听下载状态改变
        registerMyReceiver();
        // Network state is queried again here, apart from the branch above, so the no-network view
        // can show whichever startup branch ran.
        if(BrivoViaApplication.getInstance().getNetworkState() == com.brivovia.gamecenter.network.NetworkState.UNAVAILABLE){ // 没有网络
            showNoNetworkView();
        }
        showNewClientInstallDilaog();
        sendStartPullService();
        // Both extras write the same application field. When both are present, the fromAppLaunch
        // value is applied second and wins.
        if(getIntent()!=null && getIntent().hasExtra("fromAppShortCut")){
        	BrivoViaApplication application = (BrivoViaApplication)getApplication();
        	application.fromAppShortCutIcon = getIntent().getBooleanExtra("fromAppShortCut", false);
        }
        if(getIntent()!=null && getIntent().hasExtra("fromAppLaunch")){
        	BrivoViaApplication application = (BrivoViaApplication)getApplication();
        	application.fromAppShortCutIcon = getIntent().getBooleanExtra("fromAppLaunch", false);
        }
    }
    /** 启动推送服务 */
    private void sendStartPullService(){
        Intent intent = new Intent();
        // Sent with only an action string; nothing waits for a result.
        intent.setAction("com.brivovia.gamemanager.notifications.push.start.service");
        sendBroadcast(intent);
    }
    
    /** 注册需要的广播接收器，用于响应应用安装、加速器下载完成以及从下载管理页面返回 */
    private void registerMyReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(ACTION_DOWNLOAD_BOOSTER_SUCCESS);
        filter.addAction(ACTION_GAMECENTER_BACK);
        // 只接收持有本应用签名权限的发送方（本应用与系统）的广播
        registerReceiver(myReceiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
    }

    /** 开始更新检查 */
    private void startCheckUpgrade() {
        // Defaults to true, so a missing preference counts as the first open. On that open the
        // check is deferred by 1000 * 60 * 5 = 300000 ms and the flag is cleared at once, so later
        // opens check immediately.
        boolean isFirst = Prefs.getSharedPreferences().getBoolean("pref_open_clent_first", true);
        if(isFirst){// 安装应用之后的第一次打开
            long delayMillis = 1000 * 60 * 5;// 5分钟
            // new Handler() binds to the looper of the calling thread, so the deferred check runs
            // on that thread.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    startCheckUpgrade(2);
                }}, delayMillis);
            Prefs.putObj("pref_open_clent_first", false);
        }else{
            startCheckUpgrade(2);
        }
    }

    /** 初始化界面 */
    private void setupViews() {// 初始化ui
        // The content view must be set before any findViewById call below.
        setContentView(R.layout.main_activity);
        setHomeActionBar();
        mDbHelper = new BrivoViaDBHelper(this);
        mDao = new BrivoViaDAO(mDbHelper);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mFragments.add(new HomeFragment());
        mFragments.add(new CategoryFragment());
        mFragments.add(new RankFragment());
        mFragments.add(new FeaturedFragment());
        mAdapter = new SimplePagerAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(this);
        // With four pages, a limit of 4 keeps every fragment alive, so switching tabs never
        // recreates one.
        mViewPager.setOffscreenPageLimit(4);
        
        // The size 4 must match the number of fragments added above, or the tab loop and the pager
        // disagree.
        mTabs = new TextView[4];
        mTabImages = new ImageView[4];
        mTabLayouts = new LinearLayout[4];
        mTabs[0] = (TextView) findViewById(R.id.home);
        mTabs[1] = (TextView) findViewById(R.id.category);
        mTabs[2] = (TextView) findViewById(R.id.rank);
        mTabs[3] = (TextView) findViewById(R.id.featured);
        
        mTabImages[0] = (ImageView) findViewById(R.id.home_img);
        mTabImages[1] = (ImageView) findViewById(R.id.category_img);
        mTabImages[2] = (ImageView) findViewById(R.id.rank_img);
        mTabImages[3] = (ImageView) findViewById(R.id.featured_img);
        
        mTabLayouts[0] = (LinearLayout) findViewById(R.id.home_layout);
        mTabLayouts[1] = (LinearLayout) findViewById(R.id.category_layout);
        mTabLayouts[2] = (LinearLayout) findViewById(R.id.rank_layout);
        mTabLayouts[3] = (LinearLayout) findViewById(R.id.featured_layout);
        // The activity itself is the listener; onClick maps each layout id to its page index.
        mTabLayouts[0].setOnClickListener(this);
        mTabLayouts[1].setOnClickListener(this);
        mTabLayouts[2].setOnClickListener(this);
        mTabLayouts[3].setOnClickListener(this);
        // The click goes through onClick, which selects page 0 and highlights its tab at startup.
        mTabLayouts[0].performClick();
        mDownloadBadge = (TextView) findViewById(R.id.main_badge);
        updateBadge();
    }
    
	/** 返回事件 */
	public void onBackPressed() {
        // Back never calls super here, so the default finish does not run. When the no-network
        // view is showing, Back only hides it.
        if(noNetworkLayout.getVisibility() == View.VISIBLE) {
            hideNoNetworkView();
        }else {
            exitClient();
            
            if(menuWindow!=null && menuWindow.isShowing()) {
            	menuWindow.dismiss();
            	frontview.setVisibility(View.GONE);
            }
        }
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own ids first; this chain handles only the ids tested below.
		super.onClick(v);
		int id = v.getId();
		if(id == R.id.home_layout) {
			// setCurrentItem also fires onPageSelected when the page changes. The explicit
			// updateTabState call covers tapping the tab that is already selected, where no page
			// change fires.
			mViewPager.setCurrentItem(0);
            updateTabState(0);
		}else if(id == R.id.category_layout) {
			mViewPager.setCurrentItem(1);
            updateTabState(1);
		}else if(id == R.id.rank_layout) {
			mViewPager.setCurrentItem(2);
            updateTabState(2);
		}else if(id == R.id.featured_layout) {
			mViewPager.setCurrentItem(3);
            updateTabState(3);
		}else if(id == R.id.actionbar_home_logo) {
                // instantiateItem fetches the fragment at the current position. The cast requires
                // every page fragment to implement OnHomeClickListener, or a ClassCastException is
                // thrown.
                Fragment fragment = (Fragment)mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                ((OnHomeClickListener)fragment).onHomeClick();
		}else if(id == R.id.actionbar_home_down) {
            // The badge stays hidden until the next updateBadge call shows it again.
            mDownloadBadge.setVisibility(View.GONE);
		}
	}
	public void onPageScrollStateChanged(int state) {
	}
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	/**
	 * Keeps the tab highlight in step when the user swipes instead of tapping.
	 */
	public void onPageSelected(int position) {
        updateTabState(position);
	}
	
	/** 下面底部更新 */
	@SuppressLint("NewApi") private void updateTabState(int current) {
	    mCurrent = current;
        for(int i = 0; i < mTabs.length; i++) {
            if(i == current) {
                mTabs[i].setSelected(true);
                mTabImages[i].setSelected(true);
                mTabLayouts[i].setBackgroundResource(R.drawable.home_bottom_red);
            }else {
                mTabs[i].setSelected(false);
                mTabImages[i].setSelected(false);
                // setBackground exists only from API 16 (JELLY_BEAN); older devices use
                // setBackgroundDrawable, which is why NewApi is suppressed.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    mTabLayouts[i].setBackgroundDrawable(null);
                else
                    mTabLayouts[i].setBackground(null);
            }
        }
	}

    @Override
    public void onPrepare(String pkg, int versionCode, long downloaded, long fileLength) {
        // A newly prepared download can change the count, so the badge is recomputed.
        updateBadge();
    }

    /**
     * Progress, pause, resume and cancel callbacks leave the badge unchanged.
     */
    @Override
    public void onReceiveFileLength(String pkg, int versionCode, long fileLength) {
                
    }

    @Override
    public void onProgressUpdate(String pkg, int versionCode, long downloaded, long fileLength) {
        
    }

    @Override
    public void onPause(String pkg, int versionCode) {
       
    }

    @Override
    public void onResume(String pkg, int versionCode) {
        
    }

    @Override
    public void onCancel(String pkg, int versionCode) {
        
    }

    @Override
    public void onComplete(String pkg, int versionCode) {
        updateBadge();
    }

    @Override
    public void onError(String pkg, int versionCode) {
        updateBadge();
    }
    
    /** 更新下载徽章 */
    private void updateBadge() {
        // State -1 is passed to the DAO, and the result is handled as possibly null or empty.
        // Prepare, downloading and error records count one each; complete records count only if
        // still not installed; other states are skipped. Example: downloading, error,
        // complete-installed and complete-not-installed records give a count of 3.
        List<DownloadRecord> list = mDao.loadDownloadRecordListByState(-1);
        if(list == null || list.size() == 0) { // 如果数据库中没有下载记录
            mDownloadBadge.setVisibility(View.GONE);
        }else {
            int count = 0;
            for(DownloadRecord item : list) {
                switch(item.state) {
                    case DownloadRecord.STATE_PREPARE:
                    case DownloadRecord.STATE_DOWNLOADING:
                    case DownloadRecord.STATE_ERROR:
                        count++;
                        break;
                    case DownloadRecord.STATE_COMPLETE:
                        // COMPLETE is the last case, so no break is needed after it.
                        if(Util.isDownloadRecordNotInstall(MainActivity.this, item))
                            count++;
                }
            }
            if(count == 0)
                mDownloadBadge.setVisibility(View.GONE);
            else {
                mDownloadBadge.setVisibility(View.VISIBLE);
                // The count is concatenated to a String because setText(int) would treat the
                // number as a resource id.
                mDownloadBadge.setText(count + "");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper ends mDao use; nothing may query the DAO after this.
        mDbHelper.close();
        DownloadService.unregisterDownloadStateChangeCallback(this);
        unregisterReceiver(myReceiver);
    }

    @Override
    public void refreshData() {
        ((BaseFragment)(mFragments.get(mCurrent))).refreshData();
    }
    
    @Override
    public void addChildMenuItem() {
        addGameBoosterMenu(); // 添加加速器菜单项
    }
    
    /** 显示新客户更新安装弹对话框 */
    private void showNewClientInstallDilaog() {
        // Looks up the download record for this app's own package. A version code above the
        // installed one means a newer client has already been downloaded.
        final DownloadRecord downloadRecord = mDao.getDownloadRecordByPkgName(getPackageName());
        if(downloadRecord != null && downloadRecord.versionCode > Util.getVersionCode(this)) {
            String[] items = {"OK"};
            final AutoCancleAlterDialog dialog = new AutoCancleAlterDialog(this, items);
            dialog.setTitle("New Version is Ready");
            dialog.setMsg("Update Now");
            dialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {
                @Override
                public void onItemClick(View item, int position) {
                    dialog.cancel();
                }
            });
            dialog.show();
            // Whether or not OK is tapped, after 1500 ms the dialog is cancelled and the install
            // check runs with the downloaded APK path. Tapping OK only closes the dialog early.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                    CheckAndInstall.checkAndInstall(MainActivity.this, getPackageName(), downloadRecord.appDestPath);
                }
            }, 1500);
        }
    }
    
    /** 显示打开或卸载对话框 */
    private void showOpenOrUninstallDialog() {
        String[] items = {"Remove old", "Use lastest"};
        final AutoCancleAlterDialog dialog = new AutoCancleAlterDialog(this, items);
        dialog.setTitle("Two 9Game installed");
        dialog.setMsg("Please remove old version");
        dialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {
            public void onItemClick(View item, int position) {
                dialog.cancel();
                // Position 0 starts the uninstall of the fixed package string, and position 1
                // launches the booster package.
                if(position == 0)
                    Util.startUninstall(getApplicationContext(), "com.brivovia.client4");
                else if(position == 1)
                    Util.startApp(getApplicationContext(), "com.brivovia.booster");
            }
        });
        dialog.show();
    }
    
    /** 显示安装对话框 */
    private void showInstallDialog() {
        String[] items = {"Install", "Later"};
        final AutoCancleAlterDialog dialog = new AutoCancleAlterDialog(this, items);
        dialog.setTitle("New version of 9Game");
        dialog.setMsg("Please install without data usage");
        dialog.setItemClickListener(new AutoCancleAlterDialog.ItemClickListener() {
            public void onItemClick(View item, int position) {
                dialog.cancel();
                // Only Install acts, and Later just closes the dialog. The APK path is looked up
                // again at tap time, not when the dialog is built.
                if(position == 0) {
                    Util.startInstall(getApplicationContext(), Util.getBoosterApkPath(MainActivity.this).getAbsolutePath());
                }
            }
        });
        dialog.show();
    }
    
    /** 通知安装加速器 */
    private void notifyIntallBooster() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        android.support.v4.app.NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);
        mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
        mNotificationBuilder.setContentIntent(getPendingIntent(this));
        Notification notification = mNotificationBuilder.build();
        // This assignment replaces any flags set by build(). The custom RemoteViews set below
        // replaces the builder's default layout.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_push_notification); 
        contentView.setTextViewText(R.id.tvNotifTitle, "New version of 9Game released!");
        contentView.setTextViewText(R.id.tvNotifText, "Click to install without data usage");
        contentView.setTextViewText(R.id.tvNotifTime, Util.formatTimeAmPm(new Date()));
        notification.contentView = contentView;
        // The fixed id 100000 makes each later call replace the previous notification rather than
        // add another.
        mNM.notify(100000, notification);
    }
    
    private PendingIntent getPendingIntent(Context context) {
        String apkPath = Util.getBoosterApkPath(context).getAbsolutePath();
        Intent installIntent = Util.createInstallApppIntent(context, apkPath);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is taken from uptimeMillis cast to int, so calls made at different
        // times get different codes. FLAG_UPDATE_CURRENT refreshes the extras if a matching
        // PendingIntent already exists.
        return PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /** 自定义广播接收器 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		    // Actions are compared by string; the receiver was registered with a permission, so
		    // only holders of that permission reach here.
		    if(intent.getAction().equals(ACTION_GAMECENTER_BACK)) { // 从下载管理页面返回
		        mDownloadBadge.setVisibility(View.GONE);
                if(intent.getBooleanExtra("home", false)) { // 如果切换到首页
                    new Handler().postDelayed(new Runnable() { // 加延时
                        @Override
                        public void run() {
                            // performClick goes through onClick, so it both moves to page 0 and
                            // highlights the home tab.
                            mTabLayouts[0].performClick();
                        }
                    }, 200);
                }
		    }else if(intent.getAction().equals(ACTION_DOWNLOAD_BOOSTER_SUCCESS)) {
		        // Completion is announced twice: as a dialog in this activity and as a status-bar
		        // notification that opens the installer.
		        showInstallDialog();
		        notifyIntallBooster();
		    }
		}
	}
}
