/*
 * Chat row for a friend request whose content JSON holds "request_id" and "message". Turn 1 rows
 * show only the outgoing wording; other rows show the incoming wording and wire agree and reject
 * buttons. A tap on either button checks the chat history with hasResponse, then shows a tip or
 * sends the response through the chat's IM.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.controller.EmojiController;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFriendRequest extends ChatItem {
	protected TextView txtContent;
	protected Button btnAgree;
	protected Button btnReject;

	public ChatFriendRequest(View rootView) {
		super(rootView);
		txtContent=(TextView)rootView.findViewById(R.id.txtContent);
		btnAgree=(Button)rootView.findViewById(R.id.btnAgree);
		btnReject=(Button)rootView.findViewById(R.id.btnReject);
	}

	@Override
	public void bindData(Message msg) {
		super.bindData(msg);

		try {
			EmojiController emojiCtrl=EmojiController.getInstance();
			JSONObject json=new JSONObject(msg.getContent());
			final int requestId=json.getInt("request_id");
			String message=json.getString("message");
			Role role=db.getRole(msg.getTalker());
			String nickname=null;
			if(role==null) {
				// Placeholder nickname when the talker's role is not in the local db.
				nickname="对方";
			}else {
				nickname=role.getNickname();
			}

			if(msg.getTurn()==1) {
				txtContent.setText(emojiCtrl.parse("你已向"+nickname+"申请加为好友\n"+"请求内容："+message+"\n请等待对方的回应"));
			}else {
				txtContent.setText(emojiCtrl.parse(nickname+"申请加你为好友\n请求内容："+message));
				btnAgree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Agree sends 1 and reject sends -1; ChatFriendResponse treats any value
						// but 1 as a refusal.
						friendResponse(requestId,1);
					}
				});
				btnReject.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						friendResponse(requestId,-1);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 回应对方的好友请求
	 * @param response 回应结果
	 */
	protected void friendResponse(int request_id,int response) {
		if(hasResponse(request_id)) {
			App.getInstance().getCtrl().tip("你已经响应过这个好友请求了");
		}else {
			doFriendResponse(request_id, response);
		}
	}

	/**
	 * 判断是否回应过好友请求
	 * @param requestId 好友请求id
	 * @return 是否以回应
	 */
	protected boolean hasResponse(int requestId) {
		for(Message msg:mChat.getMessages()) {
			// Only messages of type 10 are checked; unparseable ones are logged and skipped.
			if(msg.getType()!=10)continue;
			try {
				JSONObject json=new JSONObject(msg.getContent());
				int request_id=json.getInt("request_id");
				if(request_id!=requestId)continue;
				// Example: with chat role 3 and request 7, a type-10 message {"request_id":7}
				// counts as answered when it has turn 1 and roleId 3, or turn 0 and talker 3.
				if(msg.getTurn()==1&&msg.getRoleId()==mChat.getRoleId()) {
					return true;
				}else if(msg.getTurn()==0&&msg.getTalker()==mChat.getRoleId()) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	protected void doFriendResponse(int requestId, int response) {
		// Sent from this chat's role to its talker.
		int fid=mChat.getRoleId();
		int tid=mChat.getTalker();
		mChat.getIM().doFriendResponse(fid, tid, requestId, response);
	}
}
