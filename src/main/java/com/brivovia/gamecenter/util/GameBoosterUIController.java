/*
 * Runs a boost animation before a game is launched: it inflates an overlay from a ViewStub, lists
 * running background apps, calls Util.clearMemory, and then slides each listed app's icon to the
 * center while a memory counter climbs. A worker thread started in showFastStartAnimation sleeps
 * between steps and posts numbered messages to MyHandler, which builds and runs each step's
 * animations on the handler's thread. After the last step, delayAnimationRunnable shows the total,
 * openAppRunnable launches the stored package, and showToastRunnable hides the overlay and shows a
 * toast. The isBack flag, read by both the worker and the handler, stops the sequence, and release
 * sets it.
 */
package com.brivovia.gamecenter.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.model.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 一键加速界面动画控制
 *  
 */
public class GameBoosterUIController {
	private RelativeLayout fastStartLayout;
	private ImageView fastStartImg1;
	private ImageView fastStartImg2;
	private ImageView fastStartImg3;
	private ImageView fastStartImg4;
	private ImageView fastStartImg5;
	private ImageView fastStartIconImage;
	private ImageView fastStartCenterImage;
	private ImageView fastStartInitImage;
	private TextView clearMemoryTv;
	/**
	 * Step interval in milliseconds. It is reset to 500 on each run, changed by setPeriodTime on
	 * the worker thread, and read by the handler for animation durations.
	 */
	private long periodTime = 500;
	private Animation circleAnim;
	private OnAnimationListener mListener;

