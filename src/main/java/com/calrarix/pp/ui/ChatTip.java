/*
 * Shows a tip message by setting its raw content as plain text, with no JSON parsing or emoji
 * handling.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Message;

public class ChatTip extends ChatItem {

	protected TextView txtContent;

	public ChatTip(View view) {
		super(view);
		txtContent = (TextView) view.findViewById(R.id.txtContent);
	}

	@Override
	public void bindData(Message message) {
		super.bindData(message);
		txtContent.setText(message.getContent());
	}

}
