/*
 * Shows a game's header and a paged ranking list, and starts play, group chat or one-to-one chat
 * from it. onCreate loads the game info first, and its callback loads the first page. The
 * segmented control switches between two list endpoints through type. Pull-to-refresh reloads page
 * 1, and reaching the last row appends the next page until an empty page arrives. mRanks is shared
 * with the adapter, so appended rows appear after notifyDataSetChanged.
 */
package com.calrarix.pp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.GameRankAdapter;
import com.calrarix.pp.constant.Source;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRankActivity extends BaseActivity
	implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
	AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
	PullToRefreshBase.OnLastItemVisibleListener {
	
	private String gameid;
	private int source;
	private int feedId;
	private int pkRole;

	private ImageView imgIcon;
	private TextView txtName;
	
	private SegmentedGroup listType;
	private RadioButton btnListTop;
	private RadioButton btnListNew;
	
	private PullToRefreshListView mListRank;
	
	/**
	 * Replaced on each full reload and extended by loadNextPage; the adapter holds this same list
	 * instance.
	 */
	private List<JSONObject> mRanks = null;
	private GameRankAdapter mAdapter = null;
	
	/**
	 * A value of 1 selects Api.appGameRank; any other value selects Api.appGameRealList. The
	 * default of 2 matches the btnListNew case.
	 */
	private int type = 2;
	private int page = 1;
	/**
	 * Set when a next-page request returns an empty array; it stops further paging until the next
	 * full reload resets it.
	 */
	private boolean nomore = false;
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_rank);

		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		txtName = (TextView) findViewById(R.id.txtName);

		findViewById(R.id.btnPlay).setOnClickListener(this);
		findViewById(R.id.btnJoinGroup).setOnClickListener(this);

		listType = (SegmentedGroup) findViewById(R.id.listType);
		listType.setOnCheckedChangeListener(this);
		btnListTop = (RadioButton) findViewById(R.id.btnListTop);
		btnListNew = (RadioButton) findViewById(R.id.btnListNew);
		
		mListRank = (PullToRefreshListView) findViewById(R.id.listRank);
		mListRank.setOnItemClickListener(this);
		mListRank.setOnRefreshListener(this);
		mListRank.setOnLastItemVisibleListener(this);
		mListRank.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		Intent intent = getIntent();
		source = intent.getIntExtra("source", 0);
		gameid = intent.getStringExtra("gameid");
		feedId = intent.getIntExtra("feedId", 0);
		pkRole = intent.getIntExtra("pkRole", 0);

		loadGameInfo(new Callback() {
			public void call(Object... args) {
				loadGameRank(false);
			}
		});
	}
	
	private void loadGameInfo(final Callback callback) {
		String url = Api.appGameInfo(gameid);
		vq.add(new JsonObjectRequest(url, null,
		new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject json) {
				txtName.setText(Json.getString(json, "gameName"));
				String iconUrl = Json.getString(json, "gameIcon"); 
				ImageLoader.getInstance().displayImage(iconUrl, imgIcon, ctrl.getIconOptions());
				if (callback != null)
					callback.call();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				ctrl.tip("网络不给力");
			}
		}));
	}

	private void loadGameRank(final boolean refresh) {
		// A full reload always restarts paging at page 1 and allows more pages again.
		page = 1;
		nomore = false;
		// A pull-to-refresh uses the list's own spinner, while other reloads show the loading
		// overlay; both the success and error paths close whichever one was opened.
		if (!refresh) {
			showLoading();
		}
		String url;
		if (type == 1) {
			url = Api.appGameRank(gameid, page);
		} else {
			url = Api.appGameRealList(gameid, page);
		}
		vq.add(new JsonArrayRequest(url,
		new Response.Listener<JSONArray>() {
			public void onResponse(JSONArray response) {
				// The list is replaced, and a new adapter is bound in bindListView.
				mRanks = Json.getListJSONObject(response);
				bindListView();
				if (refresh) {
					mListRank.onRefreshComplete();
				} else {
					hideLoading();
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				if (refresh) {
					mListRank.onRefreshComplete();
				} else {
					hideLoading();
				}
				ctrl.tip("网络不给力");
			}
		}));
	}
	
	private void loadNextPage() {
		if (!nomore) {
			// The page number is incremented before the request and decremented on error, so the
			// next scroll retries it: if page 2 fails, page goes back to 1 and the next call asks
			// for 2 again.
			page++;
			String url;
			if (type == 1) {
				url = Api.appGameRank(gameid, page);
			} else {
				url = Api.appGameRealList(gameid, page);
			}
			vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
				public void onResponse(JSONArray response) {
					// Results are dropped if no first page has been bound yet.
					if (mAdapter != null) {
						List<JSONObject> list = Json.getListJSONObject(response);
						if (list.size() > 0) {
							mRanks.addAll(list);
							mAdapter.notifyDataSetChanged();
						} else {
							nomore = true;
						}
					}
				}
			}, new Response.ErrorListener() {
				public void onErrorResponse(VolleyError error) {
					page--;
					ctrl.tip("网络不给力");
				}
			}));
		}
	}
	
	private void bindListView() {
		// Passes mRanks itself to the adapter, so rows added by loadNextPage show after
		// notifyDataSetChanged.
		mAdapter = new GameRankAdapter(this, R.layout.list_item_game_rank, mRanks);
		mListRank.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnPlay:
				playGame();
				break;
			case R.id.btnJoinGroup:
				joinGroup();
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == listType) {
			switch (checkedId) {
				case R.id.btnListNew:
					type = 2;
					page = 1;
					loadGameRank(false);
					break;
				case R.id.btnListTop:
					type = 1;
					page = 1;
					loadGameRank(false);
					break;
			}
		}
	}
	
	private void playGame() {
		Intent intent = new Intent(this, GamePlayActivity.class);
		intent.putExtra("source", source);
		intent.putExtra("gameid", gameid);
		intent.putExtra("feedId", feedId);
		intent.putExtra("pkRole", pkRole);
		// The request code is the source, so onActivityResult can switch on it.
		startActivityForResult(intent, source);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. A feed-sourced play passes the result on and closes
		// this screen. Any other source shows the "new" list: performClick on btnListNew triggers
		// onCheckedChanged, which sets type 2 and reloads; if that list is already showing, it is
		// reloaded directly.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case Source.FEED:
					setResult(Activity.RESULT_OK);
					finish();
					break;
				default:
					if (type == 1) {
						btnListNew.performClick();
					} else {
						loadGameRank(false);
					}
			}
		}
	}
	
	private void joinGroup() {
		// 获取游戏群聊
		String url = Api.imJoinGameGroup(gameid, app.getToken());
		vq.add(new JsonObjectRequest(url, null, 
		new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
                // A response with an "id" is a joinable group: it is saved locally and its chat is
                // opened; otherwise the raw response is shown.
                if(Json.has(json, "id")) {
                    db.saveGroupInfo(json);
                    int groupId = Json.getInt(json, "id");
                    Intent intent = new Intent(GameRankActivity.this, GroupChatActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("roleId", app.getRoleId());
                    startActivity(intent);
                } else {
                    ctrl.tip("进入群聊失败：" + json);
                }
			}
		}, null));
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		page = 1;
		loadGameRank(true);
	}

	@Override
	public void onLastItemVisible() {
		loadNextPage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's JSON supplies the uid, which is resolved to a role ID before opening a chat.
		JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
		int uid = Json.getInt(item, "uid");
		
		// 用户扩展信息
		String url = Api.imCallUser(app.getToken(), uid);
		vq.add(new JsonObjectRequest(url, null,
		new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject json) {
				int roleId = Json.getInt(json, "role_id");
				// A role_id of zero means the lookup failed; a role that belongs to the current
				// user is refused instead of opening a chat with oneself.
				if (roleId != 0) {
				    if(db.isExistRole(app.getUid(), roleId)) {
                        ctrl.tip("不能和自己聊天");
                    } else {
                        goChatPlay(roleId);
                    }
				} else {
					ctrl.tip("获取对方信息失败");
				}
			}
		}, null));
	}
    
    /**
     * Opens a chat with the given role as the talker and passes the gameid along.
     */
    private void goChatPlay(int talker) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("roleId", app.getRoleId());
        intent.putExtra("talker", talker);
        intent.putExtra("gameid", gameid);
        startActivity(intent);
    }
}
