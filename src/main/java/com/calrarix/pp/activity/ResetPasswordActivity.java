/*
 * First step of a password reset. The title-bar action checks the phone field and asks
 * VcodeActivity for a code. onActivityResult then passes the phone and code to
 * ResetPasswordActivity2, and closes this screen once that step reports success. Each launch uses
 * its own request code so the two results are told apart.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calrarix.pp.R;
import com.calrarix.pp.constant.ActionType;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Fn;

/**
 * 重设密码
 * 
 */
public class ResetPasswordActivity extends BaseActivity implements TitleBar.OnActionClickListener {

	private TitleBar titleBar;
	private EditText txtPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);

		txtPhone = (EditText) findViewById(R.id.txtPhone);
	}

	@Override
	public void onActionClick(View v) {
		String phone = txtPhone.getText().toString();
		if (Fn.isEmpty(phone)) {
			ctrl.focus(txtPhone);
		} else {
			Intent intent = new Intent(this, VcodeActivity.class);
			intent.putExtra("phone", phone);
			intent.putExtra("check", false);
			intent.putExtra("action", ActionType.NEXT);
			startActivityForResult(intent, RequestCode.GET_VCODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled code screen, is ignored and the
		// user stays here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RequestCode.RESET_PASSWORD:
				this.finish();
				break;
			case RequestCode.GET_VCODE:
				// The phone is read again from the box, not from the code screen, so the number
				// sent on is whatever the field holds when the result arrives.
				String phone = txtPhone.getText().toString();
				String vcode = data.getStringExtra("vcode");
				Intent intent = new Intent(this, ResetPasswordActivity2.class);
				intent.putExtra("phone", phone);
				intent.putExtra("vcode", vcode);
				startActivityForResult(intent, RequestCode.RESET_PASSWORD);
				break;
			}
		}
	}

}
