/*
 * Each location the client delivers is stored on the App's MainController before that controller
 * is asked to report it.
 */
package com.calrarix.pp.listener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;

/**
 * 百度定位回调：保存位置并上报服务器。
 */
public class BaiduLocationListener implements BDLocationListener {

	@Override
	public void onReceiveLocation(BDLocation location) {
		MainController ctrl = App.getInstance().getCtrl();
		ctrl.setLocation(location);
		ctrl.reportLocation();
	}

}
