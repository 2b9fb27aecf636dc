/*
 * Shows a chat group's profile, fetched from the server, and lets the user join, leave or disband
 * it, open the group chat, view members, or handle pending join requests. onCreate reads the group
 * id from the launching intent, binds the views, and fires two independent Volley requests: group
 * info, whose reply is saved to the local database and rendered, and pending join requests, whose
 * count drives the request button. render sets isFounder and isMember, which then decide the
 * single action offered by the title bar popup and whether Join or Enter is shown. Coming back
 * from the request or member screens with RESULT_OK reloads both, and a successful disband closes
 * this screen with RESULT_OK.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.bean.Group;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity
        implements TitleBar.OnActionClickListener, View.OnClickListener {
    private ImageView imgIcon;
    private TextView txtDesc;
    private Button btnRequest;
    private TextView txtName;
    private TextView txtFounderName;
    private TextView txtTag;
    private RelativeLayout layoutMember;
    private TextView txtMember;
    private Button btnJoin;
    private Button btnEnter;
    /**
     * Read from the "groupId" intent extra; it goes into every server URL here and is passed on to
     * each child screen.
     */
    private int groupId;
    /**
     * Local database copy of the group, re-read after each successful info load.
     */
    private Group group = null;
    /**
     * Both flags stay false until the first render, so a popup opened before the info reply
     * arrives offers only the join action.
     */
    private boolean isFounder = false;
    private boolean isMember = false;
    private TitleBar titleBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // Falls back to 0 when the launching intent carries no "groupId" extra.
        groupId = getIntent().getIntExtra("groupId", 0);
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setOnActionClickListener(this);
        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        txtDesc = (TextView) findViewById(R.id.txtDesc);
        btnRequest = (Button) findViewById(R.id.btnRequest);
        btnRequest.setOnClickListener(this);
        txtName = (TextView) findViewById(R.id.txtName);
        txtFounderName = (TextView) findViewById(R.id.txtFounderName);
        txtTag = (TextView) findViewById(R.id.txtTag);
        layoutMember = (RelativeLayout) findViewById(R.id.layoutMember);
        layoutMember.setOnClickListener(this);
        txtMember = (TextView) findViewById(R.id.txtMember);
        btnJoin = (Button) findViewById(R.id.btnJoin);
        btnJoin.setOnClickListener(this);
        btnEnter = (Button) findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(this);

        // The two requests run independently and may finish in either order; each callback only
        // touches its own views.
        loadGroupInfo();
        loadRequestInfo();
    }

    // 从服务器加载群资料
    private void loadGroupInfo() {
        String url = Api.imGetGroupInfo(groupId, app.getToken());
        // No error listener is passed, so a network failure shows no tip and the screen keeps its
        // layout defaults.
        vq.add(new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        // A reply containing "id" counts as success; anything else is shown whole
                        // in the failure tip.
                        if (Json.has(json, "id")) {
                            db.saveGroupInfo(json); // 保存到本地数据库
                            // Saving before reading back makes the local copy match this reply.
                            group = db.getGroupById(groupId);
                            render(json);
                        } else {
                            ctrl.tip("获取群资料失败：" + json);
                        }
                    }
                }, null));
    }

    // 渲染界面
    protected void render(JSONObject json) {
        String name = Json.getString(json, "name");
        titleBar.setTitle(name);
        txtName.setText(name);
        txtDesc.setText(Json.getString(json, "desc"));

        int founder = Json.getInt(json, "founder");
        String founderName = Json.getString(json, "nickname");
        String founderTag = Json.getString(json, "tag");
        int founderSex = Json.getInt(json, "sex");
        int memberCount = Json.getInt(json, "member_count");
        int memberMax = Json.getInt(json, "member_max");

        txtFounderName.setText(founderName);
        txtTag.setText(founderTag);
        txtTag.setBackgroundResource(Sex.getTagBg(founderSex));
        // For example, 12 members out of a limit of 50 displays as "12/50".
        txtMember.setText(memberCount + "/" + memberMax);

        // Both flags are reassigned on every render, so the popup choices follow the latest
        // reload, such as after leaving the group.
        isFounder = db.isExistRole(app.getUid(), founder);
        // Only an is_member value of 1 means membership; any other value is treated as not a
        // member.
        isMember = Json.getInt(json, "is_member") == 1;

        // Exactly one of Join and Enter is visible after each render.
        if (isMember) {
            btnEnter.setVisibility(View.VISIBLE);
            btnJoin.setVisibility(View.GONE);
        } else {
            btnJoin.setVisibility(View.VISIBLE);
            btnEnter.setVisibility(View.GONE);
        }

        String icon = Json.getString(json, "icon");
        ImageLoader.getInstance().displayImage(icon, imgIcon, ctrl.getIconOptions());
    }

    private void loadRequestInfo() {
        String url = Api.imGetGroupJoin(groupId, app.getToken());
        vq.add(new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        List<JSONObject> list = Json.getListJSONObject(response);
                        // Three pending entries set the text to "3个新的入群请求"; an empty list hides
                        // the button. Visibility depends only on this reply, not on isFounder.
                        if (list.size() > 0) {
                            btnRequest.setText(list.size() + "个新的入群请求");
                            btnRequest.setVisibility(View.VISIBLE);
                        } else {
                            btnRequest.setVisibility(View.GONE);
                        }
                    }
                }, null
        ));

    }

    @Override
    public void onActionClick(View v) {
        // A new popup is built on each tap with exactly one item, picked in priority order
        // founder, then member, then neither; the item id is what the switch below dispatches on.
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        if (isFounder) {
            menu.add(0, 0, 0, "解散群");
        } else if (isMember) {
            menu.add(0, 1, 1, "退出群");
        } else {
            menu.add(0, 2, 2, "申请加群");
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // These cases must stay in step with the ids passed to menu.add above; returning
                // true marks the click as handled.
                switch (item.getItemId()) {
                    case 0:
                        disbandGroup();
                        break;
                    case 1:
                        exitGroup();
                        break;
                    case 2:
                        joinGroup();
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRequest: { // 入群请求
                Intent intent = new Intent(this, GroupJoinRequestActivity.class);
                intent.putExtra("groupId", groupId);
                // The request code lets onActivityResult tell which child screen returned.
                startActivityForResult(intent, RequestCode.GROUP_JOIN);
                break;
            }
            case R.id.layoutMember: { //群成员
                Intent intent = new Intent(this, GroupMemberActivity.class);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, RequestCode.GROUP_MEMBER);
                break;
            }
            case R.id.btnJoin: // 加入
                joinGroup();
                break;
            case R.id.btnEnter: { //进入
                /* 跳转到群聊窗口 */
                Intent intent = new Intent(this, GroupChatActivity.class);
                intent.putExtra("groupId", groupId);
                // The current role id from the app object is handed to the chat screen along with
                // the group id.
                intent.putExtra("roleId", app.getRoleId());
                startActivity(intent);
                break;
            }

        } // end of switch
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as leaving a child screen with Back, skip the reload.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Both child screens can change membership or pending requests, so either result
                // reloads info and requests.
                case RequestCode.GROUP_JOIN:
                    // 重新加载群资料和入群请求
                    loadGroupInfo();
                    loadRequestInfo();
                    break;
                case RequestCode.GROUP_MEMBER:
                    // 重新加载群资料和入群请求
                    loadGroupInfo();
                    loadRequestInfo();
                    break;
            }
        }
    }

    /* 申请加群 */
    private void joinGroup() {
        // A new input field is created for each dialog, so an earlier reason is not carried over.
        final EditText txtContent = new EditText(this);
        txtContent.setHint("填写申请理由，群主才会同意。");

        new AlertDialog.Builder(this).setTitle("申请加群")
                .setMessage("加群理由：")
                .setView(txtContent)
                .setPositiveButton("申请加入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = txtContent.getText().toString();
                      /* 调用服务器加群的接口，内容不能为空 */
                        if (!Fn.isEmpty(content)) {
                            joinGroupRequest(content);
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /* 提交申请 */
    private void joinGroupRequest(String content) {
        // The typed reason goes into the request URL built by Api together with the group id and
        // token.
        String url = Api.imGroupJoin(groupId, content, app.getToken());
        vq.add(new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Success only means the request was recorded; membership is unchanged, so
                        // nothing is reloaded.
                        if (Json.has(json, "id")) {
                            ctrl.alert(GroupActivity.this, "申请加群",
                                    "你的申请加群请求已经提交，请等待群主回应。");
                        } else {
                            ctrl.tip("申请加群失败：" + json);
                        }
                    }
                }, null));
    }


    /**
     * Disbanding needs a confirmation because it cannot be undone; only the positive button
     * reaches doDisbandGroup.
     */
    protected void disbandGroup() {
        new AlertDialog.Builder(this)
                .setTitle("解散群")
                .setMessage("确定要解散群吗？所有的成员都将被退出群，此操作将不可恢复！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDisbandGroup();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    protected void doDisbandGroup() {
        String url = Api.imDisbandGroup(groupId, app.getToken());
        vq.add(new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Disband and exit replies are judged by the presence of a "success" key
                        // rather than "id".
                        if (Json.has(json, "success")) {
                            ctrl.alert(GroupActivity.this, "解散群", "已解散群！", "OK", new Callback() {
                                @Override
                                public void call(Object... args) {
                                    // The result is set before finish, and only once the user
                                    // dismisses the alert, so the calling screen receives
                                    // RESULT_OK.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } else {
                            ctrl.tip("解散群失败：" + json);
                        }
                    }
                }, null));
    }

    /**
     * Leaving also goes through a confirmation; cancelling does nothing.
     */
    protected void exitGroup() {
        new AlertDialog.Builder(this)
                .setTitle("退出群")
                .setMessage("确定要退出群吗？将不再接收群消息。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doExitGroup();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    protected void doExitGroup() {
        // The exit request names the current role id as well as the group.
        String url = Api.imExitGroup(groupId, app.getRoleId(), app.getToken());
        vq.add(new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (Json.has(json, "success")) {
                            // Reloading lets render clear isMember and swap Enter for Join; the
                            // request button is hidden directly because loadRequestInfo is not
                            // called again here.
                            loadGroupInfo();
                            btnRequest.setVisibility(View.GONE);
                            ctrl.alert(GroupActivity.this, "退出群", "已成功退出群。");
                        } else {
                            ctrl.tip("退出群失败：" + json);
                        }
                    }
                }, null));
    }
}
