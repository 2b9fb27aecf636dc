/*
 * On each broadcast, fetches the controller from App and runs its token check before its
 * heartbeat.
 */
package com.calrarix.pp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;

public class HeartbeatReceiver extends BroadcastReceiver {
	private App app;
	private MainController ctrl;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Looked up again on every broadcast.
		app=App.getInstance();
		ctrl=app.getCtrl();

		ctrl.checkToken();
		ctrl.heartbeat();
	}
}
