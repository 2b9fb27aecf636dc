/*
 * Binds User objects to friend rows: the nickname, a sex label from Sex.getName, and a head image
 * loaded asynchronously by Universal Image Loader with the controller's head-image options. Row
 * views are found once and kept in a ViewHolder stored as the row's tag.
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
import com.calrarix.pp.bean.User;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 旧版好友列表（User）：头像、昵称、性别。
 */
public class FriendAdapterOld extends ArrayAdapter<User> {

	private int mResourceId;

	public FriendAdapterOld(Context context, int textViewResourceId,
			List<User> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.txtNickname = (TextView) convertView.findViewById(R.id.txtNickname);
			holder.txtSex = (TextView) convertView.findViewById(R.id.txtSex);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.txtNickname.setText(user.getNickname());
		holder.txtSex.setText(Sex.getName(user.getSex()));
		// The head URL passes through Fn.getHead132 before loading. displayImage runs on every
		// bind, so a recycled ImageView is pointed at the current user's image.
		ImageLoader.getInstance().displayImage(Fn.getHead132(user.getHeadimgurl()), holder.imgHead,
				App.getInstance().getCtrl().getHeadImageOptions());
		return convertView;
	}

	class ViewHolder {
		ImageView imgHead;
		TextView txtNickname;
		TextView txtSex;
	}

}
