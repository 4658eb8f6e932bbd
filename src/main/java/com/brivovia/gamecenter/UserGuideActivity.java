/*
 * Entry screen. Once per version code it deletes old shortcuts, registers a receiver that closes
 * it on an exit broadcast, and starts GCM registration if no send id is stored. If the guide flag
 * for the current version code is set, it goes straight to MainActivity. Otherwise it shows a
 * three-page ViewPager guide with a dot indicator and creates the shortcuts after a delay. A tap
 * or a left swipe on the last page stores the flag and opens MainActivity. Because the flag is
 * keyed by version code, the guide appears again after every version change.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.ShortcutUtil;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户介绍界面
 * 
 */
public class UserGuideActivity extends Activity {

    private LinearLayout mPointLayout;
    /**
     * Filled by setupView and served by ActPageAdapter; its size also sets how many dots there
     * are.
     */
    private List<View> views = new ArrayList<View>();
    /**
     * Index of the red dot; it starts at 0 to match initPointLayout.
     */
    private int lastSelect;
    private int appVersionCode;
    /**
     * Posts the delayed shortcut work on the main thread; nothing removes these posts if the
     * activity finishes.
     */
    private Handler mHander = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the guide check, so the deletion happens on both paths.
		deleteShortcut();
		// Registered on both paths, because onDestroy always unregisters it.
		registerExitReciver();
		appVersionCode = Util.getVersionCode(getApplicationContext());
		//初始化gcm
		initGCM();
		// The key includes the version code, e.g. version 12 checks "pref_key_user_guide_12".
		if (Prefs.getSharedPreferences().getBoolean("pref_key_user_guide_" + appVersionCode, false)) { // 不是首次使用
			Intent toMain = new Intent(UserGuideActivity.this, MainActivity.class);
			// A launch from a shortcut forwards its boolean; any other launch is marked
			// fromAppLaunch instead.
			if (getIntent() != null && getIntent().hasExtra("fromAppShortCut")) {
				toMain.putExtra("fromAppShortCut", getIntent().getBooleanExtra("fromAppShortCut", false));
			}
			else{
				toMain.putExtra("fromAppLaunch", true);
			}
			startActivity(toMain);
			finish();
		} else {
			// The window feature has to be requested before setContentView.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.user_guide);
			setupView();
			createShortcut();
		}
	}
	
	/**
	 * 初始化gcm并且执行推送注册
	 */
	private void initGCM(){
		boolean isGCMInit = BrivoViaApplication.getInstance().isGCMInited;
		String localSendId = Prefs.getSharedPreferences().getString("pref_key_gcm_send_id", "");
		// Registers only when GCM is initialized and no send id has been stored yet.
		if(isGCMInit && TextUtils.isEmpty(localSendId)){
			new RegistrationTask(this).execute();
		}
	}
	
	/**
	 * 创建程序快捷方式
	 */
	private void createShortcut(){
		// The 1000 ms and 1500 ms delays come after deleteShortcut's 500 ms delete on the same
		// handler, so old shortcuts are removed before the new ones are created.
		mHander.postDelayed(new Runnable() {
			@Override
			public void run() {
				ShortcutUtil.createAPPShortcut(UserGuideActivity.this);
				LogUtils.i("create app shortuct");
			}
		},1000);
		mHander.postDelayed(new Runnable() {
			@Override
			public void run() {
				ShortcutUtil.createGameBoosterShortcut(UserGuideActivity.this);
				LogUtils.i("create gamebooster shortuct");
			}
		},1500);
	}
	
	/**
	 * 删除桌面快捷方式，每个版本只执行一次
	 */
	private void deleteShortcut(){
		// The done flag is written only inside the delayed runnable, so if it never runs, the
		// deletion is tried again on the next launch.
		boolean actioned = Prefs.getSharedPreferences().getBoolean("pref_key_update_shortcut"+Util.getVersionCode(getApplicationContext()), false);
		if(!actioned){
			// The app shortcut is deleted at once; the two game booster shortcuts are deleted 500
			// ms later.
			ShortcutUtil.deleteShortcut(this, getResources().getString(R.string.app_name), UserGuideActivity.class);
			LogUtils.i("delete app shortuct");
			//游戏加速器快捷方式
			mHander.postDelayed(new Runnable() {
				@Override
				public void run() {
					ShortcutUtil.deleteShortcut(UserGuideActivity.this, getResources().getString(R.string.game_booster),
							AppManagerActivity.class);
					ShortcutUtil.deleteShortcut(UserGuideActivity.this, getResources().getString(R.string.game_booster),
							GameBoosterWindowActivity.class);
					LogUtils.i("delete gamebooster shortuct");
					Prefs.putObj("pref_key_update_shortcut"+Util.getVersionCode(getApplicationContext()), true);
				}
			},500);
		}
	}
	
	/**
	 * Any broadcast with the exit action finishes this activity on either path.
	 */
	private BroadcastReceiver exitReciver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	private void registerExitReciver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brivovia.gamecenter.exit");
		registerReceiver(exitReciver, filter);
	}
	
	private void setupView() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		int[] guideImageIds = new int[] { // 引导图片
		R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };
		// One page per image; the pages are built once and reused by the adapter.
		for (int i = 0; i < guideImageIds.length; i++) {
			View view = mInflater.inflate(R.layout.guide_layout, null);
			view.setBackgroundDrawable(getResources().getDrawable(
					guideImageIds[i]));
			// Only the last page gets the listeners that leave the guide.
			if(i==guideImageIds.length-1){
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent toMain = new Intent(UserGuideActivity.this, MainActivity.class);
						if(getIntent()!= null && getIntent().hasExtra("fromAppShortCut")){
							toMain.putExtra("fromAppShortCut", getIntent().getBooleanExtra("fromAppShortCut", false));
						}
						startActivity(toMain);
						Prefs.putObj("pref_key_user_guide_" + appVersionCode, true);
						finish();
					}
				});
				// Swipes are handled here rather than in the pager, because the pager has no page
				// after the last one.
				view.setOnTouchListener(new View.OnTouchListener() {
					private int startX;
					private int endX;
					
					private int startY;
					private int endY;
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startX = (int) event.getX();
							startY = (int) event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							endX = (int) event.getX();
							endY = (int) event.getY();
							// 在最后一页向左滑动时进入主界面（已在结束时，后续的移动事件不再重复进入）
							if(!isFinishing()&&(startX-endX)>5&&(Math.abs(endX-startX)>Math.abs(endY-startY))){
								Intent toMain = new Intent(UserGuideActivity.this, MainActivity.class);
								if(getIntent()!= null && getIntent().hasExtra("fromAppShortCut")){
									toMain.putExtra("fromAppShortCut", getIntent().getBooleanExtra("fromAppShortCut", false));
								}
								startActivity(toMain);
								Prefs.putObj("pref_key_user_guide_" + appVersionCode, true);
								finish();
							}
							break;
						}
						// Returning false lets the view still handle the touch itself, so the tap
						// listener above keeps working.
						return false;
					}
					
				});
			}
			views.add(view);
		}
		initPointLayout(views.size());
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpage);
		viewPager.setAdapter(new ActPageAdapter(this));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}
	
	/**
	 * The first dot is red and the rest gray. Each dot except the last gets a right margin equal
	 * to its size, so three dots have margins after dots 0 and 1.
	 */
	private void initPointLayout(int size) {
		mPointLayout = (LinearLayout) findViewById(R.id.point_layout);
		int pointSize = getResources().getDimensionPixelSize(
				R.dimen.banner_point);
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams layoutPrams = new LinearLayout.LayoutParams(
					pointSize, pointSize);
			if (i == 0) {
				imageView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.point_red));
			} else {
				imageView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.point_gray));
			}
			if(i<size-1){
				layoutPrams.setMargins(0, 0, pointSize, 0);
			}
			imageView.setLayoutParams(layoutPrams);
			mPointLayout.addView(imageView);
		}
	}

	/**
	 * Turns the previous dot gray before the new one red; indexes come from the pager and match
	 * the dot order.
	 */
	private void selectPoint(int position) {
		mPointLayout.getChildAt(lastSelect).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.point_gray));
		mPointLayout.getChildAt(position).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.point_red));
		lastSelect = position;
	}


	/**
	 * Serves the prebuilt views. destroyItem removes a view so it can be added again when its page
	 * returns. POSITION_NONE makes every page rebuild when the data set changes.
	 */
	public class ActPageAdapter extends PagerAdapter {

		LayoutInflater mInflater;

		public ActPageAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = views.get(position);
			((ViewPager) container).addView(view);
			return view;
		}

		// 刷新
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerExitReciver in onCreate, which runs on both paths.
		unregisterReceiver(exitReciver);
		super.onDestroy();
	}
}
