/*
 * Lists the members of one group, given by the "groupId" extra, caches them in the local db and
 * offers a private chat with a member or, for the founder or an admin, removing them. isFounder is
 * decided once in onCreate from the locally stored group. isAdmin is recomputed after every
 * successful member load from the freshly written cache. Removing a member goes through a confirm
 * dialog and kickMember, which reloads the list on success.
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.GroupMemberAdapter;
import com.calrarix.pp.bean.Group;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMemberActivity extends BaseActivity implements TitleBar.OnBackClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

    private TitleBar titleBar;
    private PullToRefreshListView mListMember;

    private List<JSONObject> mMembers;

    private int groupId;
    /**
     * Set only in onCreate and stays false when the group is not in the local db.
     */
    private boolean isFounder = false;
    /**
     * False until the first successful load, so before that the row menu offers only the chat
     * entry unless isFounder is true.
     */
    private boolean isAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnBackClickListener(this);

        mListMember = (PullToRefreshListView) findViewById(R.id.listMember);
        mListMember.setOnRefreshListener(this);
        mListMember.setOnItemClickListener(this);
        mListMember.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        groupId = getIntent().getIntExtra("groupId", 0);
        if (groupId != 0) {
            Group group = db.getGroupById(groupId);
            if (group != null) {
                // Uses the same db.isExistRole check as the chat entry, which there treats a match
                // as the user's own role; it compares against the current uid, not a single role
                // id.
                isFounder = db.isExistRole(app.getUid(), group.getFounder());
            }

            loadGroupMember(false);
        }
    }

    private void loadGroupMember(final boolean refresh) {
        if (!ctrl.isNetworkConnected()) {
            ctrl.tip("网络不给力");
            if (refresh) mListMember.onRefreshComplete();
        } else {
            if (!refresh) showLoading();

            String url = Api.imGetGroupMembers(groupId, app.getToken());
            vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray jsons) {
                    mMembers = Json.getListJSONObject(jsons);
                    bindList();

                    // Clearing before adding drops cached members missing from the new response;
                    // isGroupAdmin on the next step reads this rewritten cache, so the order
                    // matters.
                    db.clearGroupMembers(groupId);
                    db.addGroupMembers(mMembers);

                    // Unlike the founder check, this looks only at the app's current role id.
                    isAdmin = db.isGroupAdmin(groupId, app.getRoleId());

                    if (refresh) {
                        mListMember.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (refresh) {
                        mListMember.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

    protected void bindList() {
        GroupMemberAdapter adapter = new GroupMemberAdapter(this, R.layout.list_item_group_member, mMembers);
        mListMember.setAdapter(adapter);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadGroupMember(true);
    }

    @Override
    public void onBackClick() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
        final int roleId = Json.getInt(json, "role_id");
        final String nickname = Json.getString(json, "nickname");

        String[] items;
        // The item order must match the switch below: index 0 is chat and index 1 is removal, so
        // plain members get only index 0.
        if (isFounder || isAdmin) {
            items = new String[]{"私聊", "移出群"};
        } else {
            items = new String[]{"私聊"};
        }

        new AlertDialog.Builder(this)
                .setTitle(nickname)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // A member whose role belongs to the current uid cannot be chatted
                                // with, so only a tip is shown.
                                if (db.isExistRole(app.getUid(), roleId)) {
                                    ctrl.tip("不能和自己聊天");
                                } else {
                                    Intent intent = new Intent(GroupMemberActivity.this, ChatActivity.class);
                                    // ChatActivity receives the app's current role as "roleId" and
                                    // the tapped member as "talker".
                                    intent.putExtra("roleId", app.getRoleId());
                                    intent.putExtra("talker", roleId);
                                    startActivity(intent);
                                }
                                break;
                            case 1:
                                // Removal needs a second confirmation; cancelling just closes the
                                // dialog.
                                new AlertDialog.Builder(GroupMemberActivity.this)
                                        .setTitle(nickname)
                                        .setMessage("确定将其移出群？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                kickMember(roleId);
                                            }
                                        })
                                        .setNegativeButton("取消", null)
                                        .show();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Builds the URL from the group id, the member's role id and the token; a reply containing
     * "success" counts as done and reloads the list with the full loading indicator, while any
     * other reply is shown raw.
     */
    protected void kickMember(int roleId) {
        String url = Api.imKickGroupMember(groupId, roleId, app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (Json.has(json, "success")) {
                    ctrl.tip("已移出群");
                    loadGroupMember(false);
                } else {
                    ctrl.tip("移出群失败：" + json);
                }
            }
        }, null));
    }

}
