/*
 * Shows the pending join requests of one group, given by the "groupId" extra, and lets the user
 * accept or reject each one. loadGroupRequest fetches the requests as a JSON array on the shared
 * Volley queue vq, stores them in mRequests and rebuilds the list through bindList. Tapping a row
 * opens a dialog whose buttons call joinResponse with status 1 or -1; a successful answer triggers
 * a full reload. Once a load returns no requests, an alert closes the screen with RESULT_OK, the
 * same result the title-bar back button sets.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.GroupJoinRequestAdapter;
import com.calrarix.pp.interfaces.Callback;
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

public class GroupJoinRequestActivity extends BaseActivity implements TitleBar.OnBackClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

    private TitleBar titleBar;
    private PullToRefreshListView mListRequest;

    /**
     * Replaced as a whole on each successful load and null until the first response; the adapter
     * is built directly around it.
     */
    private List<JSONObject> mRequests;

    /**
     * Zero means the extra was missing, and then nothing is loaded and the list stays empty.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_join_request);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnBackClickListener(this);

        mListRequest = (PullToRefreshListView) findViewById(R.id.listRequest);
        mListRequest.setOnRefreshListener(this);
        mListRequest.setOnItemClickListener(this);
        mListRequest.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		
		groupId = getIntent().getIntExtra("groupId", 0);
        if (groupId != 0) {
            db.getGroupById(groupId);
            loadGroupRequest(false);
        }
    }

    /**
     * The refresh flag picks which spinner to dismiss: true ends the pull-to-refresh animation,
     * false shows and hides the full loading indicator. Offline, nothing is requested and a pull
     * refresh is completed at once.
     */
    private void loadGroupRequest(final boolean refresh) {
        if (!ctrl.isNetworkConnected()) {
            ctrl.tip("网络不给力");
            if (refresh) mListRequest.onRefreshComplete();
        } else {
            if (!refresh) showLoading();

            String url = Api.imGetGroupJoin(groupId, app.getToken());
            vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray jsons) {
                    // Each response yields a new list, so bindList must run again to show it.
                    mRequests = Json.getListJSONObject(jsons);
                    bindList();

                    if (refresh) {
                        mListRequest.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
					
					// This check follows every successful load, including the reload after
					// joinResponse, so handling the last request makes the screen close itself
					// from the alert's callback.
					if (mRequests.size() == 0) {
                        ctrl.alert(GroupJoinRequestActivity.this, "入群请求", "所有请求均已处理，没有更多的入群请求了。", "OK", new Callback() {
                            @Override
                            public void call(Object... args) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error path ends the same indicator that the success path would, so
                    // neither the pull animation nor the loading overlay is left running.
                    if (refresh) {
                        mListRequest.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

    /**
     * Sets a fresh adapter on every call instead of updating the old one; it relies on mRequests
     * having just been assigned.
     */
    protected void bindList() {
        GroupJoinRequestAdapter adapter = new GroupJoinRequestAdapter(this, R.layout.list_item_group_join_request, mRequests);
        mListRequest.setAdapter(adapter);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadGroupRequest(true);
    }

    @Override
    public void onBackClick() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's item is the JSONObject from mRequests; its "id" identifies the request to the
        // server, and "nickname" and "content" only fill the dialog.
        JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
        final int requestId = Json.getInt(json, "id");
        String nickname = Json.getString(json, "nickname");
        String content = Json.getString(json, "content");

        new AlertDialog.Builder(this)
                .setTitle(nickname)
                .setMessage("请求内容：" + content)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 1 is sent for the accept button.
                        joinResponse(requestId, 1);
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status -1 is sent for the reject button.
                        joinResponse(requestId, -1);
                    }
                })
                .show();
    }

    /**
     * Builds the request URL from the request id, the status and the session token; the reply
     * counts as a success only if it contains "id", and any other reply is shown raw in the tip.
     */
    protected void joinResponse(int requestId, final int status) {
        String url = Api.imGroupJoinAccept(requestId, status, app.getToken());
        Log.i(tag, url);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.i(tag, "json = " + json);

                if (Json.has(json, "id")) {
                    // Status 1 picks the accepted wording, and any other value the rejected one.
                    ctrl.tip("已" + (status == 1 ? "同意" : "拒绝") + "请求");
                    // Reloads with refresh false, so the full loading indicator shows; an emptied
                    // list then leads to the closing alert.
                    loadGroupRequest(false);
                } else {
                    ctrl.tip("响应请求失败：" + json);
                }
            }
        }, null));
    }

}
