/*
 * Drives a one-to-one chat screen between the user's role (roleId) and another role (talker).
 * onCreate reads the intent and may build a "hello" JSON for the IMController. initView wires the
 * widgets to this activity as their listener, and requests a role from Api.imGetRole when
 * db.getRole returned null for it. Each onStart rebuilds the message list, calls updateMessageRead
 * and opens the SocketManager connection, which onStop closes again. Text, voice, image and Q&A
 * sends are all gated by SocketManager.isConnect, and voice and images are uploaded first to get a
 * URL.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.adapter.ChatAdapter;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.client.SocketManager;
import com.calrarix.pp.client.SocketManager.OnConnectListener;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.constant.Source;
import com.calrarix.pp.controller.IMController;
import com.calrarix.pp.controller.MediaController;
import com.calrarix.pp.fragment.GameDialogFragment;
import com.calrarix.pp.fragment.GameDialogFragment.OnGameClickListener;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.loader.cache.FileCache;
import com.calrarix.pp.ui.EmojiList;
import com.calrarix.pp.ui.IconButton;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.ui.TitleBar.OnActionClickListener;
import com.calrarix.pp.ui.TitleBar.OnBackClickListener;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Http;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, the title bar's back and action buttons, scrolling,
 * touches, long presses, focus and editor actions; onClick, onFocusChange and onTouch dispatch on
 * the view id, so a new widget needs its own case there.
 */
public class ChatActivity extends BaseActivity implements OnClickListener, OnBackClickListener, OnActionClickListener, OnScrollListener, OnTouchListener, OnItemLongClickListener, OnFocusChangeListener, OnEditorActionListener {
	
	/**
	 * Static, so it outlives this activity instance and is shared by every ChatActivity in the
	 * process; a talker id is added only after the user confirms the private Q&A dialog, and later
	 * private Q&A to that talker skips the dialog.
	 */
	private static List<Integer> mQaPrivateTalkers = new ArrayList<Integer>();
	
	private TitleBar titleBar;
	private ImageView imgRoleHead;
	private TextView txtRoleNickname;
	private TextView txtRoleTag;
	private ImageView imgTalkerHead;
	private TextView txtTalkerNickname;
	private TextView txtTalkerTag;
	private TextView txtWarn;
	
	private ListView mChatList;
	private ChatAdapter mAdapter;
	
	private LinearLayout layoutText;
	private ImageButton btnVoice;
	private EditText txtContent;
	private Button btnSend;
	private ImageButton btnEmoji;
	private LinearLayout layoutEmoji;
	private EmojiList emojiList;
	
	private LinearLayout layoutVoice;
	private ImageButton btnText;
	private Button btnSay;
	private LinearLayout layoutRecord;
	private ImageView imgVolume;
	
	private ImageButton btnPlus;
	private LinearLayout layoutPlus;
	private IconButton btnTakePhoto;
	private IconButton btnChooseImage;
	private IconButton btnQa;
	private IconButton btnQaPrivate;
	private IconButton btnGame;
	
	/**
	 * roleId is the user's own role and talker the other side's role id; both come from the
	 * intent, and roleId falls back to app.getRoleId() when the extra is missing or 0.
	 */
	private int roleId;
	private Role role;
	private int talker;
	private Role talkerRole;
	private IMController im;
	private MediaController mediaCtrl;
	
	/**
	 * The same list object is rendered by ChatAdapter, so every change to it must be followed by
	 * notifyDataSetChanged on mAdapter.
	 */
	private List<Message> mMessages;
	/**
	 * Page size for both the first load and each loadMore; a page of at least this many rows is
	 * taken as a sign that more rows may exist.
	 */
	private int pageSize = 20;
	/**
	 * Paging cursor: the row at index 0 after the first load, or after each page is prepended;
	 * loadMore passes its id to getChatList.
	 */
	private Message firstMessage = null;
	/**
	 * Gates loadMore from onScroll; becomes true when a load returns at least pageSize rows and
	 * false once a page comes back short, e.g. 20 rows keep paging on, 7 rows stop it.
	 */
	private boolean canLoadMore = false;
	
