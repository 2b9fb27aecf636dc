/*
 * Binds Role objects to rows by handing each one to the row's RoleInfo view, which does all the
 * drawing. The adapter only inflates rows and caches the RoleInfo in a ViewHolder on the row tag.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.ui.RoleInfo;

import java.util.List;

/**
 * 角色列表：每行一个 RoleInfo（头像、昵称、标签、地区）。
 */
public class RoleAdapter extends ArrayAdapter<Role> {

	private int mResourceId;

	public RoleAdapter(Context context, int textViewResourceId,
			List<Role> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Role role = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.roleInfo = (RoleInfo) convertView.findViewById(R.id.roleInfo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind calls setRole with the role at the current position, so a recycled RoleInfo
		// shows the new role.
		holder.roleInfo.setRole(role);
		return convertView;
	}

	class ViewHolder {
		RoleInfo roleInfo;
	}

}
