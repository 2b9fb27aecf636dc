/*
 * onCreate posts beat at once, and beat sends an explicit broadcast to HeartbeatReceiver and
 * reposts itself every INTERVAL, one minute, on a Handler made on the main thread. onDestroy
 * removes the pending beat to end the loop, and onBind returns null, so the service is started,
 * never bound.
 */
package com.calrarix.pp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.calrarix.pp.receiver.HeartbeatReceiver;

/**
 * 运行期间定时广播给 HeartbeatReceiver（验证 token、发心跳）；MainActivity 在 onStart/onStop 启停
 */
public class HeartbeatService extends Service {

	private static final long INTERVAL = 60 * 1000;

	private Handler handler = new Handler();

	private Runnable beat = new Runnable() {
		@Override
		public void run() {
			sendBroadcast(new Intent(HeartbeatService.this, HeartbeatReceiver.class));
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler.post(beat);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(beat);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
