/*
 * Renders a ranked list in which a row's place comes only from its position, so the list must
 * already be in rank order. Each row shows the nickname colored by sex, the score name, a
 * formatted time highlighted when recent, and the head image.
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
import com.calrarix.pp.util.Color;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class GameRankAdapter extends ArrayAdapter<JSONObject> {

	private int mResourceId;

	public GameRankAdapter(Context context, int textViewResourceId, List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this.mResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgHead = (ImageView)convertView.findViewById(R.id.imgHead);
			holder.txtRank = (TextView)convertView.findViewById(R.id.txtRank);
			holder.txtNickname = (TextView)convertView.findViewById(R.id.txtNickname);
			holder.txtScorename = (TextView)convertView.findViewById(R.id.txtScorename);
			holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
			convertView.setTag(holder);
		} else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Positions start at 0, so the first row reads "1." and the tenth "10.".
		holder.txtRank.setText((position + 1) + ".");
		holder.txtNickname.setText(Json.getString(json, "nickname"));
		holder.txtNickname.setTextColor(Sex.getColor(Json.getInt(json, "sex")));
		holder.txtScorename.setText(Json.getString(json, "scorename"));
		// The same int ctime feeds both Fn.formatDate here and Fn.isRecent for the color below.
		holder.txtTime.setText(Fn.formatDate(Json.getInt(json, "ctime")));
		// One of the two colors is set on every bind, so a recycled row never keeps the highlight
		// of an earlier recent entry.
		holder.txtTime.setTextColor(Fn.isRecent(Json.getInt(json, "ctime")) ? Color.get(R.color.highlight): Color.get(R.color.time));
		// Same head URL handling as the friend list: the stored headimgurl is passed through
		// Fn.getHead132 first.
		String imgHeadUrl = Fn.getHead132(Json.getString(json, "headimgurl"));
		ImageLoader.getInstance().displayImage(imgHeadUrl, holder.imgHead, App.getInstance().getCtrl().getHeadImageOptions());
		return convertView;
	}

	class ViewHolder{
		ImageView imgHead;
		TextView txtRank;
		TextView txtNickname;
		TextView txtScorename;
		TextView txtTime;
	}
}
