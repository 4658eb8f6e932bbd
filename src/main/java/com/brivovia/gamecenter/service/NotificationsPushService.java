/*
 * Collects notification records from two sources, a periodic HTTP poll and GCM payloads, stores
 * them through the DAO, and decides for each one whether to post it now, schedule it with a
 * one-shot alarm, or mark it expired. onCreate loads shared state and arms a repeating alarm whose
 * broadcast uses NOTIFICATION_PUSH_TYPE. onStartCommand dispatches each action onto a TaskExecutor
 * thread. Both sources converge on addNotificationsByJsArray and then showNotify, which calls
 * notificationsShowType and notifyObject to post, or setShowAlarm to schedule. An alarm set by
 * setShowAlarm carries only the record's code, and the NOTIFICATION_TO_SHOW_TYPE branch reloads
 * that record by code. mPref, mDao, mApp and mReceiveNotifications are set in onCreate or
 * onStartCommand and are read by every later step.
 */
package com.brivovia.gamecenter.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMRegistrar;
import com.brivovia.client4.R;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.PackageUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class NotificationsPushService extends Service{

	/**
	 * Set as the data URI on the repeating-alarm intent in getPendingIntent, so that PendingIntent
	 * is identified by action, class and this URI, apart from the per-code show alarms, which use
	 * a MIME type instead.
	 */
	public static final String ALARMMANAGER_PUSH_DATA = "content://com.brivovia.client4/1";

	public static final String RUNNING_SERVICE_NAME = "com.brivovia.gamecenter.service.NotificationsPushService";

	/**
	 * Holds the wall-clock ms of the last Wi-Fi-triggered alarm restart, so restarts happen at
	 * most once per hour.
	 */
	private static final String NETSTATE_CHANGED_TIME = "netstate_changed_time";

	/**
	 * Action of the repeating alarm; its branch re-evaluates stored waiting records and then polls
	 * the server.
	 */
	public static final String NOTIFICATION_PUSH_TYPE = "com.brivovia.gamemanager.notifications.push";
	
	/**
	 * Action whose extra "notifictionsData" carries the GCM JSON payload handed to
	 * parseDataAndInsert.
	 */
	public static final String NOTIFICATION_GCM_TYPE = "com.brivovia.gamemanager.gcm";

	/**
	 * Action of the one-shot alarms built by setShowAlarm; the extra "notifictionsCode" selects
	 * the stored record to post.
	 */
	public static final String NOTIFICATION_TO_SHOW_TYPE = "com.brivovia.gamemanager.notifications.showNotification";

	public static final String NOTIFICATION_PUSH_START_SERVICE_TYPE = "com.brivovia.gamemanager.notifications.push.start.service";

	public static final String NOTIFICATION_RESET_INTERVAL = "com.brivovia.gamemanager.notifications.reset.interval";

	public static final String PREF_KEY_NOTIFICATION_PUSH_INTERVAL = "pre_key_notification_push_interval";

	public static final String PREF_KEY_NOTIFICATION_CONFIG_INTERVAL = "pre_key_notification_config_interval";

	public static final String PREF_KEY_NOTIFICATION_INTERVAL_LAST_CHANGED_TIME = "pre_key_notification_interval_last_changed_time";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	public static final int DEFAULT_NOTIFICATION_CONFIG_INTERVAL = 24 * 60 * 60 * 1000;

	public static final int SHARED_PREFERENCE_MODE = 4;

	public static final String NOTIFICATION_GAMEINFO_LOADED = "com.brivovia.gamemanager.notifications.gameinfo.loaded";

	/**
	 * When the "from" extra equals this (ignoring case), onStartCommand checks GCM registration
	 * and records the "pullup`c`" stat.
	 */
	public static final String VALUE_PROCESS = "linux_proc";

	/**
	 * An extra that is present but empty or missing under this key records the "pullup`self`"
	 * stat. An intent with no extras records neither stat.
	 */
	public static final String KEY_FROM = "from";

	//status :通知打开状态
	public static final int NOTIFICATIONS_STATUS_WAITSHOW = 0;//0 待展示
	/**
	 * showNotify assigns these status values to each record before it is stored. notifyObject also
	 * writes SHOWED back through the DAO by code.
	 */
	public static final int NOTIFICATIONS_STATUS_SHOWED = 1;//1 显示 
	public static final int NOTIFICATIONS_STATUS_EXPIRED = 2;//2 过期
	
	//type :通知种类
	public static final int NOTIFICATIONS_SHOW_TYPE_1 = 1;
	/**
	 * In notifyObject, type 1 always reuses the fixed id 1008613, so a new type-1 notification
	 * replaces the previous one. Type 2 is posted only when needCheckNewVersion returns true. All
	 * other types rotate through notifyIdList.
	 */
	public static final int NOTIFICATIONS_SHOW_TYPE_2 = 2;
	public static final int NOTIFICATIONS_SHOW_TYPE_3 = 3;
	public static final int NOTIFICATIONS_SHOW_TYPE_4 = 4;
	
	/**
	 * Extra keys that notifyObject puts on the click intent, so the opened screen can tell which
	 * record was tapped.
	 */
	public static final String NOTIFICATIONS_ID = "notifications_id";
	public static final String NOTIFICATIONS_LASTTIME = "notifications_lasttime";
	public static final String NOTIFICATIONS_TARGETLOCATION = "notifications_targert_location";
	public static final String NOTIFICATIONS_TYPE = "notifications_type";
	
	/**
	 * Kept so that cancelAlarm can cancel the same repeating alarm; if it is null, an equal intent
	 * is rebuilt, which matches the registered PendingIntent.
	 */
	private PendingIntent alarmPi;
	
	private BrivoViaApplication mApp;

	private BrivoViaDAO mDao;

	//控制通知调整的SP
	private SharedPreferences mPref;

	private NotificationManager mNotifManager;
	
	/**
	 * Compared on each connectivity broadcast to detect a change into Wi-Fi rather than reacting
	 * to every Wi-Fi event.
	 */
	private NetworkState mLastNetWorkState;
	
	/**
	 * Attempt count for getNotifications: the loop `while (--count >= 0)` runs with count 2, 1 and
	 * 0, so at most three POSTs.
	 */
	private int retryCount = 3;
	
	/**
	 * 600,000 ms, the ten-minute window after the daily show start within which a random display
	 * moment is picked.
	 */
	private static Integer SHOW_TIME_START_TEN_MIN = 600000;//10分钟区间显示时间
	
	/**
	 * Two ids rotated for non-type-1 notifications: each post takes the head and moves it to the
	 * tail, so a third post replaces the oldest of the two still shown.
	 */
	private List<Integer> notifyIdList = new ArrayList<Integer>(Arrays.asList(
	        1008611,
	        1008612
	    ));
	/**
	 * Refreshed from "pref_receive_notifications" (default true) on every start command; when
	 * false, notifyObject returns before posting or updating status.
	 */
	private boolean mReceiveNotifications = true;

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {
			return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		NotificationsBroadcast notificationsBroadcast = new NotificationsBroadcast();
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        // Package add, remove and replace broadcasts carry a package: URI, so the filter matches
        // them only with this data scheme added.
        filter.addDataScheme("package");
        registerReceiver(notificationsBroadcast, filter);
        
        mApp = (BrivoViaApplication) getApplication();
        
		mDao = mApp.getBrivoViaDAO();
		
		mPref = getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
		mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mLastNetWorkState = NetworkUtil.getNetworkState(NotificationsPushService.this);
		
		// setRepeating with an equal PendingIntent replaces any earlier repeating alarm, so
		// re-creating the service does not stack alarms.
		startAlarm(mApp.getApplicationContext());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A START_STICKY restart delivers a null intent; such a call, or one without an action,
		// does no work.
		if(intent != null && intent.getAction() != null) {
			// Read on the calling thread before the task is queued, so the posting decision uses
			// the setting as it was when this command arrived.
			mReceiveNotifications = mPref.getBoolean("pref_receive_notifications", true);
			// All action handling runs on the executor, because it does database, GCM registration
			// and JSON work. getNotifications spawns its own thread on top of this.
			TaskExecutor.executeTask(new Runnable() {
				@Override
				public void run() {
					try{
						String action = intent.getAction();
						LogUtils.d("===============================" + action);
						Bundle bundle = intent.getExtras();
						if(bundle != null){
							String from = bundle.getString(KEY_FROM);
							if(TextUtils.isEmpty(from)){
								BrivoViaApplication.getInstance().addStat("pullup`self`1`");
							}else {
								if(VALUE_PROCESS.equalsIgnoreCase(from)){
									SharedPreferences prefs = mApp.getSharedPreferences(
											"BrivoViaClient", Context.MODE_PRIVATE);
									if(prefs != null){
										String hasGCM = prefs.getString("pref_key_has_gcm",
												null);
										// Re-registration starts only when a GCM marker was saved
										// before and the registrar reports the app as not
										// registered.
										if(hasGCM != null){
											if(!GCMRegistrar
										            .isRegistered(mApp)){
												RegistrationTask registerTask = new RegistrationTask(mApp);
										        registerTask.execute();
											}
										}
									}
									BrivoViaApplication.getInstance().addStat("pullup`c`1`");
								}
							}
						}
						// Re-arms the repeating alarm only on a change into Wi-Fi and only when
						// more than an hour has passed since the last restart. Because
						// startAlarm's first trigger is the current elapsed time, a restart also
						// polls immediately. Example: restarts at 10:00; a switch at 10:30 is
						// skipped; a switch at 11:05 restarts.
						if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
							NetworkState state = NetworkUtil.getNetworkState(mApp.getApplicationContext());
							if (state == NetworkState.WIFI && mLastNetWorkState != NetworkState.WIFI) {
								long nowTime = new Date().getTime();
								long lastTime = mPref.getLong(NETSTATE_CHANGED_TIME, 0);
								if((nowTime - lastTime) > (1000 * 60 * 60 * 1)){//1小时
									cancelAlarm(mApp.getApplicationContext());
									mPref.edit().putLong(NETSTATE_CHANGED_TIME, nowTime).commit();
									startAlarm(mApp.getApplicationContext());
								}
							}
							// Updated on every connectivity broadcast, including when the restart
							// was skipped.
							mLastNetWorkState = state;
						}else if(NOTIFICATION_PUSH_TYPE.equals(action)){
							LogUtils.d("action push_type");
							//推送待展示通知
							getWaitShowNotificationsToShow();
							//获取通知
							getNotifications();
						}else if(NOTIFICATION_GCM_TYPE.equals(action)) {
							LogUtils.d("action gcm type->"+intent.getStringExtra("notifictionsData"));
							String jsonResult = intent.getStringExtra("notifictionsData");
							parseDataAndInsert(jsonResult);
						}else if(NOTIFICATION_TO_SHOW_TYPE.equals(action)){
							//show type
							Integer code = intent.getIntExtra("notifictionsCode", 0);
							long time = intent.getLongExtra("notifictionsTime", 0);
							// The alarm carries only the code, so the record is read fresh from
							// the database. Posting here goes straight to notificationsShowType
							// without showNotify's time-window checks.
							NotificationsInfo notificationsInfo = mDao.getNotificationsForShowByCode(code);
							if(notificationsInfo != null){
								notificationsShowType(notificationsInfo);
							}
						}else if(NOTIFICATION_RESET_INTERVAL.equals(action)){

						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
		}
		// Asks the system to restart the service after it is killed, which produces the
		// null-intent case handled above.
		return START_STICKY;
	}
	
	/**
	 * A payload with "type" equal to "gcmmsg" (ignoring case), or with no "type" at all, is
	 * treated as a message list. Any other type is a wake-up that only re-evaluates stored waiting
	 * records. Empty input, malformed JSON and missing keys are dropped silently by the empty
	 * catch. The stored GCM registration id is appended to every stat line.
	 */
	private void parseDataAndInsert(String data){
		if(!TextUtils.isEmpty(data)) {
			try{
				JSONObject resultObject = new JSONObject(data);
				SharedPreferences prefs = mApp.getSharedPreferences(
						"BrivoViaClient", Context.MODE_PRIVATE);
				String gcmRegId = "";
				if(prefs != null){
					gcmRegId = prefs.getString("pref_key_gcm_id", "");
				}
				if(resultObject.has("type")){
					//区分服务器下发的消息与唤醒
					if(resultObject.getString("type").equalsIgnoreCase("gcmmsg")){
						BrivoViaApplication.getInstance().addStat("gcm_push``1`" + gcmRegId);
						// A missing or zero "total" stores nothing, although the "gcm_push``1`"
						// stat has already been recorded.
						if(resultObject.has("total") && resultObject.getInt("total") != 0) {
							JSONArray jsArray = resultObject.getJSONArray("noticelist");
							for (int i = 0; i < jsArray.length(); i++) {
								int currentMsgId = jsArray.getJSONObject(i).getInt("msgId");
								for(int j = i + 1; j < jsArray.length(); j ++) {
									int nextMsgId = jsArray.getJSONObject(j).getInt("msgId");
									if (currentMsgId > nextMsgId) {
										JSONObject swapObj = jsArray.getJSONObject(j);
										jsArray.put(j, jsArray.getJSONObject(i));
										jsArray.put(i, swapObj);
									}
								}
							}
							// fromGCM = true makes each record's fromGcm 1, which switches its
							// stat names and its click source from "msg" to "gcm".
							addNotificationsByJsArray(jsArray,true,gcmRegId);
						}
					}else {//只显示
						BrivoViaApplication.getInstance().addStat("gcm_push``0`" + gcmRegId);
						BrivoViaApplication.getInstance().addStat("gcm_wakeup```" + gcmRegId);
						getWaitShowNotificationsToShow();
					}
				}else {
					BrivoViaApplication.getInstance().addStat("gcm_push``1`" + gcmRegId);
					if(resultObject.has("total") && resultObject.getInt("total") != 0) {
						JSONArray jsArray = resultObject.getJSONArray("noticelist");
						for (int i = 0; i < jsArray.length(); i++) {
							int currentMsgId = jsArray.getJSONObject(i).getInt("msgId");
							for(int j = i + 1; j < jsArray.length(); j ++) {
								int nextMsgId = jsArray.getJSONObject(j).getInt("msgId");
								if (currentMsgId > nextMsgId) {
									JSONObject swapObj = jsArray.getJSONObject(j);
									jsArray.put(j, jsArray.getJSONObject(i));
									jsArray.put(i, swapObj);
								}
							}
						}
						addNotificationsByJsArray(jsArray,true,gcmRegId);
					}
				}
			} catch(Exception e){
			}
		}
	}
	
	/**
	 * Turns the app-list object's values into a JSON array, dropping the keys, and sends it as a
	 * string under "applist", alongside the startup time and the network-state name. "inittime" is
	 * added only when getInitTime returns non-zero. If the app list is not valid JSON, the empty
	 * body object is returned.
	 */
	private JSONObject initBodyJsonObj(String applist) {
		JSONObject bodyJson = new JSONObject();
		try {
			JSONObject applistJson= new JSONObject(applist);
			JSONArray jsonArray = new JSONArray();
			Iterator<?> iter = applistJson.keys();
			while(iter.hasNext()){
				String key = (String)iter.next();
				jsonArray.put(applistJson.get(key));
			}
			bodyJson = new JSONObject();
			bodyJson.put("ucid", "");
			bodyJson.put("lasttime", getStartupLastTime());
			bodyJson.put("applist", jsonArray.toString());
			bodyJson.put("netenv", NetworkUtil.getNetworkState(NotificationsPushService.this).getName());
			long initTime = getInitTime();
			if(initTime != 0){
				bodyJson.put("inittime",initTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyJson;
	}

	/**
	 * Returns the stored init time only while the current time is before "pref_init_time_valida";
	 * otherwise it returns 0, which initBodyJsonObj treats as "omit". Example: validity ending at
	 * T+1000 and now = T gives initTime; now = T+1000 gives 0.
	 */
	private long getInitTime(){
		try{
			long initTime = mPref.getLong("pref_init_time", 0L);
			long validaTime = mPref.getLong("pref_init_time_valida", 0L);
			long now = new Date().getTime();
			if(now < validaTime){
				return initTime;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return 0L;
	}
	
	/**
	 * 获取通知中心的通知
	 * */
	private void getNotifications(){
		// Polls on a minimum-priority thread so the caller is not blocked. A 5-second sleep
		// follows every failed attempt, including the last, so three failures take about 15 s of
		// sleeping.
		Thread thread = new Thread(new Runnable(){
			public void run() {
				int count = retryCount;
				while (--count >= 0) {
					boolean isSuccess = getNotificationsPost();
					if (isSuccess) {
						break;
					} else {
						try {
							Thread.sleep(1000 * 5); // 重试间隔5秒钟
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Builds the body from the app list, gzips and encodes it, then POSTs it with version_code
	 * appended to the URL. The "msg_request" stat is recorded before the status check. Only HTTP
	 * 200 with a non-empty body that parses as JSON counts as success, even when "total" is 0. Any
	 * other status, an empty body or any exception returns false, which triggers a retry.
	 */
	private boolean getNotificationsPost(){
		boolean isSuccess = false;
		StringBuilder sb = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		String applist = reloadAppList();
		if (null == applist) {
			return isSuccess;
		}
		JSONObject bodyJson = initBodyJsonObj(applist);
		try{
			baos = new ByteArrayOutputStream();
			GZIPOutputStream bodyGzipOut = new GZIPOutputStream(baos);
			bodyGzipOut.write(bodyJson.toString().getBytes("utf-8"));
			// The gzip stream must be closed before toByteArray so the compressed trailer is in
			// the buffer.
			bodyGzipOut.close();
			byte[] bytes = baos.toByteArray();
			// The encoding is applied to the compressed bytes, not to the JSON text.
			bytes = BusinessUtil.m9Encode(bytes);
			//请求地址
			sb = NetService.buildUrl(NotificationsPushService.this, "/tclient/getnoticelist.html");
			sb.append("&version_code=").append(PackageUtil.getVersionCode(this));
			HttpPost httpPost = new HttpPost(sb.toString());
			ByteArrayEntity entity = new ByteArrayEntity(bytes);
			httpPost.setEntity(entity);
			HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);
			Date now = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String strTime = dateFormat.format(now);
			mApp.addStat(String.format("msg_request`%s`%s`",strTime,mPref.getString("pref_init_version_name", "")));
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = response.getEntity();
				// The response body is read as gzip; a body that is not gzip throws and counts as
				// a failed attempt.
				String result = NetService.readInputStreamAsString(new GZIPInputStream(responseEntity.getContent()));
				if (null == result || "".equals(result)) {
					return isSuccess;
				}
				JSONObject resultObject = new JSONObject(result);
				if (resultObject.has("total")
						&& resultObject.getInt("total") != 0) {
					JSONArray jsArray = resultObject
							.getJSONArray("noticelist");
					for (int i = 0; i < jsArray.length(); i++) {
						int currentMsgId = jsArray.getJSONObject(i).getInt("msgId");
						for(int j = i + 1; j < jsArray.length(); j ++) {
							int nextMsgId = jsArray.getJSONObject(j).getInt("msgId");
							if (currentMsgId > nextMsgId) {
								JSONObject swapObj = jsArray.getJSONObject(j);
								jsArray.put(j, jsArray.getJSONObject(i));
								jsArray.put(i, swapObj);
							}
						}
					}
					addNotificationsByJsArray(jsArray,false,"");
				}
				isSuccess = true;
			}
		
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeCloseable(is);
		}
		return isSuccess;
	}

	/**
	 * Each entry needs "msgId", "typeId", "title", "summary", "displayTime" and "targetLocation".
	 * A missing key throws and abandons the remaining entries, because the try wraps the whole
	 * loop. Every record starts as WAITSHOW and takes its final status from showNotify.
	 */
	public void addNotificationsByJsArray(JSONArray jsonArray,boolean fromGCM,String gcmRegId){
		Date today = new Date();
		long now = today.getTime();
		int status = NOTIFICATIONS_STATUS_WAITSHOW;
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				int code = obj.getInt("msgId");
				int type = obj.getInt("typeId");
				String title = obj.getString("title");
				String content = obj.getString("summary");
				long showTime = obj.getLong("displayTime");
				String url = obj.getString("targetLocation");

				long valid_start = 0;
				long valid_end = 0;
				String show_start = "";
				String show_end = "";
				
				// A validity window is used only when both bounds are present, and then both daily
				// show times are also required.
				if(obj.has("validStartTime") && obj.has("validEndTime")){
					valid_start = obj.getLong("validStartTime");
					valid_end = obj.getLong("validEndTime");
					show_start = obj.getString("showStartTime");
					show_end = obj.getString("showEndTime");
				}
					
				int fromGcmInt = fromGCM ? 1 : 0;
				
				NotificationsInfo notificationsInfo = new NotificationsInfo(code, type, title, content,
						showTime,url, status, valid_start, valid_end, show_start, show_end,fromGcmInt);
				//判断notificationInfo是否存在并插表
				NotificationsInfo notificationsInfoOld = mDao.getNotificationsForShowByCode(code);
				if(notificationsInfoOld != null){
					//判断内容是不是一样
					if(notificationsInfo.title.equals(notificationsInfoOld.title)){
						continue;
					}
					// showNotify may post immediately or set an alarm before the row is written;
					// the status it returns is the one persisted.
					notificationsInfo = showNotify(notificationsInfo,now,today);
					mDao.updateNotificationsStatus(notificationsInfo);
				}else{
					notificationsInfo = showNotify(notificationsInfo,now,today);
					mDao.insertNotifications(notificationsInfo);
					if(!fromGCM){
						mApp.addStat("msg_receive`" + notificationsInfo.code + '`' + notificationsInfo.type + "`");
					}else{
						mApp.addStat("gcm_receive`" + notificationsInfo.code + "`" + notificationsInfo.type + "`" + gcmRegId);
					}
				}
				if(!fromGCM){
					mApp.addStat("msg_receive`" + notificationsInfo.code + '`' + notificationsInfo.type + "`");
				}else{
					mApp.addStat("gcm_receive`" + notificationsInfo.code + "`" + notificationsInfo.type + "`" + gcmRegId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Chooses among three modes: a validity window when valid_start is non-zero, a fixed moment
	 * when show_time is non-zero, and otherwise immediate posting. Both window bounds are
	 * exclusive. Daily show times are parsed as HH:mm:ss on today's date. Example with
	 * 09:00:00–21:00:00: at 07:00 an alarm is set for 09:00 plus a random offset; at 09:04 the
	 * record is posted if 09:04 is past a random point in 09:00–09:10, else that point is
	 * scheduled; at 15:00 it is posted now; at 22:00 the next day's 09:00 plus a random offset is
	 * scheduled, or the record expires if that start is not before valid_end. A parse error or
	 * other exception leaves the status unchanged.
	 */
	private NotificationsInfo showNotify(NotificationsInfo notificationsInfo,long now,Date today){
		try {
			//判断是否有效期
			if(notificationsInfo.valid_start != 0){
				if(now > notificationsInfo.valid_start && now < notificationsInfo.valid_end){
					//判断展示时间
					if(notificationsInfo.show_start.equals("") || notificationsInfo.show_end.equals("")){
						//未设置展示时间，直接展示
						notificationsShowType(notificationsInfo);
						notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
					}else{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
						String nowDateStr = sdf.format(today);
						long nowDate = sdf.parse(nowDateStr).getTime();
						//当天展示时间区间
						long toDayShowStart = sdfServer.parse(sdf.format(today)+ " " + notificationsInfo.show_start).getTime();
						long toDayShowEnd = sdfServer.parse(sdf.format(today)+ " " + notificationsInfo.show_end).getTime();
						// The bound is inclusive, so exactly ten minutes after the start still
						// uses the random branch. A time exactly equal to toDayShowEnd matches no
						// later branch and ends in the final else as expired.
						if(now >= toDayShowStart && now <= toDayShowStart + SHOW_TIME_START_TEN_MIN.intValue()){
							//当前时间位于展示时间段，位于十分钟随机数内
							
							long showTimeRandom = toDayShowStart + getRandom(SHOW_TIME_START_TEN_MIN).intValue();
							if(now > showTimeRandom){
								notificationsShowType(notificationsInfo);
								notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
							}else{
								//启动定时器，时间点：showTimeRandom
								setShowAlarm(NotificationsPushService.this, notificationsInfo.code, showTimeRandom);
								notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
							}
						}else if(now > toDayShowStart + SHOW_TIME_START_TEN_MIN.intValue() && now < toDayShowEnd){
							//当前时间位于展示时间段，位于随机数外
							notificationsShowType(notificationsInfo);
							notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
						}else if(now > toDayShowEnd){
							//当前时间位于展示时间段后，顺延至次日展示
							long oneDayTime = 24 * 60 * 60 * 1000;
							long nextDayShowStart = toDayShowStart + oneDayTime;
							if(nextDayShowStart < notificationsInfo.valid_end){
								Long nextDayShowValid = SHOW_TIME_START_TEN_MIN.longValue();
								// Shrinks the random range so the chosen moment does not pass
								// valid_end. Example: valid_end five minutes after the next start
								// gives an offset of 0–299,999 ms.
								if(nextDayShowStart + SHOW_TIME_START_TEN_MIN.intValue() > notificationsInfo.valid_end){
									nextDayShowValid = notificationsInfo.valid_end - nextDayShowStart; 
								}
								long showTimeRandom = nextDayShowStart + getRandom(nextDayShowValid.intValue()).intValue();
								//启动定时器，时间点：showTimeRandom
								setShowAlarm(NotificationsPushService.this, notificationsInfo.code, showTimeRandom);
								notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
							}else{//过期处理
								notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
							}
						}else if(now < toDayShowStart){
							
							Long toDayShowValid = SHOW_TIME_START_TEN_MIN.longValue();
							// If valid_end is at or before today's start, this range becomes zero
							// or negative. Random.nextInt then throws, the catch swallows it, and
							// the status stays unchanged.
							if(toDayShowStart + SHOW_TIME_START_TEN_MIN.intValue() > notificationsInfo.valid_end){
								toDayShowValid = notificationsInfo.valid_end - toDayShowStart;
							}
							//当前时间位于展示时间段前，0-（制定时间）的随机时间点
							long showTimeRandom = toDayShowStart + getRandom(toDayShowValid.intValue()).intValue();
							//启动定时器，时间点：showTimeRandom
							setShowAlarm(NotificationsPushService.this, notificationsInfo.code, showTimeRandom);
							notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
						}else{//过期处理
							notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
						}
					}
				}else{//过期处理
					notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
				}
			}else if(notificationsInfo.show_time != 0) {
				//只显示规定时间点
				if(now > notificationsInfo.show_time){//过期
					notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
				}else{
					setShowAlarm(NotificationsPushService.this, notificationsInfo.code, notificationsInfo.show_time);
					notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
				}
			}else{
				//直接显示
				notificationsShowType(notificationsInfo);
				notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notificationsInfo;
	}
	
	/**
	 * nextInt(n) yields 0 to n-1 and requires n > 0. Math.abs makes no difference for a bounded
	 * value.
	 */
	private Integer getRandom(Integer intValue){
		Random random = new Random();
		Integer randomValue;
		if(intValue != null){
			randomValue = Math.abs(random.nextInt(intValue));
		}else{
			randomValue = Math.abs(random.nextInt());
		}
		return randomValue;
	}

	/**
	 * Only type 2 is gated. If needCheckNewVersion throws, the notification is suppressed. Every
	 * other type falls through to notifyObject.
	 */
	public void notificationsShowType(NotificationsInfo notificationsInfo){
		switch (notificationsInfo.type) {
		case NOTIFICATIONS_SHOW_TYPE_2:
			try {
				//仅在需要检查新版本时显示
				boolean needShow = mApp.needCheckNewVersion(this, mPref);
				if(!needShow){
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		}
		//通知栏显示
		notifyObject(notificationsInfo);
	}

	public void notifyObject(NotificationsInfo notificationsInfo){
		if(!mReceiveNotifications || notificationsInfo == null) {
			return;
		}
		// Derived from the record code, so each record gets its own PendingIntent request code and
		// MIME type.
		int id = 1008611 + notificationsInfo.code;
		Intent paddingIntent = new Intent(this,
				MainActivity.class);
		if(notificationsInfo.url != null && notificationsInfo.url.length() > 0) {
			if(notificationsInfo.url.startsWith("http://")){
				Bundle breadcrumb = new Bundle();
				String sourceName = "msg";
				if(notificationsInfo.fromGcm == 1){
					sourceName = "gcm";
				}
				breadcrumb.putString("from_primary",
						sourceName);
				breadcrumb.putString("from_secondary",
						String.valueOf(notificationsInfo.code));
				paddingIntent = new Intent(this,
						WebViewActivity.class);
				paddingIntent.putExtra("url",
						notificationsInfo.url);
				paddingIntent.putExtra(
						"breadcrumb",
						breadcrumb);
			}else if(notificationsInfo.url.startsWith("9game://")){
				if(notificationsInfo.url.contains("gameId")){
					int pos = notificationsInfo.url.lastIndexOf("=")+1;
					String gameId = notificationsInfo.url.substring(pos,notificationsInfo.url.length());
					HashMap<String,String> statisticsMap = new HashMap<String,String>();
					String sourceName = "msg";
					if(notificationsInfo.fromGcm == 1){
						sourceName = "gcm";
					}
					statisticsMap.put("primary", sourceName);
					statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
					paddingIntent = Util.creatAppDetailIntent(NotificationsPushService.this,Integer.parseInt(gameId),statisticsMap);
				}else if(notificationsInfo.url.contains("featureId")){
					int pos = notificationsInfo.url.lastIndexOf("=") + 1;
					String featureId = notificationsInfo.url.substring(pos, notificationsInfo.url.length());
					HashMap<String,String> statisticsMap = new HashMap<String,String>();
					String sourceName = "msg";
					if(notificationsInfo.fromGcm == 1){
						sourceName = "gcm";
					}
					statisticsMap.put("primary", sourceName);
					statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
					paddingIntent = Util.createFeaturedDetailIntent(NotificationsPushService.this,featureId,statisticsMap);
				}
			}
		}
		paddingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		paddingIntent.putExtra("from_gcm", notificationsInfo.fromGcm);
		paddingIntent.putExtra("from_push_service", true);
		paddingIntent.putExtra("request", "notifictions_jump_to_page");
		paddingIntent.putExtra(NOTIFICATIONS_TARGETLOCATION, notificationsInfo.url);
		paddingIntent.putExtra(NOTIFICATIONS_TYPE, notificationsInfo.type);
		paddingIntent.putExtra(NOTIFICATIONS_ID, notificationsInfo.code);
		// Intents that differ only in extras count as equal for PendingIntent lookup. A distinct
		// type per code keeps FLAG_UPDATE_CURRENT from overwriting another record's extras.
		paddingIntent.setType("NotificationsIn" + id);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the target activity's declared parent activities, so Back from the opened screen
		// returns through the app instead of leaving it.
		stackBuilder.addNextIntentWithParentStack(paddingIntent);
		PendingIntent contentIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence tickerText = notificationsInfo.title;
		long when = System.currentTimeMillis();
		Notification notif = new Notification(R.drawable.notification_icon, tickerText, when);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_push_notification);
		contentView.setTextViewText(R.id.tvNotifTitle, tickerText);
		contentView.setTextViewText(R.id.tvNotifText, notificationsInfo.content);
		contentView.setTextViewText(R.id.tvNotifTime, Util.formatTimeAmPm(new Date()));
		notif.contentView = contentView;
		notif.contentIntent = contentIntent;
		// The notification is removed from the tray when tapped.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		if (notificationsInfo.type != NOTIFICATIONS_SHOW_TYPE_1) {
			int notifyId = notifyIdList.get(0);
			mNotifManager.notify(notifyId, notif);
			notifyIdList.remove(0);
			notifyIdList.add(notifyId);
		}else{
			int notifyId = 1008613;
			mNotifManager.notify(notifyId, notif);
		}
		// Records the display by code in the database, whichever path led here.
		mDao.updateNotificationsStatus(notificationsInfo.code,NOTIFICATIONS_STATUS_SHOWED);
		
		String action ;
		if(notificationsInfo.fromGcm == 1){
			action = "gcm_display";
		}else{
			action = "msg_display";
		}
		mApp.addStat(action,String.valueOf(notificationsInfo.code),String.valueOf(notificationsInfo.type),"");
	}
	
	/**
	 * Sets a one-shot RTC_WAKEUP alarm at wall-clock showTime. Request code and flags are 0, so
	 * the per-code type is what separates records: a new alarm for the same code replaces the
	 * pending one, while different codes coexist.
	 */
	public void setShowAlarm(Context context, int notificationCode,long showTime) {
		Intent intent = new Intent(context,NotificationsBroadcast.class);
		intent.setAction(NOTIFICATION_TO_SHOW_TYPE);
		intent.setClass(context,NotificationsBroadcast.class);
		intent.setType("NotificationsIn" + notificationCode);
		intent.putExtra("notifictionsCode", notificationCode);
		intent.putExtra("notifictionsTime", showTime);
		intent.putExtra("request", "notifictions_jump_to_page");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, showTime, sender);
	}
	
	/**
	 * Returns the stored client start-up time, or the current time when none has been saved
	 * (stored value 0).
	 */
	public long getStartupLastTime(){
		SharedPreferences sp = getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
		long lastTime = sp.getLong("pre_key_client_start_up_last_time", 0);
		if(lastTime == 0){
			lastTime = new Date().getTime();
		}
		return lastTime;
	}
	
	/**
	 * Serializes the installed-package list as JSON text for the poll body.
	 */
	public String reloadAppList(){
		PackageUtil packageUtil = new PackageUtil();
		JSONObject appList = packageUtil.getPackageList(NotificationsPushService.this);
		return appList.toString();
	}
	
	/**
	 * All waiting records are judged against one shared "now". The status each showNotify call
	 * returns is not written back here; a post is recorded only by notifyObject's own DAO update.
	 */
	public void getWaitShowNotificationsToShow(){
		List<NotificationsInfo> list = mDao.getNotificationsForShow(NOTIFICATIONS_STATUS_WAITSHOW, null);
		if(list != null && list.size() > 0){
			Date today = new Date();
			long now = today.getTime();
			for(NotificationsInfo info : list){
				showNotify(info, now, today);
			}
		}
	}

	/**
	 * Uses "setting_notifications_time", falling back to the resource default. The first trigger
	 * is the current elapsedRealtime, so the first poll fires right away. Elapsed-realtime alarms
	 * are unaffected by wall-clock changes.
	 */
	public void startAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long firstime = SystemClock.elapsedRealtime();
		SharedPreferences sp = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
		int interval = sp.getInt("setting_notifications_time",
				context.getResources().getInteger(R.integer.notifications_interval));
		alarmPi = getPendingIntent(context);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, interval, alarmPi);
		LogUtils.d("startAlarm interval == " + interval);
	}

	public void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A new service instance has a null field; an equal intent yields a matching
		// PendingIntent, so cancel still finds the registered alarm.
		alarmPi = alarmPi == null ? getPendingIntent(context) :alarmPi;
		am.cancel(alarmPi);
		LogUtils.d("cancelAlarm");
	}

	/**
	 * Action, target class and data URI together define this alarm's identity, so both startAlarm
	 * and cancelAlarm always refer to the same alarm.
	 */
	public PendingIntent getPendingIntent(Context context){
		Intent intent = new Intent(context,NotificationsBroadcast.class);
		intent.setAction(NotificationsPushService.NOTIFICATION_PUSH_TYPE);
		intent.setClass(context,NotificationsBroadcast.class);
		intent.setData(Uri.parse(NotificationsPushService.ALARMMANAGER_PUSH_DATA));
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
}
