/*
 * Drives the app's chat features end to end under Robolectric, against the server that
 * Run.server() starts before each test. Each test logs the app in through Run and registers extra
 * users over HTTP. It then connects those users as Peer objects, which write and read
 * newline-separated JSON frames on a plain socket. Peers send chat frames (ch 20) and group frames
 * (ch 30) to the app's role. The test then drives the message list, chat, friend, blacklist,
 * search and nearby screens and checks the screen text, the local Db, notifications and the frames
 * that reach the peers. The last tests check server replies and Db rules directly, without the UI.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.activity.BlackListActivity;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.FriendActivity;
import com.calrarix.pp.activity.LauncherActivity;
import com.calrarix.pp.activity.SearchActivity;
import com.calrarix.pp.activity.SearchAroundActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.client.SocketManager;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.db.Db;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs: the message page, a chat, contacts and blacklist, search, pushes; a second user is a plain client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Every Peer made by peer() or elsewhere() is added here so tearDown can close its socket.
	 * Closing the socket makes the peer's reader thread fail on readLine and exit.
	 */
	private final List<Peer> peers = new ArrayList<>();

	@Before
	public void setUp() {
		Run.server();
	}

	@After
	public void tearDown() throws Exception {
		// The app's own socket is dropped first, then each peer socket is closed, and only then is
		// the process ended.
		SocketManager.disconnect();
		for (Peer p : peers) p.socket.close();
		Run.endProcess();
	}

	@Test
	public void messagePageMergesConversationsNewestFirstWithBadges() throws Exception {
		// Logs in as the app's user on the feed tab. The role id and token read next belong to
		// this login.
		Run.login(null, null, MenuType.FEED);
		int me = App.getInstance().getRoleId();
		String token = App.getInstance().getToken();
		Peer bob = peer("Bob"), ann = peer("Ann"), tom = peer("Tom"), carol = peer("Carol");
		// The one-second sleeps give each conversation a distinct timestamp, since times have
		// one-second resolution. Without them, the newest-first order checked below could tie.
		bob.say(2001, me, "content", "你好[微笑]");
		Thread.sleep(1000); // times are in seconds
		ann.say(2001, me, "content", "在吗");
		// The app's user creates a group and Tom asks to join it. Accepting with the app user's
		// token lets Tom post there.
		int group = Run.api("/im/creategroup?type=1&name=" + enc("读书会") + "&icon=&token=" + token).get("id").getAsInt();
		int ask = Run.api("/im/requestjoingroup?group_id=" + group + "&content=hi&token=" + tom.token).get("id").getAsInt();
		Run.api("/im/accpectgroupjoinrequest?request_id=" + ask + "&status=1&token=" + token);
		Thread.sleep(1000);
		// Tom sends cmd 3000 for the group before the 3001 message. next(3001) waits for the group
		// frame to come back before Carol's feed is added.
		tom.send(Peer.obj("ch", 30, "cmd", 3000, "group_id", group, "role_id", tom.role));
		tom.send(Peer.obj("ch", 30, "cmd", 3001, "group_id", group, "role_id", tom.role, "content", "开会了"));
		tom.next(3001);
		// Carol posts a feed, not a message. The screen check below still expects her row on top,
		// showing the feed text with a count of 1.
		Run.api("/im/addfeed?token=" + carol.token + "&type=1&content=" + enc("{\"text\":\"周末去爬山\",\"image\":\"\"}")
				+ "&latitude=0.0&longitude=0.0&province=&city=&district=");
		Thread.sleep(1000);

		Activity main = restart();
		main.findViewById(R.id.mMessage).performClick();
		ListView list = (ListView) main.findViewById(R.id.listMessage);
		// Rows read newest first: Carol's feed, the group with its sender in brackets, then Ann.
		// Each trailing [1] is a row's unread count, and the group row has none.
		Run.until(() -> Run.screen(main).matches(".*\\[Carol\\] \\[运动\\] \\[火星\\] \\[周末去爬山\\] \\[[0-9:]+\\] \\[1\\] "
				+ "\\[读书会\\] \\[\\[Tom\\]\\] \\[运动\\] \\[开会了\\] \\[[0-9:]+\\] \\[Ann\\] \\[运动\\] \\[火星\\] \\[在吗\\] \\[[0-9:]+\\] \\[1\\].*"));
		// Bob, the oldest conversation, is fourth. names() reads the adapter rather than child
		// views, so rows beyond the screen count too.
		assertEquals("Carol 读书会 Ann Bob", names(list, 4));
		assertNotEquals("", badge(main));

		// Long-pressing position 2 (Ann) and choosing dialog item 0 removes her conversation. That
		// leaves three rows and brings Bob's row into view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Carol 读书会 Bob", names(list, 3));
		Run.until(() -> Run.screen(main).matches(".*\\[Bob\\] \\[运动\\] \\[火星\\] \\[你好\\[微笑\\]\\] \\[[0-9:]+\\] \\[1\\].*"));

		main.findViewById(R.id.mMessage).performClick();
		// Clicking the message tab while already on it hides the badge. Bob's row then ends with
		// the 消息 label instead of his count.
		Run.until(() -> badge(main).isEmpty() && Run.screen(main).matches(".*\\[你好\\[微笑\\]\\] \\[[0-9:]+\\] \\[消息\\].*"));

		// Position 2 is now Bob. The started intent carries the app's role as roleId and Bob's
		// role as talker.
		list.performItemClick(null, 2, 0);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(me, chat.getIntExtra("roleId", 0));
		assertEquals(bob.role, chat.getIntExtra("talker", 0));
	}

	@Test
	public void chatSendsTextWithEmojiReceivesPagesOlderAndCopiesOrDeletes() throws Exception {
		Run.login(null, null, MenuType.FEED);
		int me = App.getInstance().getRoleId();
		Peer bob = peer("Bob");
		// Bob sends 21 texts. The chat opens with a tip row at position 0 and the newest 20 texts
		// (第2条 to 第21条), 21 rows in all.
		for (int i = 1; i <= 21; i++) bob.say(2001, me, "content", "第" + i + "条");
		ChatActivity chat = chatFromMessagePage(bob);
		ListView rows = (ListView) chat.findViewById(R.id.listChat);
		assertEquals("非好友，24小时没有再联系的，系统会自动销毁记录。", content(rows, 0));
		assertEquals("第2条", content(rows, 1));
		assertEquals(21, rows.getAdapter().getCount());
		// Selecting row 0 pages in the one older message. 第1条 then heads a list of 22 rows.
		rows.setSelection(0);
		Run.until(() -> rows.getAdapter().getCount() == 22);
		assertEquals("第1条", content(rows, 0));

		EditText text = (EditText) chat.findViewById(R.id.layoutText).findViewById(R.id.txtContent);
		// The send button stays hidden while the text box is empty. The IME send action fired on
		// empty text must not reach Bob: otherwise bob.next(2001) below would return that frame
		// before 你好[微笑].
		assertEquals(View.GONE, chat.findViewById(R.id.btnSend).getVisibility());
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		text.setText("你好");
		// Opening the emoji panel and tapping the first cell appends that emoji's code to the
		// text. The sent content, 你好[微笑], confirms this.
		chat.findViewById(R.id.btnEmoji).performClick();
		ViewGroup pager = (ViewGroup) chat.findViewById(R.id.viewPager);
		Run.until(() -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getChildCount() > 0);
		GridView emoji = (GridView) pager.getChildAt(0);
		emoji.performItemClick(emoji.getChildAt(0), 0, 0);
		chat.findViewById(R.id.btnSend).performClick();
		assertEquals("你好[微笑]", bob.next(2001).get("content").getAsString());
		Run.until(() -> "你好[微笑]".equals(content(rows, rows.getAdapter().getCount() - 1)));
		// turn 1 marks a row as sent by the app's user. Bob's rows have turn 0.
		assertEquals(1, ((Message) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1)).getTurn());
		bob.say(2001, me, "content", "好的");
		Run.until(() -> "好的".equals(content(rows, rows.getAdapter().getCount() - 1)));

		int last = rows.getAdapter().getCount() - 1;
		// Long-pressing Bob's last reply and choosing item 0 copies it to the clipboard. Choosing
		// item 1 on the same row deletes it, so the list ends with the app's own message again.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, last, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("好的", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, last, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("你好[微笑]", content(rows, rows.getAdapter().getCount() - 1));
		// The one row getChatList returns from the Db for this pair has turn 1, so the delete
		// reached the Db as well.
		assertEquals(1, Db.getInstance().getChatList(me, bob.role, Integer.MAX_VALUE, 1).get(0).getTurn());

		// pulled: a type this client has no layout for (a newer server's, on the left), a tip on the right and my texts;
		// the tip shows its text, and as the list scrolls each row keeps the layout of its own type
		String row = "{\"id\":%d,\"type\":%d,\"role_id\":" + me + ",\"talker\":" + bob.role + ",\"turn\":%d,\"content\":\"%s\",\"ctime\":"
				+ System.currentTimeMillis() / 1000 + "}";
		// Type 13 with turn 0 is the unknown type and type 0 with turn 1 is the tip. Ids 900002 to
		// 900015 are 14 type-1 texts of the app's user, 16 rows in all.
		JSONArray pulled = new JSONArray().put(new JSONObject(String.format(row, 900000, 13, 0, "x")))
				.put(new JSONObject(String.format(row, 900001, 0, 1, "提示")));
		for (int i = 2; i < 16; i++) pulled.put(new JSONObject(String.format(row, 900000 + i, 1, 1, "说" + i)));
		Db.getInstance().addMessages(pulled);
		// A fresh ChatActivity with the same intent loads from the Db. Because ctime is now in
		// seconds, the 16 pulled rows are the newest and start at count minus 16.
		ChatActivity again = Run.start(ChatActivity.class, chat.getIntent());
		ListView list = (ListView) again.findViewById(R.id.listChat);
		int newer = list.getAdapter().getCount() - 16;
		list.setSelection(newer);
		Run.until(() -> list.getFirstVisiblePosition() == newer);
		assertTrue(Run.screen(again), Run.screen(again).contains("[提示]"));
		// Scrolling by the first two rows' heights moves their views off screen and back into
		// reuse. A reused view must not keep the unsupported-type text.
		list.scrollListBy(list.getChildAt(0).getHeight() + list.getChildAt(1).getHeight());
		assertFalse(Run.screen(again), Run.screen(again).contains("暂不支持"));
	}

	@Test
	@Config(shadows = Recorder.class)
	public void chatPlaysAndRecordsVoiceAndSendsPictures() throws Exception {
		Run.login(null, null, MenuType.FEED);
		int me = App.getInstance().getRoleId();
		Peer bob = peer("Bob");
		// Bob sends a voice message (cmd 2003). Its content holds a duration in milliseconds and
		// the URL returned when SOUND is posted to the upload endpoint.
		bob.say(2003, me, "content", Peer.obj("duration", 2600, "url", upload(Recorder.SOUND)));
		ChatActivity chat = chatFromMessagePage(bob);
		ListView rows = (ListView) chat.findViewById(R.id.listChat);
		View voice = rows.getChildAt(rows.getChildCount() - 1);
		// A duration of 2600 ms shows as 3''.
		assertEquals("3''", ((TextView) voice.findViewById(R.id.txtDuration)).getText().toString());
		// The media player shadow reports a 2600 ms length for any source. This lets playback
		// start, and the voice icon's background turns into an AnimationDrawable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2600, 0));
		voice.findViewById(R.id.layoutVoice).performClick();
		Run.until(() -> voice.findViewById(R.id.imgVoice).getBackground() instanceof AnimationDrawable);

		// Switches the input to voice, so btnSay takes the press-and-hold gesture.
		chat.findViewById(R.id.btnVoice).performClick();
		View say = chat.findViewById(R.id.btnSay);
		// a touch the system cancels ends the recording as a release does; a press too short for any sound, and one
		// with the record folder gone, fail without holding the recorder from the next press
		java.util.function.IntConsumer touch = a -> say.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 0, 0, 0));
		touch.accept(MotionEvent.ACTION_DOWN);
		touch.accept(MotionEvent.ACTION_CANCEL);
		assertFalse(chat.findViewById(R.id.layoutRecord).isShown());
		touch.accept(MotionEvent.ACTION_DOWN);
		// Down and up arrive in the same instant, so less than 500 ms passes. Recorder.stop
		// therefore throws.
		touch.accept(MotionEvent.ACTION_UP);
		java.io.File folder = new java.io.File(App.getInstance().getRecordPath());
		// With the record folder deleted, Recorder.prepare throws on the next press, and the
		// screen shows the 录音失败 toast.
		assertTrue(folder.delete());
		touch.accept(MotionEvent.ACTION_DOWN);
		touch.accept(MotionEvent.ACTION_UP);
		assertEquals("录音失败", ShadowToast.getTextOfLatestToast());
		assertTrue(folder.mkdir());
		// With the folder restored, a press held 1100 ms passes Recorder.stop's 500 ms check. The
		// sent duration is then at least 1000 ms, and the uploaded file matches SOUND byte for
		// byte.
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100); // the screen takes the time itself
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		JsonObject sent = bob.next(2003).getAsJsonObject("content");
		assertTrue(sent.get("duration").getAsLong() >= 1000);
		assertArrayEquals(Recorder.SOUND, download(sent.get("url").getAsString()));
		Run.until(() -> last(rows).getType() == 3 && last(rows).getTurn() == 1);

		chat.findViewById(R.id.btnPlus).performClick();
		chat.findViewById(R.id.btnTakePhoto).performClick();
		// The camera intent names its output file in EXTRA_OUTPUT. The test writes the picture
		// there itself, then returns RESULT_OK with no data intent.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		Files.copy(PICTURE, Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		// Confirming the dialog sends the picture as cmd 2002. Downloading its URL shows the
		// upload holds bytes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(download(bob.next(2002).getAsJsonObject("content").get("url").getAsString()).length > 0);
		Run.until(() -> last(rows).getType() == 2 && last(rows).getTurn() == 1);

		chat.findViewById(R.id.btnChooseImage).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery result carries the picture as a file URI in the data intent.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PICTURE.toAbsolutePath().toFile())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(download(bob.next(2002).getAsJsonObject("content").get("url").getAsString()).length > 0);
	}

	@Test
	public void chatTruthQuestionsAndAFriendRequestForThePrivateOne() throws Exception {
		Run.login(null, null, MenuType.FEED);
		int me = App.getInstance().getRoleId();
		Peer bob = peer("Bob");
		// Bob sends a level-1 truth question (cmd 2006). Its echo holds the question and its
		// options.
		JsonObject asked = bob.say(2006, me, "level", 1).getAsJsonObject("content");
		ChatActivity chat = chatFromMessagePage(bob);
		ListView rows = (ListView) chat.findViewById(R.id.listChat);
		// Tapping option 2 on the question row sends an answer (cmd 2007) whose text equals option
		// 2's content.
		row(rows, rows.getAdapter().getCount() - 1).findViewById(R.id.txtOption_2).performClick();
		assertEquals(option(asked, 2), bob.next(2007).getAsJsonObject("content").get("answer").getAsString());

		chat.findViewById(R.id.btnPlus).performClick();
		chat.findViewById(R.id.btnQa).performClick();
		JsonObject qa = bob.next(2006).getAsJsonObject("content");
		Run.until(() -> last(rows).getType() == 6 && last(rows).getTurn() == 1);
		// A second question sent before Bob answers the first is refused on the app side with a
		// toast.
		chat.findViewById(R.id.btnQa).performClick();
		Run.until(() -> "对方还没有回答你的真心话呢，稍等一下再发吧".equals(ShadowToast.getTextOfLatestToast()));
		// Bob answers with oid 1, which option() maps to index 0 of the options array.
		bob.say(2007, me, "pid", qa.get("pid").getAsInt(), "oid", 1);
		Run.until(() -> last(rows).getType() == 7 && last(rows).getTurn() == 0);
		assertTrue(Run.screen(chat).contains("[" + option(qa, 1) + "]"));

		// The private question needs a friendship. Confirming leads to a dialog saying so, and
		// that dialog's positive button opens the friend request dialog. Idling the main looper
		// lets the request dialog be created before it is read.
		chat.findViewById(R.id.btnQaPrivate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(() -> "好友之间才可以发起私密真心话".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(add).getView().findViewById(R.id.txtMessage)).setText("交个朋友");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Bob receives the request as cmd 2012 and accepts with cmd 2013, response 1. The app
		// shows the acceptance and stores the friendship.
		int request = bob.next(2012).getAsJsonObject("content").get("request_id").getAsInt();
		Run.until(() -> Run.screen(chat).contains("你已向Bob申请加为好友\n请求内容：交个朋友"));
		bob.say(2013, me, "request_id", request, "response", 1);
		Run.until(() -> Run.screen(chat).contains("[Bob同意了你的好友请求]") && Db.getInstance().isExistFriend(me, bob.role));
		// Now that they are friends, the private question goes straight out and carries a pid.
		chat.findViewById(R.id.btnQaPrivate).performClick();
		assertTrue(bob.next(2006).getAsJsonObject("content").has("pid"));
	}

	@Test
	public void chatMenuAgreesRemovesFriendReportsAndBlacklists() throws Exception {
		Run.login(null, null, MenuType.FEED);
		int me = App.getInstance().getRoleId();
		Peer bob = peer("Bob");
		// Bob's friend request arrives first, so the chat's last row shows it with an agree
		// button.
		bob.say(2012, me, "message", "交个朋友吧");
		ChatActivity chat = chatFromMessagePage(bob);
		ListView rows = (ListView) chat.findViewById(R.id.listChat);
		Run.until(() -> Run.screen(chat).contains("[Bob申请加你为好友\n请求内容：交个朋友吧]"));
		row(rows, rows.getAdapter().getCount() - 1).findViewById(R.id.btnAgree).performClick();
		assertEquals(1, bob.next(2013).getAsJsonObject("content").get("response").getAsInt());
		Run.until(() -> Db.getInstance().isExistFriend(me, bob.role) && Run.screen(chat).contains("[你同意了Bob的好友请求]"));

		// menu() opens the title popup and invokes the item with this title. Confirming sends cmd
		// 2014, which reaches Bob with turn 0.
		menu(chat, "解除好友");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(0, bob.next(2014).get("turn").getAsInt());
		Run.until(() -> "好友关系已解除".equals(ShadowToast.getTextOfLatestToast()) && !Db.getInstance().isExistFriend(me, bob.role));

		menu(chat, "举报");
		// Picks report reason index 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Run.until(() -> "举报成功！怦怦会尽快处理。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		menu(chat, "拉黑");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Blacklisting finishes the chat and empties the pair's messages in the Db. Bob uses send
		// rather than say because no echo comes back, only errcode 40302.
		Run.until(() -> chat.isFinishing() && "已将对方拉黑".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Db.getInstance().getChatList(me, bob.role, Integer.MAX_VALUE, 1).isEmpty());
		bob.send(Peer.obj("ch", 20, "cmd", 2001, "fid", bob.role, "tid", me, "content", "在吗"));
		assertEquals("对方已拒收你的消息", bob.next(40302).get("errmsg").getAsString());
	}

	@Test
	public void contactsFromTheFriendListAndTheBlacklist() throws Exception {
		Activity main = Run.login(null, null, MenuType.MY);
		int me = App.getInstance().getRoleId();
		// lily is the app's own role on a second socket, so its frames act for the app's user.
		Peer bob = peer("Bob"), ann = peer("Ann"), lily = elsewhere();
		// Bob asks the app's role for friendship and lily accepts on its behalf. lily also
		// blacklists Ann (cmd 2015), so the friend and blacklist screens have one entry each to
		// load.
		int request = bob.say(2012, me, "message", "hi").getAsJsonObject("content").get("request_id").getAsInt();
		lily.say(2013, bob.role, "request_id", request, "response", 1);
		lily.send(Peer.obj("ch", 20, "cmd", 2015, "role_id", me, "blocker", ann.role));
		lily.next(2015);

		main.findViewById(R.id.friend).performClick();
		Activity friends = Run.next();
		Run.until(() -> Run.screen(friends).contains("[搜索角色] [Bob] [运动] [火星]"));
		assertTrue(Db.getInstance().isExistFriend(me, bob.role));
		((PullToRefreshListView) friends.findViewById(R.id.listFriend)).getRefreshableView().performItemClick(null, 1, 0);
		assertEquals(bob.role, shadowOf(friends).getNextStartedActivity().getIntExtra("talker", 0));
		friends.findViewById(R.id.btnSearch).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.setting).performClick();
		Run.next().findViewById(R.id.blackList).performClick();
		Activity black = Run.next();
		Run.until(() -> Run.screen(black).contains("[Ann] [运动]"));
		// With Server.down set to "/", the removal fails with the 网络不给力 toast and the loading
		// state ends. The finally clears the field even if the wait fails, so the retry below can
		// succeed.
		server.Server.down = "/";
		try {
			((PullToRefreshListView) black.findViewById(R.id.listRole)).getRefreshableView().performItemClick(null, 1, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Run.until(() -> !((BaseActivity) black).isLoading() && "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.Server.down = null;
		}
		((PullToRefreshListView) black.findViewById(R.id.listRole)).getRefreshableView().performItemClick(null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Run.until(() -> "已从黑名单中移除".equals(ShadowToast.getTextOfLatestToast()) && Run.screen(black).contains("[黑名单为空]"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void friendsBlacklistAndNearbyEndTheirLoadingWhenTheServerOrTheNetworkFails() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Gives the nearby screen a last known location, so it can load without a fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Run.login(null, null, MenuType.MY);
		Class<? extends BaseActivity>[] screens = new Class[]{FriendActivity.class, BlackListActivity.class, SearchAroundActivity.class};
		int[] lists = {R.id.listFriend, R.id.listRole, R.id.listRoles};
		// Each screen class goes to FeedTest.failsToLoad together with its list's id.
		for (int i = 0; i < screens.length; i++) FeedTest.failsToLoad(screens[i], new Intent(), lists[i]);
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, refreshing the friend and blacklist screens must end the refresh
		// at once. The loop covers only the first two screens, and the finally restores the saved
		// network info.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			for (int i = 0; i < 2; i++) {
				BaseActivity a = Run.start(screens[i], new Intent());
				PullToRefreshListView l = (PullToRefreshListView) a.findViewById(lists[i]);
				l.setRefreshing();
				((PullToRefreshBase.OnRefreshListener<ListView>) a).onRefresh(l);
				assertFalse(l.isRefreshing());
			}
		} finally {
			shadowOf(cm).setActiveNetworkInfo(net);
		}
	}

	@Test
	public void searchByTempIdAndNearbyLeadToChats() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity main = Run.login(null, null, MenuType.FIND);
		Peer carol = peer("Carol"), dan = peer("Dan");
		int tempId = Run.api("/im/generatetempid?token=" + carol.token).get("temp_id").getAsInt();
		// Dan is placed 0.01 degrees of latitude north of the device, about 1.1 km away, which the
		// nearby list shows as 1km.
		Run.api("/im/setlocation?token=" + dan.token + "&latitude=31.2404&longitude=121.4737&province=&city=&district=");

		main.findViewById(R.id.search).performClick();
		Activity search = Run.next();
		SearchView box = (SearchView) search.findViewById(R.id.searchView);
		// A non-numeric query finds nothing. The temp id from generatetempid finds Carol.
		box.setQuery("abc", false);
		Run.until(() -> Run.screen(search).contains("[没有找到]"));
		box.setQuery(String.valueOf(tempId), false);
		Run.until(() -> Run.screen(search).contains("[Carol] [运动]"));
		((ListView) search.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		ChatActivity chat = (ChatActivity) Run.next();
		assertEquals(carol.role, chat.getTalker());
		// A chat with a non-friend opens with two tips, and no row shows a 1970 date. Three
		// seconds of main-looper time later, the 严禁 tip is gone.
		assertTrue(Run.screen(chat).contains("[严禁黄色及骚扰信息，7x24小时受理举报，一经核实永久封禁。] [非好友，24小时没有再联系的，系统会自动销毁记录。]"));
		assertFalse(Run.screen(chat), Run.screen(chat).contains("1970"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(Run.screen(chat).contains("严禁"));

		main.findViewById(R.id.nearby).performClick();
		Activity near = Run.next();
		Run.until(() -> Run.screen(near).contains("[Dan] [运动] [火星] [1km]"));
		ListView rows = ((PullToRefreshListView) near.findViewById(R.id.listRoles)).getRefreshableView();
		// at() finds a row by its role_id. Tapping the app's own role only shows a toast, while
		// tapping Dan starts a chat with him.
		rows.performItemClick(null, at(rows, "role_id", App.getInstance().getRoleId()), 0);
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());
		rows.performItemClick(null, at(rows, "role_id", dan.role), 0);
		assertEquals(dan.role, shadowOf(near).getNextStartedActivity().getIntExtra("talker", 0));
	}

	@Test
	public void pushesAreStoredBadgedAndNotifiedInTheBackground() throws Exception {
		Activity main = Run.login(null, null, MenuType.MESSAGE);
		int me = App.getInstance().getRoleId();
		Peer bob = peer("Bob"), lily = elsewhere();
		JsonObject frame = bob.say(2001, me, "content", "晚上吃什么");
		frame.addProperty("turn", 0); // as its receiver gets it
		// push() hands the frame to the app as a broadcast. The app stores it, sets the tab badge
		// to the Db's unread count and posts notification 1.
		push(frame);
		Run.until(() -> Run.screen(main).matches(".*\\[Bob\\] \\[运动\\] \\[火星\\] \\[晚上吃什么\\] \\[[0-9:]+\\] \\[1\\].*"));
		Run.until(() -> badge(main).equals(String.valueOf(Db.getInstance().getMessageUnreadCount(App.getInstance().getUid()))));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Bob：晚上吃什么", shadowOf(nm).getNotification(1).tickerText.toString());

		// The app's role, through lily, asks Bob for friendship, and Bob's acceptance is then
		// pushed. The app stores the friend, updates notification 1, and Bob's row shows the
		// acceptance with a count of 2.
		int request = lily.say(2012, bob.role, "message", "hi").getAsJsonObject("content").get("request_id").getAsInt();
		frame = bob.say(2013, me, "request_id", request, "response", 1);
		frame.addProperty("turn", 0);
		push(frame);
		Run.until(() -> Db.getInstance().isExistFriend(me, bob.role));
		assertEquals("Bob同意了你的好友请求", shadowOf(nm).getNotification(1).tickerText.toString());
		Run.until(() -> Run.screen(main).matches(".*\\[Bob\\] \\[运动\\] \\[火星\\] \\[对方同意了你的好友请求\\] \\[[0-9:]+\\] \\[2\\].*"));

		// a group push with the id of a stored one-to-one message, from a member the app has no role of
		int id = frame.get("id").getAsInt();
		// ctime 1 and group_id 1 are fixed. The ticker names the unknown sender 某人, and the group
		// message is stored even though its id equals the stored one-to-one message's id.
		push(Peer.obj("ch", 30, "cmd", 3001, "id", id, "group_id", 1, "role_id", user("Tom").get("role_id").getAsInt(),
				"content", "开会了", "ctime", 1));
		Run.until(() -> "某人：开会了".equals(shadowOf(nm).getNotification(1).tickerText.toString()));
		assertTrue(Db.getInstance().isExistGroupMessage(id));
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void serverKeepsWhatItCannotDeliverAndRefusesWhatABlacklistBlocks() throws Exception {
		Peer amy = peer("Amy"), ben = peer("Ben");
		// A delivered text is echoed to the sender with turn 1 and reaches the receiver with the
		// same id and turn 0. Nothing is then left for getnewmessage.
		JsonObject sent = amy.say(2001, ben.role, "content", "hi"), got = ben.next(2001);
		assertEquals(sent.get("id"), got.get("id"));
		assertEquals(1, sent.get("turn").getAsInt());
		assertEquals(0, got.get("turn").getAsInt());
		assertEquals(0, Run.api("/im/getnewmessage?token=" + ben.token).get("count").getAsInt());

		// Cid is registered but never connected, so both frames to Cid are kept. getnewmessage
		// returns them once, the question first, and a second call returns none.
		JsonObject cid = user("Cid");
		amy.say(2006, cid.get("role_id").getAsInt(), "level", 1);
		amy.say(2001, cid.get("role_id").getAsInt(), "content", "在吗");
		JsonObject kept = Run.api("/im/getnewmessage?token=" + cid.get("token").getAsString());
		assertEquals(2, kept.get("count").getAsInt());
		JsonObject qa = kept.getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals("6 " + cid.get("role_id") + " " + amy.role + " 0",
				qa.get("type") + " " + qa.get("role_id") + " " + qa.get("talker") + " " + qa.get("turn"));
		assertTrue(qa.getAsJsonObject("content").getAsJsonObject("qa").has("content"));
		assertEquals(0, Run.api("/im/getnewmessage?token=" + cid.get("token").getAsString()).get("count").getAsInt());

		// After Ben blacklists Amy, her text gets errcode 40302. After removeblacklist it is
		// delivered again, and a frame with Ben's fid sent from Amy's socket gets 40300.
		ben.send(Peer.obj("ch", 20, "cmd", 2015, "role_id", ben.role, "blocker", amy.role));
		ben.next(2015);
		amy.send(Peer.obj("ch", 20, "cmd", 2001, "fid", amy.role, "tid", ben.role, "content", "还在吗"));
		amy.next(40302);
		assertTrue(Run.api("/im/removeblacklist?token=" + ben.token + "&role_id=" + ben.role + "&blocker=" + amy.role).has("success"));
		amy.say(2001, ben.role, "content", "我回来了");
		assertEquals("我回来了", ben.next(2001).get("content").getAsString());
		assertEquals(0, Run.api("/im/getnewmessage?token=" + ben.token).get("count").getAsInt());
		amy.send(Peer.obj("ch", 20, "cmd", 2001, "fid", ben.role, "tid", amy.role, "content", "冒名"));
		amy.next(40300);
	}

	@Test
	public void serverFriendRequestsAndTruthQuestionsFollowTheirTurns() throws Exception {
		Peer amy = peer("Amy"), ben = peer("Ben");
		int request = amy.say(2012, ben.role, "message", "hi").getAsJsonObject("content").get("request_id").getAsInt();
		// Amy answering her own request gets 40400. After Ben declines with -1, his later
		// acceptance gets 40409 and no friendship exists.
		amy.send(Peer.obj("ch", 20, "cmd", 2013, "fid", amy.role, "tid", ben.role, "request_id", request, "response", 1));
		amy.next(40400);
		ben.say(2013, amy.role, "request_id", request, "response", -1);
		ben.send(Peer.obj("ch", 20, "cmd", 2013, "fid", ben.role, "tid", amy.role, "request_id", request, "response", 1));
		ben.next(40409);
		assertTrue(Run.api("/im/getfriend?token=" + amy.token + "&role_id=" + amy.role + "&friend=" + ben.role).has("error"));
		// A level-2 question between non-friends gets 40216.
		amy.send(Peer.obj("ch", 20, "cmd", 2006, "fid", amy.role, "tid", ben.role, "level", 2));
		amy.next(40216);

		int pid = amy.say(2006, ben.role, "level", 1).getAsJsonObject("content").get("pid").getAsInt();
		// Amy's own 2007 on her question is echoed. Yet her next question gets 40217 until Ben
		// answers, after which she can ask again.
		amy.say(2007, ben.role, "pid", pid, "oid", 1);
		amy.send(Peer.obj("ch", 20, "cmd", 2006, "fid", amy.role, "tid", ben.role, "level", 1));
		amy.next(40217);
		assertTrue(ben.say(2007, amy.role, "pid", pid, "oid", 2).getAsJsonObject("content").has("answer"));
		amy.say(2006, ben.role, "level", 1);

		// A second request that Ben accepts makes them friends, and getfriend and cmd 1004 return
		// the same friend id. cmd 2014 then ends the friendship for both sides, echoed with turn 1
		// to Amy and turn 0 to Ben.
		request = amy.say(2012, ben.role, "message", "再试试").getAsJsonObject("content").get("request_id").getAsInt();
		ben.say(2013, amy.role, "request_id", request, "response", 1);
		JsonObject friend = Run.api("/im/getfriend?token=" + amy.token + "&role_id=" + amy.role + "&friend=" + ben.role);
		assertEquals(ben.role, friend.get("role_id").getAsInt());
		assertEquals("Ben", friend.get("nickname").getAsString());
		amy.send(Peer.obj("ch", 10, "cmd", 1004, "role_id", amy.role, "friend", ben.role));
		assertEquals(friend.get("id"), amy.next(1004).getAsJsonObject("friend").get("id"));
		amy.send(Peer.obj("ch", 20, "cmd", 2014, "fid", amy.role, "tid", ben.role));
		assertEquals(1, amy.next(2014).get("turn").getAsInt());
		assertEquals(0, ben.next(2014).get("turn").getAsInt());
		assertTrue(Run.api("/im/getfriend?token=" + ben.token + "&role_id=" + ben.role + "&friend=" + amy.role).has("error"));
	}

	@Test
	public void openChatStoresAFrameOnceNotifiesOthersAndTellsRefusalsAndBadSessions() throws Exception {
		Run.login(null, null, MenuType.FEED);
		int me = App.getInstance().getRoleId();
		Peer bob = peer("Bob"), ann = peer("Ann");
		bob.say(2001, me, "content", "hi");
		ChatActivity chat = chatFromMessagePage(bob);
		ListView rows = (ListView) chat.findViewById(R.id.listChat);
		// Bob's frame is echoed to him and also reaches the open chat.
		JsonObject again = bob.say(2001, me, "content", "重复");
		Run.until(() -> "重复".equals(last(rows).getContent()));
		int shown = rows.getAdapter().getCount();
		// Re-executing the same frame with turn 0 through the chat's IM handler adds no row and no
		// Db entry. The Db still holds 2 messages with Bob.
		again.addProperty("turn", 0);
		chat.getIM().execute(again.toString());
		// Ann's conversation is not on screen, so notification 1 carries the generic 收到新的消息
		// ticker.
		ann.say(2001, me, "content", "我是Ann");
		Run.until(() -> Db.getInstance().getLastMessage(me, ann.role) != null);
		assertEquals(shown, rows.getAdapter().getCount());
		assertEquals(2, Db.getInstance().getChatList(me, bob.role, Integer.MAX_VALUE, 9).size());
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("收到新的消息", shadowOf(nm).getNotification(1).tickerText.toString());

		// Bob blacklists the app's role, so the app's send ends in the refusal toast.
		bob.send(Peer.obj("ch", 20, "cmd", 2015, "role_id", bob.role, "blocker", me));
		bob.next(2015);
		((EditText) chat.findViewById(R.id.layoutText).findViewById(R.id.txtContent)).setText("在吗");
		chat.findViewById(R.id.btnSend).performClick();
		Run.until(() -> "对方已拒收你的消息".equals(ShadowToast.getTextOfLatestToast()));
		// A bare cmd 1001 frame with no token leaves the app's uid at 0.
		chat.getIM().execute("{\"ch\":10,\"cmd\":1001}");
		assertEquals(0, App.getInstance().getUid());
	}

	@Test
	public void dbStoresPulledMessagesOnceAndCountsUnreadPerConversation() throws Exception {
		Db db = Db.getInstance();
		// uid 7 ties role 1 to the user, so getMessageUnreadCount(7) counts role 1's messages.
		db.addRole(new JSONObject("{\"role_id\":1,\"uid\":7,\"nickname\":\"me\",\"tag\":\"\",\"sex\":2,\"country\":\"\","
				+ "\"province\":\"\",\"city\":\"\",\"headimgurl\":\"\"}"));
		String row = "{\"id\":%d,\"type\":1,\"role_id\":1,\"talker\":%d,\"turn\":%d,\"content\":\"x\",\"ctime\":10}";
		// Five rows: id 1 twice, id 2 with no type, id 3 received from talker 3, and id 4 sent to
		// talker 3. Three are stored, and 2 are unread (ids 1 and 3); if id 2 had been stored, the
		// count would be 3.
		JSONArray list = new JSONArray("[" + String.format(row, 1, 2, 0) + "," + String.format(row, 1, 2, 0) + ","
				+ "{\"id\":2,\"role_id\":1,\"talker\":2,\"turn\":0,\"content\":\"x\",\"ctime\":10}," + String.format(row, 3, 3, 0)
				+ "," + String.format(row, 4, 3, 1) + "]");
		assertEquals(3, db.addMessages(list));
		assertEquals(2, db.getMessageUnreadCount(7));
		// Marking role 1's conversation with talker 2 as read leaves talker 3 with one unread
		// message, id 3.
		db.updateMessageRead(1, 2);
		assertEquals(0, db.getMessageUnreadCount(1, 2));
		assertEquals(1, db.getMessageUnreadCount(1, 3));
		// After this friend row, at time 100 only one message counts as expired. Deleting removes
		// talker 2's message (ctime 10), while talker 3's newest message, id 4, remains.
		db.addFriend(9, 1, 3, 0, 0);
		assertEquals(1, db.getExpiredMessageCount(7, 100));
		db.deleteExpiredMessages(7, 100);
		assertNull(db.getLastMessage(1, 2));
		assertEquals(4, db.getLastMessage(1, 3).getId());
	}

	// ---- helpers ----

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The app started again by its user (the login is kept). */
	private static Activity restart() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		// Drains intents left by earlier steps, so Run.next() returns what this launch starts. Two
		// seconds of main-looper time let the launcher move on.
		Run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return Run.next();
	}

	/** The app started again; the message page's conversation with the peer tapped: the chat, connected. */
	private static ChatActivity chatFromMessagePage(Peer peer) {
		Activity main = restart();
		main.findViewById(R.id.mMessage).performClick();
		ListView list = (ListView) main.findViewById(R.id.listMessage);
		// Waits until the peer's conversation is in the adapter, then taps that position.
		Run.until(() -> at(list, "talker", peer.role) >= 0);
		list.performItemClick(null, at(list, "talker", peer.role), 0);
		// Counts the IMController logs before the chat opens, so only newer ones are searched
		// below.
		int checked = ShadowLog.getLogsForTag("IMController").size();
		ChatActivity chat = (ChatActivity) Run.next();
		// frames reach the chat once the server has checked the socket's token, not when it connects
		Run.until(() -> ShadowLog.getLogsForTag("IMController").stream().skip(checked).anyMatch(l -> l.msg.startsWith("Socket 身份校验通过")));
		return chat;
	}

	/** Position of the list's row whose JSON has the value at the key, -1 when none. */
	private static int at(ListView list, String key, int value) {
		// Only JSONObject rows are checked. optInt gives 0 for a missing key, so a lookup for 0
		// also matches rows without the key.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof JSONObject && ((JSONObject) row).optInt(key) == value) return i;
		}
		return -1;
	}

	private static String content(ListView rows, int i) {
		return ((Message) rows.getAdapter().getItem(i)).getContent();
	}

	/** The nicknames (or group names) of the first n rows of the message list. */
	private static String names(ListView list, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			JSONObject row = (JSONObject) list.getAdapter().getItem(i);
			// Rows with group_id take their name from the Db's group; other rows use their own
			// nickname.
			sb.append(i > 0 ? " " : "").append(row.has("group_id")
					? Db.getInstance().getGroupById(row.optInt("group_id")).getName() : row.optString("nickname"));
		}
		return sb.toString();
	}

	/** The message tab's number badge, "" when hidden. */
	private static String badge(Activity main) {
		View layout = main.findViewById(R.id.mMessage).findViewById(R.id.layoutBadge);
		// isShown is false when the layout or any ancestor is hidden, so a hidden tab also reads
		// as "".
		return layout.isShown() ? ((TextView) layout.findViewById(R.id.txtBadge)).getText().toString() : "";
	}

	/** A user of the stand-in outside the app (not connected): uid, token, role_id. */
	private static JsonObject user(String nickname) {
		// Every user is registered with the same sex and tag, so each user row on screen shows the
		// same tag. The reply carries uid, token and role_id.
		return Run.api("/im/quickregister?sex=1&tag=%E8%BF%90%E5%8A%A8&nickname=" + nickname
				+ "&country=&province=&city=&headimgurl=&device_type=2");
	}

	private Peer peer(String nickname) throws Exception {
		// Registers the user, connects and authenticates its socket, and keeps it for tearDown.
		Peer p = new Peer(user(nickname));
		peers.add(p);
		return p;
	}

	/** The view of the chat's row (shown). */
	private static View row(ListView rows, int i) {
		// Maps an adapter position to a child index. It is only valid while the row is on screen;
		// otherwise the result is null or another row.
		return rows.getChildAt(i - rows.getFirstVisiblePosition());
	}

	private static String option(JsonObject qa, int oid) {
		// oid is 1-based, so oid 2 reads options[1].
		return qa.getAsJsonArray("options").get(oid - 1).getAsJsonObject().get("content").getAsString();
	}

	/** Picks the item of the chat's title menu. */
	private static void menu(Activity chat, String title) {
		chat.findViewById(R.id.layoutAction).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++) {
			// contentEquals compares against the CharSequence title. The first match is invoked
			// and the method returns; if nothing matches, the test fails.
			if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	/** The app's user on another device: a plain client with its token. */
	private Peer elsewhere() throws Exception {
		// Uses the app's own role and token, so this socket acts as the app's user.
		JsonObject me = Peer.obj("role_id", App.getInstance().getRoleId(), "token", App.getInstance().getToken());
		Peer p = new Peer(me);
		peers.add(p);
		return p;
	}

	/** A Getui transparent message (action 10001) with the frame as payload, to the app's receiver. */
	private static void push(JsonObject frame) {
		// The extras carry action 10001, the frame's UTF-8 bytes as payload, and fixed task and
		// message ids.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.igexin.sdk.action.pp0000000000000000000000")
				.putExtra("action", 10001).putExtra("payload", frame.toString().getBytes(StandardCharsets.UTF_8))
				.putExtra("taskid", "t1").putExtra("messageid", "m1"));
	}

	/**
	 * The path is relative to the working directory of the test run.
	 */
	private static final Path PICTURE = Paths.get("src/main/res/drawable/headimg_default.png");

	/**
	 * The recorder is a device: what it records is the sound file a run hands it (a tenth of a second, silent). As a
	 * device's, prepare() fails without the output's folder, and stop() when not recording or before any sound came.
	 */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		/**
		 * stop() writes these bytes as is, and tests compare downloads against them.
		 */
		static final byte[] SOUND = new byte[844];
		/**
		 * Time of start() in milliseconds, read by stop() for its 500 ms check.
		 */
		private long started;

		static {
			// Runs once when the class loads and fills the start of SOUND in little-endian order.
			// The remaining bytes stay zero.
			ByteBuffer.wrap(SOUND).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes())
					.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
					.putShort((short) 8).put("data".getBytes()).putInt(800);
		}

		@Implementation
		@Override
		protected void prepare() {
			// Throws when the output file's folder is missing, as it is after the voice test
			// deletes the record folder.
			if (!Paths.get(getOutputPath()).getParent().toFile().isDirectory()) throw new IllegalStateException("prepare failed");
			super.prepare();
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
			started = System.currentTimeMillis();
		}

		@Implementation
		@Override
		protected void stop() {
			// A stop while not recording throws at once. Otherwise super.stop runs first, so a
			// stop under 500 ms leaves the recorder stopped, throws, and writes no file.
			if (getState() != STATE_RECORDING) throw new IllegalStateException();
			super.stop();
			if (System.currentTimeMillis() - started < 500) throw new RuntimeException("stop failed.");
			try {
				// Only a stop after at least 500 ms writes SOUND to the output path.
				Files.write(Paths.get(getOutputPath()), SOUND);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A file posted to the stand-in's upload, its URL. */
	private static String upload(byte[] data) throws Exception {
		// The pp.api property gives the API base. The body is the raw bytes, and the reply is a
		// JSON array whose first element holds the url.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("pp.api") + "/upload.jsp").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(data);
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonArray().get(0).getAsJsonObject().get("url").getAsString();
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static Message last(ListView rows) {
		// The adapter's last item, which is the newest row.
		return (Message) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
	}

	/** A second user: registered through HTTP, on the IM line through a plain socket, frames as lines. */
	static class Peer {
		final int role;
		final String token;
		final Socket socket;
		private final OutputStream out;
		/**
		 * Filled by the reader thread and read and emptied by next(). Both sides lock on the list
		 * itself.
		 */
		private final List<JsonObject> frames = new ArrayList<>();

		Peer(JsonObject user) throws Exception {
			role = user.get("role_id").getAsInt();
			token = user.get("token").getAsString();
			// The pp.im property gives the host, and the port is 9001.
			socket = new Socket(System.getProperty("pp.im"), 9001);
			out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// A daemon reader thread parses each line as one JSON frame. Any exception, including
			// a socket close, ends it, and a daemon thread does not keep the JVM alive.
			Thread t = new Thread(() -> {
				try {
					for (String l; (l = in.readLine()) != null; ) {
						synchronized (frames) {
							frames.add(JsonParser.parseString(l).getAsJsonObject());
						}
					}
				} catch (Exception e) {
					// closed
				}
			});
			t.setDaemon(true);
			t.start();
			// Authenticates with cmd 1001 and waits for the reply, so the peer is usable as soon
			// as the constructor returns.
			send(obj("ch", 10, "cmd", 1001, "token", token));
			next(1001);
		}

		static JsonObject obj(Object... kv) {
			// Takes keys and values in turn, as server.Server.obj does.
			return server.Server.obj(kv);
		}

		void send(JsonObject frame) throws Exception {
			// Sends one frame per newline-terminated line.
			out.write((frame + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** Sends a chat frame to the role; its echo. */
		JsonObject say(int cmd, int tid, Object... kv) throws Exception {
			// The routing keys are added after the caller's pairs, so they win. For example,
			// say(2001, me, "content", "hi") sends content, ch 20, cmd 2001, fid as this peer and
			// tid as me. It then waits for the turn-1 echo, so the peer's own frames are never
			// taken as received ones.
			JsonObject f = obj(kv);
			f.addProperty("ch", 20);
			f.addProperty("cmd", cmd);
			f.addProperty("fid", role);
			f.addProperty("tid", tid);
			send(f);
			return next(cmd, 1);
		}

		/** The first frame not taken yet with the cmd (or errcode) given, waited for. */
		JsonObject next(int cmd) {
			return next(cmd, -1);
		}

		/** The same, with the turn given (1: the echo of what this peer sent), or any with -1. */
		JsonObject next(int cmd, int turn) {
			// A one-element array lets the lambda hand back the frame it found.
			JsonObject[] got = new JsonObject[1];
			Run.until(() -> {
				synchronized (frames) {
					for (JsonObject f : frames) {
						// When a turn is given, frames without a turn or with another turn are
						// skipped.
						if (turn != -1 && (!f.has("turn") || f.get("turn").getAsInt() != turn)) continue;
						// cmd and errcode are matched by the same number, so next(40302) finds an
						// error frame.
						if (f.has("cmd") && f.get("cmd").getAsInt() == cmd || f.has("errcode") && f.get("errcode").getAsInt() == cmd) {
							got[0] = f;
							// The loop returns right after the removal, so iteration does not
							// continue over the changed list.
							frames.remove(f);
							return true;
						}
					}
					return false;
				}
			});
			// got[0] is set before the condition returns true.
			return got[0];
		}
	}
}
