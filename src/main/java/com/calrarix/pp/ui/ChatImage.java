/*
 * Chat row for an image message whose content is either a bare url or JSON with a "url" field. The
 * image loads into the row with the controller's image options. A tap opens a dialog showing the
 * same url, which closes when its view is tapped.
 */
package com.calrarix.pp.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class ChatImage extends ChatItem {
	protected ImageView imgImage;

	public ChatImage(View rootView) {
		super(rootView);
		imgImage=(ImageView)rootView.findViewById(R.id.imgImage);
	}

	@Override
	public void bindData(Message msg) {
		super.bindData(msg);

		String url;
		// Content that passes Fn.isURL is used as is; anything else is parsed as JSON.
		if(Fn.isURL(msg.getContent())) {
			url=msg.getContent();
		}else {
			JSONObject json=Json.toJSONObject(msg.getContent());
			url=Json.getString(json, "url");
		}

		ImageLoader.getInstance().displayImage(url, imgImage, App.getInstance().getCtrl().getImageOptions());
		final String imgUrl=url;
		imgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImage(imgUrl);
			}
		});
	}

	private void showImage(String imgUrl) {
		// Inflated with no parent because the dialog, not a layout, hosts the view.
		View viewImage=LayoutInflater.from(context).inflate(R.layout.dialog_image_view, null);
		final AlertDialog dialog=new AlertDialog.Builder(context).create();
		ImageView imgView=(ImageView)viewImage.findViewById(R.id.img);
		ImageLoader.getInstance().displayImage(imgUrl, imgView, App.getInstance().getCtrl().getImageOptions());
		dialog.setView(viewImage);
		dialog.show();
		viewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				dialog.cancel();
			}
		});
	}
}
