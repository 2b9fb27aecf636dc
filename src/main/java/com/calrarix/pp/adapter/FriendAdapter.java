/*
 * Fills friend list rows from JSON objects through a view holder. Each row shows the nickname, a
 * tag whose background depends on sex, a three-part location and a head image whose URL passes
 * through Fn.getHead132.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class FriendAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;

	public FriendAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this.mResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			// The layout comes from the constructor's resource id; holder fields are found once
			// and reused when the row is recycled.
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgHead = (ImageView)convertView.findViewById(R.id.imgHead);
			holder.txtNickname = (TextView)convertView.findViewById(R.id.txtNickname);
			holder.txtTag = (TextView)convertView.findViewById(R.id.txtTag);
			holder.txtCountry = (TextView)convertView.findViewById(R.id.txtCountry);
			holder.txtProvince = (TextView)convertView.findViewById(R.id.txtProvince);
			holder.txtCity = (TextView)convertView.findViewById(R.id.txtCity);
			holder.layoutStar = (LinearLayout)convertView.findViewById(R.id.layoutStar);
			holder.txtLove = (TextView)convertView.findViewById(R.id.txtLove);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.txtNickname.setText(Json.getString(json, "nickname"));
		holder.txtTag.setText(Json.getString(json, "tag"));
		// The background resource is picked by Sex.getTagBg from the integer sex field.
		holder.txtTag.setBackgroundResource(Sex.getTagBg(Json.getInt(json, "sex")));
		String country = Json.getString(json, "country");
		String province = Json.getString(json, "province");
		String city = Json.getString(json, "city");
		// When country, province and city are all empty, the province slot shows a fixed
		// placeholder and the other two are cleared. Both branches set all three views, so no
		// recycled row keeps old location text.
		if(Fn.isEmpty(country) && Fn.isEmpty(province) && Fn.isEmpty(city)){
			holder.txtCountry.setText("");
			holder.txtProvince.setText("火星");
			holder.txtCity.setText("");
		}else{
			holder.txtCountry.setText(country);
			holder.txtProvince.setText(province);
			holder.txtCity.setText(city);
		}
		String imgHeadUrl = Json.getString(json, "headimgurl");
		// The stored URL is rewritten by Fn.getHead132 before loading, with the app controller's
		// head image options.
		ImageLoader.getInstance().displayImage(Fn.getHead132(imgHeadUrl), holder.imgHead, 
				App.getInstance().getCtrl().getHeadImageOptions());
		return convertView;
	}

	class ViewHolder{
		ImageView imgHead;
		TextView txtNickname;
		TextView txtTag;
		TextView txtCountry;
		TextView txtProvince;
		TextView txtCity;
		LinearLayout layoutStar;
		TextView txtLove;
	}
	
}
