/*
 * Shows a voice message as a bubble whose width follows the clip length and plays the clip when
 * tapped. bindData takes the audio URL and duration from the content, sizes the bubble and
 * installs the click listener. playVoice gets the file from the file cache and downloads it on a
 * miss. It then plays the file with this item's single MediaPlayer and runs a play animation until
 * playback completes.
 */
package com.calrarix.pp.ui;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.loader.Loader;
import com.calrarix.pp.loader.cache.FileCache;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

public class ChatVoice extends ChatItem {

	private MainController ctrl = App.getInstance().getCtrl();

	protected LinearLayout layoutVoice;
	protected ImageView imgVoice;
	protected TextView txtDuration;
	private MediaPlayer mPlayer;

	public ChatVoice(View view) {
		super(view);
		layoutVoice = (LinearLayout) view.findViewById(R.id.layoutVoice);
		imgVoice = (ImageView) view.findViewById(R.id.imgVoice);
		txtDuration = (TextView) view.findViewById(R.id.txtDuration);
	}

	@Override
	public void bindData(Message message) {
		super.bindData(message);
		String url;
		long duration = 0;

		// Content is either a bare URL, which leaves duration at 0, or JSON holding url and a
		// duration in milliseconds.
		if (Fn.isURL(message.getContent())) {
			url = message.getContent();
		} else {
			JSONObject json = Json.toJSONObject(message.getContent());
			url = Json.getString(json, "url");
			duration = Json.getLong(json, "duration");
		}

		// Width is 50 dp plus 10 dp per second, capped at 150 dp. For example, 4600 ms rounds to 5
		// s and gives 100 dp, while 12 s would give 170 and is capped at 150.
		int sec = Math.round(duration / 1000f);
		txtDuration.setText(sec + "''");
		int length = 50 + (sec * 10);
		length = length > 150 ? 150 : length;
		ViewGroup.LayoutParams lp = layoutVoice.getLayoutParams();
		lp.width = ctrl.dp2px(length);
		layoutVoice.setLayoutParams(lp);
		final int turn = message.getTurn();
		final String voiceUrl = url;
		// messages without a duration come from an older client version
		final boolean isOld = duration == 0;
		layoutVoice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playVoice(voiceUrl, turn);
				if (isOld) {
					ctrl.tip("对方使用旧的版本发送语音");
				}

			}
		});
	}

	/**
	 * On a cache miss the file is downloaded and this method runs again when the loader reports
	 * Result.SUCCESS; any other result plays nothing.
	 */
	private void playVoice(final String url, final int turn) {
		String path = FileCache.get(url);
		if (path == null) {
			// A Handler built without a looper argument binds to the calling thread's looper, so
			// the retry runs on this thread.
			Loader.loadFile(url, new Handler() {
				public void handleMessage(android.os.Message msg) {
					if (msg.what == Result.SUCCESS) {
						playVoice(url, turn);
					}
				};
			});
		} else {
			// The player is made for a play and released when it completes.
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
			}
			// Stopping and then resetting returns the player to the idle state that setDataSource
			// needs, so a second tap restarts the clip from the beginning.
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			try {
				mPlayer.reset();
				mPlayer.setDataSource(path);
				// prepare is synchronous, so the local file is ready before start. A failure here
				// skips the animation and is only logged.
				mPlayer.prepare();
				mPlayer.start();
				imgVoice.setBackgroundResource(turn == 1 ? R.anim.voice_play_right
						: R.anim.voice_play_left);
				AnimationDrawable animation = (AnimationDrawable) imgVoice
						.getBackground();
				animation.start();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						imgVoice.setBackgroundResource(turn == 1 ? R.drawable.chat_voice_02
								: R.drawable.chat_voice_01);
						mp.release();
						mPlayer = null;

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
