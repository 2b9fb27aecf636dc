/*
 * Binds Game objects to rows showing the game name and an icon loaded by Universal Image Loader
 * with the controller's icon options. Views are cached per row in a ViewHolder set as the row tag,
 * and HotGameAdapter reuses this binding with a different layout.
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
import com.calrarix.pp.bean.Game;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 游戏列表：图标和名称。
 */
public class GameAdapter extends ArrayAdapter<Game> {

	/**
	 * Row layout id; any layout given, including HotGameAdapter's, must contain imgIcon and
	 * txtName.
	 */
	private int mResourceId;

	public GameAdapter(Context context, int textViewResourceId,
			List<Game> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Game game = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtName.setText(game.getGamename());
		// gameicon is used as the image URL as it is, with no rewriting such as the head-image
		// adapters apply.
		ImageLoader.getInstance().displayImage(game.getGameicon(), holder.imgIcon,
				App.getInstance().getCtrl().getIconOptions());
		return convertView;
	}

	class ViewHolder {
		ImageView imgIcon;
		TextView txtName;
	}

}
