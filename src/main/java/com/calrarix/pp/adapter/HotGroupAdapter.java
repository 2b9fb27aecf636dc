/*
 * Binds hot-group JSON objects to rows showing the icon, name, member count and description. Each
 * row's four views are found once and kept in a ViewHolder. The icon URL from "icon" is loaded by
 * Universal Image Loader with the controller's icon options.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * 热门群组：图标、名称、成员数、简介。
 */
public class HotGroupAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;

	public HotGroupAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtMember = (TextView) convertView.findViewById(R.id.txtMember);
			holder.txtDesc = (TextView) convertView.findViewById(R.id.txtDesc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtName.setText(Json.getString(json, "name"));
		// Shows the current member count over the maximum: with member_count 12 and member_max 50,
		// the text ends in "12/50".
		holder.txtMember.setText("成员数：" + Json.getInt(json, "member_count") + "/" + Json.getInt(json, "member_max"));
		// The description is read from the "desc" key, and the name from "name".
		holder.txtDesc.setText(Json.getString(json, "desc"));
		ImageLoader.getInstance().displayImage(Json.getString(json, "icon"), holder.imgIcon,
				App.getInstance().getCtrl().getIconOptions());
		return convertView;
	}

	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		TextView txtMember;
		TextView txtDesc;
	}

}
