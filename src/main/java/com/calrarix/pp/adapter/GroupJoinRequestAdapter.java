/*
 * Binds join-request JSON objects to rows. The "nickname" and "content" fields become text, and
 * "headimgurl", passed through Fn.getHead132, becomes the head image. The adapter only displays:
 * it keeps no state beyond the row layout id and caches each row's views in a ViewHolder.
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
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * 入群请求：申请人头像、昵称和请求内容；同意/拒绝由页面的 onItemClick 处理。
 */
public class GroupJoinRequestAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;

	public GroupJoinRequestAdapter(Context context, int textViewResourceId,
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
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.txtNickname = (TextView) convertView.findViewById(R.id.txtNickname);
			holder.txtRequest = (TextView) convertView.findViewById(R.id.txtRequest);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Fields are read by key through the Json helpers, so the request objects must use exactly
		// these keys: nickname, content and headimgurl.
		holder.txtNickname.setText(Json.getString(json, "nickname"));
		holder.txtRequest.setText(Json.getString(json, "content"));
		ImageLoader.getInstance().displayImage(Fn.getHead132(Json.getString(json, "headimgurl")),
				holder.imgHead, App.getInstance().getCtrl().getHeadImageOptions());
		return convertView;
	}

	class ViewHolder {
		ImageView imgHead;
		TextView txtNickname;
		TextView txtRequest;
	}

}
