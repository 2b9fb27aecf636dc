/*
 * Binds a conversation list that mixes one-to-one chats and group chats, each row a JSONObject
 * whose "flag" field picks one of two layouts. getItemViewType and getViewTypeCount tell the list
 * to recycle a view only for a row of the same layout, so getView can trust the holder kept in a
 * reused view's tag. For a chat row, the last message, unread count and friend status are read
 * from Db on every bind, keyed by role_id and talker. For a group row, the latest group message
 * and unread count are read by group_id. Each message type code becomes preview text, which goes
 * through EmojiController before display.
 */
package com.calrarix.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.controller.EmojiController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.util.Sex;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

	/**
	 * View type ids returned by getItemViewType; they must stay between 0 and getViewTypeCount() -
	 * 1, here 0 and 1.
	 */
	final int MESSAGE = 0;
	final int GROUP_MESSAGE = 1;

	private Context context;

	/**
	 * Rows are held by reference, so changes the caller makes to this list are what getCount and
	 * getItem see.
	 */
	private List<JSONObject> mList;
	private LayoutInflater mInflater;

	private App app;
	private Db db;

	public MessageAdapter(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		this.context = context;
		mList = objects;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both singletons are captured once and then queried on every bind.
		app = App.getInstance();
		db = Db.getInstance();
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
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getItemViewType(int position) {
		// Only flag 1 gives a group row; any other value, such as 0 or 2, gives a chat row.
		int flag = Json.getInt(mList.get(position), "flag");
		if (flag == 1) {
			return GROUP_MESSAGE;
		}
		return MESSAGE; // 消息
	}

	@Override
	public int getViewTypeCount() {
		return 2; // MESSAGE & GROUP_MESSAGE
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// ctime stays 0 unless a message or group row supplies it.
		int ctime = 0;
		String content = null;

		final JSONObject json = (JSONObject) getItem(position);
		int type = getItemViewType(position);
		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;

		// A fresh row inflates the layout for its type and keeps its child views in a holder set
		// as the tag. A recycled row, which the list hands back only for the same view type,
		// returns its holder from the tag.
		if (convertView == null) {
			switch (type) {
			case MESSAGE:
				// Inflating with the parent but attachToRoot false gives the row the parent's
				// layout params without adding it to the list yet.
				convertView = mInflater.inflate(R.layout.list_item_message,
						parent, false);
				holder1 = new ViewHolder1();
				holder1.imgHead = (ImageView) convertView
						.findViewById(R.id.imgHead);
				holder1.txtBadge = (TextView) convertView
						.findViewById(R.id.txtBadge);
				holder1.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder1.txtTag = (TextView) convertView
						.findViewById(R.id.txtTag);
				holder1.imgFriend = (ImageView) convertView
						.findViewById(R.id.imgFriend);
				holder1.txtTime = (TextView) convertView
						.findViewById(R.id.txtTime);
				holder1.txtCountry = (TextView) convertView
						.findViewById(R.id.txtCountry);
				holder1.txtProvince = (TextView) convertView
						.findViewById(R.id.txtProvince);
				holder1.txtCity = (TextView) convertView
						.findViewById(R.id.txtCity);
				holder1.txtContent = (TextView) convertView
						.findViewById(R.id.txtContent);
				convertView.setTag(holder1);
				break;
			case GROUP_MESSAGE:
				convertView = mInflater.inflate(R.layout.list_item_group_message,
						parent, false);
				holder2 = new ViewHolder2();
				holder2.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				holder2.imgBadge = (ImageView) convertView
						.findViewById(R.id.imgBadge);
				holder2.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder2.txtTime = (TextView) convertView
						.findViewById(R.id.txtTime);
				holder2.txtNickname = (TextView) convertView
						.findViewById(R.id.txtNickname);
				holder2.txtTag = (TextView) convertView.findViewById(R.id.txtTag);
				holder2.txtContent = (TextView) convertView
						.findViewById(R.id.txtContent);
				convertView.setTag(holder2);
				break;
			}
		} else {
			switch (type) {
			case MESSAGE:
				holder1 = (ViewHolder1) convertView.getTag();
				break;
			case GROUP_MESSAGE:
				holder2 = (ViewHolder2) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case MESSAGE: // 消息
			int roleId = Json.getInt(json, "role_id");
			int talker = Json.getInt(json, "talker");

			String nickname;
			if (json.has("nickname")) {
				nickname = Json.getString(json, "nickname");
			} else {
				// Without a nickname field the talker id is shown as the name, so talker 1024
				// shows "1024".
				nickname = String.valueOf(talker);
			}

			String tag = Json.getString(json, "tag");
			int sex = Json.getInt(json, "sex");

			// A JSONException while parsing a message body is printed and the row still binds,
			// with the preview left as the empty string set before the switch.
			try {
				Message msg = db.getLastMessage(roleId, talker);
				ctime = msg.getCtime();

				content = ""; // 避免下面语句出现异常时，content为NULL
				// Unlisted type codes, text included, show the raw content. Media types show a
				// bracketed label, and types 6, 7, 10, 11 and 12 parse the stored content as JSON.
				switch (msg.getType()) {
				default: // 文本
					content = msg.getContent();
					break;
				case 2: // 图片
					content = "[图片]";
					break;
				case 3: // 语音
					content = "[语音]";
					break;
				case 4: // 视频
					content = "[视频]";
					break;
				case 6: // 真心话
					content = new JSONObject(msg.getContent()).getJSONObject("qa")
							.getString("content");
					content = "[真心话] " + content;
					break;
				case 7: // 真心话答案
					content = new JSONObject(msg.getContent()).getString("answer");
					break;
				case 8: // 链接
					content = "[动态链接]";
					break;
				case 9:
					content = "[申请加为好友]";
					break;
				case 10:
					int response = new JSONObject(msg.getContent()).getInt("response");
					// turn 1 phrases the text from the local user's side ("you accepted/rejected
					// their request"), and any other turn from the other side. response 1 means
					// accepted and any other value means rejected.
					if (msg.getTurn() == 1) {
						content = "你" + (response == 1 ? "同意" : "拒绝")
								+ "了对方的好友请求";
					} else {
						content = "对方"
								+ (response == 1 ? "同意" : "拒绝")
								+ "了你的好友请求";
					}
					break;
				case 11:
					JSONObject jsonMatch = new JSONObject(msg.getContent());
					// Without a feed key the preview stays empty; the same goes for type 12
					// without a title.
					if (jsonMatch.has("feed")) {
						content = jsonMatch.getJSONObject("feed")
								.getJSONObject("content").getString("text");
					}
					break;
				case 12:
					JSONObject jsonContent = new JSONObject(msg.getContent());
					if (jsonContent.has("title")) {
						content = jsonContent.getString("title");
					}
					break;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// The badge shows the exact count, so 3 shows "3". Zero or less clears and hides it,
			// so a recycled row loses its old count.
			int unread = db.getMessageUnreadCount(roleId, talker);
			if (unread > 0) {
				holder1.txtBadge.setText(String.valueOf(unread));
				holder1.txtBadge.setVisibility(View.VISIBLE);
			} else {
				holder1.txtBadge.setText("");
				holder1.txtBadge.setVisibility(View.GONE);
			}

			holder1.txtName.setText(nickname);

			// Friendship is checked between the current user's uid from App and the talker.
			boolean isFriend = db.isFriend(app.getUid(), talker);
			holder1.imgFriend.setVisibility(isFriend ? View.VISIBLE : View.GONE);

			holder1.txtTag.setText(tag);
			holder1.txtTag.setBackgroundResource(Sex.getTagBg(sex));

			holder1.txtTime.setText(Fn.formatDate(ctime));

			String country = Json.getString(json, "country");
			String province = Json.getString(json, "province");
			String city = Json.getString(json, "city");
			// When country, province and city are all empty, the province slot shows the
			// placeholder 火星 ("Mars") and the other two are cleared. If any one is present, all
			// three are shown as given.
			if (Fn.isEmpty(country) && Fn.isEmpty(province) && Fn.isEmpty(city)) {
				holder1.txtCountry.setText("");
				holder1.txtProvince.setText("火星");
				holder1.txtCity.setText("");
			} else {
				holder1.txtCountry.setText(country);
				holder1.txtProvince.setText(province);
				holder1.txtCity.setText(city);
			}

			holder1.txtContent.setText(EmojiController.getInstance().parse(
					content, 18));

			// The head URL goes through Fn.getHead132 before loading with the shared head-image
			// options.
			String headimgurl = Fn.getHead132(Json.getString(json, "headimgurl"));
			ImageLoader.getInstance().displayImage(headimgurl, holder1.imgHead,
					App.getInstance().getCtrl().getHeadImageOptions());
			break;
		case GROUP_MESSAGE: // 群消息
			int gid = Json.getInt(json, "group_id");
			// A group row takes its time from the row JSON itself, not from the latest group
			// message.
			ctime = Json.getInt(json, "ctime");

			// Name, sender, tag, sex, content type and icon all come from the latest group message
			// read from Db, not from the row.
			JSONObject gmsg = db.getLatestGroupMessage(gid);
			holder2.txtName.setText(Json.getString(gmsg, "name"));
			holder2.txtTime.setText(Fn.formatDate(ctime));

			int groupMsgUnread = db.getGroupMessageUnreadCount(gid);
			// Group rows show only an image badge, with no number.
			holder2.imgBadge.setVisibility((groupMsgUnread > 0) ? View.VISIBLE
					: View.GONE);

			nickname = Json.getString(gmsg, "nickname");
			// A null nickname or tag falls back to "..", so the text never reads "[null]".
			if (nickname == null) {
				nickname = "..";
			}
			holder2.txtNickname.setText("[" + nickname + "]");

			tag = Json.getString(gmsg, "tag");
			if (tag == null) {
				tag = "..";
			}
			holder2.txtTag.setText(tag);
			holder2.txtTag.setBackgroundResource(Sex.getTagBg(Json.getInt(gmsg,
					"sex")));

			try {
				content = ""; // 避免异常时content为NULL
				// Same mapping as chat rows, except that content is already a nested JSONObject
				// here. Types 9, 10 and 11 fall through to the default text path.
				switch (gmsg.getInt("type")) {
				default: // 文本
					content = gmsg.getString("content");
					break;
				case 2: // 图片
					content = "[图片]";
					break;
				case 3: // 语音
					content = "[语音]";
					break;
				case 4: // 视频
					content = "[视频]";
					break;
				case 6: // 真心话
					content = gmsg.getJSONObject("content").getJSONObject("qa")
							.getString("content");
					content = "[真心话] " + content;
					break;
				case 7: // 真心话答案
					content = gmsg.getJSONObject("content").getString("answer");
					break;
				case 8: // 动态链接
					content = "[动态链接]";
					break;
				case 12:
					content = gmsg.getJSONObject("content").getString("title");
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			holder2.txtContent.setText(EmojiController.getInstance().parse(
					content, 18));

			String icon = Json.getString(gmsg, "icon");
			ImageLoader.getInstance().displayImage(icon, holder2.imgIcon,
					App.getInstance().getCtrl().getIconOptions());
			break;
		}

		return convertView;
	}

	/**
	 * Child views of a chat row, cached so recycled rows skip findViewById.
	 */
	class ViewHolder1 {
		ImageView imgHead;
		TextView txtBadge;

		TextView txtName;
		TextView txtTag;
		ImageView imgFriend;
		TextView txtTime;
		TextView txtCountry;
		TextView txtProvince;
		TextView txtCity;
		TextView txtContent;
	}

	/**
	 * Child views of a group row; imgBadge only toggles visibility and carries no count.
	 */
	class ViewHolder2 {
		ImageView imgIcon;
		ImageView imgBadge;

		TextView txtName;
		TextView txtTime;
		TextView txtNickname;
		TextView txtTag;
		TextView txtContent;
	}

}
