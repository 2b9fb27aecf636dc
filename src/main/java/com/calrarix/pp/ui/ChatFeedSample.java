/*
 * Chat row for a message whose content JSON holds a "feed" object. The object is passed to the
 * FeedSample view, and a tap opens FeedActivity with the feed's "id" as extra "feedId".
 */
package com.calrarix.pp.ui;

import android.content.Intent;
import android.view.View;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.FeedActivity;
import com.calrarix.pp.bean.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFeedSample extends ChatItem {

	protected FeedSample feedSample;

	public ChatFeedSample(View rootView) {
		super(rootView);
		feedSample=(FeedSample)rootView.findViewById(R.id.feedSample);
	}

	@Override
	public void bindData(Message msg) {
		// The base binding sets time and avatar first.
		super.bindData(msg);

		String content=msg.getContent();
		try {
			JSONObject json=new JSONObject(content);
			JSONObject feed=json.getJSONObject("feed");
			feedSample.setFeed(feed);
			final int feedId=feed.getInt("id");
			feedSample.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoFeed(feedId);
				}
			});
		} catch (JSONException e) {
			// Malformed content is only logged; the row keeps whatever it showed before.
			e.printStackTrace();
		}
	}

	protected void gotoFeed(int feedId) {
		Intent intent=new Intent(context, FeedActivity.class);
		intent.putExtra("feedId", feedId);
		context.startActivity(intent);
	}
}
