/*
 * Last quick-registration screen: the new user posts a first feed entry made of an image passed in
 * by the caller and a text that can be filled from a server-supplied random article. The refresh
 * icon calls getRandomText and the send button calls addFeed. A successful post ends in complete,
 * which opens the main screen and closes this one, and pressing back does the same. The image and
 * text fields hold the values that addFeed packs into the post.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.constant.FeedType;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

public class QuickRegisterActivity4 extends BaseActivity implements View.OnClickListener {

	/**
	 * image comes from the "image" intent extra and is not changed here; text holds the last
	 * random article or the typed text.
	 */
	private String image, text;

	private EditText txtText;
	private ImageView imgRandom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_register_feed);

		txtText = (EditText) findViewById(R.id.txtText);
		imgRandom = (ImageView) findViewById(R.id.imgRandom);
		imgRandom.setOnClickListener(this);
		findViewById(R.id.btnResend).setOnClickListener(this);

		Intent intent = getIntent();
		image = intent.getStringExtra("image");
		Log.i(tag, "image = " + image);

		// ads8 渠道，隐藏换一个按钮
		if (app.getChannelId().startsWith("ads8")) {
			imgRandom.setVisibility(View.GONE);
		}

		// One random text is requested at once so the box is normally prefilled when the screen
		// opens.
		getRandomText();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgRandom:
			getRandomText();
			break;
		case R.id.btnResend:
			addFeed();
			break;
		}
	}

	// 返回时直接完成注册
	@Override
	public void onBackPressed() {
		// super finishes this screen, and complete then still opens the main screen, so leaving by
		// back skips posting but still finishes registration.
		super.onBackPressed();
		complete();
	}

	// 获取随机文章
	protected void getRandomText() {
		String url = Api.imGetRandomText();
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// Both keys must be present even though only "text" is used; otherwise the raw
				// response is shown as a tip.
				if (Json.has(json, "text") && Json.has(json, "image")) {
					// ads8 渠道不填入随机文字
					if (!app.getChannelId().startsWith("ads8")) {
						text = Json.getString(json, "text");
						txtText.setText(text);
					}
				} else {
					ctrl.tip("ERROR: " + json);
				}
			}
		}, null));
	}

	// 添加动态
	private void addFeed() {
		// The box's current content is sent, so the user's edits to the random text are kept.
		text = txtText.getText().toString();
		if (Fn.isEmpty(text)) {
			ctrl.focus(txtText);
		} else {
			showLoading();

			JSONObject json = new JSONObject();
			// Image and text travel as one JSON string inside the feed request, typed
			// FeedType.NORMAL, titled "新人报到" and sent with the current location.
			Json.put(json, "image", image);
			Json.put(json, "text", text);

			String url = Api.imAddFeed(app.getToken(), FeedType.NORMAL, "新人报到", json.toString(), ctrl.getLocation());

			Log.i(tag, url);

			vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					int id = Json.getInt(json, "id");
					// An id of 0 counts as failure: the loading indicator is hidden and the raw
					// response shown, leaving the user here to retry.
					if (id != 0) {
						complete();
					} else {
						hideLoading();
						ctrl.tip("ERROR: " + json);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					hideLoading();
					ctrl.tip("网络不给力");
				}
			}));
		}
	}

	// 完成注册
	protected void complete() {
		// Loading is hidden here because both the success path of addFeed and onBackPressed reach
		// this point without hiding it.
		hideLoading();
		// 跳转至主页面
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);

		finish();
	}

}
