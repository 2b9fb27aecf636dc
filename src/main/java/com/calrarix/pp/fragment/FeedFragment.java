/*
 * Shows a pull-to-refresh list of feed posts fetched as JSON arrays through the Volley queue,
 * filtered by sex and optionally by city, with both filters kept in SharedPreferences. Loading
 * begins 500 ms after the view is built, when isReady turns true. refreshList then replaces the
 * whole list and asks for a hot topic to insert at index 4, while loadMore pages on from
 * lastFeedId, the id of the last item. Pulls, filter changes, results from the add and detail
 * screens, a REFRESH_FEED broadcast and a resume after more than two hours all lead back to
 * refreshList. Admins can long-press an item to delete it or block its role, user or device.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.activity.FeedActivity;
import com.calrarix.pp.activity.FeedAddActivity;
import com.calrarix.pp.activity.TopicFeedActivity;
import com.calrarix.pp.adapter.FeedAdapter;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own listener for clicks, the filter tabs, item clicks and long clicks,
 * pull-to-refresh and the end of the list, so each callback below acts on the shared fields.
 */
public class FeedFragment extends BaseFragment
		implements TitleBar.OnActionClickListener, TitleBar.OnNavClickListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	
	private TextView txtFilter, txtAddFeed;
	private SegmentedGroup listType;
	private RadioButton btnListCity, btnListAll;
	private PullToRefreshListView mListFeed;
	
	private Receiver mReceiver;							// 广播接收器
	
	/**
	 * True only while the city filter is on; it is handed to every new FeedAdapter so that items
	 * show a distance.
	 */
	private boolean distanceVisible = false;
	/**
	 * Replaced as a whole by each refresh and extended by loadMore; it may also hold one hot-topic
	 * entry marked with type -1. The adapter is built over this same list, so a change followed by
	 * notifyDataSetChanged appears on screen.
	 */
	private List<JSONObject> mFeeds = new ArrayList<JSONObject>();
	private FeedAdapter mAdapter = null;
	
	/**
	 * Stays false until the delayed start in onCreateView; refreshList, onResume and the receiver
	 * do nothing until then.
	 */
	private boolean isReady = false;					// 判断是否已激活
	
	/**
	 * Starts at 0 and is sent to the paging requests in loadMore as the position to continue from.
	 */
	private int lastFeedId = 0;							// 记录动态列表中最后一个动态 id
	
	private long lastPullTime = 0;						// 记录下拉刷新的时间，刷新结束后清零
	/**
	 * Stamped when a refresh request is sent, not when it succeeds; onResume compares against it.
	 */
	private long lastRefreshTime = 0;					// 记录上次刷新列表的时间
	
	private SharedPreferences sp;
	
	/**
	 * filterSex is 0 for all, 1 for male and 2 for female, matching both the menu item ids and the
	 * filterText index. filterCity is 1 for the same-city list and 0 for everything.
	 */
	private int filterSex, filterCity;
	
	/**
	 * Read once when the view is created; it alone decides whether a long press opens the admin
	 * menu.
	 */
	private boolean isAdmin;							// 管理员权限
	
	public FeedFragment() {}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feed, container, false);
		
		txtFilter = (TextView) view.findViewById(R.id.txtFilter);
		txtFilter.setOnClickListener(this);
		
		txtAddFeed = (TextView) view.findViewById(R.id.txtAddFeed);
		txtAddFeed.setOnClickListener(this);
		
		listType = (SegmentedGroup) view.findViewById(R.id.listType);
		btnListCity = (RadioButton) view.findViewById(R.id.btnListCity);
		btnListAll = (RadioButton) view.findViewById(R.id.btnListAll);
		
		mListFeed = (PullToRefreshListView) view.findViewById(R.id.listFeed);
		mListFeed.setOnRefreshListener(this);
		mListFeed.setOnLastItemVisibleListener(this);
		mListFeed.setOnItemClickListener(this);
		mListFeed.getRefreshableView().setOnItemLongClickListener(this);
		mListFeed.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		
		// The saved filters are restored before the tab is checked. The tab listener is attached
		// only afterwards, so restoring the checked state is not handled as a user choice that
		// would save and reload.
		sp = ctrl.getSP();
		isAdmin = sp.getBoolean("is_admin", false);
		filterSex = sp.getInt("feed_filter_sex", 0);
		filterCity = sp.getInt("feed_filter_city", 0);
		setFilterText();
		setFilterTab();
		listType.setOnCheckedChangeListener(this);
		
		distanceVisible = filterCity == 1;

		// Posted on the main thread. After 500 ms the fragment is marked ready and the first full
		// load runs with the loading overlay instead of the pull indicator.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				isReady = true;
				refreshList(false);
			}
		}, 500);
		
		// Paired with unregisterReceiver in onDestroyView.
		setReceiver();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 超过 2 小时无刷新，再次打开时自动刷新列表
		if (isReady && (System.currentTimeMillis() - lastRefreshTime) > (60 * 60 * 1000 * 2)) {
			// Scrolls to the top so the pull indicator is visible while the list reloads.
			mListFeed.getRefreshableView().setSelection(0);
			// setRefreshing(true) shows the pull indicator. The reload itself happens through
			// onRefresh, which PullToRefresh 2.1.1 does not call from setRefreshing.
			mListFeed.setRefreshing(true);
			onRefresh(mListFeed);
		}
	}
	
	@Override
	public void onActive() {
		super.onActive();
		if (!isReady) {}
	}
	
	
	private void setFilterText() {
		// filterSex indexes this array directly, so it must stay within 0 to 2; the three menu ids
		// in showFilter produce exactly those values.
		String[] filterText = {"筛选", "筛选(男)", "筛选(女)"};
		txtFilter.setText(filterText[filterSex]);
	}
	
	private void setFilterTab() {
		if (filterCity == 1) btnListCity.setChecked(true);
		else btnListAll.setChecked(true);
	}
	
	
	@Override
	public void onNavClick(View v) {
		showFilter(v);
	}
	@Override
	public void onActionClick(View v) {
		addFeed();
	}
	
	/**
	 * refresh is true when a pull started the reload, so the pull indicator is closed and
	 * lastPullTime cleared. When false, the loading overlay is shown and later hidden. Both
	 * branches are handled on success, on error and when offline.
	 */
	private void refreshList(final boolean refresh) {
		if (!isReady) return;
		
		if (!ctrl.isNetworkConnected()) {
			ctrl.tip("网络不给力");
			if (refresh) {
				mListFeed.onRefreshComplete();
				lastPullTime = 0;
			}
		} else {
			// Set before the request, so a failed request still counts as a refresh for the
			// two-hour check in onResume.
			lastRefreshTime = System.currentTimeMillis();
			if (!refresh) showLoading();
			
			String url;
			if (filterCity == 1)
				url = Api.imGetFeedsByCity(ctrl.getLocation(), filterSex, app.getToken());
			else 
				url = Api.imGetFeeds(filterSex, app.getToken());
			
			vq.add(new JsonArrayRequest(url,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							// The response replaces the list instead of appending to it. The
							// cursor is taken from the new list before the topic request is sent,
							// and a fresh adapter is then bound.
							mFeeds = Json.getListJSONObject(response);
							resetLastFeedId();
							addTopicFeed();
							bindListView();
							
							if (refresh) {
								mListFeed.onRefreshComplete();
								lastPullTime = 0;
							} else {
								hideLoading();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (refresh) {
								mListFeed.onRefreshComplete();
								lastPullTime = 0;
							} else {
								hideLoading();
							}
							// Each failure also triggers the controller's token check after the
							// indicators are cleared.
							ctrl.checkToken();
						}
					}
					));
		}
	}
	
	/**
	 * The size check keeps index 4 within 0 to size: with exactly 4 feeds the topic is appended at
	 * the end, and with 10 it becomes the fifth row. The entry is given type -1 so that
	 * onItemClick opens the topic page. A failed topic request is ignored because no error
	 * listener is passed.
	 */
	protected void addTopicFeed() {
		// 将热门话题插入到列表索引 4 处
		if (mFeeds.size() >= 4) {
			String url = Api.imGetHotTopic();
			vq.add(new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							if (json == null) return;
							if (mAdapter == null) return;
							
			    			if (Json.has(json, "topic")) {
			    				Json.put(json, "type", -1);
			    				mFeeds.add(4, json);
			    				mAdapter.notifyDataSetChanged();
			    			}
						}
					},
					null));
		}
	}

	private void bindListView() {
		// The response can arrive after the fragment is detached, when there is no context for a
		// new adapter.
		if (isAdded()) {
			mAdapter = new FeedAdapter(getContext(), R.layout.list_item_feed, mFeeds);
			mAdapter.setDistanceVisible(distanceVisible);
			mListFeed.setAdapter(mAdapter);
		}
	}

	/**
	 * Uses the same filters as refreshList plus lastFeedId. The new page is appended to mFeeds and
	 * shown through the existing adapter.
	 */
	private void loadMore() {
		String url;
		if (filterCity == 1)
			url = Api.imGetFeedsByCity(ctrl.getLocation(), lastFeedId, filterSex, app.getToken());
		else 
			url = Api.imGetFeeds(lastFeedId, filterSex, app.getToken());

		vq.add(new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						List<JSONObject> oldFeeds = Json.getListJSONObject(response);
						// An empty page means nothing is left; the list and the cursor stay as
						// they are.
						if (oldFeeds.size() > 0) {
							mFeeds.addAll(oldFeeds);
							resetLastFeedId();
							mAdapter.notifyDataSetChanged();
						} else {
							ctrl.tip("没有更多的动态了");
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ctrl.tip("网络不给力");
					}
				}
				));
	}

	private void resetLastFeedId() {
		// With an empty list the previous lastFeedId is kept.
		if (mFeeds.size() > 0) {
			lastFeedId = Json.getInt(mFeeds.get(mFeeds.size() - 1), "id");
		}
	}
	
	// 下拉刷新
    @Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    	refreshList(true);
    	lastPullTime = System.currentTimeMillis();
	}
    
    // 滚到最后
	@Override
	public void onLastItemVisible() {
		loadMore();
	}
	

	// 点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtFilter:
			showFilter(v);
			break;
		case R.id.txtAddFeed:
			addFeed();
			break;
		}
	}
	
	/**
	 * The item ids 0, 1 and 2 double as the new filterSex value. The choice is saved, then the
	 * list scrolls to the top and reloads as a pull, so the indicator shows.
	 */
	private void showFilter(View v) {
		PopupMenu popup = new PopupMenu(getContext(), v);
		Menu menu = popup.getMenu();
		menu.add(Menu.NONE, 0, 0, "查看全部");
		menu.add(Menu.NONE, 1, 1, "只看男");
		menu.add(Menu.NONE, 2, 2, "只看女");
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				filterSex = item.getItemId();
				setFilterText();
				
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("feed_filter_sex", filterSex);
				editor.commit();
				
				mListFeed.getRefreshableView().setSelection(0);
				mListFeed.setRefreshing(true);
				onRefresh(mListFeed);
				return true;
			}
		});
		
		popup.show();
	}
	
	private void addFeed() {
		Intent intent = new Intent(getContext(), FeedAddActivity.class);
		// The request code ADD_FEED is matched in onActivityResult to reload after posting.
		startActivityForResult(intent, RequestCode.ADD_FEED);		// 跳转添加动态页面
	}
	
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the city/all tabs are handled. An unknown checkedId leaves filterCity unchanged,
		// but the value is still saved and the list reloaded.
		if (group == listType) {
			switch (checkedId) {
			case R.id.btnListCity:
				filterCity = 1;
				break;
			case R.id.btnListAll:
				filterCity = 0;
				break;
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("feed_filter_city", filterCity);
			editor.commit();
			
			distanceVisible = (filterCity == 1);
			Log.i(tag, "onCheckedChanged: refreshList, filterCity = " + filterCity);
			// Reloads with the loading overlay; this is ignored until the fragment is ready.
			refreshList(false);
		}
	}

	
	// 打开动态详情
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Reading the item through the parent's adapter keeps position consistent with any header
		// rows the pull-to-refresh list adds.
		JSONObject feed = (JSONObject) parent.getAdapter().getItem(position);

		int feedId = Json.getInt(feed, "id");
		
		int feedType = Json.getInt(feed, "type");
		// A type above 0 is an ordinary feed. The inserted hot topic has type -1, and any type of
		// 0 or below also takes the topic branch.
		if (feedType > 0) {
			Intent intent = new Intent(getContext(), FeedActivity.class);
	        intent.putExtra("feedId", feedId);
	        // Started for a result; onActivityResult reloads only if the detail screen reports
	        // isChange.
	        startActivityForResult(intent, RequestCode.SHOW_FEED);
		} else {
			// 打开话题页面
			String topic = Json.getString(feed, "topic");

			// 跳转查看话题动态页面
			Intent intent = new Intent(getContext(), TopicFeedActivity.class);
			intent.putExtra("topic", topic);
			// Started without a result, so returning from a topic never reloads the list.
			getContext().startActivity(intent);
		}
	}
	
	
	// 管理员操作
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Returning false leaves the long press unconsumed for non-admins.
		if (!isAdmin) return false;

		final JSONObject feed = (JSONObject) parent.getAdapter().getItem(position);
		final int roleId = Json.getInt(feed, "role_id");
		
		new AlertDialog.Builder(getContext()).setTitle("管理操作：" + Json.getString(feed, "nickname"))
				.setItems(new String[] {"删除动态", "封杀角色", "封杀用户", "封杀设备"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							doDeleteFeed(feed);
							break;
						case 1:
							doKickRole(feed);
							break;
						case 2:
							doKickUserByRoleId(roleId);
							break;
						case 3:
							doKickDeviceByRoleId(roleId);
							break;
						}
					}
				}).show();

		return true;
	}
	
	private void doDeleteFeed(final JSONObject feed) {
		String url = Api.imDeleteFeed(app.getToken(), Json.getInt(feed, "id"));
		
		vq.add(new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						if (Json.has(json, "success")) {
							// Removes by object identity, which matches because feed is the same
							// JSONObject instance held in mFeeds.
							mFeeds.remove(feed);
							mAdapter.notifyDataSetChanged();
							ctrl.tip("动态已删除");
						} else {
							// Success is signalled by a "success" key; otherwise the raw response
							// is shown. Network errors pass no listener and so are silent.
							ctrl.tip("删除动态失败：" + json);
						}
					}
				},
				null
				));
	}
	
	private void doKickRole(JSONObject feed) {
		final int roleId = Json.getInt(feed, "role_id");
		final String nickname = Json.getString(feed, "nickname");
		
		String url = Api.imKickRole(app.getToken(), roleId);

		vq.add(new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						if (Json.has(json, "success")) {
							ctrl.alert(getContext(), "封杀角色", "已封杀角色：" + nickname);
						} else {
							ctrl.tip("封杀角色失败：" + json);
						}
					}
				},
				null
				));
	}

	/**
	 * Works in two steps: the role id is first resolved to a uid, and only after the admin
	 * confirms is the kick request sent.
	 */
	private void doKickUserByRoleId(final int roleId) {
		String url = Api.imGetUidByRole(app.getToken(), roleId);

		vq.add(new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject json) {
						final int uid = Json.getInt(json, "uid");
						// A uid of 0 is treated as a failed lookup, and the response is shown
						// instead.
						if (uid != 0) {
							ctrl.confirm(getContext(), "封杀用户", "确定要封杀：用户 uid = " + uid + " 吗？", new Callback() {
								public void call(Object... args) {
									String url = Api.imKickUser(app.getToken(), uid);
									
									vq.add(new JsonObjectRequest(url, null,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject json) {
													if (Json.has(json, "success")) {
														ctrl.alert(getContext(), "封杀用户", "已封杀用户 uid = " + uid);
													} else {
														ctrl.tip("封杀用户失败：" + json);
													}
												}
											},
											null
											));
								}
							});
						} else {
							ctrl.tip("获取 uid 失败：" + json);
						}
					}
				},
				null
				));
	}

	private void doKickDeviceByRoleId(final int roleId) {
		// Nothing is sent until the admin confirms the dialog.
		ctrl.confirm(getContext(), "封杀设备", "确定要封杀设备吗？", new Callback() {
			public void call(Object... args) {
				String url = Api.imKickDeviceByRole(app.getToken(), roleId);
				
				vq.add(new JsonObjectRequest(url, null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject json) {
								if (Json.has(json, "success")) {
									ctrl.alert(getContext(), "封杀设备", "已封杀设备！");
								} else {
									ctrl.tip("封杀设备失败：" + json);
								}
							}
						},
						null
						));
			}
		});
	}
	

	// 添加动态或动态有变化后，刷新列表
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only successful results reload. ADD_FEED always reloads, while SHOW_FEED reloads only
		// when the detail screen set isChange.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case RequestCode.ADD_FEED:
				refreshList(false);
				break;
			case RequestCode.SHOW_FEED:
				boolean isChange = data.getBooleanExtra("isChange", false);
				if (isChange) {
					refreshList(false);
				}
				break;
			}
		}
	}


	// 收到广播后刷新列表
	private void setReceiver() {
		mReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.REFRESH_FEED);
		getContext().registerReceiver(mReceiver, filter);
	}
	/**
	 * A repeated broadcast scrolls to the top first; only if the list is already at the top does
	 * it reload as a pull. A broadcast without isRepeat reloads straight away with the overlay.
	 */
	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(tag, "接收到广播：刷新动态列表");
			if (isReady) {
				boolean isRepeat = intent.getBooleanExtra("isRepeat", false);
				if (isRepeat) {
					ListView listView = mListFeed.getRefreshableView();
					if (listView.getFirstVisiblePosition() == 0) {
						mListFeed.setRefreshing(true);
						onRefresh(mListFeed);
					}
					else listView.setSelection(0);
				} else {
					refreshList(false);
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the registration done in setReceiver when the view was created.
		getContext().unregisterReceiver(mReceiver);								// 取消监听广播
	}
	
}
