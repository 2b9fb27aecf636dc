/*
 * Lets the user write the text of a new feed post, then passes it to FeedAddActivity2 and closes
 * once that screen reports success. When the launching intent carries a topic, onCreate fills the
 * field with "#topic# ", the prefix that FeedAddActivity2's topic parser later splits off. The
 * text field and the emoji panel take turns: opening the panel calls ctrl.blur on the field, and
 * focusing the field hides the panel. The current role id is read from app, shown in roleInfo, and
 * reloaded after the role picker returns OK.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.EmojiList;
import com.calrarix.pp.ui.RoleInfo;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Fn;

public class FeedAddActivity extends BaseActivity implements
		View.OnClickListener, TitleBar.OnActionClickListener,
		View.OnFocusChangeListener {
	// data
	private String topic;

	// method
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_add);

		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);
		// The action starts hidden because the field starts empty. The watcher below shows it
		// whenever Fn.isEmpty reports false for the new text, so next() can only be reached from a
		// visible action.
		titleBar.setActionVisible(false);
		txtWarn = (TextView) findViewById(R.id.txtWarn);
		txtWarn.setOnClickListener(this);
		roleInfo = (RoleInfo) findViewById(R.id.roleInfo);
		roleInfo.setOnClickListener(this);
		txtText = (EditText) findViewById(R.id.txtText);
		txtText.setOnFocusChangeListener(this);
		txtText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				titleBar.setActionVisible(!Fn.isEmpty(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnEmoji = (ImageButton) findViewById(R.id.btnEmoji);
		btnEmoji.setOnClickListener(this);
		layoutEmoji = (LinearLayout) findViewById(R.id.layoutEmoji);
		emojiList = (EmojiList) findViewById(R.id.emojiList);
		emojiList.setEditText(txtText);

		// A null topic leaves the field empty. A topic "game" becomes "#game# " in the field, set
		// after the watcher is attached, so the action also becomes visible.
		topic = getIntent().getStringExtra("topic");

		txtWarn.setVisibility(View.VISIBLE);
		// The Handler is created on the main thread in onCreate, so the hide runs there about 3000
		// ms later. If a tap has already hidden the warning, the delayed call only sets GONE
		// again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				txtWarn.setVisibility(View.GONE);
			}
		}, 3000);

		// initialize
		loadRoleInfo();
		if (topic != null) {
			txtText.setText("#" + topic + "# ");
		}
	}

	private void loadRoleInfo() {
		int roleId = app.getRoleId();
		// A role id of 0 means no role is set: roleInfo keeps whatever it showed and only a tip
		// appears. Any other id is looked up through db and shown.
		if (roleId != 0) {
			Role role = db.getRole(roleId);
			roleInfo.setRole(role);
		} else {
			ctrl.tip("ERROR: 未指定当前角色");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtWarn:
			txtWarn.setVisibility(View.GONE);
			break;
		case R.id.btnEmoji:
			switchEmoji();
			break;
		case R.id.roleInfo:
			changeRole();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActionClick(View v) {
		next();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.txtText:
			if (hasFocus) {
				hideEmoji();
			}
			break;
		default:
			break;
		}
	}

	// 切换角色
	private void changeRole() {
		Intent intent = new Intent(this, RoleActivity.class);
		startActivityForResult(intent, RequestCode.CHANGE_ROLE);
	}

	// 切换表情列表
	private void switchEmoji() {
		if (layoutEmoji.getVisibility() == View.GONE) {
			layoutEmoji.setVisibility(View.VISIBLE);
			// Focusing the field again later closes the panel through onFocusChange, so the field
			// and the panel are not meant to be active together.
			ctrl.blur(txtText);
		} else {
			layoutEmoji.setVisibility(View.GONE);
		}
	}

	// 隐藏表情
	private void hideEmoji() {
		layoutEmoji.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// CHANGE_ROLE is the role picker started by changeRole; ADD_FEED is the second
			// publishing step, whose OK result also closes this screen.
			case RequestCode.CHANGE_ROLE:
				loadRoleInfo();
				break;
			case RequestCode.ADD_FEED:
				complete();
				break;
			default:
				break;
			}
		}
	}

	// 下一步：文字编辑完成
	private void next() {
		String text = txtText.getText().toString();
		// With empty text the field is focused instead of moving on. Otherwise the text goes out
		// as the "text" extra, and an OK reply returns here as ADD_FEED, which finishes this
		// screen too.
		if (Fn.isEmpty(text)) {
			ctrl.focus(txtText);
		} else {
			Intent intent = new Intent(this, FeedAddActivity2.class);
			intent.putExtra("text", txtText.getText().toString());
			startActivityForResult(intent, RequestCode.ADD_FEED);
		}
	}

	// 添加成功
	private void complete() {
		setResult(RESULT_OK);
		finish();
	}

	// control
	private EditText txtText;
	private ImageButton btnEmoji;
	private TextView txtWarn; // 提示
	private RoleInfo roleInfo; // 显示当前角色
	private TitleBar titleBar; // 标题
	private EmojiList emojiList; // 表情列表
	private LinearLayout layoutEmoji; // 表情容器
}
