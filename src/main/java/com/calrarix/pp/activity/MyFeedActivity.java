/*
 * Shows the signed-in user's own feeds in a pull-to-refresh list, fetched with Volley from
 * Api.imGetMyFeeds using the app token. The first load and each pull gesture go through
 * refreshList, which replaces mFeeds and binds a new FeedAdapter. Reaching the last row pages
 * older feeds by sending lastFeedId, the id of the last loaded feed, and appends them to the same
 * list. Tapping a feed opens FeedActivity for a result, and a returned isChange flag triggers a
 * full reload; the add button opens FeedAddActivity and closes this screen.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.FeedAdapter;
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

public class MyFeedActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
    private PullToRefreshListView mListFeed;
    private LinearLayout layoutEmpty;
    /**
     * Replaced on every successful refreshList response and grown in place by loadMore.
     */
    private List<JSONObject> mFeeds;
    private FeedAdapter mAdapter;
    /**
     * Paging cursor sent to loadMore; it keeps its previous value when a response is empty.
     */
    private int lastFeedId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_feed);

        layoutEmpty = (LinearLayout) findViewById(R.id.layoutEmpty);
        mListFeed = (PullToRefreshListView) findViewById(R.id.listFeed);

        mListFeed.setOnRefreshListener(this);
        mListFeed.setOnLastItemVisibleListener(this);
        mListFeed.setOnItemClickListener(this);
        // With pauseOnScroll false and pauseOnFling true, image loading pauses only while the list
        // is flung.
        mListFeed.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

        findViewById(R.id.btnAdd).setOnClickListener(this);

        // Initial load uses the blocking loading view rather than the pull header.
        refreshList(false);
    }

    /**
     * refresh is true only for a pull gesture, whose header must be closed with onRefreshComplete
     * on every path or it keeps spinning; otherwise the loading view is shown and later hidden.
     */
    private void refreshList(final boolean refresh) {
        if (!ctrl.isNetworkConnected()) {
            ctrl.tip("网络不给力");
            if (refresh) {
                mListFeed.onRefreshComplete();
            }
        } else {
            if (!refresh) {
                showLoading();
            }
            String url = Api.imGetMyFeeds(app.getToken());
            vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // The whole list is replaced, so the paging cursor is recomputed next from the
                    // new last element.
                    mFeeds = Json.getListJSONObject(response);

                    resetLastFeedId();
                    // A new adapter is built over the new list; loadMore later appends to that
                    // list and notifies this adapter.
                    bindListView();

                    // The empty layout shows only when the server returned no feeds.
                    layoutEmpty.setVisibility(mFeeds.size() == 0 ? View.VISIBLE : View.GONE);

                    if (refresh) {
                        mListFeed.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (refresh) {
                        mListFeed.onRefreshComplete();
                    } else {
                        hideLoading();
                    }
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

    private void bindListView() {
        mAdapter = new FeedAdapter(this, R.layout.list_item_feed, mFeeds);
        mListFeed.setAdapter(mAdapter);
    }

    /**
     * Example: feeds with ids 30, 25, 21 give lastFeedId 21; an empty list leaves the old value.
     */
    private void resetLastFeedId() {
        if (mFeeds.size() > 0) {
            lastFeedId = Json.getInt(mFeeds.get(mFeeds.size() - 1), "id");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                // finish removes this list from the back stack once the add screen opens.
                startActivity(new Intent(this, FeedAddActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        refreshList(true);
    }

    @Override
    public void onLastItemVisible() {
        // Paging starts only when at least 10 feeds are loaded; with 7 feeds no further request is
        // made, while 10 or more requests a page each time the last row comes into view.
        if (mFeeds.size() >= 10) {
            loadMore();
        }
    }

    /**
     * No loading view is shown here, so the error path only shows a tip.
     */
    private void loadMore() {
        String url = Api.imGetMyFeeds(app.getToken(), lastFeedId);
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<JSONObject> oldFeeds = Json.getListJSONObject(response);
                if (oldFeeds.size() > 0) {
                    // New rows go onto the end of mFeeds, and the adapter is then notified instead
                    // of being rebuilt.
                    mFeeds.addAll(oldFeeds);
                    // Moves the cursor to the new last feed so the next page starts after it.
                    resetLastFeedId();
                    mAdapter.notifyDataSetChanged();
                } else {
                    // An empty page leaves the list and cursor unchanged and only shows a tip.
                    ctrl.tip("没有更多的动态了");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ctrl.tip("网络不给力");
            }
        }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the callback's adapter, which is what the clicked position refers
        // to.
        JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
        int feedId = Json.getInt(obj, "id");
        Intent intent = new Intent(this, FeedActivity.class);
        intent.putExtra("feedId", feedId);
        // The SHOW_FEED result is handled in onActivityResult.
        startActivityForResult(intent, RequestCode.SHOW_FEED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCode.SHOW_FEED:
                    // A full reload with the loading view happens only when the detail screen
                    // returns isChange set to true.
                    boolean isChange = data.getBooleanExtra("isChange", false);
                    if (isChange) {
                        refreshList(false);
                    }
                    break;
            }
        }
    }
}
