/*
 * Runs GCM registration off the main thread: it picks a sender id, saved or fetched from the
 * server, starts registration with GCMRegistrar, and reports the registration id it reads back to
 * the server. A non-empty first parameter switches to replacement mode. There the saved sender id
 * joins the comma-joined list of rejected ids, the server is asked for a new one, and the new one
 * is saved and registered. Otherwise the saved ids are used, and a sender id is fetched first if
 * none is saved. All state lives in the "BrivoViaClient" preferences, and onPostExecute only
 * raises the application's GCM init flag.
 */
package com.brivovia.gamecenter.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.util.LogUtils;

public class RegistrationTask extends AsyncTask<String, Void, String> {
	private Context context;
	private SharedPreferences mPrefs;
	/**
	 * Registration id read back from GCMRegistrar in the normal path, and also checked in
	 * onPostExecute.
	 */
	private String gcmRegId;
	/**
	 * Sender id used for this run, read from preferences or taken from a server reply.
	 */
	private String gcmSendId;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public RegistrationTask(Context context) {
		this.context = context;
		mPrefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
	}

	@Override
	protected String doInBackground(String... params) {
		String msg = "";
		//是否保存过上报成功的regId
		String localRegId = null;
		//保存本地的当前sendId
		String localSendId = null;
		try {	
			
			// 检查设备是否支持GCM
			GCMRegistrar.checkDevice(context);
			// 检查AndroidManifest.xml是否正确设置了GCM
			GCMRegistrar.checkManifest(context);
			
			Api mApi = new Api(context,
					BrivoViaApplication.getInstance().getCustomUA());
			if (mApi == null) {
				throw new Exception(
						"Get Network Connection occur error!");
			}
			//本地保存的无效sendId列表
			String localInvaildSendIds = null;
			//进入遍历领取新sendId模式
			if (params.length > 0 && !TextUtils.isEmpty(params[0])) {
				//被打回之前的send
				localSendId = mPrefs.getString("pref_key_gcm_send_id",
						null);
				//拿到本地保存的所有无效sendId
				localInvaildSendIds = mPrefs.getString(
						"pref_key_gcm_invaild_send_id", null);
				// The rejected id joins the list: a saved list "a" with saved id "b" gives "a,b",
				// and an empty list gives just "b".
				if (!TextUtils.isEmpty(localSendId)) {
					//组装新的unvaild
						if (TextUtils.isEmpty(localInvaildSendIds)) {
							localInvaildSendIds = localSendId;
						}else {
							localInvaildSendIds = localInvaildSendIds + "," + localSendId;
						}
				}
				//被打回send要重新获取一个新的send
				String sendIdsReply = mApi.getGCMSendIds(localInvaildSendIds);
				// The reply is comma-separated and only its first entry is used, so a reply "x,y"
				// makes "x" the new sender id.
				if (!TextUtils.isEmpty(sendIdsReply)) {
					String[] sendIds = sendIdsReply
							.split("\\,");
					if (sendIds != null && sendIds.length > 0) {
						//保证sendId一致性处理
						localSendId = sendIds[0];
						try{
							gcmSendId = localSendId;
							// The new id and the grown rejected list are committed before
							// register, so the next replacement run appends this id in turn.
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("pref_key_gcm_send_id",
									gcmSendId);
							editor.putString("pref_key_gcm_invaild_send_id",
									localInvaildSendIds);
							editor.commit();
							GCMRegistrar.register(context, localSendId);
						}catch(Exception e){
							// Failures here are only printed, so the task still returns
							// "Registering...".
							e.printStackTrace();
						}catch(OutOfMemoryError error){
							error.printStackTrace();
						}
						//重新注册了regId
					}
					// Returns right after starting registration, so no registration id is read or
					// reported in this mode.
					return "Registering...";
				}else{
					//领取sendId返回数据空
					SharedPreferences.Editor editor = mPrefs.edit();
					// An empty reply clears the saved sender id, so the next normal run takes the
					// fetch branch again.
					editor.putString("pref_key_gcm_send_id","");
					editor.commit();
					return "Have no GCM send id.";
				}
				
			}else {
				//正常注册或者reset  reg id
				if (mPrefs != null) {
					//这两个都是正常上报过得regId
					localRegId = mPrefs.getString("pref_key_gcm_id",
							null);
					localSendId = mPrefs.getString("pref_key_gcm_send_id",
							null);
				}
				gcmSendId = localSendId;
				if (TextUtils.isEmpty(gcmSendId)) {
					//本地没有sendId时先领取一个再注册
					String sendIdsReply = mApi.getGCMSendIds(localInvaildSendIds);
					if (!TextUtils.isEmpty(sendIdsReply)) {
						String[] sendIds = sendIdsReply
								.split("\\,");
						if (sendIds != null && sendIds.length > 0) {
							//保证sendId一致性处理
							localSendId = sendIds[0];
							SharedPreferences.Editor editor = mPrefs.edit();
							editor.putString("pref_key_gcm_send_id",
									localSendId);
							editor.commit();
							GCMRegistrar.register(context, localSendId);
						}
					}else{
						//领取sendId返回数据空
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("pref_key_gcm_send_id","");
						editor.commit();
						return "Have no GCM send id.";
					}
					// As in replacement mode, returns once registration is started and reports
					// nothing yet.
					return "Registering...";
				}
				gcmRegId = GCMRegistrar.getRegistrationId(context);
				if (TextUtils.isEmpty(gcmRegId)) {
					
					// The id is read back only when isRegistered reports true, otherwise gcmRegId
					// stays empty and the message below says so.
					GCMRegistrar.register(context, gcmSendId);

					if (GCMRegistrar.isRegistered(context)) {
						gcmRegId = GCMRegistrar.getRegistrationId(context);
						LogUtils.i("new device:" + GCMRegistrar.isRegistered(context)
								+ GCMRegistrar.getRegistrationId(context));
					}
				} else {
					// Device is already registered on GCM
					GCMRegistrar.setRegisteredOnServer(context, true);
					LogUtils.i("Already registered");
				}
				if (TextUtils.isEmpty(gcmRegId)) {
					msg = "Unable register Gcm.";
				} else {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("pref_key_gcm_id", gcmRegId);
					editor.putString("pref_key_gcm_send_id", gcmSendId);
					editor.putString("pref_key_has_gcm", "1");
					editor.commit();
					// No id saved before means a first report, sent with the string "null" as the
					// old id. A different id (ignoring case) sends an update with the old and new
					// ids. An equal id sends nothing and leaves msg empty.
					if (localRegId == null) {
						mApi.registerGCM(gcmRegId, gcmSendId, "null");
						msg = "Successfully Registered for GCM";
					} else if (!localRegId
							.equalsIgnoreCase(gcmRegId)) {
						BrivoViaApplication.getInstance().addStat("gcm_update_register```" + gcmRegId);
						mApi.updateRegisterGCM(gcmRegId, localRegId, localSendId, gcmSendId);
						msg = "Successfully Update Registered for GCM";
					}
					LogUtils.i("registering device (regId = " + gcmRegId + ")");
				}

			}
		} catch (UnsupportedOperationException ex) {
			ex.printStackTrace();
			msg = "Error while check GCM device.";
		}catch (OutOfMemoryError e){
			msg = "Error while Out of memory.";
		} catch (Exception e) {
			msg = "Error while registering for GCM.";
		}
		// The early returns above skip this log.
		LogUtils.d(msg);
		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		// Set whether registration succeeded, failed or only started.
		BrivoViaApplication.getInstance().isGCMInited = true;
		if (!TextUtils.isEmpty(gcmRegId)) {
		}
	}
}
