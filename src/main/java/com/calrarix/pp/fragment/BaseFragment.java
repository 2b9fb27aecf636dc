/*
 * Base for the home page fragments. The app, database, controller and Volley queue come from
 * singletons at construction, and loading indicators are forwarded to the host activity, which
 * must be a BaseActivity for the casts to work.
 */
package com.calrarix.pp.fragment;

import android.app.Fragment;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;

/**
 * 主页各专页的基类，字段与 BaseActivity 相同
 */
public class BaseFragment extends Fragment {

	protected App app = App.getInstance();
	protected Db db = Db.getInstance();
	protected MainController ctrl = app.getCtrl();
	protected RequestQueue vq = app.getVq();

	protected String tag = getClass().getSimpleName();

	@Override
	public Context getContext() {
		return getActivity();
	}

	/**
	 * Unlike hideLoading, this has no null check and needs the fragment to be attached to its
	 * activity.
	 */
	public void showLoading() {
		((BaseActivity) getActivity()).showLoading();
	}

	// 网络回调可能在 Fragment 脱离 Activity 后到达
	public void hideLoading() {
		if (getActivity() != null) {
			((BaseActivity) getActivity()).hideLoading();
		}
	}

	/**
	 * 已创建的专页再次显示时由 MainActivity 调用，子类按需重写
	 */
	public void onActive() {
	}
}
