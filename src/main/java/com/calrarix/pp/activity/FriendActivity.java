/*
 * Shows the friends of the current role in a pull-to-refresh list and opens a chat when one is
 * tapped. loadFriendList runs in two modes: the first load and a role change show the loading
 * dialog, while a pull-to-refresh uses the list's own spinner. On success or failure, each mode
 * ends the indicator it started. Each successful response is handed to db under the current role
 * id, turned into mFriends and bound to a new FriendAdapter. The search button opens
 * SearchActivity.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.FriendAdapter;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 好友列表页面
public class FriendActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	// data
	private List<JSONObject> mFriends;

	// control
	private PullToRefreshListView mListFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);

		mListFriend = (PullToRefreshListView) findViewById(R.id.listFriend);
		// layoutEmpty is shown in place of the list while it has no items, including before the
		// first response arrives.
		mListFriend.setEmptyView(findViewById(R.id.layoutEmpty));
		mListFriend.setOnItemClickListener(this);
		mListFriend.setOnRefreshListener(this);
		// With these arguments, images keep loading during normal scrolling and pause only during
		// flings.
		mListFriend.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		findViewById(R.id.btnSearch).setOnClickListener(this);

		// initialize
		loadRoleInfo();
		loadFriendList(false);
	}

	// 加载当前角色信息
	private void loadRoleInfo() {
		
	}


	private void loadFriendList(final boolean refresh) {
		// Offline, nothing is requested; a pull-to-refresh is then completed at once.
		if (!ctrl.isNetworkConnected()) {
			ctrl.tip("网络不给力");
			if (refresh) mListFriend.onRefreshComplete();
		} else {
			// Only the first load and a role change show the dialog; a refresh already shows the
			// list's spinner.
			if(!refresh) showLoading();
			String url = Api.imGetFriendList(app.getToken(), app.getRoleId());
			vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray list) {
					db.deleteFriend(app.getRoleId());
					db.addFriends(app.getRoleId(), list);
					// Every reply rebuilds mFriends and a new adapter, so a refresh replaces the
					// list rather than appending to it.
					mFriends = Json.getListJSONObject(list);
					bindRoleList();
					if (refresh) {
						mListFriend.onRefreshComplete();
					} else {
						hideLoading();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (refresh) {
						mListFriend.onRefreshComplete();
					} else {
						hideLoading();
					}
					ctrl.tip("网络不给力");
				}
			}));
		}
	}

	// 绑定好友列表
	protected void bindRoleList() {
		FriendAdapter adapter = new FriendAdapter(this, R.layout.list_item_friend, mFriends);
		mListFriend.setAdapter(adapter);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadFriendList(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.roleInfo:
				changeRole();
				break;
			case R.id.btnSearch:
				search();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The tapped item's "role_id" becomes the "talker" extra, next to the current role id.
			// An item without it throws JSONException, which is printed, and no chat opens.
			JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("roleId", app.getRoleId());
			intent.putExtra("talker", json.getInt("role_id"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 跳转搜索页面
	private void search() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	// 切换角色
	private void changeRole() {
		Intent intent = new Intent(this, RoleActivity.class);
		startActivityForResult(intent, RequestCode.CHANGE_ROLE);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// After a role change, the list is reloaded for the new role id, using the loading
			// dialog rather than the refresh spinner.
			case RequestCode.CHANGE_ROLE: // 切换角色完成
				loadRoleInfo();
				loadFriendList(false);
				break;
			default:
				break;
			}
		}
	}

}
