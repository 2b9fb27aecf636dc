/*
 * Shows one hongbao record, given by the "id" extra: the sender's head image and nickname, its
 * type and text, how much of it has been claimed, the list of claimers, and the current user's own
 * share if they are among them. loadHongBaoInfo fetches the record as a JSON object, and render
 * rewrites every view from it. A pull refresh reruns the same fetch, so render must reset
 * everything it sets, including the user's share panel.
 */
package com.calrarix.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.ui.HongBaoLucky;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.BD;
import com.calrarix.pp.util.Color;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HongBaoActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ScrollView> {

    private PullToRefreshScrollView pullRefreshScrollView;
    private ImageView imgHead;
    private TextView txtNickname;
    private TextView txtType;
    private TextView txtText;
    private LinearLayout layoutMyLucky;
    private TextView txtLuckyMoney;
    private TextView txtProgress;
    private LinearLayout layoutLuckyList;

    /**
     * Zero when the extra is missing; the request is still sent with it.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao);

        pullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pullRefreshScrollView);
        pullRefreshScrollView.setOnRefreshListener(this);

        imgHead = (ImageView) findViewById(R.id.imgHead);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        txtType = (TextView) findViewById(R.id.txtType);
        txtText = (TextView) findViewById(R.id.txtText);
        layoutMyLucky = (LinearLayout) findViewById(R.id.layoutMyLucky);
        txtLuckyMoney = (TextView) findViewById(R.id.txtLuckyMoney);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        layoutLuckyList = (LinearLayout) findViewById(R.id.layoutLuckyList);

        id = getIntent().getIntExtra("id", 0);
        loadHongBaoInfo();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        loadHongBaoInfo();
    }

    private void loadHongBaoInfo() {
        String url = Api.imGetHongBaoInfo(id, app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Called on every reply, including the first load from onCreate where no pull was
                // started.
                pullRefreshScrollView.onRefreshComplete();
                // A reply without "id" is treated as a failure, and the raw JSON is shown in the
                // tip.
                if (Json.has(json, "id")) {
                    render(json);
                } else {
                    ctrl.tip("查询红包信息失败：" + json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pullRefreshScrollView.onRefreshComplete();
                ctrl.tip("网络不给力");
            }
        }));
    }

    private void render(JSONObject json) {
        Role role = Json.getBean(Json.getJSONObject(json, "role"), Role.class);
        int type = Json.getInt(json, "type");
        String text = Json.getString(json, "text");
        boolean showMyLucky = false;
        double myLuckyMoney = 0;

        // Claimed count is the total minus what is left; for example, qty 10 and qty_left 3 give
        // 7, shown as 7 / 10.
        int luckyQty = Json.getInt(json, "qty") - Json.getInt(json, "qty_left");
        int totalQty = Json.getInt(json, "qty");
        double luckyMoney = BD.subtract(Json.getDouble(json, "money"), Json.getDouble(json, "money_left"));
        // Both amounts are doubles concatenated into the text below, so a total of 5 prints as
        // 5.0.
        double totalMoney = Json.getDouble(json, "money");

        // Without a "role" object the head image and nickname keep whatever they showed before.
        if (role != null) {
            ImageLoader.getInstance().displayImage(Fn.getHead132(role.getHeadimgurl()), imgHead, ctrl.getHeadImageOptions());
            txtNickname.setText(role.getNickname());
        }
        // Type 1 gets one label, and any other value the other.
        txtType.setText(type == 1 ? "拼手气红包" : "普通红包");
        txtText.setText(EmojiController.getInstance().parse(text, 22));
        txtProgress.setText("已领取 " + luckyQty + " / " + totalQty + " 个，共 " + luckyMoney + " / " + totalMoney + " 元");

        // One LayoutParams object is shared by all divider views: 1 px high and indented 15 dp on
        // the left.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.height = 1;
        lp.leftMargin = ctrl.dp2px(15);

        // Old rows are removed only when new ones arrive, so a failed reload keeps the list.
        layoutLuckyList.removeAllViews();
        JSONArray list = Json.getJSONArray(json, "lucky");
        for (int i = 0; i < list.length(); i++) {
            // A divider goes before every row except the first, so n claimers produce n - 1
            // dividers.
            if (i >= 1) {
                View line = new View(this);
                line.setBackgroundColor(Color.get(R.color.light_gray));
                layoutLuckyList.addView(line, lp);
            }

            try {
                // list.get can throw JSONException, and the entry is then logged and skipped after
                // its divider has already been added.
                JSONObject item = (JSONObject) list.get(i);
                Role luckyRole = Json.getBean(item, Role.class);
                double money = Json.getDouble(item, "money");

                HongBaoLucky lucky = new HongBaoLucky(this, null);
                lucky.setRole(luckyRole);
                lucky.setMoney(money);
                lucky.setTime(Json.getInt(item, "ctime"));
                lucky.setPadding(ctrl.dp2px(15), ctrl.dp2px(15), ctrl.dp2px(15), ctrl.dp2px(15));

                layoutLuckyList.addView(lucky);

                // The panel shows if any claimer's role belongs to the current uid; if several do,
                // the money of the last match is the one shown.
                if (db.isExistRole(app.getUid(), luckyRole.getRoleId())) {
                    showMyLucky = true;
                    myLuckyMoney = money;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both branches set visibility and text, since render runs again on each refresh.
        if (showMyLucky) {
            layoutMyLucky.setVisibility(View.VISIBLE);
            txtLuckyMoney.setText(String.valueOf(myLuckyMoney));
        } else {
            layoutMyLucky.setVisibility(View.GONE);
            txtLuckyMoney.setText("");
        }
    }

}
