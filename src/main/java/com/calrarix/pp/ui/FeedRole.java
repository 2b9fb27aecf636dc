/*
 * Shows the author header of a feed entry: avatar, nickname, tag, place, post time and, when
 * enabled, a distance. setData reads every value from the same entry JSON that FeedItem renders,
 * and setDistanceVisible must be called before it for the distance to be refreshed. Tapping the
 * avatar opens a dialog offering a private chat or a report against that author. As in FeedItem,
 * only the two-argument constructor inflates the layout and finds the child views.
 */
package com.calrarix.pp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class FeedRole extends LinearLayout {
    private App app;
    private Db db;
    private MainController ctrl;
    private boolean distanceVisible = false;

    public FeedRole(Context context) {
        super(context);
    }

    public FeedRole(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_feed_role, this);

        app = App.getInstance();
        db = Db.getInstance();
        ctrl = app.getCtrl();

        imgHead = (ImageView) findViewById(R.id.imgHead);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        txtTag = (TextView) findViewById(R.id.txtTag);
        txtCountry = (TextView) findViewById(R.id.txtCountry);
        txtProvince = (TextView) findViewById(R.id.txtProvince);
        txtCity = (TextView) findViewById(R.id.txtCity);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
    }

    public void setDistanceVisible(boolean visible) {
        this.distanceVisible = visible;
    }

    private ImageView imgHead;
    private TextView txtNickname;
    private TextView txtTag;
    private TextView txtCountry;
    private TextView txtProvince;
    private TextView txtCity;
    private TextView txtTime;
    private TextView txtDistance;

    public void setData(JSONObject json) {
        if (json == null) {
            return;
        }

        // Final because the avatar dialog's listener captures them.
        final int roleId = Json.getInt(json, "role_id");
        final String nickname = Json.getString(json, "nickname");

        txtNickname.setText(nickname);
        txtTag.setText(Json.getString(json, "tag"));
        // The tag's background drawable is picked by Sex.getTagBg from the "sex" value.
        txtTag.setBackgroundResource(Sex.getTagBg(Json.getInt(json, "sex")));

        String country = Json.getString(json, "country");
        String province = Json.getString(json, "province");
        String city = Json.getString(json, "city");

        // Location province and city replace the profile ones only when both are non-empty, e.g. a
        // location with province set but city empty leaves the profile pair in place; the country
        // always comes from the profile.
        if (Json.has(json, "location")) {
            JSONObject location = Json.getJSONObject(json, "location");
            if (!Fn.isEmpty(Json.getString(location, "province")) && !Fn.isEmpty(Json.getString(location, "city"))) {
                province = Json.getString(location, "province");
                city = Json.getString(location, "city");
            }
        }

        // With country, province and city all empty, the place shows "Mars" in the province slot
        // and the other two are blanked.
        if (Fn.isEmpty(country) && Fn.isEmpty(province) && Fn.isEmpty(city)) {
            txtCountry.setText("");
            txtProvince.setText("火星");
            txtCity.setText("");
        } else {
            txtCountry.setText(country);
            txtProvince.setText(province);
            // A city equal to its province is hidden so the name does not appear twice.
            if (Fn.isEmpty(city) || city.equals(province)) {
                txtCity.setText("");
            } else {
                txtCity.setText(city);
            }
        }


        int ctime = Json.getInt(json, "ctime");

        txtTime.setText(Fn.formatDate(ctime));
        // When the flag is false, txtDistance is not touched and keeps whatever text it had.
        if (distanceVisible) {
            String howfar = "";
            if (Json.has(json, "location")) {
                JSONObject location = Json.getJSONObject(json, "location");
                if (Json.has(location, "distance")) {
                    int distance = Json.getInt(location, "distance");

                    // Distances are in metres: -1 gives empty text, under 1000 gives "<1km",
                    // otherwise a rounded kilometre count, e.g. 1499 gives "1km" and 1500 gives
                    // "2km".
                    if (distance != -1) {
                        if (distance < 1000) {
                            howfar = "<1km";
                        } else {
                            howfar = Math.round((float) distance / 1000) + "km";
                        }
                    }
                }
            }
            txtDistance.setText(howfar);
        }
        String url = Fn.getHead132(Json.getString(json, "headimgurl"));
        ImageLoader.getInstance().displayImage(url, imgHead,
                App.getInstance().getCtrl().getHeadImageOptions());

        // 点了头像弹出菜单
        imgHead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog item index picks the action: 0 is private chat, 1 is report.
                new AlertDialog.Builder(getContext()).setTitle(nickname)
                        .setItems(new String[]{"私聊", "举报"},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: // 私聊
                                                // The same own-role check as FeedItem's chat button,
                                                // against the signed-in uid.
                                                if (db.isExistRole(app.getUid(), roleId)) {
                                                    ctrl.tip("不能和自己聊天");
                                                } else {
                                                    Intent intent = new Intent(getContext(), ChatActivity.class);
                                                    intent.putExtra("roleId", app.getRoleId());
                                                    intent.putExtra("talker", roleId);

                                                    getContext().startActivity(intent);
                                                }
                                                break;
                                            case 1: // 举报
                                                // Reports the author's role on behalf of the current
                                                // role.
                                                ctrl.showBadReport(getContext(), app.getRoleId(), roleId);
                                                break;
                                        }
                                    }
                                }
                        ).show();
            }
        });
    }
}
