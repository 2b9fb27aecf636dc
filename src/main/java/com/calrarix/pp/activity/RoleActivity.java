/*
 * Shows the user's roles in a pull-to-refresh list and lets the user switch, edit, delete or
 * create them. loadRoleList fetches the list and the current role id, rebuilds the adapter and
 * records that id through ctrl; its refresh flag picks whether the pull spinner or the loading
 * overlay is closed afterwards. Tapping a role switches to it and closes the screen with
 * RESULT_OK, a long press offers edit or delete, and the title-bar action opens RoleEditActivity
 * to create one. Results from RoleEditActivity either reload the list or close this screen as
 * well.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.RoleAdapter;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONObject;

/**
 * 角色列表
 * 
 */
public class RoleActivity extends BaseActivity implements TitleBar.OnActionClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PullToRefreshBase.OnRefreshListener<ListView> {

	private TitleBar titleBar;
	private PullToRefreshListView mListRole;

	/**
	 * Replaced as a whole by each successful load; bindRoleList reads it.
	 */
	private List<Role> mRoles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_role);

		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);

		mListRole = (PullToRefreshListView) findViewById(R.id.listRole);
		mListRole.setOnRefreshListener(this);
		mListRole.setOnItemClickListener(this);
		mListRole.getRefreshableView().setOnItemLongClickListener(this);

		// 快速滑动时暂停加载图片
		mListRole.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		loadRoleList(false);
	}

	private void loadRoleList(final boolean refresh) {
		// Without a network nothing is sent, but a pull refresh still has to be closed, or its
		// spinner would stay visible.
		if (!ctrl.isNetworkConnected()) {
			ctrl.tip("网络不给力");
			if (refresh)
				mListRole.onRefreshComplete();
		} else {
			// A pull refresh already shows its own spinner, so the loading overlay is used only
			// for the first load and for reloads after an edit or delete.
			if (!refresh) {
				showLoading();
			}

			String url = Api.imGetRoleList(app.getToken());
			vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					// 角色id
					int roleId = Json.getInt(json, "role_id");
					// 角色列表
					mRoles = Json.getList(json, "list", Role.class);
					bindRoleList();
					if (refresh) {
						// 加载完后调用该方法
						mListRole.onRefreshComplete();
					} else {
						hideLoading();
					}
					// 更新当前使用角色
					ctrl.setUserRole(roleId);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the same indicator is closed as on success, before the tip is
					// shown.
					if (refresh)
						mListRole.onRefreshComplete();
					else
						hideLoading();
					ctrl.tip("网络不给力");
				}
			}));
		}
	}

	protected void bindRoleList() {
		// A new RoleAdapter is built on every load rather than updating the old one, so the list
		// shows exactly the latest server reply.
		RoleAdapter adapter = new RoleAdapter(this, R.layout.list_item_role, mRoles);
		mListRole.setAdapter(adapter);
	}

	// 下拉刷新
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadRoleList(true);
	}

	// 设置角色
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Role role = (Role) parent.getAdapter().getItem(position);
		String url = Api.imSetRole(app.getToken(), role.getRoleId());
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// 保存当前角色
				int roleId = Json.getInt(json, "role_id");
				// The current role is recorded from the role_id the server sends back, not from
				// the tapped item.
				ctrl.setUserRole(roleId);
				// finish here
				setResult(RESULT_OK);
				finish();
			}
		}, null));
	}

	// 长按菜单
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Role role = (Role) parent.getAdapter().getItem(position);
		final int roleId = role.getRoleId();
		// The dialog items are indexed 0 for edit and 1 for delete, matching the switch below.
		new AlertDialog.Builder(this).setTitle(role.getNickname()).setItems(new String[] { "修改", "删除" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// 修改
						case 0:
							updateRole(roleId);
							break;
						// 删除
						case 1:
							deleteRole(roleId);
							break;
						}
					}
				}).show();
		// Returning true consumes the long press, so onItemClick does not also fire and switch
		// roles.
		return true;
	}

	// 修改信息
	protected void updateRole(int roleId) {
		Intent intent = new Intent(this, RoleEditActivity.class);
		// The roleId extra marks an edit; the create path in onActionClick starts the same screen
		// without it.
		intent.putExtra("roleId", roleId);
		startActivityForResult(intent, RequestCode.UPDATE_ROLE);
	}

	// 删除角色
	protected void deleteRole(final int roleId) {
		// The role in use, as held by app, cannot be deleted; this is checked locally before any
		// request.
		if (roleId == app.getRoleId()) {
			ctrl.tip("不能删除正在使用的角色");
		} else {
			showLoading();
			String url = Api.imDeleteRole(app.getToken(), roleId);
			vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					hideLoading();
					// Deletion counts only when the reply sends back the same role_id with status
					// -1; for example, deleting role 7 is confirmed by role_id 7 and status -1.
					// Any other reply just leaves the overlay hidden.
					if (Json.getInt(json, "role_id") == roleId && Json.getInt(json, "status") == -1) {
						// 删除本地数据
						db.deleteRole(app.getUid(), roleId);
						ctrl.tip("角色已删除");
						// Reloads with the overlay, so both the list and the current role id are
						// refreshed from the server.
						loadRoleList(false);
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

	// 创建新角色
	@Override
	public void onActionClick(View v) {
		Intent intent = new Intent(this, RoleEditActivity.class);
		startActivityForResult(intent, RequestCode.CREATE_ROLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RequestCode.CREATE_ROLE:
				// Creating a role closes this list with RESULT_OK instead of reloading it, while
				// an edit reloads the list and stays here.
				setResult(RESULT_OK);
				finish();
				break;
			case RequestCode.UPDATE_ROLE:
				loadRoleList(false);
				break;
			default:
				break;
			}
		}
	}

}
