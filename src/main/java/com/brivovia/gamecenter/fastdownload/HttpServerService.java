/*
 * A started service that cannot be bound, which creates and starts a WebSocketService when it is
 * created and asks to be started again whenever it is destroyed.
 */
package com.brivovia.gamecenter.fastdownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class HttpServerService extends Service {
	public static void start(Context context) {
		Intent intent = new Intent(context, HttpServerService.class);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			WebSocketService server = new WebSocketService();
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends a fresh start request on every destroy, so stopping the service brings it back.
		start(this);
	}
}
