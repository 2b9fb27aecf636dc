/*
 * Final step of group creation: it shows the group name passed in the launching Intent and, on OK,
 * opens the group chat for that group as the current role and closes itself.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;

/**
 * 创建群组完成：显示群名，可直接进入群聊
 */
public class CreateGroupActivity4 extends BaseActivity implements View.OnClickListener {
    /**
     * Taken from the "groupId" extra; it is 0 when the extra is absent, and that 0 is passed on
     * unchanged to the chat screen.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_4);

        Intent intent = getIntent();
        groupId = intent.getIntExtra("groupId", 0);

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setText(intent.getStringExtra("groupName"));

        findViewById(R.id.btnOK).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOK:
                Intent intent = new Intent(this, GroupChatActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("roleId", app.getRoleId());
                startActivity(intent);
                // Finishing takes this completion screen off the back stack, so leaving the chat
                // does not return here.
                finish();
                break;
        }
    }
}
