// Stand-in for the capricorn ArcMenu library (com.capricorn): a "+" button that shows its items in a row
// above it and hides them again; a tapped item runs its listener and closes the menu.
package com.capricorn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ArcMenu extends RelativeLayout {
	public interface OnPlusClickListener {
		/** isExpanded: the state before this click */
		void onPlusClick(boolean isExpanded);
	}

	private final LinearLayout items;
	private final TextView plus;
	private OnPlusClickListener onPlusClickListener;

	/**
	 * The capricorn library fans its items out along an arc with animation; this stub only shows
	 * or hides them as a straight row, with no animation.
	 */
	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		items = new LinearLayout(context);
		items.setId(generateViewId());
		items.setVisibility(GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_HORIZONTAL);
		addView(items, lp);

		int size = (int) (48 * getResources().getDisplayMetrics().density);
		plus = new TextView(context);
		plus.setText("+");
		plus.setTextSize(28);
		plus.setTextColor(Color.WHITE);
		plus.setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(Color.rgb(0xff, 0x88, 0x00));
		plus.setBackground(bg);
		lp = new LayoutParams(size, size);
		lp.addRule(CENTER_HORIZONTAL);
		lp.addRule(BELOW, items.getId());
		addView(plus, lp);
		plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isExpanded = items.getVisibility() == VISIBLE;
				items.setVisibility(isExpanded ? GONE : VISIBLE);
				if (onPlusClickListener != null) {
					onPlusClickListener.onPlusClick(isExpanded);
				}
			}
		});
	}

	public void addItem(View item, final OnClickListener listener) {
		items.addView(item);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				items.setVisibility(GONE);
			}
		});
	}

	public void setOnPlusClickListener(OnPlusClickListener listener) {
		onPlusClickListener = listener;
	}

	public void performClickPlus() {
		plus.performClick();
	}
}
