/*
 * Screen for entering an SMS verification code sent to the phone passed in the intent. On create
 * it either sends a code or resumes the resend countdown. It resumes when the same phone was sent
 * a code less than 60 seconds ago, going by the static lastPhone and lastSendTime, which outlive
 * this activity. A successful send starts a 60-second MyCountDownTimer that keeps the resend
 * button disabled. Completing either checks the code on the server when the "check" extra is true,
 * or returns it to the caller as the "vcode" result extra; a successful check clears the static
 * send record.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.constant.ActionType;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

/**
 * 输入验证码
 */
public class VcodeActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, TitleBar.OnActionClickListener {

    private TitleBar titleBar;
    private Button btnResend;
    private EditText txtVcode;
    private String phone;
    /**
     * When true the code is verified here; when false it is returned to the caller without
     * checking.
     */
    private boolean check;
    private MyCountDownTimer countDownTimer;
    /**
     * Static, so they outlive this activity. Together they stop a new automatic send to the same
     * phone within 60 seconds of the last successful one; only the most recent phone is
     * remembered.
     */
    private static String lastPhone = null;
    private static long lastSendTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcode);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);

        txtVcode = (EditText) findViewById(R.id.txtVcode);
        txtVcode.setOnEditorActionListener(this);

        btnResend = (Button) findViewById(R.id.btnResend);
        btnResend.setOnClickListener(this);

        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        check = intent.getBooleanExtra("check", false);

        int action = intent.getIntExtra("action", 0);
        // Only ActionType.NEXT changes the title bar action; any other value, including the
        // default 0, keeps the layout's own text and icon.
        if (action == ActionType.NEXT) {
            titleBar.setActionText("下一步");
            titleBar.setActionIcon(R.drawable.icon_next);
        }

        // lastPhone is tested for null before equals. Reopening for the same phone within 60,000
        // ms of the last successful send skips sending, while a different phone or an older send
        // triggers a new code at once.
        if (lastPhone != null && lastPhone.equals(phone) && (System.currentTimeMillis() - lastSendTime < 60000)) {
            // Seconds left on the countdown: a send 45,000 ms ago gives (60000 - 45000) / 1000 =
            // 15, so the countdown resumes at 15 s. The division is on longs, so any fraction of a
            // second is dropped before rounding.
            long s = Math.round((60000 - (System.currentTimeMillis() - lastSendTime)) / 1000);
            btnResend.setEnabled(false);
            btnResend.setBackgroundResource(R.drawable.button_gray);
            startCountDown(s);
        } else {
            sendVcode(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnResend:
                // Resend asks for confirmation first. Only the positive button sends, passing
                // isResend true so that a tip confirms the send.
                new AlertDialog.Builder(this)
                        .setTitle("验证码")
                        .setMessage("将向手机号 " + phone + " 重新发送验证码。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendVcode(true);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            complete();
        }
        return false;
    }

    @Override
    public void onActionClick(View v) {
        complete();
    }

    /**
     * 发送验证码
     *
     * @param isResend true：点击重发验证码后调用的
     */
    private void sendVcode(final boolean isResend) {
        // Without a phone no request is made, and the resend button is left as it was.
        if (Fn.isEmpty(phone)) {
            ctrl.alert(VcodeActivity.this, "验证码", "无效的手机号");

        } else {
            // Resend is disabled before the request; it is re-enabled by the countdown finishing,
            // or at once when the send fails.
            btnResend.setEnabled(false);
            btnResend.setBackgroundResource(R.drawable.button_gray);
            String url = Api.appSendVcode(phone, app.getToken());
            vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    Log.i(tag, "json = " + json);
                    // Only the presence of "success" counts. Any other answer re-enables resend
                    // and shows the raw response in an alert.
                    if (Json.has(json, "success")) {
                        startCountDown(60);

                        // The send record is written only on success, so a failed send never
                        // blocks an immediate send when the screen is reopened.
                        lastPhone = phone;
                        lastSendTime = System.currentTimeMillis();
                        if (isResend) {
                            ctrl.tip("验证码已发送");
                        }

                    } else {
                        btnResend.setEnabled(true);
                        btnResend.setBackgroundResource(R.drawable.button_red);
                        try {
                            ctrl.alert(VcodeActivity.this, "验证码", "发送验证码失败：" + json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    btnResend.setEnabled(true);
                    btnResend.setBackgroundResource(R.drawable.button_red);
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

    // 重发按钮倒计时
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btnResend.setText("重新发送");
            btnResend.setEnabled(true);
            btnResend.setBackgroundResource(R.drawable.button_red);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With 59,500 ms left, 59,500 / 1000 = 59, so the label shows 59 s; integer division
            // floors the seconds.
            btnResend.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
        }
    }

    private void startCountDown(long second) {
        // Each call starts a new timer while the button is disabled; the last one is cancelled
        // when the screen goes.
        countDownTimer = new MyCountDownTimer(second * 1000, 1000);
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching the button after the screen is gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    private void complete() {
        String vcode = txtVcode.getText().toString();
        // An empty code moves focus to the field instead of submitting.
        if (Fn.isEmpty(vcode)) {
            ctrl.focus(txtVcode);
            return;
        }
        if (check) {
            checkVcode(vcode);
        } else {
            // In unchecked mode the caller receives the raw code in the result intent.
            Intent data = new Intent();
            data.putExtra("vcode", vcode);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * 验证
     *
     * @param vcode 验证码
     */
    private void checkVcode(String vcode) {
        String url = Api.appCheckVcode(phone, vcode, app.getToken());
        // Only a response is handled. With no error listener, a failed request shows nothing and
        // leaves the screen as it is.
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.i(tag, "json = " + json);
                try {
                    if (Json.has(json, "success")) {
                        checkVcodeOK();
                    } else {
                        new AlertDialog.Builder(VcodeActivity.this)
                                .setTitle("验证码")
                                .setMessage("输入的验证码不正确。")
                                .setNegativeButton("确定", null)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null));
    }

    /**
     * 验证成功
     */
    private void checkVcodeOK() {
        // Clearing the record means a later visit for the same phone sends a fresh code at once
        // instead of resuming the countdown.
        lastPhone = null;
        lastSendTime = 0;

        // In check mode no data intent is returned; the caller learns only that verification
        // passed.
        setResult(RESULT_OK);
        finish();
    }

}
