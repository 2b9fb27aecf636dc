/*
 * Lists group members: RoleInfo draws each member from its full JSON object, and a text view marks
 * admins.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.ui.RoleInfo;
import com.calrarix.pp.util.Json;

import java.util.List;

import org.json.JSONObject;

public class GroupMemberAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;
	
	public GroupMemberAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		// Inflated only when no recycled view is given, with the holder kept in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.roleInfo = (RoleInfo)convertView.findViewById(R.id.roleInfo);
			holder.txtAdmin = (TextView)convertView.findViewById(R.id.txtAdmin);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The whole member object is handed to RoleInfo rather than single fields.
		holder.roleInfo.setRole(json);
		// Only is_admin equal to 1 shows the admin label; any other value sets empty text, which
		// also clears a label left on a recycled row.
		holder.txtAdmin.setText(Json.getInt(json, "is_admin") == 1 ? "管理员" : "");
		return convertView;
	}
	
	class ViewHolder{
		RoleInfo roleInfo;
		TextView txtAdmin;
	}
	
}
