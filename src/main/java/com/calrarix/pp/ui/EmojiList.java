/*
 * Emoji keyboard that pages emoji grids in a ViewPager, with a dot indicator, and edits a linked
 * EditText. The constructor builds one seven-column grid per emoji page, each ending with a delete
 * key, and listens for taps on all of them. onItemClick either appends the tapped emoji's encoded
 * text or deletes backwards. It does nothing until setEditText has been called.
 */
package com.calrarix.pp.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.calrarix.pp.R;
import com.calrarix.pp.adapter.BasePagerAdapter;
import com.calrarix.pp.adapter.EmojiAdapter;
import com.calrarix.pp.bean.Emoji;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.listener.DotSelectorListener;

import java.util.ArrayList;
import java.util.List;

public class EmojiList extends LinearLayout implements AdapterView.OnItemClickListener {

	private EmojiController emojiCtrl;
	private ViewPager viewPager;
	private DotSelector dotSelector;
	private List<View> views;
	private EditText editText = null;
	/**
	 * Passed to the emoji controller's encode for every inserted emoji; setSpec affects only later
	 * inserts.
	 */
	private int spec = 22;

	public EmojiList(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ui_emoji_list, this);

		emojiCtrl = EmojiController.getInstance();
		viewPager = (ViewPager) this.findViewById(R.id.viewPager);
		dotSelector = (DotSelector) this.findViewById(R.id.dotSelector);

		views = new ArrayList<View>();
		GridView gridView;

		int count = emojiCtrl.getEmojiPageCount();
		// Pages are numbered from 1 up to the controller's page count.
		for (int i = 1; i <= count; i++) {
			gridView = new GridView(context);

			List<Emoji> list = emojiCtrl.getEmojiList(i);
			// Adds the delete key as the last cell of each page's list.
			list.add(emojiCtrl.getEmojiDel());
			EmojiAdapter adapter = new EmojiAdapter(context,
					R.layout.list_item_emoji, list);
			gridView.setAdapter(adapter);
			gridView.setNumColumns(7);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			gridView.setLayoutParams(lp);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setOnItemClickListener(this);
			views.add(gridView);
		}

		// The dot count equals the number of pages built.
		dotSelector.setSize(views.size());
		PagerAdapter adapter = new BasePagerAdapter(views);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new DotSelectorListener(dotSelector));
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public void setSpec(int spec) {
		this.spec = spec;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (editText != null) {
			Emoji emoji = (Emoji) parent.getAdapter().getItem(position);
			if (emoji.getResId() == R.drawable.emoji_del) {
				int selection = editText.getSelectionStart();
				String text = editText.getText().toString();
				// With the cursor at 0 there is nothing before it, so delete does nothing.
				if (selection > 0) {
					String before = text.substring(selection - 1, selection);
					// an encoded emoji before the cursor is removed as a whole
					if ("]".equals(before) && text.lastIndexOf("[", selection - 1) >= 0) {
						int start = text.lastIndexOf("[", selection - 1);
						int end = selection;
						editText.getText().delete(start, end);
					} else {
						editText.getText().delete(selection - 1, selection);
					}
				}
			} else {
				// The emoji is added at the end of the text, not at the cursor.
				editText.append(emojiCtrl.encode(emoji, spec));
			}

		}
	}
}
