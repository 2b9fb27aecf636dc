/*
 * Lays out a centred horizontal row of oval dots from styled attributes; setSize rebuilds the dots
 * and then reapplies the stored position, so the highlight survives a rebuild, while setPosition
 * only recolours the existing dots.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.calrarix.pp.R;

/**
 * 页面指示圆点：size 个点，第 position 个用 selected_color，其余用 color；spec 是圆点直径，也是间距。
 */
public class DotSelector extends LinearLayout {

	private int mSize;
	private int mPosition;
	private int mSpec;
	private int mColor;
	private int mSelectedColor;

	public DotSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DotSelector);
		int size = ta.getInt(R.styleable.DotSelector_size, 0);
		mPosition = ta.getInt(R.styleable.DotSelector_position, 0);
		// Default is 6 dp converted to pixels, e.g. 12 px at density 2.
		mSpec = ta.getDimensionPixelSize(R.styleable.DotSelector_spec, (int) (6 * getResources().getDisplayMetrics().density));
		mColor = ta.getColor(R.styleable.DotSelector_color, 0xffcccccc);
		mSelectedColor = ta.getColor(R.styleable.DotSelector_selected_color, 0xff666666);
		ta.recycle();

		// Applied last because setSize sizes the dots with mSpec and its setPosition call colours
		// them with mColor and mSelectedColor, so all three must already be read.
		setSize(size);
	}

	/**
	 * 圆点个数
	 */
	public void setSize(int size) {
		mSize = size;
		removeAllViews();
		for (int i = 0; i < mSize; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			View view = new View(getContext());
			view.setBackgroundDrawable(dot);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mSpec, mSpec);
			// Half the spec on each side puts neighbouring dots one full spec apart, e.g. spec 12
			// gives 6 + 6 = 12 px between dots.
			lp.leftMargin = mSpec / 2;
			lp.rightMargin = mSpec / 2;
			addView(view, lp);
		}
		setPosition(mPosition);
	}

	/**
	 * 选中第 position 个圆点
	 */
	public void setPosition(int position) {
		mPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			// The cast holds only while every child was added by setSize; there is no range check,
			// so a position outside 0..size-1 leaves every dot unselected.
			GradientDrawable dot = (GradientDrawable) getChildAt(i).getBackground();
			dot.setColor(i == position ? mSelectedColor : mColor);
		}
	}

}
