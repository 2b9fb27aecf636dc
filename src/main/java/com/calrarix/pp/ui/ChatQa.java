/*
 * Shows a question message with up to five tappable options and sends the chosen one. bindData
 * reads pid, the question text and the options from the message's JSON content. A tap calls
 * answer, which uses hasAnswer to look through the chat's messages for an earlier answer to the
 * same pid. If one is found it asks for confirmation; doAnswer then sends the answer through the
 * chat's IM.
 */
package com.calrarix.pp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Message;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatQa extends ChatItem {

	protected TextView txtQuestion;
	protected Hashtable<Integer, TextView> mOptions;
	/**
	 * Read by the option listeners at click time, so a tap uses the pid from the latest bind.
	 */
	protected int pid;

	public ChatQa(View view) {
		super(view);
		txtQuestion = (TextView) view.findViewById(R.id.txtQuestion);
		mOptions = new Hashtable<Integer, TextView>();
		mOptions.put(1, (TextView) view.findViewById(R.id.txtOption_1));
		mOptions.put(2, (TextView) view.findViewById(R.id.txtOption_2));
		mOptions.put(3, (TextView) view.findViewById(R.id.txtOption_3));
		mOptions.put(4, (TextView) view.findViewById(R.id.txtOption_4));
		mOptions.put(5, (TextView) view.findViewById(R.id.txtOption_5));
	}

	@Override
	public void bindData(Message message) {
		super.bindData(message);
		String content = message.getContent();
		try {
			JSONObject json = new JSONObject(content);
			pid = json.getInt("pid");
			JSONObject qa = json.getJSONObject("qa");
			txtQuestion.setText(qa.getString("content"));
			JSONArray options = json.getJSONArray("options");
			int size = options.length();

			// Options past the fifth are ignored. With three options, slots 4 and 5 are cleared
			// and hidden, so a rebound view keeps no stale option text or listener.
			for (int i = 1; i <= 5; i++) {
				TextView txt = mOptions.get(i);
				if (i <= size) {
					JSONObject opt = (JSONObject) options.get(i - 1);
					txt.setText(opt.getString("content"));

					final int oid = opt.getInt("oid");
					txt.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							answer(ChatQa.this.pid, oid);

						}
					});
					txt.setVisibility(View.VISIBLE);
				} else {
					txt.setText("");
					txt.setOnClickListener(null);
					txt.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void answer(final int pid, final int oid) {
		// Answering again needs confirmation; cancelling only closes the dialog.
		if (hasAnswer(pid)) {
			new AlertDialog.Builder(context)
					.setTitle("真心话")
					.setMessage("已经回答过了，确定要再次回答吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									doAnswer(pid, oid);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {
			doAnswer(pid, oid);
		}

	}

	protected boolean hasAnswer(int pid) {
		for (Message msg : mChat.getMessages()) {
			// Only type 7 messages with the same pid count; content without a readable pid is
			// logged and skipped.
			if (msg.getType() == 7) {
				try {
					if (new JSONObject(msg.getContent()).getInt("pid") == pid) {

						// A match counts when turn is 1 and the message's role id equals the
						// chat's role id, or when turn is 0 and the message's talker equals it.
						if (msg.getTurn() == 1
								&& msg.getRoleId() == mChat.getRoleId()) {
							return true;
						} else if (msg.getTurn() == 0
								&& msg.getTalker() == mChat.getRoleId()) {
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	protected void doAnswer(int pid, int oid) {
		int fid = mChat.getRoleId();
		int tid = mChat.getTalker();
		mChat.getIM().doChatQaAnswer(fid, tid, pid, oid);
	}

}
