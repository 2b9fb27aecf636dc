/*
 * Shows a text message by passing its content through EmojiController.parse and setting the
 * returned SpannableString, so the displayed text can carry spans rather than only plain
 * characters.
 */
package com.calrarix.pp.ui;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.controller.EmojiController;

public class ChatText extends ChatItem {

	protected TextView txtContent;

	public ChatText(View view) {
		super(view);
		txtContent = (TextView) view.findViewById(R.id.txtContent);
	}

	@Override
	public void bindData(Message message) {
		super.bindData(message);
		SpannableString spanStr = EmojiController.getInstance().parse(
				message.getContent());
		txtContent.setText(spanStr);
	}

}
