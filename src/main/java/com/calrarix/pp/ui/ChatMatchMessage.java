/*
 * Chat row showing the "text" inside the content JSON's "feed"."content" object, passed through
 * the emoji parser.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.controller.EmojiController;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMatchMessage extends ChatItem {
	protected TextView txtContent;
	
	public ChatMatchMessage(View rootView) {
		super(rootView);
		txtContent=(TextView)rootView.findViewById(R.id.txtContent);
	}
	
	@Override
	public void bindData(Message msg) {
		super.bindData(msg);
		
		String str=null;
		try {
			JSONObject json=new JSONObject(msg.getContent());
			if(json.has("feed")) {
				JSONObject item=json.getJSONObject("feed").getJSONObject("content");
				str=item.getString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// str is still null when there is no "feed" key or the JSON fails to parse, and parse then
		// receives null.
		txtContent.setText(EmojiController.getInstance().parse(str));
	}
}
