/*
 * Base screen for the app's activities: on creation it fixes portrait orientation and a title-less
 * window, takes the shared app, database, request queue and controller instances into protected
 * fields for subclasses, and registers itself with the controller. Resume and pause are reported
 * to the analytics agent, and resume also marks this screen as the controller's current one. It
 * also offers a loading overlay that is added straight to the window manager and guarded by a
 * flag, so repeated showLoading calls add the view only once.
 */
package com.calrarix.pp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

	protected App app;
	protected Db db;
	protected MainController ctrl;
	protected RequestQueue vq;

	protected String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示默认的标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 不切换屏幕方向
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Subclasses call setContentView after super.onCreate, so the title request above still
		// comes before any content is set.
		tag = this.getClass().getSimpleName();
		app = App.getInstance();
		db = Db.getInstance();
		vq = app.getVq();
		ctrl = app.getCtrl();
		// Paired with removeActivity in onDestroy, so the controller's registration spans the
		// activity's whole life.
		ctrl.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so whichever screen resumed last is the current one.
		ctrl.setCurrentActivity(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay lives in the window manager rather than the layout, so it is removed here
		// before the activity goes away.
		if (loading) hideLoading();
		ctrl.removeActivity(this);
	}

	/**
	 * True from a successful showLoading until hideLoading, or reset at once if adding the view
	 * fails.
	 */
	private boolean loading = false;
	/**
	 * Inflated on the first showLoading and reused by later calls.
	 */
	private View loadingView = null;

	/**
	 * 显示进度
	 */
	public void showLoading() {
		if (!loading) {
			loading = true;
			boolean isBlur = false;
			try {
				WindowManager.LayoutParams lp;
				if (isBlur) {
					lp = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
							PixelFormat.TRANSLUCENT);
				} else {
					// Touches and focus pass through the overlay to the screen beneath, and the
					// screen stays on while it is shown.
					lp = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
				}
				WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				if (loadingView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no parent because it is added as its own window.
					loadingView = inflater.inflate(R.layout.ui_loading, null);
				}
				mWindowManager.addView(loadingView, lp);
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing the flag lets a later call try again after a failed add.
				loading = false;
			}
		}
	}

	/**
	 * 隐藏进度
	 */
	public void hideLoading() {
		// The flag is cleared first, so isLoading reports false even if removeView throws.
		loading = false;
		if (loadingView != null) {
			try {
				WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				mWindowManager.removeView(loadingView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isLoading() {
		return loading;
	}
}
