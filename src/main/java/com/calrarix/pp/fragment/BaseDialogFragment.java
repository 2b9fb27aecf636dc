/*
 * Base dialog that gives subclasses the app, controller and Volley queue as fields, taken from the
 * App singleton when the fragment object is built. It shows itself with its simple class name as
 * the fragment tag.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;

/**
 * 对话框基类：先 setContext 指定宿主 Activity，再 open() 显示
 */
public class BaseDialogFragment extends DialogFragment {

	protected App app = App.getInstance();
	protected MainController ctrl = app.getCtrl();
	protected RequestQueue vq = app.getVq();

	/**
	 * Simple name of the runtime subclass, so each dialog type gets its own tag in the
	 * FragmentManager.
	 */
	protected String tag = getClass().getSimpleName();

	private Activity context;

	public void setContext(Activity context) {
		this.context = context;
	}

	// 重建后没有 setContext，则用所附着的 Activity
	@Override
	public Context getContext() {
		return context != null ? context : getActivity();
	}

	public void open() {
		show(context.getFragmentManager(), tag);
	}
}
