/*
 * Shows the detail screen for one feed post, whose id comes from the launching intent. onCreate
 * wires the views and calls loadFeedInfo; a successful response fills the post view, the likes
 * grid and the delete button, then loadFeedComment fetches the comments and bindListView renders
 * them. Posting or deleting a comment updates the post's comment count from the response and
 * reloads the list scrolled to the bottom. The replyId and replyRoleId fields hold a pending reply
 * target between onReplyClick and the next send or scroll-view touch. The isChange flag collects
 * whether anything changed and is handed back to the caller by goBack.
 */
package com.calrarix.pp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.FeedCommentAdapter;
import com.calrarix.pp.adapter.FeedGoodAdapter;
import com.calrarix.pp.context.FeedCommentContext;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.EmojiList;
import com.calrarix.pp.ui.FeedButton;
import com.calrarix.pp.ui.FeedItem;
import com.calrarix.pp.ui.ScrollListView;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own views and as the FeedCommentContext, so the comment adapter
 * calls back into onReplyClick and onDeleteClick here.
 */
public class FeedActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TitleBar.OnBackClickListener, TitleBar.OnActionClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FeedCommentContext {
	/**
	 * When the intent's "action" extra equals this value, onCreate focuses the comment box right
	 * after starting the load.
	 */
	public static final int ACTION_COMMENT = 1;

	private TitleBar titleBar;
	private FeedItem feedItem;
	private LinearLayout layoutGoods;
	private GridView listGood;
	private FeedButton btnDelete;

	private ScrollView scrollView;
	private ScrollListView listComment;
	private TextView txtEmpty;

	private EditText txtComment;
	private Button btnSend;
	private ImageButton btnEmoji;
	
	private LinearLayout layoutEmoji;
	private EmojiList emojiList;

	/**
	 * Read from the "feedId" extra and used for every post and comment request; a missing extra
	 * gives 0.
	 */
	private int feedId;
	/**
	 * Stays null until the first successful loadFeedInfo response; sendComment refuses to send
	 * while it is null.
	 */
	private JSONObject feed = null;
	private List<JSONObject> mGoods;
	private List<JSONObject> mComments;
	/**
	 * Id of the comment being replied to; 0 means a plain comment, which selects the comment URL
	 * instead of the reply URL in addComment.
	 */
	private int replyId = 0;
	/**
	 * Role of the reply target's author; 0 makes sendComment fall back to the post author's
	 * role_id.
	 */
	private int replyRoleId = 0;
	/**
	 * Set by any like, comment, delete or failed load, and returned as the "isChange" extra so the
	 * caller can tell whether to refresh.
	 */
	private boolean isChange = false;
	/**
	 * Read once from shared preferences in onCreate; only gates the long-press moderation menu on
	 * comments.
	 */
	private boolean isAdmin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		
		titleBar = (TitleBar)findViewById(R.id.titleBar); 
		titleBar.setOnBackClickListener(this);
		titleBar.setOnActionClickListener(this);
		
		feedItem = (FeedItem)findViewById(R.id.feedItem);
		layoutGoods = (LinearLayout)findViewById(R.id.layoutGoods);
		listGood = (GridView)findViewById(R.id.listGood);
		btnDelete = (FeedButton)findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		scrollView.setOnTouchListener(this);
		listComment = (ScrollListView)findViewById(R.id.listComment);
		txtEmpty = (TextView)findViewById(R.id.txtEmpty);
		
		txtComment = (EditText)findViewById(R.id.txtComment);
		txtComment.setOnFocusChangeListener(this); 
		txtComment.setOnEditorActionListener(this);
		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		btnEmoji = (ImageButton)findViewById(R.id.btnEmoji);
		btnEmoji.setOnClickListener(this);
		
		layoutEmoji = (LinearLayout)findViewById(R.id.layoutEmoji);
		emojiList = (EmojiList)findViewById(R.id.emojiList);
		// Binds the emoji picker to the comment box so picked emoji are inserted into txtComment.
		emojiList.setEditText(txtComment);
		emojiList.setSpec(18);

		Intent intent = getIntent();
		this.feedId = intent.getIntExtra("feedId", 0);
		int action = intent.getIntExtra("action", 0);
		
		//判断管理员
		isAdmin = ctrl.getSP().getBoolean("is_admin", false);

		//查看动态数据
		loadFeedInfo();
		
