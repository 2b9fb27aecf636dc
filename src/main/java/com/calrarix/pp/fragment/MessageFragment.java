/*
 * Lists chat conversations, both private and group, read from the local database and merged newest
 * first. Each row's flag field chooses the path: 0 opens or deletes a private chat keyed by
 * role_id and talker, and 1 does the same for a group chat keyed by group_id. onStart asks ctrl to
 * fetch new private, match and group messages and to refresh the badge. A REFRESH_MESSAGE
 * broadcast rebuilds the list from the database. The title bar action offers to create a group,
 * and a group chat that returns a talker leads on to a private chat.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.CreateGroupActivity1;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.adapter.MessageAdapter;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 消息会话列表
 * 
 */

public class MessageFragment extends BaseFragment implements TitleBar.OnActionClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	private TitleBar titleBar;
	private ListView mListMessage;

	/**
	 * Kept as the exact list given to the adapter, because onItemClick indexes it by row position.
	 * reloadList replaces both together.
	 */
	private List<JSONObject> mMessages;
	private MessageAdapter mAdapter;

	private Receiver mReceiver;

	public MessageFragment() {
		mListMessage = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_message, container, false);

		titleBar = (TitleBar) view.findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);

		mListMessage = (ListView) view.findViewById(R.id.listMessage);
		mListMessage.setEmptyView(view.findViewById(R.id.imgEmpty));
		mListMessage.setOnItemLongClickListener(this);

		this.initList();

		this.setReceiver();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, not only when the view is first created.
		ctrl.getNewMessage();
		ctrl.getMatchMessage();
		ctrl.getNewGroupMessage();

		ctrl.refreshMessageBadge();
	}

	private void initList() {
		// 会话
		mMessages = this.getMessageListAll();
		mAdapter = new MessageAdapter(getContext(), R.layout.list_item_message, mMessages);
		mListMessage.setAdapter(mAdapter);
		mListMessage.setOnItemClickListener(this);
		mListMessage.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
	}

	/**
	 * Rebuilds the list from the database with a new adapter rather than updating the old one.
	 */
	private void reloadList() {
		// 会话
		mMessages = this.getMessageListAll();
		mAdapter = new MessageAdapter(getContext(), R.layout.list_item_message, mMessages);
		mListMessage.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	// 私聊与群聊会话合并，按时间倒序
	private List<JSONObject> getMessageListAll(){
		// 私聊
		List<JSONObject> messages = db.getMessageList(app.getUid(), 0);

		// group
		List<JSONObject> groupMessages = db.getGroupMessageList(app.getUid(), 1);

		// Group rows are appended to the list returned for private chats, and the sort below
		// orders the combined list.
		messages.addAll(groupMessages);

		// order by ctime desc
		Collections.sort(messages, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject json1, JSONObject json2) {
				int ctime1 = Json.getInt(json1, "ctime");
				int ctime2 = Json.getInt(json2, "ctime");

				// Newest first: with ctime 100 and 200 this returns 1, which puts the 200 row
				// ahead. Collections.sort is stable, so rows with equal ctime keep private chats
				// before group chats.
				return ctime1 > ctime2 ? -1 : (ctime1 < ctime2 ? 1 : 0);
			}
		});

		return messages;
	}

	// 创建群组
	@Override
	public void onActionClick(View v) {
		PopupMenu popup = new PopupMenu(getContext(), v);
		// The item id 0 is the value the switch below matches.
		popup.getMenu().add(0, 0, 0, "创建群组");
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 0:
						startActivity(new Intent(getContext(), CreateGroupActivity1.class));
						break;

					default:
						break;
				}

				// Returning true marks the menu click as handled.
				return true;
			}
		});
		popup.show();
	}

	// 点击会话列表，查看消息历史
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		JSONObject json = mMessages.get(position);
		// Rows whose flag is neither 0 nor 1 do nothing when tapped.
		switch (Json.getInt(json, "flag"))
		{
			case 0:
				int roleId = Json.getInt(json, "role_id");
				int talker = Json.getInt(json, "talker");

				Intent intent1 = new Intent(getContext(), ChatActivity.class);
				intent1.putExtra("roleId", roleId);
				intent1.putExtra("talker", talker);
				startActivityForResult(intent1, RequestCode.CHAT);

				break;

			case 1:
				int groupId = Json.getInt(json, "group_id");

				Intent intent2 = new Intent(getContext(), GroupChatActivity.class);
				intent2.putExtra("groupId", groupId);
				// A group chat opens under the app's current role, while a private chat uses the
				// role_id stored in the row.
				intent2.putExtra("roleId", app.getRoleId());
				startActivityForResult(intent2, RequestCode.GROUP_CHAT);

				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful results are handled, so data is read only when the result is RESULT_OK.
		if(resultCode != Activity.RESULT_OK) return;

		switch (requestCode)
		{
			case RequestCode.GROUP_CHAT:
				// A talker of 0, which is also the default when the extra is missing, means no
				// private chat follows.
				final int talker = data.getIntExtra("talker", 0);

				if(talker != 0) {
					Handler handler = new Handler();
					// The private chat is started one second later through a Handler created on
					// this thread.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getContext(), ChatActivity.class);
							intent.putExtra("roleId", app.getRoleId());
							intent.putExtra("talker", talker);
							startActivityForResult(intent, RequestCode.CHAT);
						}
					}, 1000);
				}

				break;
		}
	}

	// 删除会话
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		JSONObject json = (JSONObject)parent.getAdapter().getItem(position);
		switch(Json.getInt(json, "flag"))
		{
			case 0:
				final int roleId = Json.getInt(json, "role_id");
				final int talker = Json.getInt(json, "talker");

				new AlertDialog.Builder(getContext())
						.setTitle("消息操作")
						.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0: // 删除历史聊天记录
										deleteMessage(roleId, talker);
										break;

								}
							}
						}).show();

				break;

			case 1:
				final int groupId = Json.getInt(json, "group_id");

				new AlertDialog.Builder(getContext())
						.setTitle("消息操作")
						.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0: // 删除历史聊天记录
										deleteGroupMessage(groupId);
										break;

								}
							}
						}).show();

				break;
		}

		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	protected void deleteMessage(int roleId, int talker)
	{
		// Deletes from the database first, then reloads so the row disappears.
		db.deleteMessages(roleId, talker);
		reloadList();
	}

	protected void deleteGroupMessage(int groupId)
	{
		db.deleteGroupMessages(groupId);
		reloadList();
	}

	private void setReceiver()
	{
		mReceiver = new Receiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.REFRESH_MESSAGE);

		getContext().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getContext().unregisterReceiver(mReceiver);
	}

	class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(tag, "接收到广播：刷新消息列表");

			// reloadList needs getContext(), which returns null while the fragment is not
			// attached.
			if(isAdded())
				reloadList();
		}
	}
}
