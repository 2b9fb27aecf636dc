/*
 * Final quick-registration step, where the user sets a nickname and head image and then submits
 * them. If a user is already logged in, the stored nickname and an http head URL are prefilled;
 * otherwise a random nickname is requested. The head image can come from the camera or the
 * gallery; it is cropped, uploaded, and the returned URL is kept in mHeadimgurl. Submitting chains
 * Volley requests: quick register and store uid and token, fetch and store the user, fetch and
 * store roles, then open QuickRegisterActivity4 and return OK. Each step starts only after the
 * previous one succeeds; a failure hides the loading view and shows a tip.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.controller.MediaController;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QuickRegisterActivity3 extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText txtNickname;
    private ImageView imgHead, imgRandom;
    /**
     * Overwritten from the text field on every submit.
     */
    private String mNickname = null;
    /**
     * Stays null until an image URL is known, and quickRegister refuses to submit while it is
     * null.
     */
    private String mHeadimgurl = null;
    private int mSex;
    private String mTag;
    private MediaController mediaCtrl;
    private Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_register_name);

        Intent intent = getIntent();
        mSex = intent.getIntExtra("sex", 0);
        mTag = intent.getStringExtra("tag");

        txtNickname = (EditText) findViewById(R.id.txtNickname);
        txtNickname.setOnEditorActionListener(this);

        imgHead = (ImageView) findViewById(R.id.imgHead);
        imgHead.setOnClickListener(this);

        imgRandom = (ImageView) findViewById(R.id.imgNickname);
        imgRandom.setOnClickListener(this);

        // The submit button is the view with id btnResend, which onClick routes to quickRegister.
        btnOK = (Button) findViewById(R.id.btnResend);
        btnOK.setOnClickListener(this);

        mediaCtrl = new MediaController(this);

        // A logged-in user with a local record gets their stored nickname, and the return skips
        // the random-name request.
        if (app.getUid() != 0 && !Fn.isEmpty(app.getToken())) {
            User user = db.getUser(app.getUid());
            if (user != null) {
                txtNickname.setText(user.getNickname());
                // Only a stored value starting with "http" is kept, so any other value leaves
                // mHeadimgurl null and the user must pick an image.
                if (user.getHeadimgurl().startsWith("http")) {
                    mHeadimgurl = user.getHeadimgurl();
                    ImageLoader.getInstance().displayImage(mHeadimgurl, imgHead, ctrl.getHeadImageOptions());
                }
                return;
            }
        }

        getRandomName();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The keyboard's Done action submits like the button; true is returned only then, so other
        // actions keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            quickRegister();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgHead:
                changeHead();
                break;
            case R.id.btnResend:
                quickRegister();
                break;
            case R.id.imgNickname:
                getRandomName();
                break;
        }
    }

    private void changeHead() {
        new AlertDialog.Builder(this).setTitle("设置头像").setItems(
                new String[]{"拍照", "相册",}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item: 0 is the first option (camera)
                        // and 1 is the second (gallery).
                        switch (which) {
                            case 0:
                                // TAKE_PHOTO and CHOOSE_IMAGE return to onActivityResult; both lead
                                // to a crop with CROP_IMAGE, and the cropped image is then uploaded.
                                mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);
                                break;
                            case 1:
                                mediaCtrl.chooseImage(RequestCode.CHOOSE_IMAGE);
                                break;
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCode.TAKE_PHOTO:
                    // If the photo is not handled, a tip is shown and no crop starts.
                    if (mediaCtrl.handleTakePhoto(data)) {
                        mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
                    } else {
                        ctrl.tip("拍照失败");
                    }
                    break;
                case RequestCode.CHOOSE_IMAGE:
                    if (mediaCtrl.handleChooseImage(data)) {
                        mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
                    } else {
                        ctrl.tip("获取照片失败");
                    }
                    break;
                case RequestCode.CROP_IMAGE:
                    // The loading view stays up until the upload callback runs.
                    showLoading();
                    mediaCtrl.uploadImage(new Callback() {
                        @Override
                        public void call(Object... args) {
                            hideLoading();
                            // args[0] equal to 1 means success, with the new URL in args[1]; any
                            // other value shows a tip and leaves mHeadimgurl unchanged.
                            int result = (Integer) args[0];
                            if (result == 1) {
                                mHeadimgurl = (String) args[1];
                                try {
                                    // mHeadimgurl is already set, so an exception while displaying
                                    // the image is only printed.
                                    ImageLoader.getInstance().displayImage(mHeadimgurl, imgHead, ctrl.getHeadImageOptions());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ctrl.tip("上传失败");
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Asks for a random head with argument 0; the URL is kept and shown only if the response has
     * "headimgurl". The error listener is null, so network errors show nothing.
     */
    private void getRandomHead() {
        String url = Api.imGetRandomHead(0);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (Json.has(json, "headimgurl")) {
                    mHeadimgurl = Json.getString(json, "headimgurl");
                    ImageLoader.getInstance().displayImage(mHeadimgurl, imgHead, ctrl.getHeadImageOptions());
                } else {
                    ctrl.tip("获取默认头像失败：" + json);
                }
            }
        }, null));
    }

    private void getRandomName() {
        showLoading();
        String url = Api.imGetRandomName();
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                hideLoading();
                if (Json.has(json, "name")) {
                    mNickname = Json.getString(json, "name");
                    // A null name becomes an empty string before it reaches the text field.
                    if (mNickname == null) {
                        mNickname = "";
                    }
                    txtNickname.setText(mNickname);
                    ctrl.blur(txtNickname);
                } else {
                    ctrl.tip("获取随机昵称失败：" + json);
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

    private void quickRegister() {
        mNickname = txtNickname.getText().toString();
        // An empty nickname only focuses the field, and a missing head image only shows an alert;
        // no request is sent in either case.
        if (Fn.isEmpty(mNickname)) {
            ctrl.focus(txtNickname);
        } else if (mHeadimgurl == null) {
            ctrl.alert(this, "设置头像", "还没有设置头像，点击头像拍照或从相册选择。");
        } else {
            showLoading();

            // The location values are read by the keys country, province and city; a missing key
            // yields null from Map.get.
            Map<String, String> map = ctrl.getProvinceCity();
            String country = map.get("country");
            String province = map.get("province");
            String city = map.get("city");
            // An already logged-in user registers with the existing token
            String token = null;
            // The token is sent only when both uid and token are present; otherwise null is
            // passed.
            if (app.getUid() != 0 && !Fn.isEmpty(app.getToken())) {
                token = app.getToken();
            }
            String url = Api.imQuickRegister(token, mSex, mTag, mNickname, mHeadimgurl, country, province, city, ctrl.getDeviceId());
            Log.i(tag, url);
            vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    if (Json.has(json, "uid")) {
                        // Success requires "uid" in the response; role_id is only logged here, and
                        // the current role is set later from the role list.
                        int uid = Json.getInt(json, "uid");
                        String token = Json.getString(json, "token");
                        int roleId = Json.getInt(json, "role_id");
                        // uid and token must be stored before the chain continues, because
                        // getUserInfo reads app.getUid and getRoleList reads app.getToken.
                        app.setUid(uid);
                        app.setToken(token);

                        Log.i(tag, "快速注册成功：uid = " + uid + ", role_id = " + roleId);

                        getUserInfo();
                    } else {
                        hideLoading();
                        ctrl.tip("注册失败：" + json);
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

    private void getUserInfo() {
        String url = Api.appGetUser(app.getUid());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (Json.has(json, "uid")) {
                    User user = Json.getBean(json, User.class);

                    // The user is updated if a row for that uid exists and added otherwise.
                    if (db.isExistUser(user.getUid())) {
                        db.updateUser(user);
                    } else {
                        db.addUser(user);
                    }

                    getRoleList();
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

    private void getRoleList() {
        String url = Api.imGetRoleList(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (Json.has(json, "role_id")) {
                    int roleId = Json.getInt(json, "role_id");
                    // The top-level role_id becomes the current role; each entry in "list" is then
                    // updated or added by its own role_id.
                    ctrl.setUserRole(roleId);
                    List<JSONObject> roles = Json.getListJSONObject(json, "list");
                    for (JSONObject role : roles) {
                        if (db.isExistRole(Json.getInt(role, "role_id"))) {
                            db.updateRole(role);
                        } else {
                            db.addRole(role);
                        }
                    }
                    // The client is updated only after the user and roles are written to the db.
                    ctrl.updateClient();

                    hideLoading();

                    quickRegisterOK();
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

    /**
     * Passes the head URL to step 4, and RESULT_OK lets QuickRegisterActivity2 finish and pass
     * success back too.
     */
    protected void quickRegisterOK() {
        Intent intent = new Intent(this, QuickRegisterActivity4.class);
        intent.putExtra("image", mHeadimgurl);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }
}
