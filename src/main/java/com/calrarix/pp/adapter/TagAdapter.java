/*
 * Binds selectable tag JSON objects to rows by putting each object's "tag" string into the row's
 * txtTag view. Rows are recycled, but txtTag is looked up again on every bind, and selection is
 * not tracked here.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.util.Json;

import java.util.List;

import org.json.JSONObject;

/**
 * 注册时可选的标签。
 */
public class TagAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;

	public TagAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
		}
		TextView txtTag = (TextView) convertView.findViewById(R.id.txtTag);
		txtTag.setText(Json.getString(json, "tag"));
		return convertView;
	}

}
