/*
 * Shows one lucky-money record: the user row from the nested RoleInfo, an amount and a formatted
 * time. Each part is set through its own setter after the XML constructor has inflated the layout
 * and found the views.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.util.Fn;

public class HongBaoLucky extends LinearLayout {

	private RoleInfo roleInfo;
	private TextView txtMoney;
	private TextView txtTime;

	// 用于Java硬编码创建HongBaoLucky
	public HongBaoLucky(Context context) {
		super(context);
	}

	// 用于Layout xml布局中引用创建HongBaoLucky
	public HongBaoLucky(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_hongbao_lucky, this);

		roleInfo = (RoleInfo) this.findViewById(R.id.roleInfo);
		txtMoney = (TextView) this.findViewById(R.id.txtMoney);
		txtTime = (TextView) this.findViewById(R.id.txtTime);
	}

	public void setRole(Role role) {
		roleInfo.setRole(role);
	}

	public void setMoney(double money) {
		// This is plain double concatenation, so 2 shows as 2.0元 and 0.1 shows as 0.1元.
		txtMoney.setText(money + "元");
	}

	public void setTime(int time) {
		txtTime.setText(Fn.formatDate(time));
	}

}
