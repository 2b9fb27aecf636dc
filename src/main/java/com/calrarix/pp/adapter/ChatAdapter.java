/*
 * Turns a list of Message objects into chat rows. getItemViewType folds each message's turn and
 * type into one view type index. getView inflates the layout and ChatItem for that index on first
 * use and keeps the ChatItem in the row's tag. Every call then sets the time and head flags and
 * binds the message. The list is held by reference, so the caller edits it and then notifies the
 * adapter. Recycling holds up because each index leads to one layout, so getView's switch and
 * getItemViewType must be changed together.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calrarix.pp.R;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.ui.ChatFeedSample;
import com.calrarix.pp.ui.ChatFriendRequest;
import com.calrarix.pp.ui.ChatFriendResponse;
import com.calrarix.pp.ui.ChatGameLink;
import com.calrarix.pp.ui.ChatImage;
import com.calrarix.pp.ui.ChatItem;
import com.calrarix.pp.ui.ChatMatchMessage;
import com.calrarix.pp.ui.ChatQa;
import com.calrarix.pp.ui.ChatQaAnswer;
import com.calrarix.pp.ui.ChatText;
import com.calrarix.pp.ui.ChatTip;
import com.calrarix.pp.ui.ChatUnknown;
import com.calrarix.pp.ui.ChatVoice;

import java.util.List;

/**
 * Maps each Message to one of 26 view types by the sender side (turn) and the message type, and
 * inflates a matching ChatItem for each.
 */
public class ChatAdapter extends BaseAdapter {

	/**
	 * Left-side indices equal the message type itself, for messages whose turn is 0.
	 */
	public static final int LEFT_TEXT = 1;
	public static final int LEFT_IMAGE = 2;
	public static final int LEFT_VOICE = 3;
	public static final int LEFT_VIDEO = 4;
	public static final int LEFT_HTML = 5;
	public static final int LEFT_QA = 6;
	public static final int LEFT_QA_ANSWER = 7;
	public static final int LEFT_FEED_SAMPLE = 8;
	public static final int LEFT_FRIEND_REQUEST = 9;
	public static final int LEFT_FRIEND_RESPONSE = 10;
	public static final int LEFT_MATCH_MESSAGE = 11;
	public static final int LEFT_GAME_LINK = 12;

	/**
	 * Right-side indices are the left value plus MESSAGE_TYPE_COUNT, for turn 1; for example
	 * RIGHT_VOICE 15 is 12 + LEFT_VOICE 3.
	 */
	public static final int RIGHT_TEXT = 13;
	public static final int RIGHT_IMAGE = 14;
	public static final int RIGHT_VOICE = 15;
	public static final int RIGHT_VIDEO = 16;
	public static final int RIGHT_HTML = 17;
	public static final int RIGHT_QA = 18;
	public static final int RIGHT_QA_ANSWER = 19;
	public static final int RIGHT_FEED_SAMPLE = 20;
	public static final int RIGHT_FRIEND_REQUEST = 21;
	public static final int RIGHT_FRIEND_RESPONSE = 22;
	public static final int RIGHT_MATCH_MESSAGE = 23;
	public static final int RIGHT_GAME_LINK = 24;

	/**
	 * Type 0 holds a type-0 message (a tip) of either turn; UNKNOWN holds every message type
	 * outside 1..12, which gets the unknown layout.
	 */
	public static final int EMPTY = 0;
	/**
	 * Serves both as the width of each side's block of indices and as the highest message type
	 * that can get its own layout.
	 */
	public static final int MESSAGE_TYPE_COUNT = 12;
	public static final int UNKNOWN = 25;

	private String tag = "ChatAdapter";
	/**
	 * Shared with the caller, not copied; getCount, getItem, getItemViewType and getView all read
	 * it directly.
	 */
	private List<Message> mList;
	private Context context;
	private LayoutInflater mInflater;

