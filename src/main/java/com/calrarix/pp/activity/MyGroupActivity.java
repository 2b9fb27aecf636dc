/*
 * Lists the groups the signed-in user belongs to in a pull-to-refresh list, fetched with Volley
 * from Api.imGetMyGroups. Each successful response is first saved to the local db with
 * saveGroupsInfo, then turned into mGroups and shown through a new MyGroupAdapter. The first load
 * shows the blocking loading view, while a pull gesture uses the list's refresh header. Tapping a
 * group opens GroupActivity for a result, and an OK result from it or from a join request reloads
 * the list.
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
import com.calrarix.pp.adapter.MyGroupAdapter;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {
    private PullToRefreshListView mListGroups;
    /**
     * Replaced by each successful loadList response; it is never edited in place.
     */
    private List<JSONObject> mGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);

        mListGroups = (PullToRefreshListView) findViewById(R.id.listGroups);
        mListGroups.setOnItemClickListener(this);
        mListGroups.setOnRefreshListener(this);
        // Image loading pauses only during flings, not during ordinary scrolling.
        mListGroups.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        loadList(false);
    }

    /**
     * refresh is true for a pull gesture and decides whether the pull header or the loading view
     * is closed; the no-network branch also closes the header so it does not keep spinning.
     */
    private void loadList(final boolean refresh) {
        if (!ctrl.isNetworkConnected()) {
            ctrl.tip("网络不给力");
            if (refresh) {
                mListGroups.onRefreshComplete();
            }
        } else {
            if (!refresh) {
                showLoading();
            }
            String url = Api.imGetMyGroups(app.getToken());
            vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray list) {
                    // The raw array is saved before conversion, so the db holds the same group
                    // data as the list.
                    db.saveGroupsInfo(list);

                    mGroups = Json.getListJSONObject(list);

                    bindRoleList();

                    if (refresh) {
                        mListGroups.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (refresh) {
                        mListGroups.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

    /**
     * Builds a new adapter over mGroups on each load and also hides the loading view.
     */
    protected void bindRoleList() {
        MyGroupAdapter adapter = new MyGroupAdapter(this, R.layout.list_item_my_group, mGroups);
        mListGroups.setAdapter(adapter);
        hideLoading();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadList(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the row through the callback's adapter and passes its "id" to GroupActivity as
        // groupId.
        JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
        int groupId = Json.getInt(obj, "id");
        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra("groupId", groupId);
        startActivityForResult(intent, RequestCode.GROUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Falls through, so both request codes trigger the same reload with a loading
                // view.
                case RequestCode.GROUP:
                // GROUP_JOIN comes from the join-request button of a MyGroupAdapter row.
                case RequestCode.GROUP_JOIN:
                    loadList(false);
                    break;
            }
        }
    }
}
