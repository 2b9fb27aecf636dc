package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calrarix.pp.R;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.TitleBar;

/**
 * First step of the group-creation flow; it closes itself only when the later steps
 * report success, so backing out returns here.
 */
public class CreateGroupActivity1 extends BaseActivity implements TitleBar.OnActionClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_1);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);
    }

    @Override
    public void onActionClick(View v) {
        Intent intent = new Intent(this, CreateGroupActivity2.class);
        startActivityForResult(intent, RequestCode.NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel from step two leaves this screen open; only a completed group closes it.
        if(resultCode == RESULT_OK) {
            finish();
        }
    }
}
