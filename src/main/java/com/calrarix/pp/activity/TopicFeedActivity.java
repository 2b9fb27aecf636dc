/*
 * Lists the feeds of the topic passed in the "topic" extra, with pull-to-refresh and paging at the
 * end of the list. refreshList fetches page 1 and replaces mFeeds and the adapter. loadMore asks
 * for feeds after lastFeedId, appends them to mFeeds and notifies the existing adapter. lastFeedId
 * is reset from the last element after each non-empty load. The title bar action opens the add
 * screen and a tapped row opens the feed detail; results from either trigger a full reload when
 * they report a change.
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
import com.calrarix.pp.adapter.FeedAdapter;
import com.calrarix.pp.constant.RequestCode;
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

/**
 * 话题动态列表
 */
public class TopicFeedActivity extends BaseActivity implements TitleBar.OnActionClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

    private TitleBar titleBar;
    private PullToRefreshListView mListFeed;
    /**
     * Null until the first successful refresh. loadMore appends to this list in place and then
     * calls notifyDataSetChanged on mAdapter.
     */
    private List<JSONObject> mFeeds;
    private FeedAdapter mAdapter;
    private String topic;
    /**
     * Id of the last feed in mFeeds, used as the paging cursor. It stays 0 until a non-empty list
     * loads and is left unchanged when a refresh returns an empty list.
     */
    private int lastFeedId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_feed);

        // 标题栏
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);

        // 动态列表
        mListFeed = (PullToRefreshListView) findViewById(R.id.listFeed);
        mListFeed.setOnRefreshListener(this);
        mListFeed.setOnLastItemVisibleListener(this);
        mListFeed.setOnItemClickListener(this);
        mListFeed.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        // 读取话题和新动态
        topic = getIntent().getStringExtra("topic");
        titleBar.setTitle("#" + topic + "#");
        refreshList(false);
    }

    /**
     * 刷新列表
     *
     * @param refresh true：下拉刷新；false：初始化
     */
    private void refreshList(final boolean refresh) {
        // With no network no request is sent, but a pull-to-refresh still has to be completed, or
        // the refresh header would keep spinning.
        if (!ctrl.isNetworkConnected()) {
            ctrl.tip("网络不给力");
            if (refresh) mListFeed.onRefreshComplete();

        } else {
            // The initial load uses the screen's loading indicator, while a pull uses the list's
            // refresh header. Both the response and error paths close whichever of the two was
            // opened.
            if (!refresh) showLoading();
            // Page 1 is always requested, so a refresh drops any pages that loadMore had appended.
            String url = Api.imGetFeedListByTopic(1, app.getToken(), topic);
            vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            mFeeds = Json.getListJSONObject(response);
                            resetLastFeedId();
                            bindListView();
                            if (refresh) mListFeed.onRefreshComplete();
                            else hideLoading();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (refresh) mListFeed.onRefreshComplete();
                            else hideLoading();
                            ctrl.tip("网络不给力");
                        }
                    }
            ));
        }
    }

    /**
     * 绑定列表控件
     */
    private void bindListView() {
        // A new adapter is built on each refresh instead of updating the old one.
        mAdapter = new FeedAdapter(this, R.layout.list_item_feed, mFeeds);
        mListFeed.setAdapter(mAdapter);
    }

    /**
     * 重设动态最后 ID
     */
    private void resetLastFeedId() {
        if (mFeeds.size() > 0) {
            // Feeds with ids 30, 25, 21 set lastFeedId to 21, the id of the final element; an
            // empty list leaves the old value.
            lastFeedId = Json.getInt(mFeeds.get(mFeeds.size() - 1), "id");
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        refreshList(true);
    }

    @Override
    public void onLastItemVisible() {
        // Paging starts only when the list holds at least 10 feeds; with fewer, reaching the end
        // loads nothing.
        if (mFeeds.size() >= 10) loadMore();
    }

    /**
     * 读取更多
     */
    private void loadMore() {
        // Sends lastFeedId with the topic. An empty answer leaves the list and the cursor
        // unchanged and tells the user there is nothing more.
        String url = Api.imGetFeedsByTopic(lastFeedId, app.getToken(), topic);
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<JSONObject> oldFeeds = Json.getListJSONObject(response);
                        if (oldFeeds.size() > 0) {
                            mFeeds.addAll(oldFeeds);
                            resetLastFeedId();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            ctrl.tip("没有更多的动态了");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ctrl.tip("网络不给力");
                    }
                }
        ));
    }

    @Override
    public void onActionClick(View v) {
        Intent intent = new Intent(this, FeedAddActivity.class);
        intent.putExtra("topic", topic);
        // ADD_FEED and SHOW_FEED are matched in onActivityResult to decide whether to reload.
        startActivityForResult(intent, RequestCode.ADD_FEED);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the listener's adapter at the clicked position, and its id is
        // passed on as the "feedId" extra.
        JSONObject jsonFeed = (JSONObject) parent.getAdapter().getItem(position);
        int feedId = Json.getInt(jsonFeed, "id");
        Intent intent = new Intent(this, FeedActivity.class);
        intent.putExtra("feedId", feedId);
        startActivityForResult(intent, RequestCode.SHOW_FEED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 发表动态
                case RequestCode.ADD_FEED:
                    refreshList(false);
                    break;

                // 查看动态详情
                case RequestCode.SHOW_FEED:
                    // The detail screen reports changes through the "isChange" extra; when it is
                    // absent or false the current list is kept.
                    boolean isChange = data.getBooleanExtra("isChange", false);
                    if (isChange) {
                        refreshList(false);
                    }
                    break;
            }
        }
    }

}
