/*
 * Binds one page of emoji to grid cells, showing each Emoji's drawable resource in the row's
 * imgEmoji image. Recycled cells are reused, but the image view is looked up again on every bind.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.Emoji;

import java.util.List;

/**
 * 表情面板中的一页表情。
 */
public class EmojiAdapter extends ArrayAdapter<Emoji> {

	/**
	 * Row layout id; the layout must contain an ImageView with id imgEmoji, which getView casts
	 * and fills.
	 */
	private int mResourceId;

	public EmojiAdapter(Context context, int textViewResourceId,
			List<Emoji> objects) {
		super(context, textViewResourceId, objects);
		mResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(mResourceId, null);
		}
		ImageView imgEmoji = (ImageView) convertView.findViewById(R.id.imgEmoji);
		imgEmoji.setImageResource(getItem(position).getResId());
		return convertView;
	}

}
