/*
 * Shows a column of app rows that flip one after another, each flip putting the next app from a
 * cycling list fetched from the server into that row. onCreateView starts loadDataHandler, which
 * asks mApi for the list. The registered callback fills data and a shuffled pending list
 * tempCacheData through getOrAddItem, builds the rows and starts timerHandler. Each timer message
 * runs a two-step rotation on the next row: stepOneListener refills the row after the first step,
 * and stepTwoListener calls freshOtherItemValue, which ages the other rows, may request fresh data
 * and queues the next flip. Install and download state reaches each AppInfo's appStatus through
 * onAppStateChange; appStatus picks the row button's image and what a button tap does. isStop
 * gates every handler and animation listener, so the chain ends once the view or fragment is torn
 * down.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.client4.R;
import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.NPkPromptActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.InterpolatedTimeListener;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.util.VRotateAnimationOne;
import com.brivovia.gamecenter.util.VRotateAnimationTwo;
import com.makeramen.RoundedImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtherPlayingFragment extends BaseFragment implements InterpolatedTimeListener, AppStateManager.OnAppStateChangeCallback {
	/**
	 * currentItem is the position in data handed to the next flipped row; freshOtherItemValue
	 * raises it by one per flip, and stepOneListener sets it back to 0 once it reaches
	 * data.size(). pageChangeTimes counts full passes over the rows and goes out with each pass
	 * stat.
	 */
	private int currentItem = 0,pageChangeTimes = 1;	
	private int itemCount = 6; 			//每页item数
	private int animIndex; 				//当前翻转的item  主要用于确定当前的rotate view(currentRoateLayout) 和 标识动画开始和停止
	/**
	 * Row being flipped, picked by timerHandler and read again by stepOneListener to centre the
	 * second rotation step.
	 */
	private RelativeLayout currentRoateLayout;
	private int defaultScreenHeight = 800;	    //指定的标准屏幕分辨率高度(用于计算item的个数)
	private float defaultDPI = 1.5f;			//标准分辨率的dpi
	/**
	 * Screen size in pixels, set in onCreate; swidth gives each name a third of the screen width.
	 */
	private int swidth;
	private int sheight;
	/**
	 * Display density; a density of 0 takes a separate formula in onCreate, so the scaling never
	 * divides by it.
	 */
	private float DPI = 1.5f;
	/**
	 * Height of one row in pixels, worked out in onCreateView from the space left under the bars
	 * and split over itemCount rows.
	 */
	private float itemHeight;
	/**
	 * Delay before the next row flips within a pass; 0 runs the flips back to back.
	 */
	private final long itemRoateTime = 0;
	/**
	 * Pause in milliseconds after the last row has flipped, before the next pass starts again at
	 * the top row.
	 */
	private final long pageRefreshTime = 3000;
	/**
	 * Counts shuffles of the pending list since the last fresh response; once it passes
	 * dataWashLimit, freshOtherItemValue asks for new data.
	 */
	private int dataWashTimes = 0;
	private int dataWashLimit = 3; //新数据为准，老数据几遍老化
	
	private double seconds = 54; 	//一轮新数据产生的时间(新数据更新时间)
	private int pages = 3; 			//以3轮数据产生的时间作为一轮，进行混排
	
	/**
	 * Apps the rows draw from, in display order; onAppStateChange only updates objects in this
	 * list.
	 */
	private ArrayList<AppInfo> data = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> tempCacheData = new ArrayList<AppInfo>();	// 为每次数据变更准备的数据暂存  -- > 与其保持一致，保持完整的新鲜度
	private LinearLayout root;
	/**
	 * Stat parameters shared by addState and itemClick; itemClick overwrites value and secondary,
	 * while addState fills them only while value is empty.
	 */
	private HashMap<String, String> mStatisticsMap = new HashMap<String, String>();
	/**
	 * True while no view is live; every handler and animation listener checks it and stops the
	 * chain.
	 */
	private boolean isStop = true;
	private View loadingView;
	/**
	 * Keeps the loading view showing on each request until the first rows are built.
	 */
	private boolean firstTimeLoading = true;
	protected Api mApi;
	
	/**
	 * Receives list responses. Status 1 ends here; status 0 with apps either builds the rows or
	 * stores the apps as pending; a null list while data is still empty schedules a retry 5
	 * seconds later. Other combinations do nothing.
	 */
	Api.OnGetOtherPlayingCallback callback = new Api.OnGetOtherPlayingCallback() {

		@Override
		public void OnGetOtherPlayingList(int status, List<App> app, int total,
				int totalPage, String UT) {
			// Hidden before the checks, so it goes away even when the response is dropped.
			loadingView.setVisibility(android.view.View.GONE);
			if(getActivity() == null || !isAdded() || isStop)return;
			// Without a network the no-network view is shown, but the response is still handled
			// below.
			if(BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE){
				((BaseFragmentActivity) getActivity()).showNoNetworkView();
			}
			if(status == 1) return;
			if(status==0 && app != null){
				
				// Rows are built only from the first response that brings data. Later responses
				// only feed the pending list. With fewer apps than rows the apps repeat in turn.
				if(data.size() == 0){
					// Mode 1 with empty data fills data and puts a shuffled copy in tempCacheData.
					getOrAddItem(1,0,app);
					int timeWidth = 0;
					// The i % data.size() index repeats apps across rows: with 3 apps and 8 rows
					// the rows show apps 0, 1, 2, 0, 1, 2, 0, 1. The data.size() check ends the
					// loop if data is still empty.
					for(int i =0;i < itemCount && data.size()>0;i++ ){
						int childLayoutHeight = (int)itemHeight;
						LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, childLayoutHeight);
						AppInfo info = getOrAddItem(0, i % data.size(),null);
						RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.others_playing_item_layout, null);
						layout.setLayoutParams(childLayoutParams);
						layout.setTag(info);
						layout.setOnClickListener(itemClick);
						
						TextView time = (TextView) layout.findViewById(R.id.time);
						// Rows start at "1's ago" through itemCount; freshOtherItemValue parses
						// the number before "'s", so the text must keep that form.
						time.setText((i+1)+"'s ago");
						time.measure(0, 0);
						// Only the first row is measured, and each row gets 1.5 times that width
						// so the time column lines up.
						if(i==0 ){
							timeWidth = time.getMeasuredWidth();	//每个view的宽高都不一样。。。，第一个测量后尽量统一
						}
						time.setWidth((int)(timeWidth*1.5));
						
						TextView name = (TextView) layout.findViewById(R.id.name);
						name.setText(info.getAppName());
						name.setTag(info.getAppId());
						name.setWidth((swidth/3));
						
						RoundedImageView icon = (RoundedImageView) layout.findViewById(R.id.icon);
						// The icon is square: the row height less an 8dp margin dimension.
						int iconSize = (int)(itemHeight - getResources().getDimension(R.dimen.other_playing_8dp));
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize,iconSize);
						icon.setLayoutParams(params);
						VolleyImageLoaderUitl.getInstance(getActivity())
						.loadForBitmapForListView(icon, info.getIconUrl(),
								R.drawable.app_icon_default);
						ImageView btn = (ImageView) layout.findViewById(R.id.btn);
						btn.setTag(info);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onClickBtn((AppInfo)v.getTag());
							}
						});
						
						// Same status-to-image mapping as in freshOtherItemValue and
						// setCurrentRoateItemValue; any status outside 1 to 6 shows the download
						// image.
						if(info.appStatus == 6){
							btn.setImageResource(R.drawable.btn_waiting);
						}else  if(info.appStatus == 5){
							btn.setImageResource(R.drawable.btn_update);
						}else  if(info.appStatus == 4){
							btn.setImageResource(R.drawable.btn_stop);
						}else  if(info.appStatus == 3){
							btn.setImageResource(R.drawable.btn_resume);
						}else  if(info.appStatus == 2){
							btn.setImageResource(R.drawable.btn_open);
						}else  if(info.appStatus == 1){
							btn.setImageResource(R.drawable.btn_install);
						}else{
							btn.setImageResource(R.drawable.btn_download);
						}
						root.addView(layout);
					}
					// Once this is false, later requests no longer show the loading view.
					if(data.size()>0){
						firstTimeLoading = false;
					}
					// The first flip starts 500 ms after the rows are added.
					timerHandler.sendEmptyMessageDelayed(0, 500);
				}else{
					if(app!=null && app.size()>0){
						// Later responses only replace tempCacheData; data switches over when the
						// cycle wraps in getOrAddItem.
						getOrAddItem(1,0,app);
					}
				}
				
			}else if(app == null && data.size() == 0){
				// Retries the request while nothing has been shown yet.
				loadDataHandler.sendEmptyMessageDelayed(0, 5*1000);
			}
		}
	};
	/**
	 * Passes itemCount * pages (24 with 8 rows and 3 pages) to the request; the answer arrives in
	 * callback.
	 */
	private void getOtherPlayingList() {
		mApi.getOtherPlayingList(getActivity(),false, 100, itemCount * pages, "");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swidth = getResources().getDisplayMetrics().widthPixels; 
		sheight = getResources().getDisplayMetrics().heightPixels;
		DPI = getResources().getDisplayMetrics().density;
		start = System.currentTimeMillis();
		if(DPI!=0){
			// Scales the row count by screen height in dp against an 800-pixel screen at density
			// 1.5: with sheight 1920 and density 3, 6 * 1920 * 1.5 / 800 / 3 = 7.2, rounded up to
			// 8 rows.
			itemCount = (int)Math.ceil(itemCount*1.0f*sheight*defaultDPI/defaultScreenHeight/DPI);
		}else{
			itemCount = (int)Math.ceil(itemCount*1.0f*sheight/defaultScreenHeight);
		}
		
		double times = seconds/(itemCount*pages);
		// Shuffle limit before freshOtherItemValue asks for new data: 54 / (8 * 3) = 2.25, rounded
		// up to 3; with 6 rows, 54 / 18 = 3.
		dataWashLimit = (int)Math.ceil(times); //老数据停留的轮数
		dataWashTimes = 0;
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
		// Registered here and unregistered in onDestroy, so responses reach callback for the
		// fragment's whole life.
		mApi.registerOnOtherPlayingCallback(callback);
		pageChangeTimes = 1;
		// Reports the row count with pass number 1.
		String[] statArgs = new String[]{itemCount+"","",""+pageChangeTimes};
		BrivoViaApplication.getInstance().addStat("btn_boost_recom_next",statArgs);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.others_playing_layout, container,false);
		loadingView = view.findViewById(R.id.loading_view);
		
		root = (LinearLayout) view.findViewById(R.id.layout);
		root.measure(0, 0);
		root.getMeasuredHeight();
		int statusBarHeight = 0;
		try{
			Rect frame = new Rect();
			// The top of the visible frame gives the status bar height; if that yields 0 or
			// throws, Util.getBarHeight is used instead.
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
		}catch(Exception e){
			e.printStackTrace();
		}
		if(statusBarHeight == 0){
			statusBarHeight = Util.getBarHeight(getActivity());
		}
		// The display height less the action bar, menu and status bar, plus one item padding and 1
		// pixel, is split evenly: e.g. 1920 - 168 - 144 - 72 + 24 + 1 = 1561 over 8 rows gives
		// about 195.1 px per row.
		itemHeight = (getActivity().getWindowManager().getDefaultDisplay().getHeight() 
				- getResources().getDimension(R.dimen.actionbar_height) 
				- getResources().getDimension(R.dimen.otherPlaying_hotGame_menu_height)- statusBarHeight
				+ getResources().getDimension(R.dimen.otherPlaying_item_padding)+1
				)/itemCount;
		
		// isStop starts true and is set true again in onDestroyView and onDestroy, so loading starts
		// once per view.
		if(isStop){
			isStop = false;
			// Message 0 triggers the first request at once.
			loadDataHandler.sendEmptyMessage(0);
		}
		BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_op");
		return view;
	}

	private Handler loadDataHandler = new Handler(){
		// Shows the loading view until the first rows exist, then requests the list; a message
		// that arrives after a stop is dropped along with any queued copies.
		public void handleMessage(android.os.Message msg) {
			if(firstTimeLoading){
				loadingView.setVisibility(android.view.View.VISIBLE);
			}
			if(isStop){
				loadDataHandler.removeMessages(msg.what);
			}else{
				getOtherPlayingList();
			}
		};
	};
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fragment may get a new view: it stops here and loads its rows anew as the first view did.
		timerHandler.removeMessages(0);
		loadDataHandler.removeMessages(0);
		isStop = true;
		data.clear();
		tempCacheData.clear();
		firstTimeLoading = true;
	}
	
	/**
	 * Mode 0 returns the AppInfo at position in data, first swapping in the pending list when
	 * position reaches the end of a cycle. Mode 1 takes a server response: the first one fills
	 * data, and later ones replace tempCacheData. apps is read only in mode 1 and position only in
	 * mode 0; synchronized keeps calls from overlapping on the two lists.
	 */
	private synchronized AppInfo getOrAddItem(int mode,int position,List<App> apps){
		AppInfo appInfo = null;
		// 0 请求 1是增加
		if(mode == 0){
			// The end of a cycle is itemCount * pages - 1, e.g. 23 for 8 rows and 3 pages; from
			// there position restarts at 0.
			if(position>=itemCount*pages-1){
				position = 0 ;
				if(tempCacheData.size()>0){
					//有新的数据加入，用暂存数据替换当前列表，已有的项保留原对象
					ArrayList<AppInfo> temps = new ArrayList<AppInfo>();
					temps.addAll(data);
					data.clear();
					for(int j = 0 ;j < tempCacheData.size() ;j++){
						AppInfo temp = getDataItem(temps,tempCacheData.get(j).getAppId());
						if(temp == null){
							data.add(tempCacheData.get(j));
						}else{
							data.add(temp);
						}
					}
					
					temps.clear();
					// tempCacheData stays filled, so each later wrap rebuilds data from it in its
					// newly shuffled order; each shuffle counts toward dataWashLimit.
					if(dataWashTimes  <= dataWashLimit){
						//超过老化轮数后不再洗牌
						Collections.shuffle(tempCacheData);
						dataWashTimes ++;
					}
				}
			}
			//数据为空时稍作等待
			if(data.size()<=0){
				// With no data yet, the call waits 400 ms on the calling thread before reading
				// position.
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// position must be below data.size(); callers pass currentItem, which stepOneListener
			// wraps to 0, or a row index modulo data.size().
			appInfo = data.get(position);
		}else if( mode== 1){
			// First response: each app becomes an AppInfo with status 0, its icon is fetched ahead
			// with no target view, and the fragment registers for its state changes.
			if(data.size() == 0){
				for(int j = 0 ;j < apps.size();j++){
					App app = apps.get(j);
					AppInfo appinfo = convertAppToAppInfo(app,0);
					VolleyImageLoaderUitl.getInstance(getActivity()).load(
							null,
							appinfo.getmIconUrl());
					AppStateManager.getInstance().registerOnAppStateChangeCallback(app.getAppId(), OtherPlayingFragment.this);
					data.add(appinfo);
				}
				// The pending copy is shuffled, so the first swap shows the same apps in a new
				// order; this counts as one shuffle.
				List<AppInfo> temp  = new ArrayList<AppInfo>();
				temp.addAll(data);
				Collections.shuffle(temp);
				tempCacheData.addAll(temp);
				dataWashTimes ++;
			}else{
				// A fresh response resets the shuffle count and replaces the pending list
				// unshuffled.
				dataWashTimes = 0;
				tempCacheData.clear();
				for(int i = 0; i < apps.size();i++){
					App app = apps.get(i);
					AppInfo appinfo = convertAppToAppInfo(app,0);
					VolleyImageLoaderUitl.getInstance(getActivity()).load(
							null,
							appinfo.getmIconUrl());
					AppStateManager.getInstance().registerOnAppStateChangeCallback(app.getAppId(), OtherPlayingFragment.this);
					tempCacheData.add(appinfo);
				}
			}
		}
		return appInfo;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same stop as onDestroyView, plus release of the views, handlers, listeners and mApi;
		// animations still running see isStop and end.
		timerHandler.removeMessages(0);
		loadDataHandler.removeMessages(0);
		isStop = true;
		for (AppInfo info : data) {
		}
		data.clear();
		for (AppInfo tempinfo : tempCacheData) {
		}
		tempCacheData.clear();
		mStatisticsMap.clear();
		loadingView = null;
		
		// Stops each row's running flip before the views are removed.
		for (int i = 0; i < root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			view.clearAnimation();
			if(view instanceof RoundedImageView){
				Util.releaseImageDrawable((RoundedImageView)view);
			}
		}
		root.removeAllViews();
		root = null;
		
		loadDataHandler=null;
		timerHandler=null;
		stepOneListener=null;
		stepTwoListener=null;
		// The callback is unregistered before mApi is dropped; a GetNpkDetailTask keeps its own
		// reference taken when it was created.
		if(mApi != null){
			mApi.unregisterOtherPlayingCallbacks(callback);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void refreshData() {
		
	}
	

	
	/**
	 * Copies the server fields one by one into a new AppInfo with the given status; a failure
	 * reading the rate is ignored and leaves the rate unset.
	 */
	private AppInfo convertAppToAppInfo(App app,int status){
		AppInfo appinfo = new AppInfo();
		appinfo.setAppId(app.getAppId());
		appinfo.setHas9pk(app.getHas9pk());
		appinfo.setMap(app.getMap());
		appinfo.setmAppName(app.getAppName());
		appinfo.setmDetailUrl(app.getDetailUrl());
		appinfo.setmDownloadCount(app.getmDownloadCount());
		appinfo.setmDownloadUrl(app.getmDownloadUrl());
		appinfo.setmGameId(app.getmGameId());
		appinfo.setmIconUrl(app.getmIconUrl());
		appinfo.setmPackageSize(app.getmPackageSize());
		try{
			appinfo.setmRate(app.getmRate());
		}catch(Exception e){}
		appinfo.setmSignature(app.getSignature());
		appinfo.setmVersionCode(app.getVersionCode());
		appinfo.setmVersionName(app.getVersionName());
		appinfo.setType(app.getType());
		appinfo.appStatus = status;
		return appinfo;
	}

	/**
	 * Runs after each flip ends. It shrinks pages to fit a short list, asks for new data once the
	 * shuffles are used up, ages the other rows, refreshes their buttons and then queues the next
	 * flip.
	 */
	private void freshOtherItemValue() {
		int dataSize = data.size();

		// 根据数据进行翻页
		if(dataSize>0 && // 有数据
				(dataSize/itemCount)<pages && //数据没有达到最大数量
				(dataSize/itemCount)>1 // 多于一页的数据
				){
			pages=(int)(Math.floor(dataSize/itemCount));
		}
		
		// With 6 rows and 3 pages the request fires at currentItem 13, and only once dataWashTimes
		// has passed dataWashLimit.
		if(currentItem == itemCount*(pages-1)+1 && dataWashTimes>dataWashLimit) { // 当循环到新数据的时候，开始请求
			dataWashTimes = 0;
			loadDataHandler.sendEmptyMessage(0);
		}
		currentItem ++;
		// Every row but the one just flipped (animIndex - 1) has its counter raised by one, so
		// "N's ago" counts flips since that row last changed: "3's ago" becomes "4's ago".
		for (int i = 0; i < itemCount; i++) {
			if(i != animIndex-1){
				RelativeLayout layout = (RelativeLayout) root.getChildAt(i);
				// The row's app is looked up by id in data, so after a swap a row whose app left
				// data keeps its old button image.
				AppInfo info = getDataItem(data,((AppInfo)layout.getTag()).getAppId());
				String timeText = ((TextView)layout.findViewById(R.id.time)).getText().toString();
				String secondsText = timeText.substring(0,timeText.indexOf("'s"));
				String nextSeconds = ""+(Integer.parseInt(secondsText.trim()) + 1);
				((TextView)layout.findViewById(R.id.time)).setText(nextSeconds+"'s ago");
				
				if(info != null){
					ImageView btn = (ImageView) layout.findViewById(R.id.btn);
					btn.setTag(info);
					if(info.appStatus == 6){
						btn.setImageResource(R.drawable.btn_waiting);
					}else  if(info.appStatus == 5){
						btn.setImageResource(R.drawable.btn_update);
					}else  if(info.appStatus == 4){
						btn.setImageResource(R.drawable.btn_stop);
					}else  if(info.appStatus == 3){
						btn.setImageResource(R.drawable.btn_resume);
					}else  if(info.appStatus == 2){
						btn.setImageResource(R.drawable.btn_open);
					}else  if(info.appStatus == 1){
						btn.setImageResource(R.drawable.btn_install);
					}else{
						btn.setImageResource(R.drawable.btn_download);
					}
				}
			}
		}
		// After the last row has flipped, the next pass waits pageRefreshTime and its number is
		// reported; otherwise the next row flips after itemRoateTime.
		if(isStop){
			timerHandler.removeMessages(0);
		}else{
			if(animIndex == root.getChildCount()){
				timerHandler.sendEmptyMessageDelayed(0, pageRefreshTime);
				pageChangeTimes++;
				String[] statArgs = new String[]{itemCount+"","",""+pageChangeTimes};
				BrivoViaApplication.getInstance().addStat("btn_boost_recom_next",statArgs);
			}else
				timerHandler.sendEmptyMessageDelayed(0, itemRoateTime);
		}
	}
	
	
	/**
	 * Each message flips one row. animIndex names the next row and is raised before the animation
	 * starts, so animIndex - 1 is the row in motion for the listeners. With no rows the chain ends
	 * here.
	 */
	private Handler timerHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(isStop){
				timerHandler.removeMessages(msg.what);
			}else{
				if(root.getChildCount() == 0) {
					return;
				}
				// After the last row the pass starts again at the top.
				if(animIndex == root.getChildCount()){
					animIndex = 0;
				}
				currentRoateLayout = (RelativeLayout) root.getChildAt(animIndex++);
				
				final float centerX = currentRoateLayout.getWidth() / 2.0f;  
                final float centerY = currentRoateLayout.getHeight() / 2.0f;
				// Rotates about the row's centre; stepOneListener runs the second step when this
				// one ends.
				VRotateAnimationOne rotateAnimOne =new VRotateAnimationOne(centerX,centerY);
				if(rotateAnimOne !=null){
					rotateAnimOne.setInterpolatedTimeListener(OtherPlayingFragment.this);
					rotateAnimOne.setFillAfter(true);
					currentRoateLayout.startAnimation(rotateAnimOne);
					rotateAnimOne.setAnimationListener(stepOneListener);
				}
			}
		};
	};
	
	/**
	 * Fills the flipping row with the app that getOrAddItem mode 0 returns for currentItem and
	 * resets its counter to "1's ago". The row's tag, the name's tag and the button's tag all
	 * point to the new app, so clicks and later refreshes find it.
	 */
	private void setCurrentRoateItemValue(){
		AppInfo info = getOrAddItem(0, currentItem,null);
		RelativeLayout layout = (RelativeLayout) root.getChildAt(animIndex-1);
		layout.setTag(info);
		((TextView)layout.findViewById(R.id.name)).setText(info.getmAppName());
		((TextView)layout.findViewById(R.id.name)).setTag(info.getAppId());
		
		((TextView)layout.findViewById(R.id.time)).setText("1's ago");	//加载一个新的app后，1'S ago
		RoundedImageView icon = (RoundedImageView) layout.findViewById(R.id.icon);
		VolleyImageLoaderUitl.getInstance(getActivity())
		.loadForBitmapForListView(icon, info.getIconUrl(),
				R.drawable.app_icon_default);
		((TextView)layout.findViewById(R.id.name)).setTag(info.getAppId());
		ImageView btn = (ImageView) layout.findViewById(R.id.btn);
		btn.setTag(info);
		
		if(info.appStatus == 6){
			btn.setImageResource(R.drawable.btn_waiting);
		}else  if(info.appStatus == 5){
			btn.setImageResource(R.drawable.btn_update);
		}else  if(info.appStatus == 4){
			btn.setImageResource(R.drawable.btn_stop);
		}else  if(info.appStatus == 3){
			btn.setImageResource(R.drawable.btn_resume);
		}else  if(info.appStatus == 2){
			btn.setImageResource(R.drawable.btn_open);
		}else  if(info.appStatus == 1){
			btn.setImageResource(R.drawable.btn_install);
		}else{
			btn.setImageResource(R.drawable.btn_download);
		}
	}
	
	
	/**
	 * First step done: wraps currentItem at the end of data, puts the next app in the row and
	 * starts the second step on the same row.
	 */
	Animation.AnimationListener stepOneListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// A flip that ends once the view is gone (data cleared) refills nothing.
			if(isStop) return;
			if(currentItem>=data.size()){ // 越界后从头开始
				currentItem = 0;
			}
			setCurrentRoateItemValue();
			final float centerX = currentRoateLayout.getWidth() / 2.0f;  
            final float centerY = currentRoateLayout.getHeight() / 2.0f;
			VRotateAnimationTwo rotateAnimTwo =new VRotateAnimationTwo(centerX,centerY);
			rotateAnimTwo.setInterpolatedTimeListener(OtherPlayingFragment.this);
			rotateAnimTwo.setFillAfter(true);
			currentRoateLayout.startAnimation(rotateAnimTwo);
			rotateAnimTwo.setAnimationListener(stepTwoListener);
		}
	};

	/**
	 * Second step done: hands over to freshOtherItemValue, which queues the next flip.
	 */
	Animation.AnimationListener stepTwoListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(isStop) return;
			freshOtherItemValue();
		}
	};
	
	/**
	 * Required by InterpolatedTimeListener; the animation progress is not used.
	 */
	@Override
	public void interpolatedTime(float f) {
	}


	@Override
	public void onAppStateChange(String appId, AppStateManager.AppState newState) {
		AppInfo info  = getDataItem(data,appId);
		if(info != null){
			if(newState.isPrepare()){
				info.appStatus = 6;
			}else if(newState.isUpgradable()){
				info.appStatus = 5;
			}else if(newState.isDownloading()){
				info.appStatus = 4;
			}else if(newState.isPaused()){
				info.appStatus = 3;
			}else if(newState.isInstalled()){//已安装
				info.appStatus = 2;
			}else if(newState.isCompleted()){
				info.appStatus = 1;
			}else{
				info.appStatus = 0;
			}
		}
	}
	
	/**
	 * Linear search by app id, ignoring case; returns the first match or null.
	 */
	private AppInfo getDataItem(ArrayList<AppInfo> items, String id) {
		AppInfo returnInfo = null;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getAppId().equalsIgnoreCase(id)) {
				returnInfo = items.get(i);
				break;
			}
		}
		return returnInfo;
	}
	
	public void onClickBtn(AppInfo mApp) {
		if (mApp.getPackageSize() == 0 && (TextUtils.isEmpty(mApp.getDownloadUrl()) || !mApp.getDownloadUrl().startsWith("market://"))) {
			int gameId = mApp.getGameId();
			Util.openAppDetail(getActivity(), gameId,mStatisticsMap);
		} else {

			// Downloading and paused both open the app manager at its first tab; the stat names
			// the action.
			if (mApp.appStatus == 4) {
				// 暂停动作
				gotoAppManagerActivity(0, 0);
				addState(mApp, "btn_pause");
			} else if (mApp.appStatus == 3) {
				// 恢复下载
				gotoAppManagerActivity(0, 0);
				addState(mApp, "btn_resume");
			} else if (mApp.appStatus == 5) {
				// 更新
				if (mApp.appStatus == 1) {
					gotoAppManagerActivity(0, 1);
				} else {
					gotoAppManagerActivity(0, 2);
				}
			} else if (mApp.appStatus == 1) {
				// 安装
				BrivoViaApplication app = BrivoViaApplication.getInstance();
				BrivoViaDAO dao = app.getBrivoViaDAO();
				DownloadRecord record = dao.getDownloadRecordByPkgNameAndVersionCode(mApp.getAppId(), mApp.getVersionCode());
				CheckAndInstall.checkAndInstall(getActivity(), record.pkgName, record.appDestPath);
				addState(mApp, "btn_install");
			} else if (mApp.appStatus == 2) {
				// 启动
				Util.startApp(getActivity(), mApp.getAppId());
				String[] args = new String[3];
				args[0] = "boostrecom_op";
				args[1] = mApp.getAppId();
				args[2] = mApp.getAppName();
				BrivoViaApplication.getInstance().addStat("btn_open", args);
			} else {
				downloadApp(mApp);
			}
		}
	}
	private void downloadApp(AppInfo mApp) {
		String[] args = new String[3];
		args[0] = "boostrecom_op";
		args[1] = mApp.getAppId();
		args[2] = "";
		BrivoViaApplication.getInstance().addStat("btn_down",args);
		String url = mApp.getDownloadUrl();
		if (url != null && url.startsWith("market://")) {
			Util.openMarketUrl(getActivity(), url);
		} else {
			BrivoViaApplication application = BrivoViaApplication.getInstance();
			DownloadService ds = application.getBoundDownloadService();
			if (ds != null) {
				String name = mApp.getAppName();
				String appId = mApp.getAppId();
				String versionName = mApp.getVersionName();
				int versionCode = mApp.getVersionCode();
				String downloadUrl = mApp.getDownloadUrl();
				String iconUrl = mApp.getIconUrl();
				String signature = mApp.getSignature();
				int gameId = mApp.getGameId();
				if (mApp.getHas9pk() == 1) {
					if (Prefs.getSharedPreferences().getBoolean("pref_key_npk_prompt_view", true)) {
						Intent i = new Intent(getActivity(), NPkPromptActivity.class);
						i.putExtra("appId", appId);
						i.putExtra("name", name);
						i.putExtra("versionName", versionName);
						i.putExtra("appUrl", downloadUrl);
						i.putExtra("iconUrl", iconUrl);
						i.putExtra("signature", signature);
						i.putExtra("versionCode", versionCode);
						i.putExtra("gameId", gameId);
						getActivity().startActivity(i);
					} else {
						// mApi is null after onDestroy; GetNpkDetailTask copies this reference
						// when it is created.
						if (mApi == null) {
							mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
						}
						new GetNpkDetailTask().execute(mApp);
						BrivoViaApplication.getInstance().addStat("btn_down", "9pk", String.valueOf(gameId),"boostrecom_op");
					}
				} else {
					// Plain apps download with both sizes 0 and no extra file list.
					ds.startDownloadTask(name, appId, versionName, versionCode, downloadUrl, iconUrl, signature, gameId, 0, 0, null,false);
				}
			}
		}
	}
	
	private void gotoAppManagerActivity(int tab, int expandGroup) {
		Util.openAppManager(getActivity(), tab, expandGroup, false);
	}
	/**
	 * Fills the stat map only while value is empty, so the first app recorded stays in it; a row
	 * click also writes value, so after one the clicked game id and "applist" are sent.
	 */
	public void addState(AppInfo mApp, String action) {
		if (TextUtils.isEmpty(mStatisticsMap.get("value"))) {
			mStatisticsMap.put("primary", mApp.getAppName());
			mStatisticsMap.put("value", String.valueOf(mApp.getGameId()));
			mStatisticsMap.put("secondary", "boostrecom");
		}
		BrivoViaApplication.getInstance().addStat(action, mStatisticsMap);
	}
	
	/**
	 * Fetches package details for an app with has9pk 1 and, when they arrive, starts its download
	 * with the APK size, the total size and the extra file list.
	 */
	class GetNpkDetailTask extends AsyncTask<AppInfo, Integer, NPK> {

		private AppInfo		mApp;
		// Taken when the task is made: onDestroy nulls the fragment's mApi and a detached fragment
		// has no activity while the request is built.
		private final Api mApi = OtherPlayingFragment.this.mApi;
		private final Context mContext = getActivity();

		@SuppressWarnings("deprecation")
		@Override
		protected NPK doInBackground(AppInfo... params) {
			// Runs on a worker thread; the request URL is built from the game id.
			mApp = params[0];
			HttpGet httpRequest = new HttpGet(mApi.getNPKUrl(mContext, false, mApp.getGameId() + ""));
			try {
				HttpResponse httpResponse = HttpClientWrapper.getHttpClient().execute(httpRequest);
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					InputStream is = entity.getContent();
					// Read through NetService's decoder; a null result returns null.
					String content = NetService.readGzippedAndM9DecodeInputStreamAsString(is);
					if (content != null) {
						JSONObject json = new JSONObject(content);
						LogUtils.d("json ==== \n" + json.toString());
						NPK mNpkDetail = new NPK();
						// status is required: getInt throws when it is missing, and the catch
						// below turns that into null. data and its appinfo, apkinfo and dpkinfo
						// objects must be present too; a missing one ends in the same null.
						int status = json.getInt("status");
						mNpkDetail.setStatus(status);
						JSONObject data = json.optJSONObject("data");
						String name = data.optString("Name");
						String description = data.optString("Description");
						String apkPackageName = data.optJSONObject("appinfo").optString("PackageName");
						long fileSize = data.optJSONObject("appinfo").optLong("FileSize");

						long apkFilesize = data.optJSONObject("apkinfo").optLong("FileSize");
						String apkName = data.optJSONObject("apkinfo").optString("APKName");
						String apkDownloadUrl = data.optJSONObject("apkinfo").optString("DownloadUrl");
						String apkCRC32 = data.optJSONObject("apkinfo").optString("CRC32");

						String localPath = data.optJSONObject("dpkinfo").optString("OBBPath");
						String zipPath = data.optJSONObject("dpkinfo").optString("ZIPPath");
						JSONArray fileName = data.optJSONObject("dpkinfo").optJSONArray("FileName");
						JSONArray baseUrl = data.optJSONObject("dpkinfo").optJSONArray("BaseUrl");
						JSONArray relativeUrl = data.optJSONObject("dpkinfo").optJSONArray("RelativeUrl");
						JSONArray crc32 = data.optJSONObject("dpkinfo").optJSONArray("CRC32");
						mNpkDetail.setName(name);
						mNpkDetail.setDescription(description);
						mNpkDetail.setPackageName(apkPackageName);
						mNpkDetail.setTotalFileSize(fileSize);
						mNpkDetail.setApkFileSize(apkFilesize);
						mNpkDetail.setApkName(apkName);
						mNpkDetail.setApkDownloadUrl(apkDownloadUrl);
						mNpkDetail.setApkCRC32(apkCRC32);
						mNpkDetail.setObbBaseLocalPath(localPath);
						mNpkDetail.setZipLocalPath(zipPath);
						mNpkDetail.setFileName(fileName);
						mNpkDetail.setObbBaseUrl(baseUrl);
						mNpkDetail.setObbUrls(relativeUrl);
						mNpkDetail.setObbCRC32(crc32);
						return mNpkDetail;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(NPK mNpkDetail) {
			if (mNpkDetail != null) {
				int status = mNpkDetail.getStatus();
				if (status != 500 && status != 304) {
					DownloadService ds = BrivoViaApplication.getInstance().getBoundDownloadService();
					if (ds != null) {
						String name = mApp.getAppName();
						String appId = mApp.getAppId();
						String versionName = mApp.getVersionName();
						int versionCode = mApp.getVersionCode();
						String downloadUrl = mApp.getDownloadUrl();
						String iconUrl = mApp.getIconUrl();
						String signature = mApp.getSignature();
						int gameId = mApp.getGameId();
						List<ObbRecord> obblist = Util.getObbListByNPK(mNpkDetail);
						ds.startDownloadTask(name, appId, versionName, versionCode, downloadUrl, iconUrl, signature, gameId, mNpkDetail.getApkFileSize(), mNpkDetail.getTotalFileSize(),
								obblist,false);
					}
				}
			}
		}

	}
	
	/**
	 * Server app plus a local status code that picks the row button and the button's click action.
	 */
	private class AppInfo extends App{
		public int appStatus = 0;// 0 未下载，1 下载完成未安装，2 已安装，3 暂停，4 下载中，5 可升级，6 等待
	}
	long start;
	long end;
	/**
	 * Row click: records the game id with secondary "applist" in the shared stat map, opens the
	 * detail page and reports the click.
	 */
	View.OnClickListener itemClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AppInfo info = (AppInfo)v.getTag();
			mStatisticsMap.put("value",String.valueOf(info.getGameId()) );
			mStatisticsMap.put("secondary", "applist");
			Util.openAppDetail(getActivity(), info.getGameId(),mStatisticsMap);
			BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
		}
	};
}
