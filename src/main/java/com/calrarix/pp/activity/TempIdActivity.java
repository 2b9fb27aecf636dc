/*
 * Shows the user's temporary ID and lets them fetch, create, rebuild, delete or copy it. Each
 * server call goes through Http.getJSON with a Handler that receives Result.SUCCESS or
 * Result.FAIL. Responses carrying temp_id, and a successful delete, end in setTempId, which writes
 * the number and switches between the create layout and the layout holding delete and rebuild. A
 * value of 0 stands for no temporary ID throughout. getTempId runs once on create, so the screen
 * opens in whichever layout the server's answer selects.
 */
package com.calrarix.pp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 临时 ID
 */
public class TempIdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the current ID, or is empty when there is none; tapping it copies the text.
     */
    private TextView txtTempId;
    /**
     * Visible only while there is no temporary ID, i.e. after setTempId(0).
     */
    private LinearLayout layoutCreate;
    private Button btnCreate;
    /**
     * Holds the delete and rebuild buttons and is visible only while an ID is set; it is looked up
     * by R.id.layoutNormal.
     */
    private LinearLayout layoutModify;
    private Button btnDelete;
    private Button btnRebuild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_id);

        txtTempId = (TextView) findViewById(R.id.txtTempId);
        txtTempId.setOnClickListener(this);

        layoutCreate = (LinearLayout) findViewById(R.id.layoutCreate);

        btnCreate = (Button) findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(this);

        layoutModify = (LinearLayout) findViewById(R.id.layoutNormal);

        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(this);

        btnRebuild = (Button) findViewById(R.id.btnRebuild);
        btnRebuild.setOnClickListener(this);

        // 获取临时 ID
        getTempId();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 删除临时 ID
            case R.id.btnDelete:
                deleteTempId();
                break;

            // 复制临时 ID
            case R.id.txtTempId:
                copyText();
                break;

            // 创建临时 ID
            case R.id.btnCreate:
                generateTempId();
                break;

            // 重建临时 ID
            case R.id.btnRebuild:
                // Rebuild sends the same generate request as create, and the returned number
                // simply replaces the one shown.
                generateTempId();
                break;
        }
    }

    /**
     * 复制
     */
    private void copyText() {
        // The tip appears only when ctrl.copy returns true.
        if (ctrl.copy(txtTempId.getText())) {
            ctrl.tip("临时 ID 已复制");
        }
    }

    /**
     * 获取临时 ID
     */
    private void getTempId() {
        String address = Api.imGetTempId(app.getToken());
        Http.getJSON(address, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 返回数据
                    case Result.SUCCESS:
                        JSONObject json = (JSONObject) msg.obj;
                        // A response without temp_id is treated as having no ID, so the create
                        // layout is shown. A temp_id that cannot be read as an int is only logged,
                        // and the view stays as it was.
                        if (json != null && json.has("temp_id")) {
                            try {
                                int tempId = json.getInt("temp_id");
                                setTempId(tempId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setTempId(0);
                        }
                        break;

                    // 请求出错
                    case Result.FAIL:
                        // FAIL carries an error string in msg.obj, SUCCESS a JSONObject.
                        String error = (String) msg.obj;
                        ctrl.tip(error);
                        break;
                }
            }
        });
    }

    /**
     * 生成临时 ID
     */
    private void generateTempId() {
        String address = Api.imGenerateTempId(app.getToken());
        Http.getJSON(address, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 返回数据
                    case Result.SUCCESS:
                        JSONObject json = (JSONObject) msg.obj;
                        // Unlike getTempId, a missing temp_id here is reported with the raw
                        // response instead of switching to the no-ID layout.
                        if (json != null && json.has("temp_id")) {
                            try {
                                int tempId = json.getInt("temp_id");
                                setTempId(tempId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ctrl.tip("错误：" + json.toString());
                        }
                        break;

                    // 请求出错
                    case Result.FAIL:
                        String error = (String) msg.obj;
                        ctrl.tip(error);
                        break;
                }
            }
        });
    }

    /**
     * 删除临时 ID
     */
    private void deleteTempId() {
        String address = Api.imDeleteTempId(app.getToken());
        Http.getJSON(address, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 返回数据
                    case Result.SUCCESS:
                        JSONObject json = (JSONObject) msg.obj;
                        // Only the presence of the success key is checked, not its value. On
                        // success the view is reset locally to the no-ID state without fetching
                        // again.
                        if (json != null && json.has("success")) {
                            setTempId(0);
                            ctrl.tip("临时 ID 已经删除");
                        } else {
                            ctrl.tip("错误：" + json.toString());
                        }
                        break;

                    // 请求出错
                    case Result.FAIL:
                        String error = (String) msg.obj;
                        ctrl.tip(error);
                        break;
                }
            }
        });
    }

    /**
     * 设置临时 ID
     *
     * @param tempId 临时 ID
     */
    private void setTempId(int tempId) {
        // Because 0 means no ID, "0" is never displayed. For example, 1234 shows "1234" with
        // delete and rebuild visible, while 0 clears the text and shows create. Both branches set
        // both layouts, so exactly one of them is visible.
        if (tempId != 0) {
            txtTempId.setText(String.valueOf(tempId));

            layoutCreate.setVisibility(View.GONE);
            layoutModify.setVisibility(View.VISIBLE);

        } else {
            txtTempId.setText("");

            layoutCreate.setVisibility(View.VISIBLE);
            layoutModify.setVisibility(View.GONE);
        }
    }

}
