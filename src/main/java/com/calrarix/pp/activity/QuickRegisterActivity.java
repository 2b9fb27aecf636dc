/*
 * First registration screen: tapping the male or female panel starts the next step with a sex
 * code. This screen then waits for that step's result, so it can close once registration succeeds
 * further on.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calrarix.pp.R;
import com.calrarix.pp.constant.RequestCode;

/**
 * Quick registration, first step: choosing the sex (1 male, 2 female), which is passed on to the
 * tag step.
 */
public class QuickRegisterActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_register_sex);

        findViewById(R.id.layoutMale).setOnClickListener(this);
        findViewById(R.id.layoutFemale).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutMale:
                next(1);
                break;
            case R.id.layoutFemale:
                next(2);
                break;
        }
    }

    /**
     * sex is 1 for the male panel and 2 for the female one; it reaches QuickRegisterActivity2 as
     * the "sex" extra.
     */
    private void next(int sex) {
        Intent intent = new Intent(this, QuickRegisterActivity2.class);
        intent.putExtra("sex", sex);
        // The step is started for a result rather than plainly, so onActivityResult sees the
        // outcome of the later steps.
        startActivityForResult(intent, RequestCode.NONE);
    }

    /**
     * The request code is not checked, so any RESULT_OK closes this screen. A cancel or back press
     * leaves it open for another choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 后续步骤完成注册后一并关闭
        if (resultCode == RESULT_OK) {
            finish();
        }
    }
}
