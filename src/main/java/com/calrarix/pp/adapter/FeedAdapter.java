/*
 * Binds a mixed feed list of JSON objects. Each row layout holds both a FeedItem and a FeedTopic;
 * the "type" field picks which one is shown and the other is hidden. A ViewHolder caches both
 * views on the recycled row, and the adapter's distance flag is pushed into the FeedItem on every
 * bind.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrarix.pp.R;
import com.calrarix.pp.ui.FeedItem;
import com.calrarix.pp.ui.FeedTopic;
import com.calrarix.pp.util.Json;

import java.util.List;

import org.json.JSONObject;

/**
 * 动态列表：type > 0 的行是动态（FeedItem），其余是插入的热门话题（FeedTopic）。
 */
public class FeedAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;
	/**
	 * Starts as hidden. A change reaches rows only when they are bound again, for example after
	 * notifyDataSetChanged.
	 */
	private boolean distanceVisible = false;

	public FeedAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	/**
	 * 是否显示距离（同城模式），每次绑定行时应用
	 */
	public void setDistanceVisible(boolean visible) {
		this.distanceVisible = visible;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.feedItem = (FeedItem) convertView.findViewById(R.id.feedItem);
			holder.feedTopic = (FeedTopic) convertView.findViewById(R.id.feedTopic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Example: type 2 shows the FeedItem, while type 0 or -1 shows the FeedTopic. Both
		// branches set both visibilities because a recycled row may still be showing the other
		// view.
		if (Json.getInt(json, "type") > 0) {
			holder.feedTopic.setVisibility(View.GONE);
			holder.feedItem.setVisibility(View.VISIBLE);
			holder.feedItem.setDistanceVisible(distanceVisible);
			holder.feedItem.setFeed(json);
		} else {
			holder.feedItem.setVisibility(View.GONE);
			holder.feedTopic.setVisibility(View.VISIBLE);
			holder.feedTopic.setData(json);
		}
		return convertView;
	}

	class ViewHolder {
		FeedItem feedItem;
		FeedTopic feedTopic;
	}

}
