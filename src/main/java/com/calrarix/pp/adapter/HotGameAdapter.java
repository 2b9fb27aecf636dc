/*
 * Same binding as GameAdapter; only the row layout id given by the caller differs.
 */
package com.calrarix.pp.adapter;

import android.content.Context;

import com.calrarix.pp.bean.Game;

import java.util.List;

/**
 * 热门游戏格子：和游戏列表一样显示图标和名称，行布局不同。
 */
public class HotGameAdapter extends GameAdapter {

	public HotGameAdapter(Context context, int textViewResourceId,
			List<Game> objects) {
		super(context, textViewResourceId, objects);
	}

}
