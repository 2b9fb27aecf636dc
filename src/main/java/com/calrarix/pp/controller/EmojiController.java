/*
 * Loads emoji entries from the emoji.txt asset into a static list when the lazily created
 * singleton is first built. Each asset line maps a drawable file name to a text token, and only
 * entries whose drawable exists are kept. The list backs fixed-size paging for an emoji picker and
 * lookup by exact text. parse finds bracketed tokens in a string and covers each known one with a
 * centered image span scaled to a dp size. encode does the same for a single emoji.
 */
package com.calrarix.pp.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Emoji;
import com.calrarix.pp.ui.ImageSpanCenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiController {

	private static EmojiController instance = null;

	private Context context;
	private MainController ctrl;
	private App app;
	private int pageSize = 20;
	/**
	 * Static, so it is shared across instances; loadEmojis replaces it with a new list on each
	 * call.
	 */
	private static List<Emoji> emojis;

	private EmojiController() {
		app = App.getInstance();
		context = app.getApplicationContext();
		ctrl = app.getCtrl();
		// The list is filled during construction, so paging and lookups see data from the first
		// getInstance call.
		loadEmojis();
	}

	public static EmojiController getInstance() {
		if (instance == null) {
			instance = new EmojiController();
		}
		return instance;
	}

	public void loadEmojis() {
		emojis = new ArrayList<>();
		// An IOException while opening or reading is printed, and any entries added before it stay
		// in the list.
		try (InputStream in = context.getResources().getAssets()
					.open("emoji.txt");
				BufferedReader br = new BufferedReader(new InputStreamReader(in,
					"UTF-8"))) {
			String line = "";
			while ((line = br.readLine()) != null) {
				// The first field is a file name with an extension, which is cut at the last dot:
				// for a line like "smile.png,[smile]" the resource name is "smile" and the text is
				// "[smile]".
				String[] parts = line.split(",");
				String fileName = parts[0].substring(0,
						parts[0].lastIndexOf("."));
				int resId = context.getResources().getIdentifier(fileName,
						"drawable", context.getPackageName());
				// getIdentifier returns 0 when no drawable of that name exists, so that line is
				// skipped.
				if (resId != 0) {
					Emoji emoji = new Emoji();
					emoji.setResId(resId);
					emoji.setText(parts[1]);
					emojis.add(emoji);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getEmojiPageCount() {
		// Ceiling division: 45 emojis with a page size of 20 give 44/20+1 = 3 pages, and an empty
		// list gives -1/20+1 = 1.
		return (emojis.size() - 1) / pageSize + 1;
	}

	public List<Emoji> getEmojiList(int page) {
		List<Emoji> list = new ArrayList<Emoji>();
		// Pages are 1-based: page 2 starts at offset 20 and covers indexes 20 to 39. Indexes past
		// the end are skipped, so the last page may be short and a page beyond the count comes
		// back empty.
		int offset = (page - 1) * pageSize;
		int size = emojis.size();
		for (int i = offset; i < pageSize + offset; i++) {
			if (i < size) {
				list.add(emojis.get(i));
			}

		}
		return list;
	}

	public Emoji getEmojiDel() {
		// A new delete-key entry is built on each call; it is not in the loaded list, so text
		// lookups never return it.
		return new Emoji(R.drawable.emoji_del, "删除");
	}

	public Emoji getEmojiByText(String text) {
		// Linear scan with exact, case-sensitive matching; the first entry wins when texts repeat,
		// and null means no match.
		for (Emoji emoji : emojis) {
			if (emoji.getText().equals(text)) {
				return emoji;
			}
		}
		return null;
	}

	public SpannableString encode(Emoji emoji, int dpSize) {
		SpannableString spanStr = new SpannableString(emoji.getText());
		ImageSpan imageSpan = getImageSpan(emoji, dpSize);
		// The span covers the whole emoji text, so the text stays in the string while the image is
		// drawn in its place.
		spanStr.setSpan(imageSpan, 0, emoji.getText().length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}

	public ImageSpan getImageSpan(Emoji emoji, int dpSize) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				emoji.getResId());
		// The bitmap is scaled to a square whose side is dpSize converted to pixels by the main
		// controller.
		bitmap = Bitmap.createScaledBitmap(bitmap, ctrl.dp2px(dpSize),
				ctrl.dp2px(dpSize), true);
		ImageSpan imageSpan = new ImageSpanCenter(context, bitmap);
		return imageSpan;
	}

	public SpannableString parse(String content) {
		return parse(content, 22);
	}

	public SpannableString parse(String content, int dpSize) {
		if (content == null) {
			return null;
		}
		SpannableString spanStr = new SpannableString(content);
		// Matches '[' followed by one or more characters other than ']' and then ']', so "[]"
		// never matches.
		Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(spanStr);
		int end = 0;
		// end tracks where the last replaced token ends, and tokens with no known emoji stay plain
		// text.
		while (matcher.find() && end < spanStr.length()) {
			String key = matcher.group();
			Emoji emoji = getEmojiByText(key);
			if (emoji != null) {
				ImageSpan imageSpan = getImageSpan(emoji, dpSize);
				// For "hi [a]" with "[a]" known, the match starts at 3 and end is 3+3 = 6, so the
				// span covers indexes 3 to 5.
				end = matcher.start() + key.length();
				spanStr.setSpan(imageSpan, matcher.start(), end,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return spanStr;
	}

}
