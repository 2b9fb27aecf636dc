/*
 * Builds a title bar with a title and three optional controls: back, action and nav. The controls
 * are configured from styleable attributes at inflation and can be changed later through setters.
 * Clicks go to listener fields that are read at click time, so listeners can be set after
 * construction. When no listener is set, back finishes the hosting Activity.
 */
package com.calrarix.pp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrarix.pp.R;

public class TitleBar extends RelativeLayout {

	public interface OnBackClickListener {
		public void onBackClick();
	}

	public interface OnActionClickListener {
		public void onActionClick(View view);
	}

	public interface OnNavClickListener {
		public void onNavClick(View view);
	}

	private TextView txtTitle;
	private Button btnBack;
	private LinearLayout layoutAction;
	private TextView txtAction;
	private ImageView imgAction;
	private LinearLayout layoutNav;
	private TextView txtNav;
	private ImageView imgNav;

	/**
	 * All three listeners start as null, and a null action or nav listener makes that click do
	 * nothing.
	 */
	private OnBackClickListener listenerBack = null;
	private OnActionClickListener listenerAction = null;
	private OnNavClickListener listenerNav = null;

	// 用于Java硬编码创建TitleBar
	public TitleBar(Context context) {
		super(context);
	}

	// 用于Layout xml布局中引用创建TitleBar
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_title_bar, this);

		txtTitle = (TextView) this.findViewById(R.id.txtTitle);
		btnBack = (Button) this.findViewById(R.id.btnBack);
		layoutAction = (LinearLayout) this.findViewById(R.id.layoutAction);
		txtAction = (TextView) this.findViewById(R.id.txtAction);
		imgAction = (ImageView) this.findViewById(R.id.imgAction);
		layoutNav = (LinearLayout) this.findViewById(R.id.layoutNav);
		txtNav = (TextView) this.findViewById(R.id.txtNav);
		imgNav = (ImageView) this.findViewById(R.id.imgNav);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.TitleBar);
		// Icons default to resource id 0.
		String title = ta.getString(R.styleable.TitleBar_title);
		// 返回按钮
		boolean showBack = ta.getBoolean(R.styleable.TitleBar_show_back, false);
		String backText = ta.getString(R.styleable.TitleBar_back_text);
		// 动作按钮
		boolean showAction = ta.getBoolean(R.styleable.TitleBar_show_action, false);
		String actionText = ta.getString(R.styleable.TitleBar_action_text);
		int actionIcon = ta.getResourceId(R.styleable.TitleBar_action_icon, 0);
		// 导航
		boolean showNav = ta.getBoolean(R.styleable.TitleBar_show_nav, false);
		String navText = ta.getString(R.styleable.TitleBar_nav_text);
		int navIcon = ta.getResourceId(R.styleable.TitleBar_nav_icon, 0);
		ta.recycle();

		setTitle(title);

		// back
		setBackVisible(showBack);
		// The back click handler is attached only when show_back is true at inflation, so calling
		// setBackVisible(true) later shows a button with no handler.
		if (showBack) {
			if (backText != null) {
				setBackText(backText);
			}
			// The context is copied to a final local so the anonymous listener can use it. When
			// that context is not an Activity and no listener is set, a back click does nothing.
			final Context backContext = context;
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listenerBack != null) {
						listenerBack.onBackClick();
					} else {
						if (backContext instanceof Activity) {
							((Activity) backContext).finish();
						}
					}
				}
			});
		}

		// action
		setActionVisible(showAction);
		setActionText(actionText);
		setActionIcon(actionIcon);
		// Unlike back and nav, the action handler is attached even when the action is hidden, so
		// showing it later with setActionVisible gives a working click.
		layoutAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenerAction != null) {
					listenerAction.onActionClick(layoutAction);
				}
			}
		});

		// nav
		setNavVisible(showNav);
		// Nav text and icon are applied only when present, and the click handler only when
		// show_nav is true. A later setNavVisible(true) therefore shows a nav area that does not
		// respond to clicks.
		if (showNav) {
			if (navText != null) {
				setNavText(navText);
			}
			if (navIcon != 0) {
				setNavIcon(navIcon);
			}
			layoutNav.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listenerNav != null) {
						listenerNav.onNavClick(layoutNav);
					}
				}
			});
		}
	}

	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	public void setBackVisible(boolean bShow) {
		if (bShow) {
			btnBack.setVisibility(View.VISIBLE);
		} else {
			btnBack.setVisibility(View.GONE);
		}
	}

	public void setBackText(String backText) {
		btnBack.setText(backText);
	}

	public void setOnBackClickListener(OnBackClickListener listener) {
		listenerBack = listener;
	}

	public void setActionVisible(boolean bShow) {
		if (bShow) {
			layoutAction.setVisibility(View.VISIBLE);
		} else {
			layoutAction.setVisibility(View.GONE);
		}
	}

	public void setActionText(String text) {
		// Null becomes an empty string, so a missing action_text attribute clears the label.
		String s = text == null ? "" : text;
		txtAction.setText(s);
	}

	public void setActionIcon(int resId) {
		// Resource id 0 means no icon, and the image is cleared with a null bitmap instead of
		// loading a resource.
		if (resId != 0) {
			imgAction.setImageResource(resId);
		} else {
			imgAction.setImageBitmap(null);
		}
	}

	public void setOnActionClickListener(OnActionClickListener listener) {
		listenerAction = listener;
	}

	public void setNavVisible(boolean bShow) {
		if (bShow) {
			layoutNav.setVisibility(View.VISIBLE);
		} else {
			layoutNav.setVisibility(View.GONE);
		}
	}

	public void setNavText(String text) {
		txtNav.setText(text);
	}

	/**
	 * Unlike setActionIcon, this passes the id through unchecked, and the constructor skips the
	 * call when nav_icon is absent.
	 */
	public void setNavIcon(int resId) {
		imgNav.setImageResource(resId);
	}

	public void setOnNavClickListener(OnNavClickListener listener) {
		listenerNav = listener;
	}

}
