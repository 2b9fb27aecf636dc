/*
 * Adds a row of three star images to the content container inherited from InfoItem, and setStar
 * lights the first n of them.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrarix.pp.R;

public class StarInfoItem extends InfoItem { 

	public StarInfoItem(Context context) {
		super(context);
	}

	public StarInfoItem(Context context, AttributeSet attrs) {
		super(context, attrs);  
		
		for (int i = 0; i < 3; i++) {
			ImageView imgStar = new ImageView(context);
			imgStar.setImageResource(R.drawable.icon_star_on);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 15;
			mContent.addView(imgStar, lp);
		}
	}
	
	/**
	 * Child i is on when star > i. Example: star 2 lights children 0 and 1 and turns child 2 off,
	 * and any value of 0 or less turns all of them off. The cast assumes every child is an
	 * ImageView.
	 */
	public void setStar(int star) { 
		for (int i = 0; i < mContent.getChildCount(); i++) {
			ImageView imgStar = (ImageView) mContent.getChildAt(i);
			if (star > i) {
				imgStar.setImageResource(R.drawable.icon_star_on);
			} else {
				imgStar.setImageResource(R.drawable.icon_star_off);
			}
		}
	}

}
