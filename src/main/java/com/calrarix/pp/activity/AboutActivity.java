/*
 * Shows the app's version name and lets the user ask for an upgrade check; both the version text
 * and the check itself come from the controller ctrl inherited from BaseActivity, so this screen
 * keeps no state of its own.
 */
package com.calrarix.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;

/**
 * 关于：版本号与检查更新
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setText("版本：" + ctrl.getVersionName());

        findViewById(R.id.btnCheck).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the check button is registered with this listener, so no other view id reaches
            // this switch.
            case R.id.btnCheck:
                ctrl.checkUpgrade();
                break;
        }
    }
}
