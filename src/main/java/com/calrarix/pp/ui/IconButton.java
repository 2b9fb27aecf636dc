/*
 * Builds an icon-plus-label button from the styleable attributes icon, text and show_border. It
 * inflates its layout and applies each attribute through the public setters, so code and XML share
 * one path. The views are protected so subclasses can reach them.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;

public class IconButton extends LinearLayout { 
	

	protected LinearLayout mWrap;
	protected ImageView mIcon;
	protected TextView mLabel;
	
	// 用于Java硬编码创建IconButton
	public IconButton(Context context) {
		super(context);
	}
	
	// 用于Layout xml布局中引用创建IconButton
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs); 

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		inflater.inflate(R.layout.ui_icon_button, this);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
		// A missing icon gives resource id 0.
		int resId = ta.getResourceId(R.styleable.IconButton_icon, 0);
		String text = ta.getString(R.styleable.IconButton_text);
		boolean showBorder = ta.getBoolean(R.styleable.IconButton_show_border, true);
		ta.recycle();

		// The views are found before the setters run, because each setter dereferences its view.
		mWrap = (LinearLayout) findViewById(R.id.layoutWrap);
		
		mIcon = (ImageView) findViewById(R.id.imgIcon);
		setIcon(resId);
		
		mLabel = (TextView) findViewById(R.id.txtLabel);
		setText(text); 
		
		setBorder(showBorder); 
	} 
	
	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}
	
	public void setText(String text) {
		mLabel.setText(text);
	} 
	
	/**
	 * Only the false case does anything: it shrinks the wrapper to wrap its content and drops its
	 * background. Passing true leaves the current state untouched, so a border that was removed is
	 * not put back.
	 */
	public void setBorder(boolean showBorder){ 
		if (!showBorder) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mWrap.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			mWrap.setLayoutParams(lp);
			mWrap.setBackgroundDrawable(null);
		}
	}

}
