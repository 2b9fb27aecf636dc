/*
 * Runs a group chat screen: it takes a group id and role id from the launching intent, shows that
 * group's stored messages with the newest at the bottom, and lets the user send text, voice clips
 * and images through an IM controller over a socket. onStart reloads the list, marks the group's
 * messages read and connects the socket; onStop disconnects and refreshes recent messages, so the
 * connection is held only between those two callbacks. Scrolling to the top pages in older
 * messages, using the topmost loaded message's id as the query bound. Voice is recorded while the
 * talk button is held, uploaded over HTTP, then sent as a message carrying the returned URL.
 * Images go through a preview dialog, an upload and a send, and the preview reopens for a retry
 * when a step fails.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.calrarix.pp.R;
import com.calrarix.pp.adapter.ChatAdapter;
import com.calrarix.pp.bean.Group;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.client.SocketManager;
import com.calrarix.pp.client.SocketManager.OnConnectListener;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.controller.IMController;
import com.calrarix.pp.controller.MediaController;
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

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatActivity extends BaseActivity implements
		OnClickListener, OnBackClickListener, OnActionClickListener,
		OnScrollListener, OnTouchListener, OnItemLongClickListener,
		OnFocusChangeListener, OnEditorActionListener {

	private TitleBar titleBar;

	/**
	 * Looked up by groupId and may be null when the database has no such group; the title is then
	 * left unset.
	 */
	private Group group;

	private TextView txtWarn;
	private ListView mChatList;
	/**
	 * Used both for the first load and for each older page; a query that returns exactly this many
	 * rows is taken to mean more may exist.
	 */
	private int pageSize = 20;
	/**
	 * Its id is the upper bound for the next loadMore query; it stays null when the group has no
	 * stored messages.
	 */
	private Message firstMessage = null; // 已经加载的消息列表中，最上面的
	/**
	 * Only true after a full page was returned, and a full page also means firstMessage is set, so
	 * loadMore never reads a null firstMessage.
	 */
	private boolean canLoadMore = false; // 是否可以再次继续加载
	private List<Message> mMessages;
	private ChatAdapter mAdapter;

	private LinearLayout layoutText;
	private ImageButton btnVoice, btnText, btnPlus, btnEmoji;
	private Button btnSend, btnSay;
	private EditText txtContent;

	private LinearLayout layoutVoice;
	private LinearLayout layoutRecord;
	private ImageView imgVolume;

	/**
	 * Non-null only between a successful recordStart and the matching recordStop; recordStart does
	 * nothing while one exists, so a second press cannot start a parallel recording.
	 */
	private MediaRecorder mRecorder = null;
	private Handler mRecordHandler = new Handler();
	/**
	 * Read by mRecordUpdate to decide whether to post itself again; cleared first thing in
	 * recordStop.
	 */
	private boolean mRecording = false;
	private String mRecordFile = null;
	/**
	 * mRecordDuration is still read when the upload finishes, so it must hold the duration of the
	 * clip being uploaded.
	 */
	private long mRecordStart = 0, mRecordEnd = 0, mRecordDuration;

	private LinearLayout layoutEmoji;
	private EmojiList emojiList;

	private LinearLayout layoutPlus;
	private IconButton btnTakePhoto, btnChooseImage, btnQa, btnQaPrivate, btnGame;
	
	private MediaController mediaCtrl;
	
	private IMController im;

	/**
	 * groupId defaults to 0 when the intent lacks it; a roleId of 0 is replaced by the app's
	 * current role id.
	 */
	private int groupId, roleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat);

		// 传递参数
		Intent intent = getIntent();
		groupId = intent.getIntExtra("groupId", 0);
		roleId = intent.getIntExtra("roleId", 0);
		if(roleId == 0) roleId = app.getRoleId();

		// 当前群
		group = db.getGroupById(groupId);

		// IM控制器
		im = new IMController(this);
		
		mediaCtrl=new MediaController(this);

		initView();

	}
	
	/**
	 * Finds the views and registers this activity as their listener; it must run after group is
	 * loaded, because the title is taken from it.
	 */
	protected void initView() {
		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnBackClickListener(this);
		titleBar.setOnActionClickListener(this);
		if(group != null) titleBar.setTitle(group.getName());
		txtWarn = (TextView)findViewById(R.id.txtWarn);
			
		/**
		 * 聊天历史列表
		 */
		mChatList = (ListView) findViewById(R.id.listChat);
		// Touching the list hides the keyboard and both panels, and onTouch returns false so the
		// list still scrolls.
		mChatList.setOnTouchListener(this);
		mChatList.setOnItemLongClickListener(this);
		mChatList.setOnScrollListener(this);
		
		layoutText = (LinearLayout) findViewById(R.id.layoutText);

		// 文本语音切换
		btnVoice = (ImageButton) findViewById(R.id.btnVoice);
		btnVoice.setOnClickListener(this);

		// 文本输入
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtContent.setOnFocusChangeListener(this);
		// Keeps the Send button and the plus button swapped according to whether the input holds
		// text.
		txtContent.addTextChangedListener(new ChatTextWatcher());
		txtContent.setOnEditorActionListener(this);

		// 发送
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);

		// 表情按钮
		btnEmoji = (ImageButton) findViewById(R.id.btnEmoji);
		btnEmoji.setOnClickListener(this);

		// 表情列表
		layoutEmoji = (LinearLayout) findViewById(R.id.layoutEmoji);
		emojiList = (EmojiList) findViewById(R.id.emojiList);
		// Picked emoji are written into txtContent, so they go out through the normal text send.
		emojiList.setEditText(txtContent);

		// 布局
		layoutVoice = (LinearLayout) findViewById(R.id.layoutVoice);

		// 文本输入按钮
		btnText = (ImageButton) findViewById(R.id.btnText);
		btnText.setOnClickListener(this);

		// 按住 说话
		btnSay = (Button) findViewById(R.id.btnSay);
		btnSay.setOnTouchListener(this);

		// 正在录音
		layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);

		// 音量大小
		imgVolume = (ImageView) findViewById(R.id.imgVolume);

		// 加号
		btnPlus = (ImageButton) findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);

		// 扩展布局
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
	}

	/**
	 * The list is rebuilt from the database on each start, replacing the adapter, before the read
	 * flag is updated and the socket is opened.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Log.i(tag, "onStart");

		// 初始化聊天信息
		loadChatList();

		// 设置最近消息为已读
		db.updateGroupMessageRead(groupId);

		// 建立连接
		socketConnect();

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

	/**
	 * Disconnecting here pairs with the connect in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(tag, "onStop");

		// 断开
		socketDisconnect();

		// 刷新最近消息
		ctrl.refreshMessage();

	}

	public IMController getIM() {
		return im;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getRoleId() {
		return roleId;
	}

	public List<Message> getMessages() {
		return mMessages;
	}

	/**
	 * 加载聊天历史
	 */
	public void loadChatList() {
		// Integer.MAX_VALUE stands where loadMore passes the top message's id, so this first page
		// has no upper id bound; the rows are reversed so index 0 is the top row, which becomes
		// firstMessage.
		mMessages = db.getGroupChatList(groupId, roleId, Integer.MAX_VALUE, pageSize);		
		firstMessage = null;
		if (mMessages.size() > 0) {
			Collections.reverse(mMessages);
			firstMessage = mMessages.get(0);
		}
		
		// For an empty group a warning banner is shown that hides on tap or after 3000 ms, and a
		// local tip of type 0 is inserted only into the in-memory list; the list then holds one
		// item, so canLoadMore stays false.
		if(mMessages.size() == 0){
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
			Message tip = new Message();
			tip.setType(0);
			tip.setContent("欢迎进入群聊，请遵守相关规则，发表色情和不良言论将被永久封号。");
			mMessages.add(0,tip);
		}

		mAdapter = new ChatAdapter(this, mMessages);
		mChatList.setAdapter(mAdapter);
		mChatList.setSelection(mMessages.size());
		
		canLoadMore = false;
		// With pageSize 20, a query returning 20 rows enables paging, while 7 rows means the whole
		// history is already loaded.
		if (mMessages.size() >= pageSize) {
			canLoadMore = true;
		}
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		// 查询列表
		List<Message> messages = db.getGroupChatList(groupId, roleId,
				firstMessage.getId(), pageSize);
		// Reversed like the first page so the oldest of the batch lands at index 0 once prepended.
		Collections.reverse(messages);

		// 是否继续加载更多
		canLoadMore = false;
		if (messages.size() >= pageSize)
			canLoadMore = true;

		// 追加新消息到列表
		if (messages.size() > 0) {
			// Without disabling transcript mode the prepend would jump the list to the bottom;
			// onClick and onFocusChange switch it back to ALWAYS_SCROLL.
			mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			mMessages.addAll(0, messages); // 追加到列表顶部
			mAdapter.notifyDataSetChanged();
			// Keeps the view anchored on the row that was on top: with 20 loaded and 20 older
			// prepended, the old top moves to index 20 and is selected there.
			mChatList.setSelection(mMessages.indexOf(firstMessage));
			mChatList.setSelected(true);
			// Updated only after the selection above, because indexOf must still find the previous
			// top.
			firstMessage = messages.get(0);
		}
	}

	/**
	 * Appends at the bottom and scrolls to it; only the in-memory list and the adapter change, not
	 * the database.
	 */
	public void addMessage(Message message) {
		mMessages.add(message);
		mAdapter.notifyDataSetChanged();
		mChatList.setSelection(mMessages.size());
	}

	/**
	 * Removes the row from the database by id and from the list by equality, then scrolls to the
	 * end.
	 */
	public void deleteMessage(Message message) {
		db.deleteMessage(message.getId());
		mMessages.remove(message);
		mAdapter.notifyDataSetChanged();
		mChatList.setSelection(mMessages.size());
	}

	/**
	 * 连接
	 */
	private void socketConnect() {
		// The loading indicator stays up until one of the three listener callbacks fires.
		showLoading();
		SocketManager.connect(im, new OnConnectListener() {

			@Override
			public void onConnect() {
				hideLoading();
			}

			@Override
			public void onDisconnect() {
				hideLoading();
			}

			@Override
			public void onError(String e) {
				hideLoading();
				Log.i(tag, "错误：" + e);
			}
		});
	}

	/**
	 * 断开
	 */
	private void socketDisconnect() {
		SocketManager.disconnect();
	}

	/**
	 * 检查是否连接
	 */
	private boolean checkSocketConnect() {
		// Guard used before each send; when the socket is down it shows a tip and returns false.
		boolean connect = false;
		if (SocketManager.isConnect()) {
			connect = true;
		} else {
			ctrl.tip("网络未连接");
		}
		return connect;
	}

	/**
	 * 返回点击回调
	 */
	@Override
	public void onBackClick() {
		this.finish();
	}

	/**
	 * 操作菜单点击回调
	 */
	@Override
	public void onActionClick(View v) {
		// Opens the group screen for the same groupId.
		Intent intent = new Intent(this, GroupActivity.class);
		intent.putExtra("groupId", groupId);
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		
		// Any button press turns transcript scrolling back on after loadMore disabled it, so new
		// messages keep the list pinned to the bottom.
		mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		switch (v.getId()) {
		case R.id.btnVoice: // 按住说话

			switchVoice();
			hideEmoji();
			hidePlus();
			break;
		case R.id.btnEmoji: // 切换表情列表

			switchEmoji();
			hidePlus();
			break;
		case R.id.btnSend: // 发送

			sendText();
			break;
		case R.id.btnText: // 文字

			switchText(true);
			hideEmoji();
			hidePlus();
			break;
		case R.id.btnPlus: // 加号

			switchPlus();
			hideEmoji();
			// Opening the plus panel also takes focus from the input so the keyboard does not
			// cover it.
			switchText(false);
			break;
		case R.id.btnTakePhoto:// 拍照
			
			// The camera and gallery results return through onActivityResult under these request
			// codes.
			mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);
			
			break;
		case R.id.btnChooseImage:// 照片

			mediaCtrl.chooseImage(RequestCode.CHOOSE_IMAGE);
			
			break;
		case R.id.btnQa:// 问答

			ctrl.tip("即将开放");
			break;
		case R.id.btnQaPrivate:// 私密问答

			ctrl.tip("即将开放");
			break;
		case R.id.btnGame:// 游戏

			ctrl.tip("即将开放");
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		mChatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		switch (v.getId()) {
		case R.id.txtContent:

			if (hasFocus) {
				hideEmoji();
				hidePlus();
			}

			break;
		}
	}

	/**
	 * 切换文字编辑布局
	 */
	private void switchText(boolean focus) {
		// Shows the text row, hides the voice row and refreshes the Send/plus swap, then moves
		// focus to the input or away from it.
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
	 * 文本输入框监听
	 */
	class ChatTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switchSend();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * 切换发送按钮状态
	 */
	private void switchSend() {
		// Non-empty text shows Send in place of the plus button; empty text shows the plus button
		// again.
		if (!Fn.isEmpty(txtContent.getText().toString())) {
			btnSend.setVisibility(View.VISIBLE);
			btnPlus.setVisibility(View.GONE);
		} else {
			btnSend.setVisibility(View.GONE);
			btnPlus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 切换语音布局
	 */
	private void switchVoice() {
		layoutText.setVisibility(View.GONE);
		btnPlus.setVisibility(View.VISIBLE);
		layoutVoice.setVisibility(View.VISIBLE);

		ctrl.blur(txtContent);
	}

	/**
	 * 切换表情布局
	 */
	private void switchEmoji() {
		// Showing the emoji panel drops focus from the input and hiding it gives focus back, so
		// the panel and the keyboard take turns.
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

	/**
	 * 切换加号布局
	 */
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

	private boolean sendText() {
		boolean sended = false;
		String content = txtContent.getText().toString();
		// The && short-circuits, so the connection check and its tip only happen for non-empty
		// text; the result is true only when a message went out.
		if (!Fn.isEmpty(content) && checkSocketConnect()) {
			// 开始发送
			im.doGroupChatText(groupId, roleId, content);
			// 清空输入框
			txtContent.setText("");
			sended = true;
		}

		return sended;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the IME Send action sends; returning the sendText result consumes it only when
		// something was sent.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			return sendText();
		}
		return false;
	}

	/**
	 * 聊天列表滚动监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Called on every scroll update; canLoadMore stops further queries once a short page has
		// shown the history is exhausted.
		if (firstVisibleItem == 0 && canLoadMore) {
			loadMore();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The item is taken from the adapter at the pressed position, which may be the local tip
		// on an empty group.
		final Message message = (Message) parent.getAdapter().getItem(position);

		String title = "聊天内容";
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setItems(
						new String[] { "复制", "删除" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								switch (which) {
								case 0: // 复制
									ctrl.copy(message.getContent());
									break;
								case 1: // 删除
									ctrl.tip("to do ..");
									break;
								default:
									break;
								}
							}
						}).show();

		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Each branch returns false, so the list and the talk button still handle the events
		// themselves.
		switch (v.getId()) {
		case R.id.listChat:
			ctrl.blur(txtContent);
			hideEmoji();
			hidePlus();
			break;
		case R.id.btnSay:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // 按下开始录音
				btnSay.setText("松开 结束");

				layoutRecord.setVisibility(View.VISIBLE);

				recordStart();

				break;
			// A cancelled touch (the system took the gesture, or the screen was left mid-press)
			// ends the recording as a release does.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: // 松开结束录音
				btnSay.setText("按住 说话");

				layoutRecord.setVisibility(View.GONE);

				recordStop();

				return false;
			}
			return false;
		}

		return false;
	}

	/**
	 * 开始录音
	 */
	private void recordStart() {
		// MediaRecorder needs this order: source, output format, encoder and output file, then
		// prepare and start. The file is named by the current time in milliseconds under the app's
		// record path.
		if (mRecorder == null) {

			try {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				mRecordFile = app.getRecordPath() + "/"
						+ System.currentTimeMillis() + ".AAC";
				mRecorder.setOutputFile(mRecordFile);

				mRecorder.prepare();

				// Taken just before start() so the duration in recordStop measures the actual
				// capture.
				mRecordStart = System.currentTimeMillis();

				mRecorder.start();
				// The first volume refresh follows 200 ms after recording begins.
				mRecording = true;

				// 更新音量
				mRecordHandler.postDelayed(mRecordUpdate, 200);

			} catch (Exception e) {
				// Releasing and nulling the recorder lets the next press create a new one;
				// mRecording stays false, so no volume updates run.
				e.printStackTrace();
				// 释放录音器，以便下次重新录音
				mRecorder.release();
				mRecorder = null;
				ctrl.tip("录音失败");
			}
		}
	}

	/**
	 * 结束录音
	 */
	private void recordStop() {
		// Does nothing when no recorder exists, for example after recordStart failed.
		if (mRecorder != null) {
			mRecording = false;
			boolean isOK = true;

			mRecordEnd = System.currentTimeMillis();
			// A 1500 ms press passes; an 800 ms press shows the tip, and the recorder is still
			// stopped and released below but nothing is uploaded.
			mRecordDuration = mRecordEnd - mRecordStart;
			Log.i(tag, "录音时长：" + mRecordDuration + "ms");

			// 时长判断
			if (mRecordDuration < 1000) {
				isOK = false;
				ctrl.tip("时间太短，请重新再来一次");
			}

			try {
				// MediaRecorder.stop() throws a RuntimeException when no valid audio was captured;
				// that case is caught below and also cancels the upload.
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			} catch (Exception e) {
				isOK = false;
				e.printStackTrace();
				// 释放录音器，以便下次重新录音
				mRecorder.release();
				mRecorder = null;
			}

			// The talk button stays disabled until the upload handler runs; a disabled view does
			// not receive touch events, so no new recording can replace mRecordFile or
			// mRecordDuration meanwhile.
			if (isOK) {
				btnSay.setText("正在发送..");
				btnSay.setEnabled(false);
				showLoading();
				this.uploadVoice(mRecordFile);
			}
		}
	}

	/**
	 * 更新音量
	 */
	private Runnable mRecordUpdate = new Runnable() {
		@Override
		public void run() {

			int volume = 0;
			if (mRecorder != null) {

				// getMaxAmplitude returns the peak since its last call, up to 32767, so dividing
				// by 3276.8 maps it to 0..10: 16384 gives 5 and 32767 rounds to 10.
				volume = (int) Math.round(mRecorder.getMaxAmplitude() / 3276.8);
				// Keeps the level at or below 10 so the name built below stays two digits.
				if (volume > 10)
					volume = 10;

			}

			// 设置音量
			int resID = getResources().getIdentifier(
					"volume_" + (volume < 10 ? "0" + volume : volume),
					"drawable", getPackageName());
			// The drawable name is zero-padded, so level 5 looks up volume_05 and level 10 looks
			// up volume_10.
			imgVolume.setImageResource(resID);

			// Reposts every 300 ms while recording; after recordStop one last pass can run with a
			// null recorder and show level 0.
			if (mRecording)
				mRecordHandler.postDelayed(mRecordUpdate, 300);
		}
	};

	/**
	 * 上传语音文件
	 */
	private void uploadVoice(final String filePath) {
		// The handler is built on the calling thread and receives the upload result:
		// Result.SUCCESS with a JSONArray in obj, or Result.FAIL.
		String actionUrl = Api.appUpload();
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case Result.SUCCESS: // 上传成功
					btnSay.setText("按住 说话");
					btnSay.setEnabled(true);
					Log.i(tag, "上传完成");
					String url = null;
					// 从上传结果中获取文件URL
					try {
						// The URL is read from the first element of the array; any parsing error
						// leaves url null.
						url = ((JSONObject) ((JSONArray) msg.obj).get(0))
								.getString("url");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Without a URL nothing is sent, but the button and loading state are still
					// restored below.
					if (url != null) {

						// 文件存储到本地缓存
						FileCache.set(url, filePath);

						// The voice message carries the duration measured in recordStop and the
						// uploaded URL; the local file is mapped to that URL in FileCache first.
						if (checkSocketConnect()) {
							// 发送语音消息
							im.doGroupChatVoice(groupId, roleId,
									mRecordDuration, url);
						}
					}

					hideLoading();
					break;
				case Result.FAIL: // 上传失败
					btnSay.setText("按住 说话");
					btnSay.setEnabled(true);
					Log.i(tag, "上传失败");

					hideLoading();
					break;
				}
			}
		};
		Http.upload(filePath, actionUrl, mHandler);
	}
	
	public void addFriend(final int tid) {

		// The socket is checked before the dialog opens, not when OK is pressed; OK sends a
		// request from roleId to tid with the typed text.
		if (checkSocketConnect()) {

			// 输入信息
			View view = View.inflate(this, R.layout.dialog_add_friend, null);

			final EditText txtMessage = (EditText) view
					.findViewById(R.id.txtMessage);

			// 提示对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this);
			builder.setView(view);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							String message = txtMessage.getText().toString();

							im.doFriendRequest(roleId, tid, message);
						}
					});
			builder.setNegativeButton("取消", null);
			builder.show();

		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(tag, "onActivityResult");
		// Any other result code, such as a cancelled camera, is ignored.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			// 图片上传
			case RequestCode.TAKE_PHOTO: // 拍照返回
				showLoading();

				// Both branches hide the loading indicator; on success the preview opens with a
				// null URL, meaning nothing is uploaded yet.
				if (mediaCtrl.handleTakePhoto(data)) {
					hideLoading();
					imagePreview(false, null);
				} else {
					hideLoading();
					ctrl.tip("拍照失败");
				}
				break;
			case RequestCode.CHOOSE_IMAGE: // 选择图片

				showLoading();
				if (mediaCtrl.handleChooseImage(data)) {
					hideLoading();
					imagePreview(false, null);
				} else {
					hideLoading();
					ctrl.tip("获取照片失败");
				}
				break;
			}

		}
	}
	
	private void imagePreview(boolean tryAgain,final String url) {

		// 图片预览
		ImageView imageView = new ImageView(this);
		// Shows the bitmap the media controller holds from the last photo or chosen image.
		imageView.setImageBitmap(mediaCtrl.getImageBitmap());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(lp);

		// 提示
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(imageView);

		// The first preview offers only Send; a retry preview says Retry and also offers Cancel.
		dialog.setPositiveButton(tryAgain ? "重试" : "发送",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// A null URL means the image still has to be uploaded; otherwise it was
						// uploaded earlier and only the send is repeated.
						if (url == null) {
							showLoading();
							mediaCtrl.uploadImage(new Callback() {

								@Override
								public void call(Object... args) {

									hideLoading();
									int result = (Integer) args[0];

									// The callback passes 1 in args[0] on success with the URL in
									// args[1]; any other value reopens the preview in retry mode
									// with a null URL, so the upload runs again.
									if (result == 1) {

										String url = (String) args[1];

										// 发送图片消息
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

		if (tryAgain) dialog.setNegativeButton("取消", null);
		
		try {
			// Errors from showing the dialog are only printed.
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendImage(String url) {

		// When the socket is down, the preview reopens with the uploaded URL, so a retry skips the
		// upload.
		if (checkSocketConnect()) {

			// 消息发送
			im.doGroupChatImage(groupId, roleId, url);

		} else {

			// 重试
			imagePreview(true, url);
		}
	}
}
