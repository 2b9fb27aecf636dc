/*
 * Binds a list of groups, each a JSONObject with id, name, member count, member limit and icon.
 * Every bind also queues a Volley request for that group's pending join requests. When the reply
 * holds any, a button labelled with their count appears and opens GroupJoinRequestActivity for
 * that group. The activity is started from the hosting MyGroupActivity with
 * RequestCode.GROUP_JOIN, so its result returns there.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.activity.GroupJoinRequestActivity;
import com.calrarix.pp.activity.MyGroupActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.constant.RequestCode;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;
	private App app;
	private RequestQueue vq;

	public MyGroupAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
		app = App.getInstance();
		// All rows share the app-wide request queue from App.
		vq = app.getVq();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		final JSONObject json = getItem(position);

		if (convertView == null) {
			// Inflating with a null parent means the root's layout params from the XML are not
			// applied.
			convertView = LayoutInflater.from(getContext()).inflate(
					mResourceId, null);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtMember = (TextView) convertView
					.findViewById(R.id.txtMember);
			holder.btnRequest = (Button) convertView
					.findViewById(R.id.btnRequest);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final int groupId = Json.getInt(json, "id");
		// The holder records which group its view shows now, so the callback can tell whether a
		// late reply still belongs to it.
		holder.groupId = groupId;

		final String name = Json.getString(json, "name");
		holder.txtName.setText(name);

		int memberCount = Json.getInt(json, "member_count");
		int memberMax = Json.getInt(json, "member_max");
		// For example, 12 members of 50 shows "成员数：12/50".
		holder.txtMember.setText("成员数：" + memberCount + "/" + memberMax);

		String icon = Json.getString(json, "icon");
		ImageLoader.getInstance().displayImage(icon, holder.imgIcon,
				App.getInstance().getCtrl().getIconOptions());

		// The button is hidden first so a recycled view never shows another group's button before
		// this group's reply arrives.
		holder.btnRequest.setVisibility(View.GONE);
		String url = Api.imGetGroupJoin(groupId, app.getToken());
		final ViewHolder holder1 = holder;
		// One request is queued on every bind, including scrolling back to a row. A response that
		// arrives after the view is recycled for another group is dropped. No error listener is
		// given.
		vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			public void onResponse(JSONArray response) {
				if (holder1.groupId != groupId) return;
				List<JSONObject> list = Json.getListJSONObject(response);
				// An empty array leaves the button hidden; 3 requests show "3个入群请求".
				if (list.size() > 0) {
					holder1.btnRequest.setText(list.size() + "个入群请求");
					holder1.btnRequest.setVisibility(View.VISIBLE);
					holder1.btnRequest.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							try {
								// The cast requires the adapter's context to be MyGroupActivity.
								// Any exception, a failed cast included, is printed and the click
								// does nothing.
								MyGroupActivity activity = (MyGroupActivity) getContext();
								Intent intent = new Intent(activity,
										GroupJoinRequestActivity.class);
								intent.putExtra("groupId", groupId);
								activity.startActivityForResult(intent,
										RequestCode.GROUP_JOIN);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					});
				}
			}
		}, null));

		return convertView;
	}

	/**
	 * groupId holds the group currently bound to this row's view.
	 */
	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
		TextView txtMember;
		TextView btnRequest;
		int groupId;
	}

}
