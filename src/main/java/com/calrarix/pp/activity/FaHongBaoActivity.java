/*
 * Form for sending a red packet. The user enters a packet count and either a total amount shared
 * by the packets (type 1) or a fixed amount per packet (type 2), plus a message and two on/off
 * options. Every edit to the count or amount fields, and every type switch, reruns calculateMoney.
 * It shows the sum to be paid and enables Send only when a count is entered and the sum is
 * positive. The available balance is fetched once on creation. sendHongBao rereads the fields,
 * checks that a type 1 total covers a cent per packet, and on success finishes with RESULT_OK.
 */
package com.calrarix.pp.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.BD;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.zcw.togglebutton.ToggleButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class FaHongBaoActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView txtAvailable;
    private EditText txtQty;
    private LinearLayout layoutType1;
    private EditText txtTotalMoney;
    private LinearLayout layoutType2;
    private EditText txtSingleMoney;
    private SegmentedGroup btnType;
    private EditText txtText;
    private ToggleButton btnCity;
    private ToggleButton btnSex;
    private TextView txtMoneyConfirm;
    private Button btnSend;

    // 1: total money split among qty, 2: fixed amount per packet
    private int type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fahongbao);

        txtAvailable = (TextView) findViewById(R.id.txtAvailable);

        txtQty = (EditText) findViewById(R.id.txtQty);
        txtQty.addTextChangedListener(moneyTextWatcher);

        layoutType1 = (LinearLayout) findViewById(R.id.layoutType1);
        txtTotalMoney = (EditText) findViewById(R.id.txtTotalMoney);
        txtTotalMoney.addTextChangedListener(moneyTextWatcher);

        layoutType2 = (LinearLayout) findViewById(R.id.layoutType2);
        txtSingleMoney = (EditText) findViewById(R.id.txtSingleMoney);
        txtSingleMoney.addTextChangedListener(moneyTextWatcher);

        btnType = (SegmentedGroup) findViewById(R.id.btnType);
        btnType.setOnCheckedChangeListener(this);

        txtText = (EditText) findViewById(R.id.txtText);

        btnCity = (ToggleButton) findViewById(R.id.btnCity);

        btnSex = (ToggleButton) findViewById(R.id.btnSex);

        txtMoneyConfirm = (TextView) findViewById(R.id.txtMoneyConfirm);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        // loadCredit only queues a request, so the balance text updates later. calculateMoney then
        // sets the starting Send state, which is disabled while the fields are empty.
        loadCredit();

        calculateMoney();
    }

    private void loadCredit() {
        String url = Api.appGetCredit(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if(Json.has(json, "credit")) {
                    int credit = Json.getInt(json, "credit");
                    // The credit is divided by 100 for display; for example, 1234 shows as
                    // "可用余额：￥12.34 元".
                    double money = BD.divide(credit, 100.0);
                    txtAvailable.setText("可用余额：￥" + money + " 元");
                }
            }
        }, null));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the type selector is handled here; calculateMoney reruns so the shown sum matches
        // the newly visible field.
        if(group == btnType) {
            switch (checkedId) {
                case R.id.btnType1: // 拼手气红包
                    type = 1;

                    // The hidden layout's field keeps its text, but calculateMoney and sendHongBao
                    // read only the field for the current type.
                    layoutType1.setVisibility(View.VISIBLE);
                    layoutType2.setVisibility(View.GONE);

                    calculateMoney();
                    break;
                case R.id.btnType2: // 普通红包
                    type = 2;

                    layoutType2.setVisibility(View.VISIBLE);
                    layoutType1.setVisibility(View.GONE);

                    calculateMoney();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                sendHongBao();
                break;
        }
    }

    /**
     * Recomputes the sum for the current type, writes it to txtMoneyConfirm, and sets Send's
     * enabled state and opacity.
     */
    private void calculateMoney() {
        String strQty = txtQty.getText().toString();
        String strTotalMoney = txtTotalMoney.getText().toString();
        String strSingleMoney = txtSingleMoney.getText().toString();

        double total = 0;
        switch (type) {
            case 1:
                // An empty or unparsable entry leaves the sum at 0, which disables Send below.
                if (!Fn.isEmpty(strTotalMoney)) {
                    try {
                        total = Double.parseDouble(strTotalMoney);
                    } catch (Exception ex) {
                    }
                }
                break;
            case 2:
                int qty = 0;
                if (!Fn.isEmpty(strQty)) {
                    try {
                        qty = Integer.parseInt(strQty);
                    } catch (Exception ex) {
                    }
                }
                double single = 0;
                if (!Fn.isEmpty(strSingleMoney)) {
                    try {
                        single = Double.parseDouble(strSingleMoney);
                    } catch (Exception ex) {
                    }
                }
                // Type 2 pays count times per-packet amount; for example, 5 packets at 2.5 give
                // 12.5, shown as ￥12.50.
                total = BD.multiply(single, qty);
                break;
        }

        DecimalFormat df = new DecimalFormat("￥#0.00");
        txtMoneyConfirm.setText(df.format(total));

        // The count must be non-empty even for type 1, where it is not part of the sum. A sum of
        // 0, or a NaN that fails the greater-than test, also disables Send.
        if(Fn.isEmpty(strQty) || !(total > 0)) {
            btnSend.setAlpha(0.2f);
            btnSend.setEnabled(false);
        } else {
            btnSend.setAlpha(1.0f);
            btnSend.setEnabled(true);
        }
    }

    private void sendHongBao() {
        int qty = 0;
        double totalMoney = 0;
        double singleMoney = 0;

        try {
            // An unparsable count stays 0; only the type's own amount field is parsed, and the
            // other amount stays 0.
            qty = Integer.parseInt(txtQty.getText().toString());
        } catch (Exception ex) {
        }

        if (type == 1) {
            try {
                totalMoney = Double.parseDouble(txtTotalMoney.getText().toString());
            } catch (Exception ex) {
            }
        }

        if (type == 2) {
            try {
                singleMoney = Double.parseDouble(txtSingleMoney.getText().toString());
            } catch (Exception ex) {
            }
        }

        String text = txtText.getText().toString();
        // An empty message falls back to the field's hint text, so a message is always sent.
        if (Fn.isEmpty(text)) {
            text = txtText.getHint().toString();
        }

        int isCity = btnCity.isOn() ? 1 : 0;
        int isSex = btnSex.isOn() ? 1 : 0;

        // The server receives the total for type 1 and the per-packet amount for type 2, never the
        // computed sum.
        double money = (type == 1) ? totalMoney : singleMoney;
        // every packet needs at least one cent
        if (type == 1 && (qty > BD.multiply(totalMoney, 100))) {
            // For example, a total of 0.05 is 5 cents: 6 packets trigger this tip, while 5 packets
            // pass. Type 2 has no such check.
            ctrl.tip("金额不够分，减少红包个数或增加总金额。");
            return;
        }

        String url = Api.imAddHongBaoFeed(app.getToken(), type, qty, money, text, isCity, isSex);
        // The request is sent only when a URL is built; otherwise the click silently does nothing.
        // Send stays disabled until the reply, so a second tap sends no second packet.
        if (url != null) {
            Log.i(tag, url);
            btnSend.setEnabled(false);
            vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    Log.i(tag, "json = " + json);
                    // A reply with "id" means the packet was sent. An "error" key shows the
                    // server's message, and any other reply is shown raw. Both failure paths
                    // re-enable Send for a retry.
                    if (Json.has(json, "id")) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (Json.has(json, "error")) {
                        btnSend.setEnabled(true);
                        String error = Json.getString(json, "error");
                        ctrl.tip("发红包失败：" + error);
                    } else {
                        btnSend.setEnabled(true);
                        ctrl.tip("发红包失败：" + json);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure also re-enables Send, so the user can retry after the tip.
                    btnSend.setEnabled(true);
                    ctrl.tip("网络不给力");
                }
            }));
        }
    }

    /**
     * Initialised as a field, so it already exists when onCreate attaches it. The count, total and
     * per-packet fields share this one watcher, and only onTextChanged acts, recomputing on every
     * change.
     */
    private TextWatcher moneyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            calculateMoney();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