	/**
	 * mRecorder is non-null only from a recordStart that got past setup until the next recordStop;
	 * mRecording decides whether mRecordUpdate reschedules itself.
	 */
	private MediaRecorder mRecorder = null;
	private Handler mRecordHandler = new Handler();
	private boolean mRecording = false;
	private String mRecordFile = null;
	private long mRecordStart = 0;
	private long mRecordEnd = 0;
	/**
	 * Duration of the last recording in milliseconds; kept in a field because the upload handler
	 * reads it only when the upload finishes and sends it with the voice URL.
	 */
	private long mRecordDuration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate");
		setContentView(R.layout.activity_chat);
		Intent intent = getIntent();
		// Missing int extras read as 0, which is what triggers the roleId fallback below.
		roleId = intent.getIntExtra("roleId", 0);
		talker = intent.getIntExtra("talker", 0);
		int feedId = intent.getIntExtra("feedId", 0);
		String message = intent.getStringExtra("message");
		String gameid = intent.getStringExtra("gameid");
		if (roleId == 0) {
			roleId = app.getRoleId();
		}
		Log.i(tag, "进入私聊：role_id = " + roleId + ", talker = " + talker);
		role = db.getRole(roleId);
		talkerRole = db.getRole(talker);
		im = new IMController(this);
		// At most one hello is set: a feed reply (action 1) needs both feedId and message and wins
		// over a game invitation (action 2), which needs only gameid; with neither, setHello is
		// not called.
		if (feedId != 0 && message != null) {
			JSONObject hello = new JSONObject();
			Json.put(hello, "action", 1);
			Json.put(hello, "feedId", feedId);
			Json.put(hello, "message", message);
			im.setHello(hello);
		} else if (gameid != null) {
			JSONObject hello = new JSONObject();
			Json.put(hello, "action", 2);
			Json.put(hello, "gameid", gameid);
			im.setHello(hello);
		}
		mediaCtrl = new MediaController(this);
		// initView must run after role and talkerRole are read, because it fills the header from
		// them.
		this.initView();
	}
	
	protected void initView() {
		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnBackClickListener(this);
		titleBar.setOnActionClickListener(this);
		
		imgRoleHead = (ImageView) findViewById(R.id.imgRoleHead);
		txtRoleNickname = (TextView) findViewById(R.id.txtRoleNickname);
		txtRoleTag = (TextView) findViewById(R.id.txtRoleTag);
		imgTalkerHead = (ImageView) findViewById(R.id.imgTalkerHead);
		txtTalkerNickname = (TextView) findViewById(R.id.txtTalkerNickname);
		txtTalkerTag = (TextView) findViewById(R.id.txtTalkerTag);
		txtWarn = (TextView) findViewById(R.id.txtWarn);
		
		mChatList = (ListView) findViewById(R.id.listChat);
		mChatList.setOnTouchListener(this);
		mChatList.setOnItemLongClickListener(this);
		mChatList.setOnScrollListener(this);
		
		layoutText = (LinearLayout) findViewById(R.id.layoutText);
		btnVoice = (ImageButton) findViewById(R.id.btnVoice);
		btnVoice.setOnClickListener(this);
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtContent.setOnFocusChangeListener(this);
		txtContent.addTextChangedListener(new ChatTextWatcher());
		txtContent.setOnEditorActionListener(this);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		btnEmoji = (ImageButton) findViewById(R.id.btnEmoji);
		btnEmoji.setOnClickListener(this);
		layoutEmoji = (LinearLayout) findViewById(R.id.layoutEmoji);
		emojiList = (EmojiList) findViewById(R.id.emojiList);
		emojiList.setEditText(txtContent);
		
		layoutVoice = (LinearLayout) findViewById(R.id.layoutVoice);
		btnText = (ImageButton) findViewById(R.id.btnText);
		btnText.setOnClickListener(this);
		btnSay = (Button) findViewById(R.id.btnSay);
		btnSay.setOnTouchListener(this);
		layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);
		imgVolume = (ImageView) findViewById(R.id.imgVolume);
		
		btnPlus = (ImageButton) findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);
		layoutPlus = (LinearLayout) findViewById(R.id.layoutPlus);
		btnTakePhoto = (IconButton) findViewById(R.id.btnTakePhoto);
		btnTakePhoto.setOnClickListener(this);
		btnChooseImage = (IconButton) findViewById(R.id.btnChooseImage);
		btnChooseImage.setOnClickListener(this);
		btnQa = (IconButton) findViewById(R.id.btnQa);
		btnQa.setOnClickListener(this);
		btnQaPrivate = (IconButton) findViewById(R.id.btnQaPrivate);
		btnQaPrivate.setOnClickListener(this);
		btnGame = (IconButton) findViewById(R.id.btnGame);
		btnGame.setOnClickListener(this);
		
		// The header is filled from local data first; if role is null it is requested by roleId
		// and the header is redrawn from the response.
		this.initRole();
		if (role == null) {
			String url = Api.imGetRole(roleId);
			vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					// The response counts as a role only if it has role_id; the current uid is put
					// into it before db.addRole, and nothing is added or redrawn if isExistRole
					// already reports the role. The error listener is null, so a failed request
					// leaves the header empty.
					if (json != null && json.has("role_id")) {
						Json.put(json, "uid", app.getUid());
						if (!db.isExistRole(roleId)) {
							db.addRole(json);
							role = db.getRole(roleId);
							initRole();
						}
					}
				}
			}, null));
		}
		
		this.initTalker();
		if (talkerRole == null) {
			String url = Api.imGetRole(talker);
			vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					if (json != null && json.has("role_id")) {
						// Unlike the own-role branch, existence is checked by the role_id in the
						// response, and no uid is added before db.addRole.
						if (!db.isExistRole(Json.getInt(json, "role_id"))) {
							db.addRole(json);
							talkerRole = db.getRole(talker);
							initTalker();
						}
					}
				}
			}, null));
		}
	}
	
	/**
	 * Does nothing while role is null, so it can run both before and after the fetch.
	 */
	protected void initRole() {
		if (role != null) {
			txtRoleNickname.setText(role.getNickname());
			txtRoleTag.setText(role.getTag());
			txtRoleTag.setBackgroundResource(Sex.getTagBg(role.getSex()));
			ImageLoader.getInstance().displayImage(Fn.getHead132(role.getHeadimgurl()), imgRoleHead, ctrl.getHeadImageOptions());
		}
	}
	
	protected void initTalker() {
		if (talkerRole != null) {
			txtTalkerNickname.setText(talkerRole.getNickname());
			txtTalkerTag.setText(talkerRole.getTag());
			txtTalkerTag.setBackgroundResource(Sex.getTagBg(talkerRole.getSex()));
			ImageLoader.getInstance().displayImage(Fn.getHead132(talkerRole.getHeadimgurl()), imgTalkerHead, ctrl.getHeadImageOptions());
		}
	}
	
	/**
	 * Runs on every return to the screen, so the list and adapter are rebuilt each time,
	 * updateMessageRead and refreshMessageBadge run, and a new connection is opened.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(tag, "onStart");
		this.loadChatList();
		db.updateMessageRead(roleId, talker);
		ctrl.refreshMessageBadge();
		this.socketConnect();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(tag, "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(tag, "onStop");
		// Pairs with socketConnect in onStart, so no connection is kept open while the screen is
		// stopped.
		socketDisconnect();
		ctrl.refreshMessage();
	}
	
	public IMController getIM() {
		return im;
	}
	
	public int getRoleId() {
		return roleId;
	}
	
	public Role getRole() {
		return role;
	}
	
	public int getTalker() {
		return talker;
	}
	
	public Role getTalkerRole() {
		return talkerRole;
	}
	
	public List<Message> getMessages() {
		return mMessages;
	}
	
	private void loadChatList() {
		// Integer.MAX_VALUE stands where loadMore passes firstMessage's id as the cursor.
		mMessages = db.getChatList(roleId, talker, Integer.MAX_VALUE, pageSize);
		if (mMessages.size() > 0) {
			// Reversal reorders the page for display and the row now at index 0 becomes the
			// cursor; with an empty result firstMessage keeps its previous value.
			Collections.reverse(mMessages);
			firstMessage = mMessages.get(0);
		}
		// For a non-friend, an empty conversation also shows a warning banner that hides after
		// 3000 ms or on tap, and a type-0 notice row is inserted at index 0 of the list.
		if (!db.isFriend(app.getUid(), talker)) {
			if (mMessages.size() == 0) {
				txtWarn.setText("严禁黄色及骚扰信息，7x24小时受理举报，一经核实永久封禁。");
				txtWarn.setVisibility(View.VISIBLE);
				txtWarn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						txtWarn.setVisibility(View.GONE);
					}
				});
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						txtWarn.setVisibility(View.GONE);
					}
				}, 3000);
			}
			Message tip = new Message();
			tip.setType(0);
			tip.setContent("非好友，24小时没有再联系的，系统会自动销毁记录。");
			mMessages.add(0, tip);
		}
		mAdapter = new ChatAdapter(this, mMessages);
		mChatList.setAdapter(mAdapter);
		// Selecting position size scrolls to the end of the list.
		mChatList.setSelection(mMessages.size());
		// Example: 20 rows returned for a friend give size 20, so reaching the top will request
		// more.
		if (mMessages.size() >= pageSize) {
			canLoadMore = true;
		}
	}
	
	/**
	 * Needs firstMessage to be set; onScroll calls this only while canLoadMore is true, and
	 * loadChatList sets that only after rows came back.
	 */
	private void loadMore() {
		List<Message> messages = db.getChatList(roleId, talker, firstMessage.getId(), pageSize);
		Collections.reverse(messages);
		canLoadMore = (messages.size() >= pageSize);
		if (messages.size() > 0) {
			// Transcript scrolling is turned off so prepending rows does not jump the list to the
			// bottom; onClick and onFocusChange set it back to ALWAYS_SCROLL.
			mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			mMessages.addAll(0, messages);
			mAdapter.notifyDataSetChanged();
			// Keeps the former top row in view: after 20 rows are prepended, the former
			// firstMessage sits at index 20 and that position is selected.
			mChatList.setSelection(mMessages.indexOf(firstMessage));
			mChatList.setSelected(true);
			// The next loadMore continues from the row now at index 0.
			firstMessage = messages.get(0);
		}
	}
	
	/**
	 * Appends at the end of the list and scrolls there; it does not call db.
	 */
	public void addMessage(Message message) {
		mMessages.add(message);
		mAdapter.notifyDataSetChanged();
		mChatList.setSelection(mMessages.size());
	}
	
	/**
	 * Calls db.deleteMessage with the message id, then removes it from the list with
	 * List.remove(Object), which matches by equals.
	 */
	public void deleteMessage(Message message) {
		db.deleteMessage(message.getId());
		mMessages.remove(message);
		mAdapter.notifyDataSetChanged();
		mChatList.setSelection(mMessages.size());
	}
	
	/**
	 * Loading stays visible until the listener reports connect, disconnect or error; the title
	 * shows the not-connected text after a disconnect and is cleared on connect.
	 */
	private void socketConnect() {
		this.showLoading();
		SocketManager.connect(im, new OnConnectListener() {
			@Override
			public void onConnect() {
				hideLoading();
				titleBar.setTitle("");
			}
			@Override
			public void onDisconnect() {
				hideLoading();
				titleBar.setTitle("(网络未连接)");
			}
			@Override
			public void onError(String error) {
				hideLoading();
				Log.i(tag, "错误：" + error);
			}
		});
	}
	
	private void socketDisconnect() {
		SocketManager.disconnect();		
	}
	
	/**
	 * Each send path calls this; when SocketManager.isConnect is false it calls ctrl.tip with the
	 * not-connected text and returns false, so the caller skips sending.
	 */
	private boolean checkSocketConnect() {
		boolean isConnect;
		if (SocketManager.isConnect()) {
			isConnect = true;
		} else {
			isConnect = false;
			ctrl.tip("网络未连接");
		}
		return isConnect;
	}
	
	@Override
	public void onBackClick() {
		finish();
	}

	@Override
	public void onActionClick(View v) {
		// Item ids 1 to 4 match the switch below; only one of add-friend (1) or remove-friend (2)
		// is offered, chosen by isExistFriend for this pair.
		PopupMenu popup = new PopupMenu(this, v);
		Menu menu = popup.getMenu();
		if (!db.isExistFriend(roleId, talker)) {
			menu.add(0, 1, 1, "加好友");
		} else {
			menu.add(0, 2, 2, "解除好友");
		}
		menu.add(0, 3, 3, "拉黑");
		menu.add(0, 4, 4, "举报");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case 1:
					addFriend();
					break;
				case 2:
					removeFriend();
					break;
				case 3:
					addBlackList();
					break;
				case 4:
					badReport();
					break;
				}
				return true;
			}
		});
		popup.show();
	}
	
	@Override
	public void onClick(View v) {
		// Each click re-enables the transcript scrolling that loadMore turned off, so the list
		// follows new rows again.
		mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		switch (v.getId()) {
		// 消息类型
		case R.id.btnVoice:
			this.switchVoice();
			this.hideEmoji();
			this.hidePlus();
			break;
		// 工具条类型
		case R.id.btnEmoji:
			this.switchEmoji();
			this.hidePlus();
			break;
		case R.id.btnSend:
			this.sendText();
			break;
		case R.id.btnPlus:
			this.switchPlus();
			this.hideEmoji();
			// Shows the text bar without focusing the input, while the plus panel toggles.
			this.switchText(false);
			break;
		// 文字工具条
		case R.id.btnText:
			this.switchText(true);
			this.hideEmoji();
			this.hidePlus();
			break;
		// 加号菜单
		case R.id.btnTakePhoto:
			mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);
			break;
		case R.id.btnChooseImage:
			mediaCtrl.chooseImage(RequestCode.CHOOSE_IMAGE);
			break;
		case R.id.btnQa:
			this.sendQa();
			break;
		case R.id.btnQaPrivate:
			this.sendQaPrivate();
			break;
		case R.id.btnGame:
			this.chooseGame();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		switch (v.getId()) {
		case R.id.txtContent:
			if (hasFocus) {
				this.hideEmoji();
				this.hidePlus();
			}
			break;
		}
	}
	
	/**
	 * Shows the text bar, hides the voice bar, picks send or plus for the current text, then
	 * focuses or blurs the input as asked.
	 */
	private void switchText(boolean focus) {
		layoutText.setVisibility(View.VISIBLE);
		layoutVoice.setVisibility(View.GONE);
		switchSend();
		if (focus) {
			ctrl.focus(txtContent);
		} else {
			ctrl.blur(txtContent);
		}
	}
	
	/**
	 * Send and plus share a slot: text for which Fn.isEmpty is false shows btnSend, otherwise
	 * btnPlus shows; ChatTextWatcher calls this on each edit.
	 */
	private void switchSend() {
		if (!Fn.isEmpty(txtContent.getText().toString())) {
			btnSend.setVisibility(View.VISIBLE);
			btnPlus.setVisibility(View.GONE);
		} else {
			btnSend.setVisibility(View.GONE);
			btnPlus.setVisibility(View.VISIBLE);
		}
	}
	
	private void switchVoice() {
		layoutText.setVisibility(View.GONE);
		btnPlus.setVisibility(View.VISIBLE);
		layoutVoice.setVisibility(View.VISIBLE);
		ctrl.blur(txtContent);
	}
	
	/**
	 * Opening the emoji panel blurs the input; closing it focuses the input again.
	 */
	private void switchEmoji() {
		if (layoutEmoji.getVisibility() == View.GONE) {
			layoutEmoji.setVisibility(View.VISIBLE);
			ctrl.blur(txtContent);
		} else {
			layoutEmoji.setVisibility(View.GONE);
			ctrl.focus(txtContent);
		}
	}
	
	private void hideEmoji() {
		layoutEmoji.setVisibility(View.GONE);
	}
	
	private void switchPlus() {
		if (layoutPlus.getVisibility() == View.GONE) {
			layoutPlus.setVisibility(View.VISIBLE);
		} else {
			layoutPlus.setVisibility(View.GONE);
		}
	}
	
	private void hidePlus() {
		layoutPlus.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true only when the text passed the Fn.isEmpty check and the socket was connected;
	 * the box is cleared only then, so unsent text stays for another try.
	 */
	private boolean sendText() {
		boolean bool = false;
		String content = txtContent.getText().toString();
		if (!Fn.isEmpty(content) && this.checkSocketConnect()) {
			im.doChatText(roleId, talker, content);
			txtContent.setText("");
			bool = true;
		}
		return bool;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bool = false;
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			bool = this.sendText();
		}
		return bool;
	}
	
	/**
	 * Reacts only in onTextChanged, keeping the send and plus buttons in step with the box's text.
	 */
	class ChatTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switchSend();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	// Fires on every scroll callback while the top row is visible; canLoadMore turning false
    	// after a short page stops repeated queries.
    	if (firstVisibleItem == 0 && canLoadMore) {
    		this.loadMore();
    	}
	}
	
	@Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
		// turn 1 marks the user's own message and any other value the talker's; the title keeps
		// the generic label when that role is null.
		final Message message = (Message) parent.getAdapter().getItem(position);
		String title = "聊天内容";
		Role role;
		if (message.getTurn() == 1) {
			role = this.role;
		} else {
			role = talkerRole;
		}
		if (role != null) {
			title = role.getNickname();
		}
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setItems(new String[]{"复制", "删除"}, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Item 0 copies the content, item 1 goes through deleteMessage.
	        	switch (which) {
	        	case 0:
	        		ctrl.copy(message.getContent());
	        		break;
	        	case 1:
	        		deleteMessage(message);
	        		break;
	        	}
	        }
	    }).show();
	    return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the list blurs the input and closes both panels.
		switch (v.getId()) {
		case R.id.listChat:
			ctrl.blur(txtContent);
			this.hideEmoji();
			this.hidePlus();
			break;
		case R.id.btnSay:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btnSay.setText("松开 结束");
				layoutRecord.setVisibility(View.VISIBLE);
				recordStart();
				break;
			// A cancelled touch (the system took the gesture, or the screen was left mid-press)
			// ends the recording as a release does.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				btnSay.setText("按住 说话");
				layoutRecord.setVisibility(View.GONE);
				recordStop();
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the list still scrolls and the say
		// button still gets its normal touch handling.
		return false;
	}
	
	/**
	 * Runs first 200 ms after recording starts, then every 300 ms while mRecording is true,
	 * choosing one of eleven drawables from volume_00 to volume_10.
	 */
	private Runnable mRecordUpdate = new Runnable() {
		@Override
		public void run() {
			int d = 0;
			if (mRecorder != null) {
				// The amplitude is divided by 32768 and scaled to 0 to 10: 16384 gives 0.5,
				// round(5.0) = 5, drawable volume_05; 32767 rounds to 10. Values under 10 get a
				// leading zero, and with no recorder d stays 0.
				double r = mRecorder.getMaxAmplitude() / 32768.0;
				d = (int)Math.round(r * 10.0);
				if (d > 10) {
					d = 10;
				}
			}
			int vid = getResources().getIdentifier("volume_" + (d < 10 ? "0" + d : d), "drawable", getPackageName());
			imgVolume.setImageResource(vid);
			// Rescheduling stops once recordStop clears mRecording.
			if (mRecording) {
				mRecordHandler.postDelayed(mRecordUpdate, 300);
			}
		}
	};

	private void recordStart() {
		// A second ACTION_DOWN while a recorder is still alive is ignored. If setup throws, the
		// recorder is released and cleared, so the next press starts a new one.
		if (mRecorder == null) {
			try {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //音频输入源
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); //设置输出格式
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // 设置audio的编码格式
				// The file is named by the current time in milliseconds with an .AAC suffix under
				// app.getRecordPath().
				mRecordFile = app.getRecordPath() + "/" + System.currentTimeMillis() + ".AAC";
				mRecorder.setOutputFile(mRecordFile);
				mRecorder.prepare();
				// Taken just before start(); recordStop measures the duration from here.
				mRecordStart = System.currentTimeMillis();
				mRecorder.start();
				mRecording = true;
				mRecordHandler.postDelayed(mRecordUpdate, 200);
			} catch (Exception e) {
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
				ctrl.tip("录音失败");
			}
		}
	}
	
	private void recordStop() {
		if (mRecorder != null) {
			mRecording = false;
			boolean isOK = true;
			mRecordEnd = System.currentTimeMillis();
			mRecordDuration = mRecordEnd - mRecordStart;
			Log.i(tag, "录音时长：" + mRecordDuration + "ms");
			// Under 1000 ms is too short: an 800 ms press shows the tip and is not uploaded, but
			// the recorder is still stopped and released below.
			if (mRecordDuration < 1000) {
				isOK = false;
				ctrl.tip("时间太短，请重新再来一次");
			}
			try {
				// stop() can throw when almost no audio was captured; in that case isOK is cleared
				// and nothing is sent. The recorder is released on both paths so the next
				// ACTION_DOWN can create a new one.
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			} catch (Exception e) {
				isOK = false;
				e.printStackTrace();
				mRecorder.release();
				mRecorder = null;
			}
			// The say button stays disabled and loading stays visible until uploadVoice's handler
			// reports SUCCESS or FAIL.
			if (isOK) {
				btnSay.setText("正在发送..");
				btnSay.setEnabled(false);
				this.showLoading();
				uploadVoice(mRecordFile);
			}
		}
	}
	
	/**
	 * Http.upload reports through a Handler; on SUCCESS msg.obj is read as a JSONArray whose first
	 * object holds "url". If that read fails, url stays null and nothing is sent, but the button
	 * and loading are reset on every path.
	 */
	private void uploadVoice(final String filePath) {
		String actionUrl = Api.appUpload();
		Http.upload(filePath, actionUrl, new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case Result.SUCCESS:
					btnSay.setText("按住 说话");
					btnSay.setEnabled(true);
					Log.i(tag, "上传完成");
					String url = null;
					try {
						url = ((JSONObject) ((JSONArray) msg.obj).get(0)).getString("url");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (url != null) {
						// Maps the uploaded URL to the local recording file before the voice
						// message is sent with that URL.
						FileCache.set(url, filePath);
						if (checkSocketConnect()) {
							im.doChatVoice(roleId, talker, mRecordDuration, url);
						}
					}
					hideLoading();
					break;
				case Result.FAIL:
					btnSay.setText("按住 说话");
					btnSay.setEnabled(true);
					Log.i(tag, "上传失败");
					hideLoading();
					break;
				}
			}
		});
	}
	
	/**
	 * The intro dialog shows only while isExistMessageType finds no type 6 message for this pair;
	 * after that each tap sends at once. This passes 1 to doChatQa, sendQaPrivate passes 2.
	 */
	private void sendQa() {
		if (this.checkSocketConnect()) {
			if (!db.isExistMessageType(roleId, talker, 6)) {
				new AlertDialog.Builder(this)
				.setTitle("真心话")
				.setMessage("每次点击会自动发出真心话问题，请双方轮流回答。")
				.setPositiveButton("好", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						im.doChatQa(roleId, talker, 1);
					}
				})
				.show();
			} else {
				im.doChatQa(roleId, talker, 1);
			}
		}
	}
	
	/**
	 * Unlike sendQa, the check is the static mQaPrivateTalkers list; cancelling adds nothing, so
	 * the dialog returns next time.
	 */
	private void sendQaPrivate() {
		if (this.checkSocketConnect()) {
			if (!mQaPrivateTalkers.contains(talker)) {
				new AlertDialog.Builder(this)
				.setTitle("真心话")
				.setMessage("私密真心话可能涉及个人隐私或令人不适，请确认与对方沟通后再发起。")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						im.doChatQa(roleId, talker, 2);
						mQaPrivateTalkers.add(talker);
					}
				})
				.setNegativeButton("取消", null)
				.show();
			} else {
				im.doChatQa(roleId, talker, 2);
			}
		}
	}

	/**
	 * The picked game id goes to playGame, which opens GamePlayActivity for a result.
	 */
	private void chooseGame() {
		GameDialogFragment.newInstance(this).setOnGameClickListener(new OnGameClickListener() {
			@Override
			public void onGameClick(String gameid) {
				playGame(gameid);
			}
		}).open();
	}
	
	/**
	 * The result comes back to onActivityResult under RequestCode.GAME_PLAY and goes to
	 * handlePlayGame.
	 */
	public void playGame(String gameid) {
		Intent intent = new Intent(this, GamePlayActivity.class);
		intent.putExtra("source", Source.CHAT);
		intent.putExtra("gameid", gameid);
		intent.putExtra("roleId", roleId);
		intent.putExtra("talker", talker);
		startActivityForResult(intent, RequestCode.GAME_PLAY);
	}
	
	/**
	 * The note is read only when OK is pressed and passed with the friend request; it may be
	 * empty.
	 */
	public void addFriend() {
		if (this.checkSocketConnect()) {
			View view = View.inflate(this, R.layout.dialog_add_friend, null);
			final EditText txtMessage = (EditText) view.findViewById(R.id.txtMessage);
			new AlertDialog.Builder(this)
			.setView(view)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String message = txtMessage.getText().toString();
					im.doFriendRequest(roleId, talker, message);
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}
	}
	
	protected void removeFriend() {
		if (this.checkSocketConnect()) {
			String message = "确定要解除好友关系？";
			if (talkerRole != null) {
				message = "确定要解除和" + talkerRole.getNickname() + "的好友关系？";
			}
			new AlertDialog.Builder(this)
			.setTitle("解除好友关系")
			.setMessage(message)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					im.doFriendRemove(roleId, talker);
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}
	}
	
	protected void addBlackList() {
		if (this.checkSocketConnect()) {
			new AlertDialog.Builder(this)
			.setTitle("加入黑名单")
			.setMessage("拉黑后不会收到对方发来的消息，可在“设置-黑名单”里解除。是否确认？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					im.doAddBlackList(roleId, talker);
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}
	}
	
	/**
	 * Report types are the item index plus one, so the four choices send types 1 to 4.
	 */
	protected void badReport() {
		if (this.checkSocketConnect()) {
			new AlertDialog.Builder(this)
			.setTitle("举报")
			.setItems(new String[]{"色情", "侮辱诋毁", "骚扰信息", "广告"}, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	int type = which + 1;
		        	im.doBadReport(roleId, talker, type);
		        }
		    }).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(tag, "onActivityResult");
		boolean isSuccess;
		// Any result other than RESULT_OK, such as a cancelled camera or picker, is ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// On success the preview opens with no URL, so its send button uploads first.
		case RequestCode.TAKE_PHOTO:
			this.showLoading();
			isSuccess = mediaCtrl.handleTakePhoto(data);
			if (isSuccess) {
				this.hideLoading();
				this.imagePreview(false, null);
			} else {
				this.hideLoading();
				ctrl.tip("拍照失败");
			}
			break;
		case RequestCode.CHOOSE_IMAGE:
			this.showLoading();
			isSuccess = mediaCtrl.handleChooseImage(data);
			if (isSuccess) {
				this.hideLoading();
				this.imagePreview(false, null);
			} else {
				this.hideLoading();
				ctrl.tip("获取照片失败");
			}
			break;
		case RequestCode.GAME_PLAY:
			handlePlayGame(data);
			break;
		}
	}
	
	/**
	 * With url null the send button uploads mediaCtrl's current bitmap and sends the returned URL;
	 * with a url it sends directly. tryAgain relabels the button as retry and adds cancel. A
	 * failed upload reopens the dialog with no URL, while sendImage reopens it with the URL so the
	 * upload is not repeated.
	 */
	private void imagePreview(boolean tryAgain, final String url) {
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(mediaCtrl.getImageBitmap());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(lp);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(imageView);
		dialog.setPositiveButton(tryAgain ? "重试" : "发送", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (url == null) {
					showLoading();
					mediaCtrl.uploadImage(new Callback() {
						@Override
						public void call(Object... args) {
							hideLoading();
							// The first argument is the result code, 1 meaning success with the
							// URL as the second argument.
							int result  = (Integer) args[0];
							if (result == 1) {
								String url = (String) args[1];
								try {
									sendImage(url);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								ctrl.tip("图片发送失败");
								try {
									imagePreview(true, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				} else {
					try {
						sendImage(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		if (tryAgain) {
			dialog.setNegativeButton("取消", null);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When disconnected, the uploaded URL is kept in a retry preview instead of being dropped.
	 */
	private void sendImage(String url) {
		if (this.checkSocketConnect()) {
			im.doChatImage(roleId, talker, url);
		} else {
			this.imagePreview(true, url);
		}
	}
	
	/**
	 * Only a result carrying both gameid and title becomes a hello (action 3) with the score,
	 * which defaults to 0, and the score name; otherwise nothing is set.
	 */
	private void handlePlayGame(Intent data) {
		if (data.hasExtra("gameid") && data.hasExtra("title")) {
			JSONObject hello = new JSONObject();
			Json.put(hello, "action", 3);
			Json.put(hello, "gameid", data.getStringExtra("gameid"));
			Json.put(hello, "score", data.getIntExtra("score", 0));
			Json.put(hello, "scorename", data.getStringExtra("scorename"));
			Json.put(hello, "title", data.getStringExtra("title"));
			im.setHello(hello);
		}
	}
}
