/*
 * Its bind adds nothing to the base ChatItem binding, so the text stays as the layout sets it.
 * Tapping that text starts the main controller's upgrade check.
 */
package com.calrarix.pp.ui;

import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;

public class ChatUnknown extends ChatItem {

	protected TextView txtContent;

	public ChatUnknown(View view) {
		super(view);
		txtContent = (TextView) view.findViewById(R.id.txtContent);
		txtContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.getInstance().getCtrl().checkUpgrade();
			}
		});
	}

	@Override
	public void bindData(Message message) {
		super.bindData(message);
	}

}
