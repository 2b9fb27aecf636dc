/*
 * Exercises the group features through Robolectric against the server that Run.server starts: the
 * Find page rows, hot and my groups, creating a group in three steps with a picked and cropped
 * icon, what a founder and a member may do, join requests, a full group, group chat and the local
 * Db's group tables. Other users are made through the API with user, group, ask and answer, and
 * Line plays an outside IM client on a raw socket. Screens are walked with Run.next and waited on
 * with Run.until; results between activities are handed over by hand with receiveResult. Each test
 * starts the server, and tearDown disconnects the app's socket before ending the process.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.CreateGroupActivity3;
import com.calrarix.pp.activity.GameActivity;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.activity.GroupJoinRequestActivity;
import com.calrarix.pp.activity.GroupMemberActivity;
import com.calrarix.pp.activity.HotGroupActivity;
import com.calrarix.pp.activity.LoginActivity;
import com.calrarix.pp.activity.MyGroupActivity;
import com.calrarix.pp.activity.SearchActivity;
import com.calrarix.pp.activity.SearchAroundActivity;
import com.calrarix.pp.adapter.MyGroupAdapter;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.client.SocketManager;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.util.Base64;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs: the Find page, hot and my groups, creating a group, the group profile and group chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	@Before
	public void setUp() {
		Run.server();
	}

	@After
	public void tearDown() {
		SocketManager.disconnect();
		Run.endProcess();
	}

	@Test
	public void findPageOpensItsRowsAndClearsTheGameBadgeOnGames() {
		Activity main = Run.login(null, null, MenuType.FIND);
		// The badge sits inside the game row of the Find page.
		View badge = main.findViewById(R.id.game).findViewById(R.id.imgBadge);
		// The badge shows once a new game is known after login.
		Run.until(badge::isShown);
		int[] rows = {R.id.search, R.id.nearby, R.id.hotgroup, R.id.game};
		Class<?>[] screens = {SearchActivity.class, SearchAroundActivity.class, HotGroupActivity.class, GameActivity.class};
		// getNextStartedActivity removes the intent it returns, so each pass checks the screen its
		// own row started.
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());
		}
		// Opening the game list clears the badge.
		Run.until(() -> !badge.isShown());
		// Asks for new games again so a later badge update can be checked.
		App.getInstance().getCtrl().refreshNewGame();
		// Waits for the third broadcast with a badgeGame extra, so the refresh has been answered
		// before the badge is checked to stay hidden.
		Run.until(() -> shadowOf(App.getInstance()).getBroadcastIntents().stream().filter(b -> b.hasExtra("badgeGame")).count() == 3);
		assertFalse(badge.isShown());
	}

	@Test
	public void createGroupInThreeStepsLeadsIntoIt() throws Exception {
		Activity main = Run.login(null, null, MenuType.MESSAGE);
		// The message page's fragment has tag "1"; its action menu's first item starts group
		// creation.
		main.getFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.layoutAction).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		Activity step1 = Run.next();
		step1.findViewById(R.id.layoutAction).performClick();
		// Peeked rather than taken, so Run.next can still start the screen from the same intent.
		Intent to2 = shadowOf(step1).peekNextStartedActivityForResult().intent;
		Activity step2 = Run.next();
		// With no name the next step does not start and the name field takes focus.
		step2.findViewById(R.id.layoutAction).performClick();
		assertNull(shadowOf(App.getInstance()).peekNextStartedActivity());
		assertTrue(step2.findViewById(R.id.txtName).hasFocus());
		((EditText) step2.findViewById(R.id.txtName)).setText("读书会");
		step2.findViewById(R.id.layoutAction).performClick();
		Intent to3 = shadowOf(step2).peekNextStartedActivityForResult().intent;
		Activity step3 = Run.next();
		step3.findViewById(R.id.layoutAction).performClick();
		// Without an icon the last step refuses to finish.
		assertEquals("需要为群设置一个头像", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// from is the picker item's position: 1 for the gallery, then 0 for the camera.
		for (int from = 1; from >= 0; from--) { // 从相册选择, then 拍照
			String before = icon(step3);
			step3.findViewById(R.id.imgIcon).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(from);
			Intent pick = shadowOf(step3).getNextStartedActivityForResult().intent;
			// A gallery pick returns a file the test chooses; the camera writes where its
			// EXTRA_OUTPUT points.
			File photo = from == 1 ? new File(App.getInstance().getTempPath(), "gallery.png") : picture(pick);
			Files.copy(Paths.get("stubs/server/data/pic/head/1-blue.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The gallery answers with the file's URI, while the camera answers with no data since
			// the photo is already in place.
			shadowOf(step3).receiveResult(pick, Activity.RESULT_OK, from == 1 ? new Intent().setData(Uri.fromFile(photo)) : null);
			Intent crop = shadowOf(step3).getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			// The crop's output file is filled as a crop app would before its result comes back.
			Files.copy(photo.toPath(), picture(crop).toPath());
			shadowOf(step3).receiveResult(crop, Activity.RESULT_OK, null);
			// Captured before each round, so the second round waits for a new upload and not the
			// first one's URL.
			Run.until(() -> icon(step3) != null && !icon(step3).equals(before));
		}
		String uploaded = icon(step3);
		// An uploaded icon is served under the server's /files/ path.
		assertTrue(uploaded, uploaded.startsWith(System.getProperty("pp.api") + "/files/"));
		step3.findViewById(R.id.layoutAction).performClick();
		Run.until(step3::isFinishing);
		// Each step finishes on the next one's result: step3's result finishes step2, and step2's
		// then finishes step1.
		shadowOf(step2).receiveResult(to3, shadowOf(step3).getResultCode(), null);
		assertTrue(step2.isFinishing());
		shadowOf(step1).receiveResult(to2, shadowOf(step2).getResultCode(), null);
		assertTrue(step1.isFinishing());

		Activity done = Run.next();
		assertTrue(Run.screen(done), Run.screen(done).contains("[读书会]"));
		done.findViewById(R.id.btnOK).performClick();
		Activity chat = Run.next();
		assertTrue(chat instanceof GroupChatActivity);
		assertTrue(Run.screen(chat), Run.screen(chat).contains("[读书会]"));
		// The chat must not show a timestamp of zero.
		assertFalse(Run.screen(chat), Run.screen(chat).contains("1970"));
		int id = chat.getIntent().getIntExtra("groupId", 0);
		JsonObject info = Run.api("/im/getgroupinfo?group_id=" + id + "&token=" + App.getInstance().getToken());
		assertEquals(uploaded, info.get("icon").getAsString());
		assertEquals(App.getInstance().getRoleId(), info.get("founder").getAsInt());
		assertEquals(1, info.get("is_member").getAsInt());
		// The founder is recorded as the group's admin in the local Db.
		assertTrue(Db.getInstance().isGroupAdmin(id, App.getInstance().getRoleId()));
	}

	@Test
	public void hotGroupsLeadToApplyingAndMyGroupsToTheirRequests() {
		JsonObject tom = user("Tom");
		int hot = group(tom, "周末爬山");
		Activity main = Run.login(null, null, MenuType.FIND);
		main.findViewById(R.id.hotgroup).performClick();
		Activity list = Run.next();
		assertTrue(list instanceof HotGroupActivity);
		// A new group starts with its founder alone: 1 of 50.
		Run.until(() -> Run.screen(list).contains("[周末爬山] [成员数：1/50]"));
		ListView lv = rows(list, R.id.listGroups);
		lv.performItemClick(null, row(lv, hot), 0);
		Activity group = Run.next();
		Run.until(() -> Run.screen(group).contains("[周末爬山] [群主：] [Tom] [运动] [群成员] [1/50] [申请加入]"));

		group.findViewById(R.id.btnJoin).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("我也爱爬山");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("请等待群主回应"));
		// The founder sees the request with its reason and the app user's nickname.
		JsonArray asked = list("/im/getjoingrouprequest?group_id=" + hot + "&token=" + tom.get("token").getAsString());
		assertEquals("我也爱爬山", asked.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals("Lily", asked.get(0).getAsJsonObject().get("nickname").getAsString());

		int mine = group(me(), "读书会");
		ask(tom, mine, "我爱读书");
		// The My tab holds the row that opens my groups.
		main.findViewById(R.id.mMy).performClick();
		Run.until(() -> main.findViewById(R.id.group) != null);
		main.findViewById(R.id.group).performClick();
		Activity my = Run.next();
		assertTrue(my instanceof MyGroupActivity);
		Run.until(() -> Run.screen(my).contains("[读书会] [成员数：1/50] [1个入群请求]"));
		// A group applied to but not joined is not among my groups.
		assertFalse(Run.screen(my).contains("周末爬山"));
		// The request count is a text row, found by its text.
		click(my, "1个入群请求");
		Intent requests = shadowOf(my).getNextStartedActivityForResult().intent;
		assertEquals(GroupJoinRequestActivity.class.getName(), requests.getComponent().getClassName());
		assertEquals(mine, requests.getIntExtra("groupId", 0));
	}

	@Test
	public void founderAnswersRequestsRemovesAMemberAndDisbands() {
		Activity main = Run.login(null, null, MenuType.MY);
		int mine = group(me(), "读书会");
		JsonObject tom = user("Tom"), ann = user("Ann");
		ask(tom, mine, "我爱读书");
		ask(ann, mine, "加我");
		main.findViewById(R.id.group).performClick();
		Activity my = Run.next();
		ListView groups = rows(my, R.id.listGroups);
		Run.until(() -> Run.screen(my).contains("[读书会]"));
		groups.performItemClick(null, row(groups, mine), 0);
		Activity group = Run.next();
		// Two open requests show for the founder.
		Run.until(() -> Run.screen(group).contains("[群主：] [Lily] [吃货] [群成员] [1/50] [2个新的入群请求] [进入群聊]"));

		group.findViewById(R.id.btnRequest).performClick();
		Intent toRequests = shadowOf(group).peekNextStartedActivityForResult().intent;
		Activity requests = Run.next();
		ListView asked = rows(requests, R.id.listRequest);
		Run.until(() -> Run.screen(requests).contains("[Tom] [我爱读书]") && Run.screen(requests).contains("[Ann] [加我]"));
		// Position 1 is the first request, Tom's, as the dialog's message shows.
		asked.performItemClick(null, 1, 0);
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请求内容：我爱读书", shadowOf(answer).getMessage().toString());
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(() -> "已同意请求".equals(ShadowToast.getTextOfLatestToast()) && !Run.screen(requests).contains("Tom"));
		// With Tom's row gone, position 1 is now Ann's request.
		asked.performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Run.until(() -> "已拒绝请求".equals(ShadowToast.getTextOfLatestToast()));
		// Once the last request is answered a dialog says none are left.
		Run.until(() -> "所有请求均已处理，没有更多的入群请求了。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(requests::isFinishing);
		// Handing back the result makes the profile reload: 2 members and no request count.
		shadowOf(group).receiveResult(toRequests, shadowOf(requests).getResultCode(), null);
		Run.until(() -> Run.screen(group).contains("[2/50]") && !Run.screen(group).contains("入群请求"));

		group.findViewById(R.id.layoutMember).performClick();
		Intent toMembers = shadowOf(group).peekNextStartedActivityForResult().intent;
		Activity members = Run.next();
		ListView ml = rows(members, R.id.listMember);
		Run.until(() -> Run.screen(members).contains("[Lily] [吃货] [火星] [管理员] [Tom] [运动]"));
		// Position 2 is Tom's row after the founder's; the founder's choices add removing a
		// member.
		ml.performItemClick(null, 2, 0);
		ShadowAlertDialog chosen = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[]{"私聊", "移出群"}, chosen.getItems());
		chosen.clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(() -> "已移出群".equals(ShadowToast.getTextOfLatestToast()) && !Run.screen(members).contains("Tom"));
		// Back sets the result that makes the profile reload its count.
		members.findViewById(R.id.btnBack).performClick();
		shadowOf(group).receiveResult(toMembers, shadowOf(members).getResultCode(), null);
		Run.until(() -> Run.screen(group).contains("[1/50]"));

		group.findViewById(R.id.layoutAction).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The founder's menu holds the disband action alone.
		assertEquals(1, menu.getMenu().size());
		assertEquals("解散群", menu.getMenu().getItem(0).getTitle());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(() -> "已解散群！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(group::isFinishing);
		// The profile returns RESULT_OK after disbanding, and the founder has no groups left.
		assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
		assertEquals(0, list("/im/getmygroups?token=" + App.getInstance().getToken()).size());
	}

	@Test
	public void groupChatBringsWhatCameWhileAwayAndTalksWithTheGroup() throws Exception {
		// A random phone number so every run registers a fresh account.
		String phone = "139" + (10000000 + new Random().nextInt(90000000));
		// The password goes to the API Base64-encoded, as the app sends it.
		JsonObject me = Run.api("/im/register?phone=" + phone + "&password=" + Base64.encode("secret"));
		// Gives the new account its role, Lily.
		Run.api("/im/quickregister?token=" + me.get("token").getAsString() + "&sex=2&tag=%E5%90%83%E8%B4%A7&nickname=Lily"
				+ "&country=&province=&city=&headimgurl=&device_type=2");
		int g = group(me, "读书会");
		JsonObject tom = user("Tom");
		// Tom's request is accepted, so he is a member before he talks.
		answer(me, ask(tom, g, "hi"), 1);
		int tomRole = tom.get("role_id").getAsInt();
		Line line = new Line(tom);
		// cmd 3000 with the group id enters Tom's line into the group before he posts.
		line.send(Server.obj("ch", 30, "cmd", 3000, "group_id", g, "role_id", tomRole));
		line.next(3000);
		// 25 messages arrive while the app is not logged in.
		for (int i = 1; i <= 25; i++) line.say(g, tomRole, 3001, "第" + i + "条");

		// Logs in through the login screen with the new phone number and password.
		Activity login = Run.start(LoginActivity.class, new Intent().putExtra("menuType", MenuType.MESSAGE));
		((TextView) login.findViewById(R.id.phone)).setText(phone);
		((TextView) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		Run.until(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
		Activity main = Run.next();
		// The conversation row shows the group, the sender, his tag and the latest message.
		Run.until(() -> Run.screen(main).contains("[读书会] [[Tom]] [运动] [第25条]"));
		// All 25 messages stay unread until the chat opens.
		assertEquals(25, Db.getInstance().getGroupMessageUnreadCount(g));
		// One more arrives while the main screen is showing.
		line.say(g, tomRole, 3001, "还在吗");

		ListView conversations = (ListView) main.findViewById(R.id.listMessage);
		// The conversation row is found by its group_id.
		conversations.performItemClick(null, row(conversations, "group_id", g), 0);
		Intent toChat = shadowOf(main).peekNextStartedActivityForResult().intent;
		GroupChatActivity chat = (GroupChatActivity) Run.next();
		// the newest 20, and the older ones paged in as the list's top shows
		Run.until(() -> "还在吗".equals(last(chat).getContent()) && "第1条".equals(chat.getMessages().get(0).getContent()));
		assertEquals(26, chat.getMessages().size());
		// Opening the chat marks the group's messages read.
		assertEquals(0, Db.getInstance().getGroupMessageUnreadCount(g));

		chat.findViewById(R.id.btnEmoji).performClick();
		Run.until(() -> ((ViewGroup) chat.findViewById(R.id.viewPager)).getChildCount() > 0);
		((GridView) ((ViewGroup) chat.findViewById(R.id.viewPager)).getChildAt(0)).performItemClick(null, 0, 0);
		((EditText) field(chat, "txtContent")).append("你好"); // (rows have a txtContent too)
		chat.findViewById(R.id.btnSend).performClick();
		// Tom's line receives the sent text as a 3001 frame.
		assertEquals("[微笑]你好", line.next(3001).get("content").getAsString());
		// Turn 1 marks the app user's own messages and turn 0 the others'.
		Run.until(() -> "[微笑]你好".equals(last(chat).getContent()) && last(chat).getTurn() == 1);
		line.say(g, tomRole, 3001, "欢迎[大笑]");
		Run.until(() -> "欢迎[大笑]".equals(last(chat).getContent()) && last(chat).getTurn() == 0);
		// a new member's row, bound again to Tom's before the member's role comes: the late role leaves it Tom's
		JsonObject ann = user("Ann");
		answer(me, ask(ann, g, "hi"), 1);
		int annRole = ann.get("role_id").getAsInt();
		Line annLine = new Line(ann);
		annLine.send(Server.obj("ch", 30, "cmd", 3000, "group_id", g, "role_id", annRole));
		annLine.next(3000);
		// The predicate counts matching role fetches and returns false every time, since left[0]++
		// < 0 never holds, so none is cancelled; true means none is pending.
		BooleanSupplier fetched = () -> { // no fetch of a role is on its way
			int[] left = {0};
			App.getInstance().getVq().cancelAll(r -> r.getUrl().contains("/im/getrole?") && left[0]++ < 0);
			return left[0] == 0;
		};
		// Ann's role fetches fail while Server.down is set.
		Server.down = "/"; // the list's own fetches of Ann's role fail
		try {
			annLine.say(g, annRole, 3001, "我是Ann");
			Run.until(() -> "我是Ann".equals(last(chat).getContent()) && fetched.getAsBoolean());
		} finally {
			Server.down = null;
		}
		ListView lv = (ListView) chat.findViewById(R.id.listChat);
		int n = chat.getMessages().size();
		// Binds a view to Ann's newest row, then reuses that view for the row before it, Tom's
		// welcome.
		View row = lv.getAdapter().getView(n - 2, lv.getAdapter().getView(n - 1, null, lv), lv);
		// Waits until no role fetch is pending before the recycled row is checked.
		Run.until(fetched);
		assertNotNull(Db.getInstance().getRole(annRole));
		row.findViewById(R.id.imgHead).performClick();
		// Ann's late role has arrived, yet the recycled row still belongs to Tom.
		assertEquals("Tom", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		annLine.close();

		// Switches to voice input, which shows the hold-to-talk button.
		chat.findViewById(R.id.btnVoice).performClick();
		View say = chat.findViewById(R.id.btnSay);
		// a touch the system cancels ends the recording as a release does
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertFalse(chat.findViewById(R.id.layoutRecord).isShown());
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The recorder writes nothing here, so three bytes stand in the record file the chat reads
		// for the upload.
		Files.write(Paths.get((String) field(chat, "mRecordFile")), new byte[]{1, 2, 3});
		// Holds the button a little over one second, so the reported duration is at least 1000.
		Thread.sleep(1100);
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// A voice goes out as a 3003 frame whose content carries its duration and uploaded URL.
		JsonObject voice = line.next(3003).getAsJsonObject("content");
		assertTrue(voice.get("duration").getAsLong() >= 1000);
		assertTrue(voice.get("url").getAsString().startsWith(System.getProperty("pp.api") + "/files/"));
		// Type 3 marks a voice message.
		Run.until(() -> last(chat).getType() == 3 && last(chat).getTurn() == 1);

		chat.findViewById(R.id.btnChooseImage).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		File photo = new File(App.getInstance().getTempPath(), "gallery.png");
		Files.copy(Paths.get("stubs/server/data/pic/head/1-blue.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The chosen picture is sent only after the dialog is confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A picture goes out as a 3002 frame and shows as type 2.
		assertTrue(line.next(3002).getAsJsonObject("content").get("url").getAsString().contains("/files/"));
		Run.until(() -> last(chat).getType() == 2 && last(chat).getTurn() == 1);

		ListView rows = (ListView) chat.findViewById(R.id.listChat);
		// Row 0 is Tom's oldest message; tapping his head offers actions on him.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgHead).performClick();
		// Item 0 starts a private chat: the group chat finishes and hands its result to the main
		// screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(chat.isFinishing());
		shadowOf(main).receiveResult(toChat, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
		// Lets the main screen's delayed start run before taking the started intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent talk = shadowOf(App.getInstance()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals(tomRole, talk.getIntExtra("talker", 0));
		line.close();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void groupListsEndTheirLoadingOnFailureRecycledRowsKeepTheirGroupAndAGroupMadeIsLeft() throws Exception {
		Run.login(null, null, MenuType.MY);
		// Two of my groups, so a recycled row can be rebound from one to the other.
		int mine = group(me(), "读书会"), other = group(me(), "跑步");
		// Tom's request gives the first group a count to show.
		ask(user("Tom"), mine, "hi");
		Intent in = new Intent().putExtra("groupId", mine);
		Class<? extends BaseActivity>[] screens = new Class[]{HotGroupActivity.class, MyGroupActivity.class, GroupMemberActivity.class, GroupJoinRequestActivity.class};
		int[] lists = {R.id.listGroups, R.id.listGroups, R.id.listMember, R.id.listRequest};
		// Each screen with its list id goes through FeedTest's failing load.
		for (int i = 0; i < screens.length; i++) FeedTest.failsToLoad(screens[i], in, lists[i]);
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the refresh ends at once, spinner stopped, and the real network
		// info is put back after.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			HotGroupActivity hot = Run.start(HotGroupActivity.class, in);
			PullToRefreshListView l = (PullToRefreshListView) hot.findViewById(R.id.listGroups);
			l.setRefreshing();
			hot.onRefresh(l);
			assertFalse(l.isRefreshing());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(net);
		}

		// a row bound to mine then recycled for other before mine's reply: no count of mine's request
		MyGroupAdapter adapter = new MyGroupAdapter(App.getInstance(), R.layout.list_item_my_group,
				List.of(json("{\"id\": " + mine + "}"), json("{\"id\": " + other + "}")));
		// A view bound to the first group and then rebound to the second before the first group's
		// reply.
		View row = adapter.getView(0, null, null);
		adapter.getView(1, row, null);
		View again = adapter.getView(0, null, null);
		// A fresh view for the first group shows its request button, proving the reply has come.
		Run.until(() -> again.findViewById(R.id.btnRequest).getVisibility() == View.VISIBLE);
		// The recycled view now shows the second group, which has no request, so the reply left it
		// hidden.
		assertEquals(View.GONE, row.findViewById(R.id.btnRequest).getVisibility());

		// the group is made but its members fail: the flow ends, so no second group is made
		String token = App.getInstance().getToken();
		int before = list("/im/getmygroups?token=" + token).size();
		Activity step3 = Run.start(CreateGroupActivity3.class, new Intent().putExtra("name", "书友"));
		// Sets the icon field directly so creating the group needs no upload.
		java.lang.reflect.Field icon = CreateGroupActivity3.class.getDeclaredField("icon");
		icon.setAccessible(true);
		icon.set(step3, "x");
		// Clears earlier toasts so the latest one is this flow's.
		ShadowToast.reset();
		step3.findViewById(R.id.layoutAction).performClick();
		while (list("/im/getmygroups?token=" + token).size() == before) Thread.sleep(20);
		Server.down = "/";
		try {
			Run.until(step3::isFinishing);
		} finally {
			Server.down = null;
		}
		// The flow ends with the network toast and no retry, so only one group was made.
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules these jobs rest on ----

	@Test
	public void aMemberGetsNoFounderActionsAndCanExit() {
		JsonObject tom = user("Tom");
		int g = group(tom, "读书会");
		Activity main = Run.login(null, null, MenuType.MY);
		// The app user joins Tom's group; Ann's request stays open.
		answer(tom, ask(me(), g, "hi"), 1);
		ask(user("Ann"), g, "加我");
		main.findViewById(R.id.group).performClick();
		Activity my = Run.next();
		Run.until(() -> Run.screen(my).contains("[读书会] [成员数：2/50]"));
		// A member sees no request count.
		assertFalse(Run.screen(my).contains("入群请求"));
		rows(my, R.id.listGroups).performItemClick(null, row(rows(my, R.id.listGroups), g), 0);
		Activity group = Run.next();
		Run.until(() -> Run.screen(group).contains("[Tom] [运动] [群成员] [2/50] [进入群聊]"));
		assertFalse(Run.screen(group).contains("入群请求"));

		group.findViewById(R.id.layoutMember).performClick();
		Activity members = Run.next();
		Run.until(() -> Run.screen(members).contains("[Tom] [运动] [火星] [管理员] [Lily]"));
		// Rows 1 and 2, Tom and the app user, both offer private chat alone to a member.
		for (int i = 1; i <= 2; i++) {
			rows(members, R.id.listMember).performItemClick(null, i, 0);
			assertArrayEquals(new CharSequence[]{"私聊"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		}
		// The dialog left open is the app user's own row, so the chat is refused.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("不能和自己聊天", ShadowToast.getTextOfLatestToast());

		group.findViewById(R.id.layoutAction).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(1, menu.getMenu().size());
		// A member's menu holds leaving as its one action.
		assertEquals("退出群", menu.getMenu().getItem(0).getTitle());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After leaving, the profile shows one member and the apply button again.
		Run.until(() -> Run.screen(group).contains("[1/50] [申请加入]"));
		assertEquals("已成功退出群。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aFullGroupTakesNoOneMoreButCanStillRefuse() {
		Activity main = Run.login(null, null, MenuType.MY);
		int g = group(me(), "读书会");
		JsonObject many = user("Max");
		// Each pass adds a role under Max's token and has it join, so the founder plus 49 roles
		// fill the group to 50.
		for (int i = 1; i < 50; i++) {
			many.addProperty("role_id", Run.api("/im/addrole?token=" + many.get("token").getAsString()
					+ "&sex=1&tag=x&nickname=Max" + i + "&country=&province=&city=&headimgurl=").get("role_id").getAsInt());
			answer(me(), ask(many, g, "hi"), 1);
		}
		int late = ask(user("Ann"), g, "加我");
		// The server refuses a 51st member.
		assertTrue(answer(me(), late, 1).has("error"));
		main.findViewById(R.id.group).performClick();
		Activity my = Run.next();
		Run.until(() -> Run.screen(my).contains("[读书会] [成员数：50/50] [1个入群请求]"));
		click(my, "1个入群请求");
		Activity requests = Run.next();
		Run.until(() -> Run.screen(requests).contains("[Ann] [加我]"));
		rows(requests, R.id.listRequest).performItemClick(null, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The failed acceptance toasts an error and keeps the request's row.
		Run.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("响应请求失败："));
		assertTrue(Run.screen(requests).contains("[Ann] [加我]"));
		rows(requests, R.id.listRequest).performItemClick(null, 1, 0);
		// Refusing still works on a full group and removes the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Run.until(() -> "已拒绝请求".equals(ShadowToast.getTextOfLatestToast()) && !Run.screen(requests).contains("Ann"));
		// Answering again after the refusal still errors.
		assertTrue(answer(me(), late, 1).has("error"));
	}

	@Test
	public void dbKeepsOneRowPerGroupMemberAndMessageAndPagesTheChat() throws JSONException {
		Db db = Db.getInstance();
		JsonObject me = user("Lily"), tom = user("Tom");
		int myRole = me.get("role_id").getAsInt(), tomRole = tom.get("role_id").getAsInt(), g = group(me, "读书会");
		// The group info is saved twice, before and after Tom joins, and reads back as one group.
		db.saveGroupInfo(json(Run.api("/im/getgroupinfo?group_id=" + g + "&token=" + me.get("token").getAsString())));
		answer(me, ask(tom, g, "hi"), 1);
		db.saveGroupInfo(json(Run.api("/im/getgroupinfo?group_id=" + g + "&token=" + me.get("token").getAsString())));
		assertEquals("读书会", db.getGroupById(g).getName());
		assertEquals(myRole, db.getGroupById(g).getFounder());

		JSONArray members = array("/im/getgroupmembers?group_id=" + g + "&token=" + me.get("token").getAsString());
		// Two new members the first time; the same list again adds none.
		assertEquals(2, db.addGroupMembers(Json.getListJSONObject(members)));
		assertEquals(0, db.addGroupMembers(Json.getListJSONObject(members)));
		assertTrue(db.isGroupAdmin(g, myRole));
		assertFalse(db.isGroupAdmin(g, tomRole));

		for (int i = 1; i <= 3; i++) post(tom, g, "第" + i + "条");
		post(me, g, "好");
		JSONArray news = array("/im/groupchatgetnew?token=" + me.get("token").getAsString());
		// Four new messages, then none for the same array: one row per message.
		assertEquals(4, db.addGroupMessages(news));
		assertEquals(0, db.addGroupMessages(news));
		// After the messages are added, Tom's role reads back with his nickname.
		assertEquals("Tom", db.getRole(tomRole).getNickname());
		// My conversations come back empty until one of my roles, tied to my uid, is in the Db.
		assertTrue(db.getGroupMessageList(me.get("uid").getAsInt(), 1).isEmpty()); // none of my roles known yet
		db.addRole(json(Run.api("/im/getrole?role_id=" + myRole)).put("uid", me.get("uid").getAsInt()));
		assertEquals(g, Json.getInt(db.getGroupMessageList(me.get("uid").getAsInt(), 1).get(0), "group_id"));

		// Newest first, two at a time, below the given id: "好" (mine, turn 1), then the third of
		// Tom's (turn 0).
		List<Message> page = db.getGroupChatList(g, myRole, Integer.MAX_VALUE, 2);
		assertEquals("好", page.get(0).getContent());
		assertEquals(1, page.get(0).getTurn());
		assertEquals(0, page.get(1).getTurn());
		// The next page below the third message holds the second and first, so its second row is
		// the first message.
		assertEquals("第1条", db.getGroupChatList(g, myRole, page.get(1).getId(), 2).get(1).getContent());
		assertEquals(4, db.getGroupMessageUnreadCount(g));
		db.updateGroupMessageRead(g);
		assertEquals(0, db.getGroupMessageUnreadCount(g));
		// A copy stamped one second more than a day old is removed as expired, while the newer
		// message stays.
		db.addGroupMessage(json(news.optJSONObject(0).toString()).put("id", 1).put("ctime", Fn.now() - 86401));
		db.deleteExpiredGroupMessages();
		assertFalse(db.isExistGroupMessage(1));
		assertTrue(db.isExistGroupMessage(page.get(0).getId()));
	}

	// ---- helpers ----

	/** A user of the stand-in outside the app, quick-registered: uid, token, role_id. */
	private static JsonObject user(String nickname) {
		// The tag is URL-encoded; the reply gives uid, token and role_id.
		return Run.api("/im/quickregister?sex=1&tag=%E8%BF%90%E5%8A%A8&nickname=" + nickname
				+ "&country=&province=&city=&headimgurl=&device_type=2");
	}

	/** A group the user founds; its id. */
	private static int group(JsonObject founder, String name) {
		// A group of type 1 with no icon, founded under the user's token.
		return Run.api("/im/creategroup?type=1&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&icon=&token="
				+ founder.get("token").getAsString()).get("id").getAsInt();
	}

	/** The app's user. */
	private static JsonObject me() {
		// Only the token, which is all the helpers read from a founder or user.
		JsonObject o = new JsonObject();
		o.addProperty("token", App.getInstance().getToken());
		return o;
	}

	/** The user asks to join the group with the reason; the request's id. */
	private static int ask(JsonObject user, int group, String reason) {
		// The reason is URL-encoded; the reply's id is the request's.
		return Run.api("/im/requestjoingroup?group_id=" + group + "&content=" + URLEncoder.encode(reason, StandardCharsets.UTF_8)
				+ "&token=" + user.get("token").getAsString()).get("id").getAsInt();
	}

	/** The founder answers the request: 1 accept, -1 refuse. */
	private static JsonObject answer(JsonObject founder, int request, int status) {
		return Run.api("/im/accpectgroupjoinrequest?request_id=" + request + "&status=" + status + "&token=" + founder.get("token").getAsString());
	}

	private static Message last(GroupChatActivity chat) {
		return chat.getMessages().get(chat.getMessages().size() - 1);
	}

	private static Object field(Object o, String name) {
		try {
			// Looks only at fields declared on the object's own class, not inherited ones.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test at once.
			throw new AssertionError(e);
		}
	}

	/** A user outside the app on the IM line: a plain socket, P_TOKEN, then frames as lines. */
	private static class Line {
		private final Socket sock;
		private final BufferedReader in;

		Line(JsonObject user) throws IOException {
			// The host comes from the pp.im system property and the port is 9001.
			sock = new Socket(System.getProperty("pp.im"), 9001);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			// Frame 1001 with the token signs the line in; the constructor waits for its answer.
			send(Server.obj("ch", 10, "cmd", 1001, "token", user.get("token").getAsString()));
			next(1001);
		}

		void send(JsonObject frame) throws IOException {
			// Each frame is one JSON object ended by a newline.
			sock.getOutputStream().write((frame + "\n").getBytes(StandardCharsets.UTF_8));
		}

		/** Sends a group message and takes its echo. */
		void say(int group, int role, int cmd, String text) throws IOException {
			// Channel 30 carries group frames; the sender gets its own frame back, which say
			// takes.
			send(Server.obj("ch", 30, "cmd", cmd, "group_id", group, "role_id", role, "content", text));
			next(cmd);
		}

		/** The next frame with the command (or an error), others skipped; the app's looper runs meanwhile. */
		JsonObject next(int cmd) {
			JsonObject[] got = {null};
			Run.until(() -> {
				try {
					// Reads only lines already waiting, so the loop never blocks and Run.until
					// keeps the app's looper running between tries.
					while (got[0] == null && in.ready()) {
						JsonObject f = JsonParser.parseString(in.readLine()).getAsJsonObject();
						// Frames with another command are dropped, so a later next cannot see
						// them; an errcode frame ends the wait whatever its command.
						if (f.has("errcode") || f.has("cmd") && f.get("cmd").getAsInt() == cmd) got[0] = f;
					}
				} catch (IOException e) {
					throw new AssertionError(e);
				}
				return got[0] != null;
			});
			return got[0];
		}

		void close() throws IOException {
			sock.close();
		}
	}

	/** A group message sent by the user on its own line. */
	private static void post(JsonObject user, int group, String text) {
		try {
			// A new line for every message, signed in and closed again.
			Line line = new Line(user);
			line.say(group, user.get("role_id").getAsInt(), 3001, text);
			line.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static JSONObject json(Object o) {
		try {
			// Goes through the text form, which turns a Gson object into an org.json one.
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static JSONArray array(String path) {
		try {
			// Fetched with list and converted to an org.json array.
			return new JSONArray(list(path).toString());
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** A GET of the stand-in answered with a JSON array. */
	private static JsonArray list(String path) {
		try (java.io.InputStream in = new java.net.URL(System.getProperty("pp.api") + path).openStream()) {
			// The whole body is read and parsed as one array; IO failures become AssertionError.
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the shown view with the text. */
	private static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		// Fails with the text as message when no shown view holds it.
		assertNotNull(text, v);
		v.performClick();
	}

	private static View find(View v, String text) {
		// Hidden views and everything under them are skipped.
		if (!v.isShown()) return null;
		// Depth first; the first view whose text equals the given text exactly wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The file a camera or crop request is to write (its EXTRA_OUTPUT). */
	private static File picture(Intent request) {
		// The camera and the crop both get the file path in EXTRA_OUTPUT.
		return new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** The icon CreateGroupActivity3 got from its upload. */
	private static String icon(Activity step3) {
		// Null until an icon has been uploaded.
		return (String) field(step3, "icon");
	}

	private static ListView rows(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Position of the row whose JSON has the id. */
	private static int row(ListView lv, int id) {
		return row(lv, "id", id);
	}

	private static int row(ListView lv, String key, int value) {
		// Positions count header rows too, matching performItemClick's positions.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Only JSON rows are checked; the first row whose key has the value is taken.
			if (item instanceof JSONObject && ((JSONObject) item).optInt(key) == value) return i;
		}
		// No matching row fails the test with the key and value asked for.
		throw new AssertionError("no row " + key + " " + value);
	}
}
