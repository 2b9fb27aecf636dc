/*
 * Shows an answer message by reading the "answer" string from its JSON content into the text view.
 * Content that fails to parse is only logged, and the view keeps its earlier text.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatQaAnswer extends ChatItem {

	protected TextView txtAnswer;

	public ChatQaAnswer(View view) {
		super(view);
		txtAnswer = (TextView) view.findViewById(R.id.txtContent);
	}

	@Override
	public void bindData(Message message) {
		super.bindData(message);
		String content = message.getContent();
		try {
			String answer = new JSONObject(content).getString("answer");
			txtAnswer.setText(answer);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
