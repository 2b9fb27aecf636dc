/*
 * Discovery tab linking to search, nearby people, hot groups and games. While its view exists, it
 * listens for the REFRESH_FIND_BADGE broadcast and shows or hides the new-game badge on the game
 * entry according to the badgeGame flag. Opening the games list stores the current time under
 * new_game_time in the controller's preferences and broadcasts cleared badges before starting
 * GameActivity.
 */
package com.calrarix.pp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.GameActivity;
import com.calrarix.pp.activity.HotGroupActivity;
import com.calrarix.pp.activity.SearchActivity;
import com.calrarix.pp.activity.SearchAroundActivity;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.ui.InfoItem;
import com.calrarix.pp.util.Fn;

/**
 * 发现：搜索、附近的人、热门群组、游戏
 */
public class FindFragment extends BaseFragment implements View.OnClickListener {

	private InfoItem mGame;
	private Receiver mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find, container, false);
		view.findViewById(R.id.search).setOnClickListener(this);
		view.findViewById(R.id.nearby).setOnClickListener(this);
		view.findViewById(R.id.hotgroup).setOnClickListener(this);
		mGame = (InfoItem) view.findViewById(R.id.game);
		mGame.setOnClickListener(this);

		// 新游戏标识由 MainController.refreshNewGame 广播
		mReceiver = new Receiver();
		// Registered on the host activity, so the receiver lives as long as this view;
		// onDestroyView unregisters it on the same context.
		getContext().registerReceiver(mReceiver, new IntentFilter(Broadcast.REFRESH_FIND_BADGE));
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			startActivity(new Intent(getContext(), SearchActivity.class));
			break;
		case R.id.nearby:
			startActivity(new Intent(getContext(), SearchAroundActivity.class));
			break;
		case R.id.hotgroup:
			startActivity(new Intent(getContext(), HotGroupActivity.class));
			break;
		case R.id.game:
			// 记下查看时间，此前发布的游戏不再标新
			ctrl.getSP().edit().putInt("new_game_time", Fn.now()).commit();
			// This broadcast also reaches this fragment's own receiver, which clears the game
			// badge at once. The "badge" extra is not read by that receiver.
			Intent badge = new Intent(Broadcast.REFRESH_FIND_BADGE);
			badge.putExtra("badge", false);
			badge.putExtra("badgeGame", false);
			app.sendBroadcast(badge);
			startActivity(new Intent(getContext(), GameActivity.class));
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getContext().unregisterReceiver(mReceiver);
	}

	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing badgeGame extra counts as false and hides the badge.
			mGame.setBadge(intent.getBooleanExtra("badgeGame", false));
		}
	}
}
