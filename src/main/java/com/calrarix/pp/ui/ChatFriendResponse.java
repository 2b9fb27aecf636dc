/*
 * Chat row for a reply to a friend request. A content JSON "response" of 1 renders as agreed and
 * any other value as refused, while turn 1 picks the wording for a reply this user sent.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.Role;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFriendResponse extends ChatItem {
	protected TextView txtContent;

	public ChatFriendResponse(View rootView) {
		super(rootView);
		txtContent=(TextView)rootView.findViewById(R.id.txtContent);
	}

	@Override
	public void bindData(Message msg) {
		super.bindData(msg);

		try {
			JSONObject json=new JSONObject(msg.getContent());
			int response=json.getInt("response");
			// Falls back to a placeholder nickname when the talker's role is not in the local db.
			Role role=db.getRole(msg.getTalker());
			String nickname=null;
			if(role==null) {
				nickname="对方";
			}else {
				nickname=role.getNickname();
			}

			if(msg.getTurn()==1) {
				txtContent.setText("你"+(response==1?"同意":"拒绝")+"了"+nickname+"的好友请求");
			}else {
				txtContent.setText(nickname+(response==1?"同意":"拒绝")+"了你的好友请求");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
