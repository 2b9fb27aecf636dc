/*
 * Lists roles near the device's current location. The first load uses the loading indicator, and
 * pull-to-refresh reuses the same request with refresh set to true. Every outcome then ends either
 * the indicator or the refresh spinner. Reply rows stay as raw JSONObjects and are bound through a
 * new SearchAroundAdapter. Tapping a row opens ChatActivity unless the row is one of the user's
 * own roles.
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
import com.baidu.location.BDLocation;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.SearchAroundAdapter;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAroundActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
	
	private PullToRefreshListView mListRoles;
	private List<JSONObject> mRoles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_around);
		
		mListRoles = (PullToRefreshListView)findViewById(R.id.listRoles);
		mListRoles.setEmptyView(findViewById(R.id.txtEmpty));
		mListRoles.setOnItemClickListener(this);
		mListRoles.setOnRefreshListener(this);
		mListRoles.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		
		loadList(false);
	}
	
	/**
	 * refresh chooses what to stop afterwards. When true, the pull spinner is completed. When
	 * false, the loading indicator is hidden. No path returns without doing one of these.
	 */
	private void loadList(final boolean refresh) {
		if (!ctrl.isNetworkConnected()){
			ctrl.tip("网络不给力");
			if (refresh){
				mListRoles.onRefreshComplete();
			}
		} else {
			BDLocation location = ctrl.getLocation();
			// Without a location no request is sent, and a refresh is completed at once.
			if (location == null){
				ctrl.tip("无法获取你的地理位置信息");
				if (refresh){
					mListRoles.onRefreshComplete();
				}
			} else {
				if (!refresh){
					showLoading();
				}
				String url = Api.imSearchAround(location.getLatitude(), location.getLongitude());
				vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray list) {
						// Each reply replaces the whole list rather than adding to it, so a
						// refresh shows only the latest nearby roles.
						mRoles = Json.getListJSONObject(list);
						bindRoleList();
						if (refresh){
							mListRoles.onRefreshComplete();
						}else{
							hideLoading();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (refresh){
							mListRoles.onRefreshComplete();
						}else{
							hideLoading();
						}
						// A failed request keeps the previously bound list on screen.
						ctrl.tip("网络不给力");
					}
				}));
			}
		}
	}

	protected void bindRoleList() {
		SearchAroundAdapter adapter = new SearchAroundAdapter(this, R.layout.list_item_search_around, mRoles);
		mListRoles.setAdapter(adapter);
		hideLoading();
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadList(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is read from the view's adapter, and the role id comes from its role_id key.
		JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
		int roleId = Json.getInt(json, "role_id");
		// The role id is checked against roles stored for the current uid. A match blocks chatting
		// with oneself.
		if (db.isExistRole(app.getUid(), roleId)){
			ctrl.tip("不能和自己聊天");
		} else {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("roleId", app.getRoleId());
			intent.putExtra("talker", roleId);
			startActivity(intent);
		}
	}
}
