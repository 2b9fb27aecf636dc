/*
 * Lists games page by page from Api.appGameList and opens GameRankActivity for a tapped game. The
 * fields page and nomore track paging. The first load and each pull-to-refresh fetch page 1 and
 * rebuild mGames and mAdapter, while reaching the last item fetches the next page and appends to
 * them. An empty page sets nomore, which stops further page requests until a refresh resets it.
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
import com.calrarix.pp.adapter.GameAdapter;
import com.calrarix.pp.bean.Game;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;

// 活动页面
public class GameActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	// data
	private List<Game> mGames;
	/**
	 * Number of the last page requested. Counting starts at 1, and the first load asks for page 1.
	 */
	private int page = 1;
	/**
	 * Set once a page comes back empty. While true, onLastItemVisible sends no request.
	 */
	private boolean nomore = false;

	// control
	private PullToRefreshListView mListGame; // 游戏列表
	private GameAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		mListGame = (PullToRefreshListView) findViewById(R.id.listGame);
		mListGame.setOnItemClickListener(this);
		mListGame.setOnRefreshListener(this);
		mListGame.setOnLastItemVisibleListener(this);
		mListGame.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		// initialize
		loadGameList();
	}

	// 加载游戏列表
	private void loadGameList() {
		String url = Api.appGameList(page);
		vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				// This replaces the list and creates a new adapter, so after a refresh any pages
				// appended earlier are dropped.
				mGames = Json.getList(response, Game.class);
				bindListView();
				mListGame.onRefreshComplete();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mListGame.onRefreshComplete();
				ctrl.tip("网络不给力");
			}
		}));
	}

	// 加载下一页数据
	private void loadNextPage() {
		if(!nomore) {
			// page is incremented before the response arrives and rolled back if the request
			// fails, so that page is asked for again.
			page++;
			String url = Api.appGameList(page);
			vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {
					// A page that arrives before the first page is bound is dropped, because
					// mAdapter does not exist yet.
					if (mAdapter != null) {
						List<Game> list = Json.getList(response, Game.class);
						// For example, with pages 1 and 2 shown, an empty page 3 sets nomore, and
						// scrolling to the end again sends no request for page 4.
						if(list.size() > 0) {
							mGames.addAll(list);
							mAdapter.notifyDataSetChanged();
						} else {
							nomore = true;
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					page--;
					ctrl.tip("网络不给力");
				}
			}));
		}
	}

	// 绑定数据
	private void bindListView() {
		mAdapter = new GameAdapter(this, R.layout.list_item_game, mGames);
		mListGame.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Both paging fields are reset before the reload, so paging restarts from page 1 and an
		// earlier empty page no longer blocks loading.
		page = 1;
		nomore = false;
		loadGameList();
	}

	@Override
	public void onLastItemVisible() {
		loadNextPage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The game's gameid is passed to GameRankActivity as "gameid", and the activity is started
		// with the GAME_PLAY request code.
		Game game = (Game) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, GameRankActivity.class);
		intent.putExtra("gameid", game.getGameid());
		startActivityForResult(intent, RequestCode.GAME_PLAY);
	}

}
