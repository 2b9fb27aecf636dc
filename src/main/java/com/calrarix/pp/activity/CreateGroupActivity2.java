/*
 * Second step of group creation. It takes a group name and passes it as the "name" extra to
 * CreateGroupActivity3. When that step returns RESULT_OK, this screen sets RESULT_OK and finishes,
 * so success travels back to the first step, which then closes as well.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calrarix.pp.R;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Fn;

public class CreateGroupActivity2 extends BaseActivity implements TitleBar.OnActionClickListener {

    private TitleBar titleBar;
    private EditText txtName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_2);

        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);

        txtName = (EditText) findViewById(R.id.txtName);
    }

    @Override
    public void onActionClick(View v) {
        String name = txtName.getText().toString();
        // When Fn.isEmpty rejects the name, the user stays on this screen with focus moved to the
        // field, and no next step is started.
        if(Fn.isEmpty(name)) {
            ctrl.focus(txtName);
        } else {
            Intent intent = new Intent(this, CreateGroupActivity3.class);
            intent.putExtra("name", name);
            startActivityForResult(intent, RequestCode.NONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled later step leaves this screen open with the name still editable; only
        // success is passed up.
        if(resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

}
