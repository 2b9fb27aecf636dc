/*
 * Shows one head image per JSON entry, loaded from its headimgurl with the app controller's head
 * image options.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class FeedGoodAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;
	private App app;
    private MainController ctrl;
	
	public FeedGoodAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this.mResourceId = textViewResourceId;
        
		app = App.getInstance();
        // Read once at construction and reused for every row's image options.
        ctrl = app.getCtrl();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		// A new view gets a holder in its tag, so recycled rows skip the findViewById lookup.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgHead = (ImageView)convertView.findViewById(R.id.imgHead);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		// The URL goes to ImageLoader as stored, without the Fn.getHead132 step that the friend
		// and rank rows apply.
		String imgHeadUrl = Json.getString(json, "headimgurl");
		ImageLoader.getInstance().displayImage(imgHeadUrl, holder.imgHead, ctrl.getHeadImageOptions());
		return convertView;
	}
	
	class ViewHolder{
		ImageView imgHead;
	}
	
}
