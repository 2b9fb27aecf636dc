/*
 * Chat row for a game link whose content JSON holds a "title" and a "game" object with "gamename",
 * "gameicon" and "gameid". The icon loads asynchronously through ImageLoader, and a tap on the
 * game area asks the chat activity to play that game id.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatGameLink extends ChatItem {
	protected LinearLayout layoutGame;
	protected TextView txtTitle;
	protected ImageView imgIcon;
	protected TextView txtName;

	public ChatGameLink(View rootView) {
		super(rootView);
		layoutGame=(LinearLayout)rootView.findViewById(R.id.layoutGame);
		txtTitle=(TextView)rootView.findViewById(R.id.txtTitle);
		imgIcon=(ImageView)rootView.findViewById(R.id.imgIcon);
		txtName=(TextView)rootView.findViewById(R.id.txtName);
	}

	@Override
	public void bindData(Message msg) {
		super.bindData(msg);

		String content=msg.getContent();
		try {
			JSONObject json=new JSONObject(content);
			JSONObject game=json.getJSONObject("game");
			String title=json.getString("title");
			txtTitle.setText(title);
			// Missing keys throw JSONException, which is only logged, so the row may mix new
			// values with ones from an earlier binding.
			txtName.setText(game.getString("gamename"));
			ImageLoader.getInstance().displayImage(game.getString("gameicon"), imgIcon, App.getInstance().getCtrl().getIconOptions());
			final String gameid=game.getString("gameid");
			layoutGame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mChat is null outside a ChatActivity, for example in group chat, and then a
					// tap does nothing.
					if(mChat!=null) {
						mChat.playGame(gameid);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
