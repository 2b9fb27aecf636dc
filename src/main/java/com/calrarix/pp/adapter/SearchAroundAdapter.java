/*
 * Binds nearby-user search results into rows built from the layout id given to the constructor.
 * Each result is a JSONObject with nickname, tag, sex, location parts, distance in metres and a
 * head image URL. Recycled rows reuse the ViewHolder kept in the view's tag.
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
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SearchAroundAdapter extends ArrayAdapter<JSONObject> {

	public SearchAroundAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		// The layout id is set here even though the field is declared after the constructor, and
		// getView inflates every new row from it.
		mResourceId = textViewResourceId;
	}

	private int mResourceId;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject json = getItem(position);
		View view;
		ViewHolder holder;

		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgHead = (ImageView) view.findViewById(R.id.imgHead);
			holder.txtNickname = (TextView) view.findViewById(R.id.txtNickname);
			holder.txtTag = (TextView) view.findViewById(R.id.txtTag);
			holder.txtCountry = (TextView) view.findViewById(R.id.txtCountry);
			holder.txtProvince = (TextView) view.findViewById(R.id.txtProvince);
			holder.txtCity = (TextView) view.findViewById(R.id.txtCity);
			holder.txtDistance = (TextView) view.findViewById(R.id.txtDistance);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		String nickname = Json.getString(json, "nickname");
		holder.txtNickname.setText(nickname);

		String tag = Json.getString(json, "tag");
		holder.txtTag.setText(tag);
		holder.txtTag.setBackgroundResource(Sex.getTagBg(Json.getInt(json,
				"sex")));

		String country = Json.getString(json, "country");
		String province = Json.getString(json, "province");
		String city = Json.getString(json, "city");
		// When all three location parts are empty, the province slot shows the placeholder 火星
		// ("Mars") and the others are cleared; otherwise all three show as given.
		if (Fn.isEmpty(country) && Fn.isEmpty(province) && Fn.isEmpty(city)) {
			holder.txtCountry.setText("");
			holder.txtProvince.setText("火星");
			holder.txtCity.setText("");
		} else {
			holder.txtCountry.setText(country);
			holder.txtProvince.setText(province);
			holder.txtCity.setText(city);
		}

		int distance = Json.getInt(json, "distance");
		String howfar;
		// Under 1000 shows "<1km". Otherwise metres are rounded to the nearest kilometre, so 2499
		// gives "2km" and 2500 gives "3km".
		if (distance < 1000) {
			howfar = "<1km";
		} else {
			howfar = Math.round(distance / 1000f) + "km";
		}
		holder.txtDistance.setText(howfar);

		String headimgurl = Json.getString(json, "headimgurl");
		// The head URL goes through Fn.getHead132 and loads with the shared head-image options.
		ImageLoader.getInstance().displayImage(Fn.getHead132(headimgurl),
				holder.imgHead,
				App.getInstance().getCtrl().getHeadImageOptions());

		return view;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView imgHead;
		TextView txtNickname;
		TextView txtTag;
		TextView txtCountry;
		TextView txtProvince;
		TextView txtCity;
		TextView txtDistance;
	}
}
