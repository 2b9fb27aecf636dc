/*
 * Only onPageSelected does work, passing the new page index straight to DotSelector.setPosition;
 * the scroll and state callbacks are empty, so the dot never moves during a drag.
 */
package com.calrarix.pp.listener;

import android.support.v4.view.ViewPager;

import com.calrarix.pp.ui.DotSelector;

/**
 * 翻页时让 DotSelector 选中当前页。
 */
public class DotSelectorListener implements ViewPager.OnPageChangeListener {

	private DotSelector dotSelector;

	public DotSelectorListener(DotSelector dotSelector) {
		this.dotSelector = dotSelector;
	}

	@Override
	public void onPageSelected(int position) {
		dotSelector.setPosition(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
