/*
 * Renders one topic card from a JSON object: a coloured block holding the topic name framed by #,
 * a button with the answer count, and an add button. The count button opens TopicFeedActivity and
 * the add button opens FeedAddActivity, and both pass the topic string as the topic extra. The XML
 * constructor inflates the layout, finds the four views and squares the block. setData then fills
 * the views from the JSON object, colours the block and button texts, and squares the block again.
 */
package com.calrarix.pp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.FeedAddActivity;
import com.calrarix.pp.activity.TopicFeedActivity;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.util.Color;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

public class FeedTopic extends LinearLayout {

	private FrameLayout layoutTopic;
	private TextView txtTopic;
	private Button btnView;
	private Button btnAdd;

	// 用于Java硬编码创建FeedTopic
	public FeedTopic(Context context) {
		super(context);
	}

	// 用于layout中xml引用创建FeedTopic
	public FeedTopic(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_feed_topic, this);

		layoutTopic = (FrameLayout) this.findViewById(R.id.layoutTopic);
		txtTopic = (TextView) this.findViewById(R.id.txtTopic);
		btnView = (Button) this.findViewById(R.id.btnView);
		btnAdd = (Button) this.findViewById(R.id.btnAdd);

		setLayoutHeight();
	}

	// 设置LAYOUT正方形高度
	protected void setLayoutHeight() {
		// Width is known only after layout, so the height is set from a global-layout callback.
		// The listener removes itself on its first call, so it runs once per registration, and
		// each call of this method registers a new one. The cast needs layoutTopic's parent to be
		// a LinearLayout. Example: a measured width of 540 px gives a height of 540 px, which
		// makes the block square.
		ViewTreeObserver vto = layoutTopic.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						layoutTopic.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutTopic.getLayoutParams();
						lp.height = layoutTopic.getWidth();
						layoutTopic.setLayoutParams(lp); 
					}
				});
	}

	public void setData(JSONObject json) {
		final String topic = Json.getString(json, "topic");
		int count = Json.getInt(json, "topic_count");
		String sColor = Json.getString(json, "topic_color");
		// Black is the fallback colour. If parseColor throws on the topic_color value, color keeps
		// this value, and the same colour is then used for the block and for both button texts.
		int color = Color.get(R.color.black);
		try {
			color = android.graphics.Color.parseColor(sColor);
		} catch (Exception e) {
			e.printStackTrace();
		}

		layoutTopic.setBackgroundColor(color);

		// A topic value of abc shows as #abc#, and a count of 3 shows as 3个回答.
		txtTopic.setText("#" + topic + "#");

		btnView.setText(count + "个回答");
		btnView.setTextColor(color);
		btnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						TopicFeedActivity.class);
				intent.putExtra("topic", topic);
				getContext().startActivity(intent);
			}
		});

		btnAdd.setTextColor(color);
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				Intent intent = new Intent(context, FeedAddActivity.class);
				intent.putExtra("topic", topic);
				// Only an Activity can receive a result; other contexts just start the screen with
				// no result code ADD_FEED.
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, RequestCode.ADD_FEED);
				} else {
					context.startActivity(intent);
				}
			}
		});

		setLayoutHeight();
	}

}
