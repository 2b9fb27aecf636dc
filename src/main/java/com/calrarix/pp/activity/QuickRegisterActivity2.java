/*
 * Second quick-registration step, where the user picks a tag from a grid fetched for their sex.
 * The sex comes from the intent; when it is 0 and a uid is set, it comes from the stored user
 * instead. A tap sends sex and tag to QuickRegisterActivity3, and an OK result from it makes this
 * screen also return OK and finish. Pressing back with an existing uid and token goes to
 * LoginActivity instead.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calrarix.pp.R;
import com.calrarix.pp.adapter.TagAdapter;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Http;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickRegisterActivity2 extends BaseActivity implements AdapterView.OnItemClickListener {
    private GridView listTag;
    private List<JSONObject> mTags;
    /**
     * 0 means no sex was passed in the intent.
     */
    private int mSex;
    private String mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_register_tag);

        mSex = getIntent().getIntExtra("sex", 0);
        // The local user record is consulted only when the app already holds a uid; if the record
        // is missing, mSex stays 0.
        if (mSex == 0 && app.getUid() != 0) {
            User user = db.getUser(app.getUid());
            if (user != null) {
                mSex = user.getSex();
            }
        }

        listTag = (GridView) findViewById(R.id.listTag);

        loadTagList();
    }

    private void loadTagList() {
        showLoading();

        final String address = Api.imGetTagList(mSex);
        Log.i(tag, address);
        // Http.getJSONArray reports through this Handler with what set to Result.FAIL or
        // Result.SUCCESS; the Handler is created in onCreate, so it runs on the main thread.
        Http.getJSONArray(address, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Result.FAIL:
                        ctrl.tip("网络不给力");
                        hideLoading();
                        break;
                    case Result.SUCCESS:
                        JSONArray list = (JSONArray) msg.obj;
                        // On success the loading view is hidden in bindGridView, not here.
                        mTags = Fn.jsonArrayToList(list);
                        bindGridView();
                        break;
                }
            }
        });
    }

    protected void bindGridView() {
        TagAdapter adapter = new TagAdapter(this, R.layout.list_item_tag, mTags);
        listTag.setAdapter(adapter);
        // The click listener is attached only after mTags is filled, so onItemClick indexes a list
        // that matches the adapter.
        listTag.setOnItemClickListener(this);
        hideLoading();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject obj = mTags.get(position);
        try {
            // A row without a "tag" key throws JSONException, which is printed, and no navigation
            // happens.
            mTag = obj.getString("tag");
            next(mSex, mTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // With both a nonzero uid and a non-empty token, back opens LoginActivity with those
        // credentials and closes this screen; otherwise default back handling runs.
        if (app.getUid() != 0 && !Fn.isEmpty(app.getToken())) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("uid", app.getUid());
            intent.putExtra("token", app.getToken());
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void next(int sex, String tag) {
        Intent intent = new Intent(this, QuickRegisterActivity3.class);
        intent.putExtra("sex", sex);
        intent.putExtra("tag", tag);
        // onActivityResult ignores the request code and only checks for RESULT_OK.
        startActivityForResult(intent, RequestCode.NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Passes success back to the screen that started this one, so the whole registration
            // chain closes.
            setResult(RESULT_OK);
            finish();
        }
    }
}
