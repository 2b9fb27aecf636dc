/*
 * Third step of group creation, which requires a group icon before the group can be created.
 * Tapping the icon offers camera or gallery through MediaController. Either result leads to a crop
 * request, and the crop result starts an upload whose callback stores the returned icon string.
 * Creating the group chains three steps: the create request yields groupId and saves the group,
 * the member list is fetched and saved, and complete() opens CreateGroupActivity4 and reports
 * RESULT_OK so the earlier steps close.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.controller.MediaController;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupActivity3 extends BaseActivity implements TitleBar.OnActionClickListener, View.OnClickListener{

    private ImageView imgIcon;

    private MediaController mediaCtrl;

    /**
     * Stays null until an upload succeeds, and onActionClick refuses to create the group while it
     * is null.
     */
    private String icon = null;
    private String name;
    /**
     * Set from the create response's "id" and read by loadGroupMember and complete, so it holds a
     * real id only after createGroup has succeeded.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_3);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);

        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        imgIcon.setOnClickListener(this);


        // The name comes from CreateGroupActivity2, which only starts this screen with a name
        // Fn.isEmpty accepts.
        name = getIntent().getStringExtra("name");

        mediaCtrl = new MediaController(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgIcon:
                changeIcon();
                break;
        }
    }

    @Override
    public void onActionClick(View v) {
        if(icon == null) {
            ctrl.alert(this, "创建群组", "需要为群设置一个头像");
        } else {
            createGroup();
        }

    }

    /**
     * Choice index 0 is the camera and 1 is the gallery. The request codes chosen here decide
     * which branch of onActivityResult handles the result.
     */
    private void changeIcon() {
        new AlertDialog.Builder(this)
                .setTitle("设置群头像")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mediaCtrl.takePhoto(RequestCode.TAKE_PHOTO);
                                break;
                            case 1:
                                mediaCtrl.chooseImage(RequestCode.CHOOSE_IMAGE);
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or crop, are ignored and keep
        // the previous icon.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCode.TAKE_PHOTO: // take photo
                    // A successful capture or pick is followed by a crop request, whose result
                    // returns here as CROP_IMAGE.
                    if (mediaCtrl.handleTakePhoto(data)) {
                        mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
                    } else {
                        ctrl.tip("拍照失败");
                    }
                    break;
                case RequestCode.CHOOSE_IMAGE: // choose from gallery
                    if (mediaCtrl.handleChooseImage(data)) {
                        mediaCtrl.cropImage(RequestCode.CROP_IMAGE);
                    } else {
                        ctrl.tip("获取照片失败");
                    }
                    break;
                case RequestCode.CROP_IMAGE: // cropped, upload it
                    showLoading();
                    // The callback's first argument is 1 on success, with the icon string as the
                    // second. hideLoading runs first so the spinner clears on either outcome.
                    mediaCtrl.uploadImage(new Callback() {
                        @Override
                        public void call(Object... args) {
                            hideLoading();

                            int result = (int) args[0];
                            if (result == 1) {
                                icon = (String) args[1];
                                // The icon is already stored before the preview is drawn, so a
                                // display failure still lets the group be created.
                                try {
                                    ImageLoader.getInstance().displayImage(icon, imgIcon, ctrl.getIconOptions());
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

    private void createGroup() {
        String url = Api.imCreateGroup(1, name, icon, app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Only a response carrying "id" counts as created; any other body is shown raw in
                // the alert.
                if (Json.has(json, "id")) {
                    groupId = Json.getInt(json, "id");
                    db.saveGroupInfo(json);
                    loadGroupMember();
                } else {
                    ctrl.alert(CreateGroupActivity3.this, "创建群组", "创建群失败：" + json);
                }
            }
        }, null));
    }

    protected void loadGroupMember() {
        String url = Api.imGetGroupMembers(groupId, app.getToken());
        // Members are stored before complete(), so the next screen can read them locally; if they
        // fail, the group exists all the same, so the flow still completes.
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<JSONObject> members = Json.getListJSONObject(response);
                db.addGroupMembers(members);

                complete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ctrl.tip("网络不给力");
                complete();
            }
        }));
    }

    /**
     * CreateGroupActivity4 is started before this screen finishes. RESULT_OK then makes
     * CreateGroupActivity2 and CreateGroupActivity1 finish in turn, so going back from step four
     * skips the creation screens.
     */
    private void complete() {
        Intent intent = new Intent(this, CreateGroupActivity4.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", name);
        startActivity(intent);

        setResult(RESULT_OK);
        finish();
    }

}
