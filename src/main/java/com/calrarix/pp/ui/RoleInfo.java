/*
 * Fills a user row from either a Role bean or a JSON object. Both overloads take the same steps in
 * the same order: nickname, tag with a background chosen by sex, location, and a head image loaded
 * through ImageLoader with the app's head-image options. A change to one overload usually belongs
 * in the other as well. The XML constructor also shows or collapses the action label.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Shows a user's head image, nickname, tag and location; the optional action text comes from the
 * XML attribute action.
 */
public class RoleInfo extends LinearLayout {

	private ImageView imgHead;
	private TextView txtNickname;
	private TextView txtTag;
	private TextView txtCountry;
	private TextView txtProvince;
	private TextView txtCity;
	private TextView txtAction; 
	
	// 用于Java硬编码创建RoleInfo
	public RoleInfo(Context context) {
		super(context);
	}
	
	// 用于Layout xml布局中引用创建RoleInfo
	public RoleInfo(Context context, AttributeSet attrs) {
		super(context, attrs); 

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		inflater.inflate(R.layout.ui_role_info, this);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoleInfo);
		String action = ta.getString(R.styleable.RoleInfo_action); 
		ta.recycle(); 
 
		imgHead = (ImageView) this.findViewById(R.id.imgHead);
		txtNickname = (TextView) this.findViewById(R.id.txtNickname);
		txtTag = (TextView) this.findViewById(R.id.txtTag); 
		txtCountry = (TextView) this.findViewById(R.id.txtCountry);
		txtProvince = (TextView) this.findViewById(R.id.txtProvince);
		txtCity = (TextView) this.findViewById(R.id.txtCity);
		txtAction = (TextView) this.findViewById(R.id.txtAction);
		// With no action attribute the label is emptied and set to GONE, so it takes no space.
		if (action != null) {
			txtAction.setText(action);
			txtAction.setVisibility(View.VISIBLE);
		} else {
			txtAction.setText("");
			txtAction.setVisibility(View.GONE);
		}
	}
	
	public void setRole(Role role) {
		// A null role is ignored and the previous content stays.
		if (role != null) {
			try {
				txtNickname.setText(role.getNickname());
				txtTag.setText(role.getTag());
				txtTag.setBackgroundResource(Sex.getTagBg(role.getSex()));
				
				// When country, province and city are all empty, 火星 goes in the province field and
				// the other two fields are cleared. If any one of them has a value, all three are
				// shown as given.
				if (Fn.isEmpty(role.getCountry()) && Fn.isEmpty(role.getProvince()) && Fn.isEmpty(role.getCity())) {
					txtCountry.setText("");
					txtProvince.setText("火星");
					txtCity.setText("");
				} else {
					txtCountry.setText(role.getCountry());
					txtProvince.setText(role.getProvince());
					txtCity.setText(role.getCity());
				} 
				
				ImageLoader.getInstance().displayImage(Fn.getHead132(role.getHeadimgurl()), imgHead, App.getInstance().getCtrl().getHeadImageOptions());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
	
	public void setRole(JSONObject json) {
		if (json != null) {
			try {
				// JSONObject.getString and getInt throw on a missing key. A missing nickname
				// therefore leaves every field unchanged, and a missing location key stops the
				// update before the head image is loaded.
				txtNickname.setText(json.getString("nickname"));
				txtTag.setText(json.getString("tag"));
				txtTag.setBackgroundResource(Sex.getTagBg(json.getInt("sex")));

				if (Fn.isEmpty(json.getString("country")) && Fn.isEmpty(json.getString("province")) && Fn.isEmpty(json.getString("city"))) {
					txtCountry.setText("");
					txtProvince.setText("火星");
					txtCity.setText("");
				} else {
					txtCountry.setText(json.getString("country"));
					txtProvince.setText(json.getString("province"));
					txtCity.setText(json.getString("city"));
				} 
				
				ImageLoader.getInstance().displayImage(Fn.getHead132(json.getString("headimgurl")), imgHead, App.getInstance().getCtrl().getHeadImageOptions());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
