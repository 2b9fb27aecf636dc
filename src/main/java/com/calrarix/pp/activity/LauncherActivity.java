/*
 * Shows a splash screen with the app's version name, then after 2 seconds opens MainActivity with
 * a fade. If ctrl already knows a MainActivity, the splash is skipped and MainActivity is started
 * at once.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.calrarix.pp.R;

public class LauncherActivity extends BaseActivity {

    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In this branch no layout is set, and the launcher finishes immediately.
        if (ctrl.getActivity(MainActivity.class) != null) {
            startMainActivity();
        } else {
            setContentView(R.layout.activity_launcher);

            txtVersion = (TextView) findViewById(R.id.txtVersion);
            txtVersion.setText("版本：" + ctrl.getVersionName());

            // The delayed start is dropped if the user leaves the splash within the 2 s.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) startMainActivity();
                }
            }, 2000);
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the launcher, so going back from MainActivity does not return to the
        // splash.
        finish();
    }

}
