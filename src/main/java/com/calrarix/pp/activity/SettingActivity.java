/*
 * Settings screen that routes taps on five rows to other screens or actions. Password change,
 * black list and about each open their own activity, and clear cache empties the image disk and
 * memory caches. Logout goes through preLogout, which warns when no phone number is bound and lets
 * the user bind one instead. logout then asks the server to clear the client, and only after a
 * successful response clears the stored owner, closes all activities and opens the login screen.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;

import org.json.JSONObject;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // 修改密码
        findViewById(R.id.changePassword).setOnClickListener(this);

        // 黑名单
        findViewById(R.id.blackList).setOnClickListener(this);

        // 清除缓存
        findViewById(R.id.clearCache).setOnClickListener(this);

        // 关于
        findViewById(R.id.about).setOnClickListener(this);

        // 退出登录
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All five rows share this one listener, so any view registered in onCreate needs a case
        // here; a view id with no matching case is ignored.
        switch (v.getId()) {
            case R.id.changePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;

            case R.id.blackList:
                startActivity(new Intent(this, BlackListActivity.class));
                break;

            case R.id.clearCache:
                clearCache();
                break;

            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            case R.id.logout:
                preLogout();
                break;
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        ctrl.clearImageDiskCache();
        ctrl.clearImageMemoryCache();
        ctrl.tip("已清除缓存");
    }

    private void preLogout() {
        // An empty phone means the account has no login number, so the user is warned first.
        // Binding opens the bind screen and finishes this one; choosing exit continues to logout
        // as if a phone were set.
        if (Fn.isEmpty(app.getPhone())) {
            new AlertDialog.Builder(this)
                    .setTitle("退出警告")
                    .setMessage("注意：你还没有设置登录帐号，现在退出将无法找回好友和聊天记录。建议绑定手机，以便下次继续登录。")
                    .setNegativeButton("绑定手机", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(SettingActivity.this, BindPhoneActivity.class));
                            finish();
                        }
                    })
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    })
                    .show();
        } else {
            logout();
        }
    }

    private void logout() {
        // With no network nothing is sent and nothing local is cleared, so the user stays logged
        // in and only sees the tip.
        if (!ctrl.isNetworkConnected()) {
            ctrl.tip("网络不给力");

        } else {
            String url = Api.imClearClient(app.getToken());
            vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    // Local owner data is cleared only inside the success listener, so a failed
                    // request reaches the error listener and leaves the session untouched.
                    // Activities are finished before the login screen starts.
                    app.clearOwner();
                    ctrl.finishAll();
                    startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

}
