/*
 * Shows the current role's blacklist from the server in a pull-to-refresh list and lets the user
 * remove an entry by tapping it. loadBlackList's refresh flag picks the progress feedback: a pull
 * uses the list's own spinner, while the first load and reloads after a removal use the loading
 * overlay. Each successful load replaces the whole role list and builds a new adapter. A removal
 * request that succeeds triggers a full reload.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.RoleAdapter;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlackListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView mListRole;
	/**
	 * Replaced as a whole by every successful load.
	 */
	private List<Role> mRoles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
		mListRole = (PullToRefreshListView) findViewById(R.id.listRole);
		mListRole.setEmptyView(findViewById(R.id.txtEmpty));
		mListRole.setOnRefreshListener(this);
		mListRole.setOnItemClickListener(this);
		// Image loading pauses while the list is flung but carries on during a normal scroll.
		mListRole.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), false, true));
		// 加载黑名单
		loadBlackList(false);
	}

	/**
	 * 获取黑名单列表
	 */
	private void loadBlackList(final boolean refresh) {
		// When offline no request is sent, and a pull refresh is closed so its spinner does not
		// keep spinning.
		if (!ctrl.isNetworkConnected()) {
			ctrl.tip("网络不给力");
			if (refresh)
				mListRole.onRefreshComplete();
		} else {
			// Only non-pull loads show the overlay, so each listener below undoes whichever
			// indicator was used.
			if (!refresh)
				showLoading();
			String url = Api.imGetBlackList(app.getToken(), app.getRoleId());
			vq.add(new JsonArrayRequest(url,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray list) {
							mRoles = Json.getList(list, Role.class);
							bindRoleList();
							if (refresh) {
								mListRole.onRefreshComplete();
							} else {
								hideLoading();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (refresh) {
								mListRole.onRefreshComplete();
							} else {
								hideLoading();
							}
							ctrl.tip("网络不给力");
						}
					}));
		}
	}

	/** 绑定角色列表 */
	protected void bindRoleList() {
		// A fresh adapter is built on each load rather than updating the old one.
		RoleAdapter adapter = new RoleAdapter(this, R.layout.list_item_role,
				mRoles);
		mListRole.setAdapter(adapter);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadBlackList(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read through the parent's adapter, which uses the same position the click
		// reports.
		Role role = (Role) parent.getAdapter()
				.getItem(position);
		// Copied to a final local so the dialog listener can pass it to removeBlackList.
		final int roleId = role.getRoleId();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(role.getNickname());
		builder.setItems(new String[] { "解除黑名单" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					removeBlackList(roleId);
					break;
				}
			}
		});
		builder.show();

	}

	/**
	 * 把roleId移出黑名单
	 */
	protected void removeBlackList(int roleId) {
		showLoading();
		String url = Api.imRemoveBlackList(app.getToken(), app.getRoleId(),
				roleId);
		vq.add(new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						hideLoading();
						// Only a reply with a success key gives a tip and a reload; any other
						// reply just closes the overlay.
						if (json.has("success")) {
							ctrl.tip("已从黑名单中移除");
							// Reloads with the overlay rather than the pull spinner, because no
							// pull gesture started this.
							loadBlackList(false);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						ctrl.tip("网络不给力");
					}
				}));
	}
}