		// The load above is asynchronous, so the comment box can receive focus before the post
		// data arrives.
		switch (action) {
		case ACTION_COMMENT:
			activeComment();
			break;
		}
		
	}

	@Override
	public void onActionClick(View view) {
		// Menu item ids 1 and 2 are matched in the switch below; item 2 needs feed, so it depends
		// on a completed load.
		PopupMenu popup = new PopupMenu(this, view);
		Menu menu = popup.getMenu();
		menu.add(0, 1, 1, "刷新");
		menu.add(0, 2, 2, "举报");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case 1:
					loadFeedInfo();
					break;
				case 2:
					ctrl.showBadReport(FeedActivity.this, app.getRoleId(), Json.getInt(feed, "role_id"));
					break;
				}
				return true;
			}
		});
		popup.show(); 
	}

	public void activeComment() {
		ctrl.focus(txtComment);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Focusing the text box closes the emoji panel, so the keyboard and the panel are not
		// shown together.
		switch (view.getId()) {
		case R.id.txtComment:
			if(hasFocus) {
				hideEmoji();
			}
			break;
		}
	}

	/**
	 * Requests the post with the user token; the response counts as a post only when it carries an
	 * "id" key, otherwise the screen reports the raw JSON and closes with isChange set.
	 */
	private void loadFeedInfo() { 
		String url = Api.imGetFeed(feedId, app.getToken());
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) { 
				if(Json.has(json, "id")) {
					feed = json;

					feedItem.setFeed(feed);
					// A like toggled on the post view sets isChange and reloads the whole post,
					// which also refreshes the likes grid.
					feedItem.setOnGoodClickListener(new FeedItem.OnGoodClickListener() {
						@Override
						public void onGoodClick() {
							isChange = true;
							loadFeedInfo();
						}
					});
					
					// The "say_goods" array holds the users who liked the post; an empty list
					// hides the likes section entirely.
					mGoods = Json.getListJSONObject(json, "say_goods");
					if(mGoods.size() > 0) {
						layoutGoods.setVisibility(View.VISIBLE);
						bindGoodList();
					} else {
						layoutGoods.setVisibility(View.GONE);
					}
					
					//是自己的动态，显示删除按钮
					if(db.isExistRole(app.getUid(), Json.getInt(feed, "role_id"))) {
						btnDelete.setVisibility(View.VISIBLE);
					} else {
						btnDelete.setVisibility(View.GONE);
					}
					
					// Comments are loaded only after the post succeeds, and without scrolling, so
					// the first view starts at the top.
					loadFeedComment(false);
				} else {
					ctrl.tip("加载动态信息失败：" + json);
					// Setting isChange before leaving lets the caller drop or refresh a post that
					// can no longer be loaded.
					isChange = true;
					goBack();
				}
			}
		}, null);
		vq.add(jsonReq);
	}

	/**
	 * Rebuilds the adapter from mGoods on every reload instead of updating the old one.
	 */
	protected void bindGoodList() {
		FeedGoodAdapter mGoodAdapter = new FeedGoodAdapter(this, R.layout.list_item_feed_good, mGoods);
		listGood.setAdapter(mGoodAdapter);
		listGood.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
		// Tapping a liker offers private chat (index 0) or report (index 1); the role id is final
		// so the dialog callback can use it.
		JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
		String nickname = Json.getString(json, "nickname");
		final int roleId = Json.getInt(json, "role_id");
		new AlertDialog.Builder(this).setTitle(nickname).setItems(new String[] {"私聊", "举报"}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: //私聊
					// Chat is refused when the tapped role belongs to the current user, matching
					// the own-role check used for the delete button.
					if(db.isExistRole(app.getUid(), roleId)) {
						ctrl.tip("不能和自己聊天");
					} else {
						Intent intent = new Intent(FeedActivity.this, ChatActivity.class);
						intent.putExtra("roleId", app.getRoleId());
						intent.putExtra("talker", roleId);
						startActivity(intent);
					}
					
					break;
				case 1: //举报
					ctrl.showBadReport(FeedActivity.this, app.getRoleId(), roleId);
					break;
				}
			}
		}).show();
	}

	/**
	 * Shows the loading indicator and fetches the full comment array; success hides it in
	 * bindListView, failure hides it and shows a network tip.
	 */
	private void loadFeedComment(final boolean scrollToBottom) { 
		showLoading();

		String url = Api.imGetFeedCommentList(feedId);
		JsonArrayRequest jsonReq = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				mComments = Json.getListJSONObject(response);
				bindListView(scrollToBottom);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				ctrl.tip("网络不给力");
			}
		});
		vq.add(jsonReq);
	}

	private void bindListView(boolean scrollToBottom) {
		// A new adapter is made on each load, so the list always reflects the latest server
		// response.
		FeedCommentAdapter mAdapter = new FeedCommentAdapter(this, R.layout.list_item_feed_comment, mComments);
		listComment.setAdapter(mAdapter);
		listComment.setOnItemLongClickListener(this);
		// Image loading keeps running during normal scrolling and pauses only during flings.
		listComment.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		if(scrollToBottom) {
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}
		// An empty comment array shows the placeholder text instead of an empty list.
		if(mComments.size() == 0) {
			txtEmpty.setVisibility(View.VISIBLE);
		} else {
			txtEmpty.setVisibility(View.GONE);
		}
		hideLoading();
	}

	/**
	 * The only exit path that sets a result; it always reports RESULT_OK with the isChange flag,
	 * whether or not anything changed.
	 */
	protected void goBack() {
		Intent intent = new Intent();
		intent.putExtra("isChange", isChange);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touching the scrolled content cancels a pending reply, closes the emoji panel and
		// removes focus from the text box.
		switch (view.getId()) {
		case R.id.scrollView:
			clearReply();
			hideEmoji();
			ctrl.blur(txtComment);
			break;
		}
		// Forwarding ACTION_UP to performClick keeps accessibility click handling working for a
		// view with a touch listener.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			view.performClick();
		}
		// Returning false leaves the event unconsumed, so the scroll view still scrolls.
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSend:
			sendComment();
			break;

		case R.id.btnEmoji:
			switchEmoji();
			break;
			
		case R.id.btnDelete:
			deleteFeedConfirm();
			break;
		}
	}

	/**
	 * Deleting the post needs a confirm step; the negative button does nothing but close the
	 * dialog.
	 */
	private void deleteFeedConfirm() {
		new AlertDialog.Builder(this).setTitle("删除动态").setMessage("确定要销毁这条动态吗？\n（删除以后就不能再找回了）").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteFeed();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	protected void deleteFeed() {
		String url = Api.imDeleteFeed(app.getToken(), feedId);
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Only a "success" key counts as deletion; then the screen closes with isChange
				// set so the caller drops the post.
				if(Json.has(json, "success")) {
					ctrl.tip("动态已删除");
					isChange = true;
					goBack();
				} else {
					ctrl.tip("删除动态失败：" + json);
				}
			}
		}, null);
		vq.add(jsonReq); 
	}

	@Override
	public void onReplyClick(JSONObject json) {
		setReply(json);
		ctrl.focus(txtComment);
	}

	@Override
	public void onDeleteClick(final int id) {
		new AlertDialog.Builder(this).setTitle("删除评论").setMessage("确定要删除这条评论吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteComment(id);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		// Returning sendComment's result tells the IME whether the send action was handled; a
		// blank box returns false.
		if(actionId == EditorInfo.IME_ACTION_SEND) {
			return sendComment();
		}
		return false;
	}

	/**
	 * Opening the panel removes focus from the text box to hide the keyboard; closing it focuses
	 * the box again so typing resumes.
	 */
	private void switchEmoji() {
		if(layoutEmoji.getVisibility() == View.GONE) {
			layoutEmoji.setVisibility(View.VISIBLE);
			ctrl.blur(txtComment);
		} else {
			layoutEmoji.setVisibility(View.GONE);
			ctrl.focus(txtComment);
		}
	}
	
	private void hideEmoji() {
		layoutEmoji.setVisibility(View.GONE);
	}

	/**
	 * Reads id, role_id and nickname from the tapped comment; the hint then shows the nickname
	 * being replied to.
	 */
	private void setReply(JSONObject json) {
		try {
			this.replyId = json.getInt("id");
			this.replyRoleId = json.getInt("role_id");
			txtComment.setHint("回复：" + json.getString("nickname"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets both reply fields to 0, so the next send is a plain comment, and restores the default
	 * hint.
	 */
	private void clearReply() {
		replyId = 0;
		replyRoleId = 0;
		txtComment.setHint("点击这里发表评论");
	}

	/**
	 * Sends the text, then may open a chat with the addressee, then resets the input; the request
	 * in addComment is asynchronous, so the chat may start before the server confirms the comment.
	 */
	private boolean sendComment() {
		if(feed == null) return false;
		String content = txtComment.getText().toString();
		if(Fn.isEmpty(content)) return false;
		addComment(content);
		hideEmoji();

		//评论别人时跳转到与对方的聊天
		try {
			// Example: replying to a comment by role 42 gives toRoleId 42; a plain comment uses
			// the post author's role_id, and no chat opens when that role belongs to the current
			// user.
			int toRoleId = replyRoleId != 0 ? replyRoleId : feed.getInt("role_id");
			if(!db.isExistRole(app.getUid(), toRoleId)) {
				goChat(toRoleId, feedId, content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//评论后，清掉输入框
		clearReply();
		txtComment.setText("");
		ctrl.blur(txtComment);
		return true;
	}

	/**
	 * Uses replyId as it is at call time, which is why sendComment calls this before clearReply.
	 */
	private void addComment(String content) {
        String url;
        if(replyId == 0) {
        	//评论
            url = Api.imAddFeedComment(app.getToken(), feedId, content);
        } else {
        	//回复
            url = Api.imAddFeedCommentReply(app.getToken(), feedId, replyId, content);
        }
        JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The server answers with the new comment count in "comment"; it updates the post
				// view and triggers a reload scrolled to the bottom to show the new entry.
				if(Json.has(json, "comment")) {
					try {
						int comment = json.getInt("comment");
						feedItem.setComment(comment);
						loadFeedComment(true);
						isChange = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ctrl.tip("发表评论失败：" + json);
				}
			}
		}, null);
		vq.add(jsonReq); 
	}

	/**
	 * Shared by the user's own delete and the admin menu; like addComment, it reads the new count
	 * from the response and reloads the list.
	 */
	protected void deleteComment(int id) {
		String url = Api.imDeleteFeedComment(app.getToken(), id);
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if(Json.has(json, "comment")) {
					try {
						int comment = json.getInt("comment");
						feedItem.setComment(comment);
						loadFeedComment(true);
						isChange = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ctrl.tip("删除评论失败：" + json);
				}
			}
		}, null);
        vq.add(jsonReq); 
	}

	/**
	 * Passes the post id and the sent text with the chat target so the chat screen receives the
	 * comment as context.
	 */
	private void goChat(int talker, int feedId, String message) { 
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("roleId", app.getRoleId());
		intent.putExtra("talker", talker);
		intent.putExtra("feedId", feedId);
		intent.putExtra("message", message);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Non-admins get false, so the long press is not consumed and no menu appears.
		if(!isAdmin) return false;

		final JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
		final int roleId = Json.getInt(json, "role_id");

		new AlertDialog.Builder(this).setTitle("管理操作：" + Json.getString(json, "nickname")).setItems(new String[] {"删除评论", "封杀角色", "封杀用户", "封杀设备"}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: //删除评论
					// Menu index order must match the string array above: 0 deletes the comment, 1
					// to 3 ban role, user and device.
					final int id = Json.getInt(json, "id");
					deleteComment(id);
					break;
				case 1: //封杀角色
					doKickRole(json);
					break;
				case 2: //封杀用户
					doKickUserByRoleId(roleId);
					break;
				case 3: //封杀设备
					doKickDeviceByRoleId(roleId);
					break;
				}
			}
		}).show();

		return true;
	}

	/**
	 * Bans the comment author's role directly, without a confirm dialog, and reports the nickname
	 * on success.
	 */
	private void doKickRole(final JSONObject json) {
		final int roleId = Json.getInt(json, "role_id");
		final String nickname = Json.getString(json, "nickname");
		String url = Api.imKickRole(app.getToken(), roleId);
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if(Json.has(json, "success")) {
					ctrl.alert(FeedActivity.this, "封杀角色", "已封杀角色：" + nickname);
				} else {
					ctrl.tip("封杀角色失败：" + json);
				}
			}
		}, null);
        vq.add(jsonReq); 
	}

	/**
	 * Two requests in sequence: the first resolves the role to a uid, and only a nonzero uid leads
	 * to a confirm dialog and then the ban request.
	 */
	private void doKickUserByRoleId(int roleId) {
		String url = Api.imGetUidByRole(app.getToken(), roleId);
		JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				final int uid = Json.getInt(json, "uid");
				if(uid != 0) {
					ctrl.confirm(FeedActivity.this, "封杀用户", "确定要封杀：用户 uid = " + uid + " 吗？", new Callback() {
						@Override
						public void call(Object... args) {
							String url = Api.imKickUser(app.getToken(), uid);
							JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject json) {
									if(Json.has(json, "success")) {
										ctrl.alert(FeedActivity.this, "封杀用户", "已封杀用户 uid = " + uid);
									} else {
										ctrl.tip("封杀用户失败：" + json);
									}
								}
							}, null);
					        vq.add(jsonReq); 
						}
					});
				} else {
					ctrl.tip("获取 uid 失败：" + json);
				}
			}
		}, null);
        vq.add(jsonReq); 
	}

	/**
	 * Asks for confirmation first; the ban request for the device tied to the role is sent only
	 * from the confirm callback.
	 */
	private void doKickDeviceByRoleId(final int roleId) {
		ctrl.confirm(this, "封杀设备", "确定要封杀设备吗？", new Callback() {
			@Override
			public void call(Object... args) {
				String url = Api.imKickDeviceByRole(app.getToken(), roleId);
				JsonObjectRequest jsonReq = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						if(Json.has(json, "success")) {
							ctrl.alert(FeedActivity.this, "封杀设备", "已封杀设备！");
						} else {
							ctrl.tip("封杀设备失败：" + json);
						}
					}
				}, null);
		        vq.add(jsonReq); 
			}
		});
	}
	
}
