/*
 * Compound button showing an icon, a label and a count badge. It takes these from the icon, text
 * and num XML attributes when inflated from a layout, and the setters can change them afterwards.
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

public class FeedButton extends LinearLayout {

	protected ImageView mIcon;
	protected TextView mLabel;
	protected TextView mNum;

	/**
	 * This constructor inflates no layout, so the child views exist only when the two-argument
	 * constructor runs.
	 */
	public FeedButton(Context context) {
		super(context);

	}

	public FeedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_feed_button, this);

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.FeedButton);

		// Missing attributes give icon 0, a null label and num 0, which hides the badge.
		int icon = arr.getResourceId(R.styleable.FeedButton_icon, 0);
		String text = arr.getString(R.styleable.FeedButton_text);
		int num = arr.getInt(R.styleable.FeedButton_num, 0);
		arr.recycle();

		mIcon = (ImageView) findViewById(R.id.imgIcon);
		this.setIcon(icon);

		mLabel = (TextView) findViewById(R.id.txtLabel);
		this.setText(text);

		mNum = (TextView) findViewById(R.id.txtNum);
		this.setNum(num);

	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}

	public void setText(String text) {
		mLabel.setText(text);
	}

	public void setNum(int num) {
		mNum.setText(String.valueOf(num));
		// A zero or negative count hides the badge and removes it from the layout.
		if (num > 0) {
			mNum.setVisibility(View.VISIBLE);
		} else {
			mNum.setVisibility(View.GONE);
		}
	}

}
