/*
 * A LinearLayout that inflates ui_info_item into itself, applies the icon, text and show_enter
 * attributes, and keeps the child views in protected fields so subclasses can reach them; callers
 * then replace the right-hand content and toggle the badge.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;

/**
 * 信息项：图标、文字、右侧内容区、红点和进入箭头。
 */
public class InfoItem extends LinearLayout {

	protected ImageView mIcon;
	protected TextView mText;
	protected LinearLayout mContent;
	protected ImageView mBadge;
	protected ImageView mEnter;

	// 用于Java硬编码创建InfoItem
	public InfoItem(Context context) {
		// With null attrs every styled attribute falls back to its default: no icon, no text, and
		// the enter arrow shown.
		this(context, null);
	}

	// 用于Layout xml布局中引用创建InfoItem
	public InfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views to this item, which is why
		// the findViewById calls below find them.
		inflater.inflate(R.layout.ui_info_item, this);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InfoItem);
		int icon = ta.getResourceId(R.styleable.InfoItem_icon, 0);
		String text = ta.getString(R.styleable.InfoItem_text);
		boolean showEnter = ta.getBoolean(R.styleable.InfoItem_show_enter, true);
		ta.recycle();

		mIcon = (ImageView) findViewById(R.id.imgIcon);
		mIcon.setImageResource(icon);
		mText = (TextView) findViewById(R.id.txtText);
		mText.setText(text);
		mContent = (LinearLayout) findViewById(R.id.content);
		mBadge = (ImageView) findViewById(R.id.imgBadge);
		mEnter = (ImageView) findViewById(R.id.imgEnter);
		mEnter.setVisibility(showEnter ? View.VISIBLE : View.GONE);
	}

	/**
	 * 替换右侧内容；null 则清空
	 */
	public void setContent(View view) {
		mContent.removeAllViews();
		if (view != null) {
			mContent.addView(view);
		}
	}

	/**
	 * Unlike setContent(View), this overload has no null branch, so view must be non-null.
	 */
	public void setContent(View view, LinearLayout.LayoutParams lp) {
		mContent.removeAllViews();
		mContent.addView(view, lp);
	}

	public void setBadge(boolean isBadge) {
		mBadge.setVisibility(isBadge ? View.VISIBLE : View.GONE);
	}

}
