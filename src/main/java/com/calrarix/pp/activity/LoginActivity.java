/*
 * Runs the login screen: it checks the phone and password fields, sends them in a login request,
 * and on success stores the returned uid and token on app. It then runs three requests in a fixed
 * order: user info, then role list, then the admin check. Each request's success callback starts
 * the next one, and the last opens MainActivity. If the launching intent already carries a nonzero
 * uid and a token, the form is skipped and the three-request chain starts right away. A failed or
 * rejected request at any step hides the loading view, shows a tip and stops the chain, so the
 * user stays on this screen.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles clicks for every button and the reset link, and also the editor action of
 * the password field.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText mPhone;
    private EditText mPassword;
    private TextView mReset;
    private Button mLogin;
    private Button mRegister;
    private Button mQuickRegister;
    private ImageButton btnWx;

    /**
     * Read from the launching intent, defaulting to 0. It is passed to MainActivity unchanged in
     * loginOK.
     */
    private int menuType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mPhone = (EditText) findViewById(R.id.phone);

        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setOnEditorActionListener(this);

        mReset = (TextView) findViewById(R.id.txtReset);
        mReset.setOnClickListener(this);

        mLogin = (Button) findViewById(R.id.btnLogin);
        mLogin.setOnClickListener(this);

        mRegister = (Button) findViewById(R.id.btnRegister);
        mRegister.setOnClickListener(this);

        mQuickRegister = (Button) findViewById(R.id.btnQuickRegister);
        mQuickRegister.setOnClickListener(this);

        btnWx = (ImageButton) findViewById(R.id.btnWx);
        btnWx.setOnClickListener(this);

        Intent intent = getIntent();
        menuType = intent.getIntExtra("menuType", 0);

        // Both a nonzero uid and a non-null token are required. Loading is shown first because the
        // chain hides it only on a failure or when the last step finishes.
        int uid = intent.getIntExtra("uid", 0);
        String token = intent.getStringExtra("token");
        if (uid != 0 && token != null) {
            showLoading();
            loginSuccess(uid, token);
        }
    }

    @Override
    public void onClick(View v) {
        // Views not listed here reach the switch but nothing happens.
        switch (v.getId()) {
            case R.id.btnLogin:
                this.login();
                break;
            case R.id.btnRegister:
                this.register();
                break;
            case R.id.btnQuickRegister:
                this.quickRegister();
                break;
            case R.id.txtReset:
                this.reset();
                break;
            case R.id.btnWx:
                this.wxLogin();
                break;
        }
    }

    /**
     * Unlike the other navigation methods, this does not call finish, so pressing back from the
     * reset screen returns to this form.
     */
    private void reset() {
        Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Finishing here keeps the login screen off the back stack behind the registration screen.
     */
    private void register() {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The activity finishes as soon as the request is handed to ctrl, so nothing in this class
     * handles the result of that login.
     */
    private void wxLogin() {
        ctrl.wxLogin();
        finish();
    }

    private void quickRegister() {
        Intent intent = new Intent(LoginActivity.this, QuickRegisterActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits. Returning false for other actions lets the field apply its
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.login();
            return true;
        }

        return false;
    }

    /**
     * Checks run in this order: an empty phone field takes focus first, then an empty password
     * field. No request is sent until both fields have text.
     */
    private void login() {
        if (Fn.isEmpty(mPhone.getText().toString())) {
            ctrl.focus(mPhone);
        } else if (Fn.isEmpty(mPassword.getText().toString())) {
            ctrl.focus(mPassword);
        } else {
            ctrl.blur(mPhone);
            ctrl.blur(mPassword);

            // The network check comes before showLoading, so an offline attempt shows only a tip
            // and no loading view.
            if (!ctrl.isNetworkConnected())
                ctrl.tip("网络不给力");
            else {
                showLoading();
                doLogin(mPhone.getText().toString(), mPassword.getText().toString());
            }
        }
    }

    private void doLogin(final String phone, final String password) {
        // The phone and password go into the URL, and the request is sent as a GET because its
        // body is null.
        final String url = Api.appLogin(phone, password);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Success is judged only by a "uid" key in the response. The fields are cleared
                // only in that case, so a failed login keeps the input for another try.
                if (json != null && json.has("uid")) {
                    mPhone.setText("");
                    mPassword.setText("");

                    int uid = Json.getInt(json, "uid");
                    String token = Json.getString(json, "token");

                    // These values must be set before loginSuccess, because each later request
                    // reads the token through app.getToken().
                    app.setUid(uid);
                    app.setToken(token);

                    Log.i(tag, "登录成功：\nuid = " + uid);

                    loginSuccess(uid, token);
                } else {
                    hideLoading();
                    ctrl.tip("登录失败：" + json);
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

    /**
     * The callbacks are nested, so each request starts only after the previous one has succeeded.
     * The uid and token arguments are not read in this method.
     */
    private void loginSuccess(int uid, String token) {
        doGetUserInfo(new Callback() {
            @Override
            public void call(Object... args) {
                getRoleList(new Callback() {
                    @Override
                    public void call(Object... args) {
                        checkAdmin(new Callback() {
                            @Override
                            public void call(Object... args) {
                                hideLoading();
                                loginOK();
                            }
                        });
                    }
                });
            }
        });
    }

    private void doGetUserInfo(final Callback callback) {
        final String url = Api.appGetUser(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (json != null && json.has("uid")) {
                    User user = Json.getBean(json, User.class);

                    // Looking up by uid first means a repeat login updates the stored user instead
                    // of adding a second row.
                    if (db.isExistUser(user.getUid()))
                        db.updateUser(user);
                    else
                        db.addUser(user);

                    String phone = Json.getString(json, "phone");
                    app.setPhone(phone);

                    callback.call();
                } else {
                    hideLoading();
                    ctrl.tip("获取用户信息失败：" + json);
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

    private void getRoleList(final Callback callback) {
        final String url = Api.imGetRoleList(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Here a "role_id" key marks success. The role list is stored and the role is set
                // before updateClient runs, and all of this happens before the chain continues.
                if (json != null && json.has("role_id")) {
                    int roleId = Json.getInt(json, "role_id");

                    JSONArray list = Json.getJSONArray(json, "list");
                    db.addRoles(list);

                    ctrl.setUserRole(roleId);

                    ctrl.updateClient();

                    callback.call();
                } else {
                    hideLoading();
                    ctrl.tip("获取角色信息失败：" + json);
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

    private void checkAdmin(final Callback callback) {
        String url = Api.imIsAdmin(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // This step checks for no marker key, so it always calls the callback. Only a
                // result of exactly 1 is stored as true, and any other value is stored as false.
                boolean isAdmin = Json.getInt(json, "result") == 1;
                SharedPreferences.Editor editor = ctrl.getSP().edit();
                editor.putBoolean("is_admin", isAdmin);
                // commit writes synchronously, so the flag is saved before the chain moves on to
                // MainActivity.
                editor.commit();

                callback.call();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                ctrl.tip("网络不给力");
            }
        }));
    }

    /**
     * menuType is passed on to MainActivity. Calling finish removes the login screen, so pressing
     * back from the main screen does not return here.
     */
    private void loginOK() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("menuType", menuType);
        startActivity(intent);
        finish();
    }
}
