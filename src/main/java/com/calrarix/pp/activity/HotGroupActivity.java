/*
 * Fetches a list of hot groups and shows it in a pull-to-refresh list. The first load from
 * onCreate shows the full loading indicator, and pulls use the refresh animation instead. Tapping
 * a group opens GroupActivity with its id, and the title-bar action opens a popup whose single
 * entry starts CreateGroupActivity1.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.HotGroupAdapter;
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

public class HotGroupActivity extends BaseActivity implements TitleBar.OnActionClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

    private TitleBar titleBar;
    private PullToRefreshListView mListGroups;

    /**
     * Replaced as a whole on each successful load and null until then.
     */
    private List<JSONObject> mGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_group);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);

        mListGroups = (PullToRefreshListView) findViewById(R.id.listGroups);
        mListGroups.setOnItemClickListener(this);
        mListGroups.setOnRefreshListener(this);
        mListGroups.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        loadList(false);
    }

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

            // The URL depends only on the session token, so every load asks for the same list.
            String url = Api.imHotGroup(app.getToken());
            vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray list) {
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
     * Called only from the success listener, right after mGroups is assigned.
     */
    protected void bindRoleList() {
        HotGroupAdapter adapter = new HotGroupAdapter(this, R.layout.list_item_hot_group, mGroups);
        mListGroups.setAdapter(adapter);
        // This hides the loading indicator before the listener's own branch hides it again; on
        // refresh it hides one that was never shown.
        hideLoading();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadList(true);
    }

    @Override
    public void onActionClick(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        // Item id 0 is the value the switch below matches.
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, "创建群组");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0:
                        startActivity(new Intent(HotGroupActivity.this, CreateGroupActivity1.class));
                        break;
                }
                // Returns true for any item, which marks the click as handled.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The group's "id" is passed under "groupId", the same extra name the member and join
        // request screens read.
        int groupId = Json.getInt((JSONObject) parent.getAdapter().getItem(position), "id");
        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

}