	public ChatAdapter(Context context, List<Message> list) {
		this.context = context;
		this.mList = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list must be non-null here, since its size is read for the log at construction.
		Log.i(tag, "size = " + list.size());
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so a row's id shifts when messages are inserted or removed
		// above it.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: turn 1 with type 2 gives 1 * 12 + 2 = 14, RIGHT_IMAGE; turn 0 with type 2 gives
		// 2, LEFT_IMAGE.
		Message msg = mList.get(position);
		// the turn picks the left or right block of view types
		int type = msg.getTurn() * MESSAGE_TYPE_COUNT + msg.getType();
		// A tip is EMPTY on either side; a type outside 1..12, or an index past RIGHT_GAME_LINK,
		// goes to UNKNOWN, so each view type keeps one layout as ListView requires for recycling.
		if (msg.getType() == 0) {
			// Checked first, so a type-0 message gets EMPTY whatever its turn; with turn 1 the sum
			// alone would give 12, LEFT_GAME_LINK's index.
			type = EMPTY;
		} else if (msg.getType() < 0 || msg.getType() > MESSAGE_TYPE_COUNT || type > RIGHT_GAME_LINK) {
			// Example: turn 2 with type 3 gives 27, past RIGHT_GAME_LINK, so it becomes 25.
			type = UNKNOWN;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// 0 + 12 * 2 + 2 = 26 types, covering indices 0..24 and UNKNOWN.
		return EMPTY + MESSAGE_TYPE_COUNT * 2 + 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatItem chatItem = null;
		Message msg = mList.get(position);
		int type = getItemViewType(position);

		if (convertView == null) {
			// Types outside 0..12 skip the switch and go straight to the unknown layout below.
			if (msg.getType() >= 0 && msg.getType() <= MESSAGE_TYPE_COUNT) {
				// Video, HTML, RIGHT_MATCH_MESSAGE and UNKNOWN have no case, so those indices also
				// get the unknown layout.
				switch (type) {
				case LEFT_TEXT:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_text_left, parent, false);
					chatItem = new ChatText(convertView);
					break;
				case RIGHT_TEXT:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_text_right, parent, false);
					chatItem = new ChatText(convertView);
					break;
				case LEFT_IMAGE:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_image_left, parent, false);
					chatItem = new ChatImage(convertView);
					break;
				case RIGHT_IMAGE:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_image_right, parent, false);
					chatItem = new ChatImage(convertView);
					break;
				case LEFT_QA:
					convertView = mInflater.inflate(R.layout.list_item_chat_qa_left,
							parent, false);
					chatItem = new ChatQa(convertView);
					break;
				case RIGHT_QA:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_qa_right, parent, false);
					chatItem = new ChatQa(convertView);
					break;
				case LEFT_QA_ANSWER:
					// Question answers reuse the plain text layouts but bind through ChatQaAnswer.
					convertView = mInflater.inflate(
							R.layout.list_item_chat_text_left, parent, false);
					chatItem = new ChatQaAnswer(convertView);
					break;
				case RIGHT_QA_ANSWER:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_text_right, parent, false);
					chatItem = new ChatQaAnswer(convertView);
					break;
				case LEFT_FEED_SAMPLE:
					// Feed samples and friend responses share one layout for both sides, yet keep
					// separate view types, so each side recycles only its own views.
					convertView = mInflater.inflate(
							R.layout.list_item_chat_feed_sample, parent, false);
					chatItem = new ChatFeedSample(convertView);
					break;
				case RIGHT_FEED_SAMPLE:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_feed_sample, parent, false);
					chatItem = new ChatFeedSample(convertView);
					break;
				case LEFT_VOICE:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_voice_left, parent, false);
					chatItem = new ChatVoice(convertView);
					break;
				case RIGHT_VOICE:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_voice_right, parent, false);
					chatItem = new ChatVoice(convertView);
					break;
				case LEFT_FRIEND_REQUEST:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_friend_request_left, parent,
							false);
					chatItem = new ChatFriendRequest(convertView);
					break;
				case RIGHT_FRIEND_REQUEST:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_friend_request_right, parent,
							false);
					chatItem = new ChatFriendRequest(convertView);
					break;
				case LEFT_FRIEND_RESPONSE:
					convertView = mInflater.inflate(R.layout.list_item_chat_notice,
							parent, false);
					chatItem = new ChatFriendResponse(convertView);
					break;
				case RIGHT_FRIEND_RESPONSE:
					convertView = mInflater.inflate(R.layout.list_item_chat_notice,
							parent, false);
					chatItem = new ChatFriendResponse(convertView);
					break;
				case LEFT_MATCH_MESSAGE:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_match_message_left, parent,
							false);
					chatItem = new ChatMatchMessage(convertView);
					break;
				case LEFT_GAME_LINK:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_game_link_left, parent, false);
					chatItem = new ChatGameLink(convertView);
					break;
				case RIGHT_GAME_LINK:
					convertView = mInflater.inflate(
							R.layout.list_item_chat_game_link_right, parent, false);
					chatItem = new ChatGameLink(convertView);
					break;
				case EMPTY:
					convertView = mInflater.inflate(R.layout.list_item_chat_tip,
							parent, false);
					chatItem = new ChatTip(convertView);
					break;
				default:
					break;
				}
			}

			// Catches every index the switch left unset, so convertView and chatItem are never
			// null past this point.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_chat_unknown, parent, false);
				chatItem = new ChatUnknown(convertView);
			}

			// Keeping the ChatItem in the tag lets a recycled row of the same view type skip
			// inflating and its view lookups.
			convertView.setTag(chatItem);
		} else {
			// ListView hands back only a view created for the same view type, so the tag holds the
			// matching ChatItem subclass.
			chatItem = (ChatItem) convertView.getTag();
		}

		// The first row always shows its time; later rows show it only when ctime is at least 60
		// away from the previous message's.
		boolean isShowTime = true;
		if (position > 0) {
			int ctime = msg.getCtime();
			int last = mList.get(position - 1).getCtime();
			// Example: ctime 1000 after 959 differs by 41, so the time is hidden; after 940 the
			// difference is 60 and it is shown. The absolute value also covers a message whose
			// ctime is earlier than the one before it.
			if (Math.abs(ctime - last) < 60) {
				isShowTime = false;
			}
		}
		chatItem.setShowTime(isShowTime);
		// Heads are turned on only when the adapter was built with a GroupChatActivity context;
		// otherwise setShowHead is not called at all.
		if (context instanceof GroupChatActivity) {
			chatItem.setShowHead(true);
		}

		chatItem.bindData(msg);
		return convertView;
	}
}