	private Random random;
	/**
	 * Index of the next step. Only the worker loop increments it.
	 */
	private int progress;
	private List<AppInfo> list = new ArrayList<AppInfo>();
	private Activity mActivity;
	private Context mContext;
	private long beforeClear;
	/**
	 * Memory amount credited per app step. The counter shows increase times the step, plus a
	 * random fraction.
	 */
	private long increase;
	private MyHandler mHandler = new MyHandler();
	private String openPackageName; // 待启动游戏包名
	private boolean isBack; // 用户是否点了返回键

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the controller. Only
	 * what 1 is handled: an arg1 inside the list animates that app, and any larger arg1, such as
	 * the worker's closing message, starts the ending.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (!isBack) {
					int step = msg.arg1;
					if (step < list.size()) {
						// Example: increase 4, step 2 and nextFloat 0.37 give "8.37", and cutting
						// one character past the dot shows "8.3".
						String figure = "" + (increase * step + random.nextFloat());
						clearMemoryTv.setText(figure.subSequence(0, figure.indexOf(".") + 2));
						AppInfo appInfo = list.get(step);
						AppIconLoader.getInstance(mContext).displayImage(appInfo.getPackageName(),
								fastStartInitImage);
						AppIconLoader.getInstance(mContext).displayImage(appInfo.getPackageName(),
								fastStartCenterImage);
						// Both translations move the icon right by half the screen width minus
						// half its own width, for example 1080 / 2 - 200 / 2 = 440 px.
						int width = mContext.getResources().getDisplayMetrics().widthPixels;
						TranslateAnimation ftranslate = new TranslateAnimation(0, width / 2
								- fastStartInitImage.getWidth() / 2, 0, 0);
						ftranslate.setDuration(periodTime / 2);
						ftranslate.setInterpolator(new OvershootInterpolator());

						TranslateAnimation stranslate = new TranslateAnimation(0, width / 2
								- fastStartInitImage.getWidth() / 2, 0, 0);
						stranslate.setDuration(periodTime / 2);
						AlphaAnimation alpha = new AlphaAnimation(1, 0);
						alpha.setDuration(periodTime / 2);
						// The second phase slides the center image the same distance again while
						// fading it out, with both parts sharing one duration.
						final AnimationSet set = new AnimationSet(true);
						set.addAnimation(stranslate);
						set.addAnimation(alpha);
						ftranslate.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							// When the first slide ends, the center copy takes over and runs the
							// fade-and-slide set.
							@Override
							public void onAnimationEnd(Animation animation) {
								fastStartInitImage.setVisibility(View.GONE);
								fastStartCenterImage.setVisibility(View.VISIBLE);
								fastStartCenterImage.startAnimation(set);
							}
						});

						stranslate.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							// Swapping back at the end of the set leaves the initial image visible
							// at its start position for the next step.
							@Override
							public void onAnimationEnd(Animation animation) {
								fastStartInitImage.setVisibility(View.VISIBLE);
								fastStartCenterImage.setVisibility(View.GONE);
							}
						});

						fastStartInitImage.startAnimation(ftranslate);
					} else {
						// The closing message arrives past the list's end, so the ending waits one
						// period and then runs.
						mHandler.postDelayed(delayAnimationRunnable, periodTime);
					}
				}
				break;
			}
		}
	}

	private Runnable openAppRunnable = new Runnable() {

		@Override
		public void run() {
			// The game starts first, and the overlay is hidden 500 ms later.
			Util.startApp(mContext, openPackageName);
			mHandler.postDelayed(showToastRunnable, 500);
		}
	};

	private Runnable showToastRunnable = new Runnable() {

		@Override
		public void run() {
			hideFastStartAnimation();
			// The second value is computed from the animated credits, not measured again.
			ToastUtils.getInstance(mContext).customToast(beforeClear,
					beforeClear + increase * list.size(), mContext);
		}
	};

	private Runnable delayAnimationRunnable = new Runnable() {

		@Override
		public void run() {
			// The final figure is the full total, with no random fraction.
			clearMemoryTv.setText(increase * list.size() + "");
			fastStartInitImage.setVisibility(View.GONE);
			fastStartCenterImage.setVisibility(View.GONE);
			fastStartIconImage.setVisibility(View.VISIBLE);

			Animation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(1000);
			fastStartIconImage.startAnimation(alpha);

			// This stops the fifth image's animation and retunes the rotation already running on
			// the second image so that it slows to a held stop. The app opens 2 s later.
			fastStartImg5.clearAnimation();
			circleAnim.setDuration(3000);
			circleAnim.setFillAfter(true);
			circleAnim.setInterpolator(new DecelerateInterpolator());
			mHandler.postDelayed(openAppRunnable, 2000);
		}
	};

	public GameBoosterUIController(Activity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}

	public void setOnAnimationListener(OnAnimationListener l) {
		mListener = l;
	}

	/**
	 * Any exception during inflation, view lookup or sizing is printed and returns false, and
	 * showFastStartAnimation then stops without launching the app.
	 */
	private boolean initFaststartLayout() {
		boolean result = true;
		try {
			// 加载界面
			fastStartLayout = (RelativeLayout) ((ViewStub) mActivity
					.findViewById(R.id.fast_start_stub)).inflate();
			fastStartInitImage = (ImageView) mActivity.findViewById(R.id.init_img);
			fastStartCenterImage = (ImageView) mActivity.findViewById(R.id.center_img);
			fastStartIconImage = (ImageView) mActivity.findViewById(R.id.center_icon);
			fastStartImg1 = (ImageView) mActivity.findViewById(R.id.fast_start_img1);
			fastStartImg2 = (ImageView) mActivity.findViewById(R.id.fast_start_img2);
			fastStartImg3 = (ImageView) mActivity.findViewById(R.id.fast_start_img3);
			fastStartImg4 = (ImageView) mActivity.findViewById(R.id.fast_start_img4);
			fastStartImg5 = (ImageView) mActivity.findViewById(R.id.fast_start_img4_5);
			clearMemoryTv = (TextView) mActivity.findViewById(R.id.clear_memory_tv);
			setParamsForUI(mContext);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Sizes four ring images as centered squares scaled from screen width. At 1080 px the first
	 * ring is (int) 1010.988 = 1010 px, and the second is 569 px.
	 */
	private void setParamsForUI(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (width * 0.9361F),
				(int) (width * 0.9361F));
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) (width * 0.5277F),
				(int) (width * 0.5277F));
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int) (width * 0.6174F),
				(int) (width * 0.6174F));
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int) (width * 0.4750F),
				(int) (width * 0.4750F));

		params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		params4.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		fastStartImg1.setLayoutParams(params1);
		fastStartImg2.setLayoutParams(params2);
		fastStartImg3.setLayoutParams(params3);
		fastStartImg4.setLayoutParams(params4);
	}

	public void hideFastStartAnimation() {
		fastStartIconImage.setVisibility(View.GONE);
		fastStartLayout.setVisibility(View.GONE);
		if (mListener != null) {
			mListener.onAnimationEnd();
		}
	}

	/**
	 * The first call inflates the overlay, and later calls only make it visible again.
	 */
	public void showFastStartAnimation(String packName) {
		openPackageName = packName;
		if (mListener != null) {
			mListener.onAnimationStart();
		}
		if (fastStartLayout == null) {
			if (!initFaststartLayout()) {
				return;
			}
		} else {
			fastStartLayout.setVisibility(View.VISIBLE);
		}
		// 加载动画
		circleAnim = AnimationUtils.getCycleRotate();
		fastStartImg2.startAnimation(circleAnim);
		fastStartImg5.startAnimation(AnimationUtils.getCycleTranslate(mActivity));
		clearMemoryTv.setText("");

		// 获取正在运行的游戏和应用
		list = getRunningAppNameAndIcon(mActivity);
		// 判断是否有运行中的游戏和应用
		if (list == null || list.size() == 0) {
			Util.startApp(mContext, openPackageName);
			fastStartImg2.clearAnimation();
			fastStartImg5.clearAnimation();

			hideFastStartAnimation();
			return;
		}
		progress = 0;
		periodTime = 500;
		beforeClear = Util.getAvailMemory(mContext);
		Util.clearMemory(mContext);
		long after = Util.getAvailMemory(mContext);
		if (random == null) {
			random = new Random();
		}
		// The measured gain is used only above 25. Otherwise a random value from 15 to 24 is used,
		// so before 900 and after 880 gives a random value.
		long clearMemorySize = (beforeClear - after) > 25 ? (beforeClear - after)
				: 15 + random.nextInt(10);

		// Integer division: 60 over 8 apps gives 7.
		increase = clearMemorySize / list.size();

		// A share of 0 or 1 becomes 2.
		increase = increase == 0 || increase == 1 ? 2 : increase;

		// Before each step the worker sleeps periodTime - 100 ms, then posts the step index and
		// updates the period. It always ends by posting list.size() + 1, which the handler drops
		// when isBack is set.
		TaskExecutor.executeTask(new Runnable() {

			@Override
			public void run() {
				while (progress < list.size() && !isBack) {
					try {
						Thread.sleep(periodTime - 100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = progress++;
					mHandler.sendMessage(msg);
					setPeriodTime(progress);
				}
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = list.size() + 1;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * The position is the already incremented progress. Starting from 500, the periods are 300 at
	 * position 1, then 267, 234, 201, 168, 135, 102 at position 7 (a 2 ms sleep), and 300 again
	 * from 8.
	 */
	private void setPeriodTime(int position) {
		if (position < 2 || position >= 8) {
			periodTime = 300;
		} else {
			periodTime -= 33;
		}
	}

	/**
	 * Keeps processes whose importance number exceeds IMPORTANCE_FOREGROUND, excluding this
	 * package. The process name is looked up as a package, and names not found or apps without
	 * info are skipped. A null process list gives an empty result.
	 */
	public List<AppInfo> getRunningAppNameAndIcon(Context context) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		android.app.ActivityManager am = (android.app.ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
		if (infoList != null) {
			for (ActivityManager.RunningAppProcessInfo appProcessInfo : infoList) {
				if (appProcessInfo != null && appProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					if (!appProcessInfo.processName.equals(context.getPackageName())) {
						try {
							PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
									appProcessInfo.processName, 0);
							AppInfo appInfo = Util.getAppInfo(context, packageInfo);
							if (appInfo != null) {
								list.add(appInfo);
							}
						} catch (PackageManager.NameNotFoundException e) {
						}
					}
				}
			}
		}
		return list;
	}

	public void release() {
		// After this, the views and both contexts are unusable.
		Util.releaseLayoutDrawable(fastStartLayout);
		Util.releaseImageDrawable(fastStartImg1);
		Util.releaseImageDrawable(fastStartImg2);
		Util.releaseImageDrawable(fastStartImg3);
		Util.releaseImageDrawable(fastStartImg4);
		Util.releaseImageDrawable(fastStartImg5);
		list.clear();
		// Ends a boost still running: the worker stops, its late steps are dropped, and the queued
		// steps and the closing sequence are removed.
		isBack = true;
		mHandler.removeCallbacksAndMessages(null);
		mActivity = null;
		mContext = null;
	}

	/**
	 * onAnimationStart fires at the start of each show, and onAnimationEnd fires from
	 * hideFastStartAnimation.
	 */
	public interface OnAnimationListener {
		public abstract void onAnimationStart();

		public abstract void onAnimationEnd();
	}

	/**
	 * @return the isBack
	 */
	public boolean isBack() {
		return isBack;
	}

	/**
	 * @param isBack the isBack to set
	 */
	public void setBack(boolean isBack) {
		// Setting this to true during a run stops the worker loop and any further handler steps.
		this.isBack = isBack;
	}
}
