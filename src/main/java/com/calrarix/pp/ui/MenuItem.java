/*
 * Draws one menu entry with an on icon and an off icon, a label, and two badge styles: a number
 * badge and a dot. Selecting the entry swaps the icon and the label colour, and the state is
 * recorded in a flag. The type is an integer set by the caller and defaults to 0. The badge
 * setters keep at most one of the two badge layouts visible.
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

public class MenuItem extends LinearLayout { 
	
	private int menuType;
	private ImageView imgIcon;
	private TextView txtText; 
	private LinearLayout layoutBadge;
	private TextView txtBadge; // 数字未读取
	private LinearLayout layoutBadgeDot;
	private ImageView imgBadgeDot; // 红点未读取
	private boolean selected; 
	private int mResOn;
	private int mResOff;
	private String mText; 
	
	// 用于Java硬编码创建MenuItem
	public MenuItem(Context context) {
		super(context);
	}
	
	// 用于Layout xml布局中引用创建MenuItem
	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs); 

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		inflater.inflate(R.layout.ui_menu_item, this);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MenuItem);
		this.mResOn = ta.getResourceId(R.styleable.MenuItem_icon_on, 0); 
		this.mResOff = ta.getResourceId(R.styleable.MenuItem_icon_off, 0); 
		this.mText = ta.getString(R.styleable.MenuItem_text); 
		ta.recycle(); 
 
		imgIcon = (ImageView) this.findViewById(R.id.imgIcon);
		txtText = (TextView) this.findViewById(R.id.txtText);
		txtText.setText(mText);
		layoutBadge = (LinearLayout) this.findViewById(R.id.layoutBadge);
		txtBadge = (TextView) this.findViewById(R.id.txtBadge);
		layoutBadgeDot = (LinearLayout) this.findViewById(R.id.layoutBadgeDot);
		imgBadgeDot = (ImageView) this.findViewById(R.id.imgBadgeDot);

		// Every inflated item starts in the off state, with the icon_off image and the grey label
		// colour.
		setSelect(false);
	}
	
	public void setSelect(boolean bSelect) {
		imgIcon.setImageResource(bSelect ? mResOn : mResOff);
		txtText.setTextColor(bSelect ? 0xff403b36 : 0xff9d9790);
		selected = bSelect;
	}
	
	/**
	 * This overrides View.isSelected and returns the flag kept by setSelect, not the view's own
	 * selected state.
	 */
	public boolean isSelected() {
		return selected;
	}

	public int getType() {
		return menuType;
	}
	
	public void setType(int type) {
		this.menuType = type;
	}
	
	/**
	 * Reads the label view, so it reflects later setText calls rather than the text attribute.
	 */
	public String getText() {
		return txtText.getText().toString();
	}
	
	public void setText(String text) {
		txtText.setText(text);
	}
	
	/**
	 * Shows the number badge and hides the dot. A value of 5 shows as 5, and 0 still shows 0
	 * instead of hiding the badge.
	 */
	public void setBadge(int badge) {
		txtBadge.setText(String.valueOf(badge));
		layoutBadge.setVisibility(View.VISIBLE);
		layoutBadgeDot.setVisibility(View.GONE);
	}
	
	public void setBadge(boolean isBadge) { 
		// True shows the dot and hides the number layout without clearing its text. False clears
		// both badges through clearBadge.
		if (isBadge) {
			layoutBadgeDot.setVisibility(View.VISIBLE);
			layoutBadge.setVisibility(View.GONE);
		} else {
			clearBadge();
		}
	}
	
	public void clearBadge() { 
		txtBadge.setText("");
		layoutBadge.setVisibility(View.GONE);
		layoutBadgeDot.setVisibility(View.GONE);
	} 

}
