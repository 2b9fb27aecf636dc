/*
 * Robolectric tests that drive the account screens end to end against the server started in setUp.
 * Screens don't pass results to each other on their own here. Each test peeks the intent a screen
 * started for a result, takes the new activity with Run.next, and hands its result code back with
 * receiveResult. Waits use Run.until on visible effects: screen text, toasts, dialog messages, log
 * lines, Db rows or App state. Server.down makes one named path fail while it is set.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.activity.BindPhoneActivity;
import com.calrarix.pp.activity.FriendActivity;
import com.calrarix.pp.activity.LoginActivity;
import com.calrarix.pp.activity.MainActivity;
import com.calrarix.pp.activity.MyFeedActivity;
import com.calrarix.pp.activity.MyGroupActivity;
import com.calrarix.pp.activity.RoleActivity;
import com.calrarix.pp.activity.RoleEditActivity;
import com.calrarix.pp.activity.SearchActivity;
import com.calrarix.pp.activity.SettingActivity;
import com.calrarix.pp.activity.TempIdActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.controller.MainController;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.service.HeartbeatService;
import com.calrarix.pp.util.Base64;
import com.calrarix.pp.util.Fn;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: the My page, roles, phone, password, settings, temp id and the background account work. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		Run.server();
	}

	/**
	 * JUnit runs this after each test even when the test fails, so Run.endProcess always follows
	 * Run.server.
	 */
	@After
	public void tearDown() {
		Run.endProcess();
	}

	@Test
	public void myPageShowsRoleAndBalanceAndOpensItsRows() {
		Activity main = Run.login(null, null, 5);
		// Waited for rather than asserted, since the balance line is only expected after the
		// page's data arrives.
		Run.until(() -> Run.screen(main).contains("[余额：￥0.0 元]"));
		assertTrue(Run.screen(main), Run.screen(main).contains("[Lily] [吃货]"));

		// Row ids and expected screen classes are paired by index, so the two arrays must keep the
		// same length and order; each opened screen must be the expected class and still running.
		int[] rows = {R.id.feed, R.id.friend, R.id.group, R.id.tempid, R.id.bindphone, R.id.setting};
		Class<?>[] screens = {MyFeedActivity.class, FriendActivity.class, MyGroupActivity.class, TempIdActivity.class,
				BindPhoneActivity.class, SettingActivity.class};
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Activity row = Run.next();
			assertEquals(screens[i], row.getClass());
			assertFalse(row.isFinishing());
		}

		// a check-in adds credit meanwhile; tapping the My tab again sends REFRESH_MY and the page shows the new balance
		int fen = Run.api("/im/addcheckinfeed?token=" + App.getInstance().getToken()).get("credit").getAsInt();
		main.findViewById(R.id.mMy).performClick();
		// credit is in fen and fen / 100.0 gives the yuan text, e.g. 50 fen shows as ￥0.5 and 120
		// as ￥1.2, as Java prints doubles.
		Run.until(() -> Run.screen(main).contains("[余额：￥" + fen / 100.0 + " 元]"));
	}

	@Test
	public void rolesAreCreatedChosenEditedAndDeleted() throws Exception {
		Activity main = Run.login(null, null, 5);
		int lily = App.getInstance().getRoleId();
		main.findViewById(R.id.roleInfo).performClick();
		// Peeked, not consumed, so the same intent can be handed back later with receiveResult;
		// main only learns the chosen role that way.
		Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity roles = Run.next();
		// rows counts adapter rows minus the list's headers and footers, so 1 means Lily alone.
		Run.until(() -> rows(roles) == 1);
		assertTrue(Run.screen(roles).contains("[Lily] [吃货]"));

		// its action creates one: random name and head filled in, a tag of the chosen sex, the head from the camera
		roles.findViewById(R.id.layoutAction).performClick();
		Intent create = shadowOf(roles).peekNextStartedActivityForResult().intent;
		RoleEditActivity edit = (RoleEditActivity) Run.next();
		EditText nickname = edit.findViewById(R.id.txtNickname);
		// the head's reply may hide the loading before the name's arrives
		Run.until(() -> !edit.isLoading() && nickname.length() > 0);
		String name = nickname.getText().toString();
		assertFalse(name.isEmpty());
		edit.findViewById(R.id.txtSex).performClick();
		// Index 1 is 男, matching Sex's names array, where the index equals the value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 男
		edit.findViewById(R.id.imgTag).performClick();
		Run.until(() -> "角色标签".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		List<CharSequence> tags = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// The tags offered depend on the chosen sex: for male, 暖男 is listed and 吃货 is not.
		assertTrue(tags.contains("暖男") && !tags.contains("吃货"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tags.indexOf("暖男"));
		// Camera path; head answers both the capture and the crop.
		head(edit, 0);
		edit.findViewById(R.id.layoutAction).performClick();
		Run.until(edit::isFinishing);
		// Results travel back one level at a time: the editor's result code goes to the role list,
		// which then finishes, and the list's result code goes to main, which switches to the new
		// role.
		shadowOf(roles).receiveResult(create, shadowOf(edit).getResultCode(), null);
		assertTrue(roles.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(roles).getResultCode(), null);
		int added = App.getInstance().getRoleId();
		assertNotEquals(lily, added);
		assertTrue(Run.screen(main).contains("[" + name + "] [暖男]"));
		// The stored head of the new role must be a URL containing /files/ after the camera head
		// was set.
		assertTrue(db().getRole(added).getHeadimgurl().contains("/files/"));

		// tapping Lily makes her current again
		main.findViewById(R.id.roleInfo).performClick();
		pick = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity roles2 = Run.next();
		Run.until(() -> rows(roles2) == 2);
		// A plain tap on row 0, Lily, picks her, and the list closes with its result.
		click(roles2, 0, false);
		Run.until(roles2::isFinishing);
		shadowOf(main).receiveResult(pick, shadowOf(roles2).getResultCode(), null);
		assertEquals(lily, App.getInstance().getRoleId());
		assertTrue(Run.screen(main).contains("[Lily]"));

		// a list the server can't give ends its loading; a pull offline stops at once, online it loads the list
		Server.down = "/im/getrolelist";
		RoleActivity roles3 = Run.start(RoleActivity.class, new Intent());
		try {
			Run.until(() -> !roles3.isLoading());
		} finally {
			Server.down = null;
		}
		PullToRefreshListView pull = roles3.findViewById(R.id.listRole);
		ConnectivityManager cm = (ConnectivityManager) roles3.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network means offline; the current network info was saved first so it can
		// be put back.
		shadowOf(cm).setActiveNetworkInfo(null);
		// FeedTest.pull starts a pull-to-refresh; offline, the refresh must stop without a list
		// load.
		FeedTest.pull(pull);
		Run.until(() -> !pull.isRefreshing());
		shadowOf(cm).setActiveNetworkInfo(network);
		FeedTest.pull(pull);
		Run.until(() -> rows(roles3) == 2);

		// the role in use can't be deleted, another one can
		click(roles3, 0, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("不能删除正在使用的角色", ShadowToast.getTextOfLatestToast());
		click(roles3, 1, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Both conditions are awaited together, so the toast and the shorter list belong to the
		// same delete.
		Run.until(() -> "角色已删除".equals(ShadowToast.getTextOfLatestToast()) && rows(roles3) == 1);
		assertNull(db().getRole(added));

		// long-press edits: an empty nickname is refused, then a new name and a head from the gallery are saved
		click(roles3, 0, true);
		// Item 0 of the same menu is edit.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent update = shadowOf(roles3).peekNextStartedActivityForResult().intent;
		RoleEditActivity edit2 = (RoleEditActivity) Run.next();
		EditText nickname2 = edit2.findViewById(R.id.txtNickname);
		assertEquals("Lily", nickname2.getText().toString());
		// An empty nickname must stop the save on the device: focus moves to the field, and the
		// editor neither loads nor closes.
		nickname2.setText("");
		edit2.findViewById(R.id.layoutAction).performClick();
		assertTrue(nickname2.hasFocus());
		assertFalse(edit2.isLoading() || edit2.isFinishing());
		nickname2.setText("Lucy");
		// Gallery path this time, so both head sources are covered.
		head(edit2, 1);
		edit2.findViewById(R.id.layoutAction).performClick();
		Run.until(edit2::isFinishing);
		shadowOf(roles3).receiveResult(update, shadowOf(edit2).getResultCode(), null);
		Run.until(() -> Run.screen(roles3).contains("[Lucy] [吃货]"));
		assertEquals("Lucy", db().getRole(lily).getNickname());
		assertTrue(db().getRole(lily).getHeadimgurl().contains("/files/"));
	}

	@Test
	public void phoneIsBoundChangedAndUnbound() {
		Activity main = Run.login(null, null, 5);
		main.findViewById(R.id.bindphone).performClick();
		Activity bind = Run.next();
		String phone = phone();
		text(bind, R.id.phone, phone);
		text(bind, R.id.password, "secret1");
		// each of bind, change and unbind that the server can't answer ends its loading with a tip
		fails(bind, "/app/bindphone", () -> {
			bind.findViewById(R.id.layoutAction).performClick();
			vcode(bind, phone);
		});
		bind.findViewById(R.id.layoutAction).performClick();
		vcode(bind, phone);
		// Waiting on App's phone covers the code screen's result, the bind request and its reply.
		Run.until(() -> phone.equals(App.getInstance().getPhone()));
		assertEquals("恭喜，绑定成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(Run.screen(bind).contains("[" + phone + "]"));

		// change: the menu's first item, a new phone, the password, the new phone's code
		bind.findViewById(R.id.layoutAction).performClick();
		// Popup item 0 is change; item 1 is unbind.
		menu(0);
		String phone2 = phone();
		text(bind, R.id.newPhone, phone2);
		fails(bind, "/app/changephone", () -> {
			bind.findViewById(R.id.layoutAction).performClick();
			password("secret1");
			// Advances the main looper by 100 ms so work queued after the password dialog closes
			// can run before the code screen is looked for.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			vcode(bind, phone2);
		});
		bind.findViewById(R.id.layoutAction).performClick();
		password("secret1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		vcode(bind, phone2);
		Run.until(() -> phone2.equals(App.getInstance().getPhone()));
		assertEquals("已成功修改手机。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The new phone must also be stored in Db, not only on App.
		assertEquals(phone2, db().getPhone());

		// unbind with the password
		fails(bind, "/app/unbindphone", () -> {
			bind.findViewById(R.id.layoutAction).performClick();
			menu(1);
			password("secret1");
		});
		bind.findViewById(R.id.layoutAction).performClick();
		menu(1);
		password("secret1");
		// Unbinding empties App's phone and brings the bind form back.
		Run.until(() -> App.getInstance().getPhone().isEmpty());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.layoutBind).getVisibility());
		// After unbinding, logging in with that phone must fail; login takes the password
		// Base64-encoded.
		assertTrue(Run.api("/app/login?phone=" + phone2 + "&password=" + Base64.encode("secret1")).has("error"));
	}

	@Test
	public void passwordIsChangedAfterAWrongOldOneShowsTheServersError() {
		String phone = phone();
		Activity main = Run.login(phone, "secret1", 5);
		main.findViewById(R.id.setting).performClick();
		Activity setting = Run.next();
		setting.findViewById(R.id.changePassword).performClick();
		Activity change = Run.next();
		text(change, R.id.oldPassword, "wrong1");
		text(change, R.id.newPassword, "secret2");
		fails(change, "/app/changepassword", () -> change.findViewById(R.id.layoutAction).performClick());
		change.findViewById(R.id.layoutAction).performClick();
		// The toast carries the server's error body word for word, JSON included.
		Run.until(() -> "修改密码失败：{\"error\":\"原密码错误\"}".equals(ShadowToast.getTextOfLatestToast()));

		// The second try submits through the keyboard's done action on the new-password field
		// instead of the button, so that path must send the request too.
		text(change, R.id.oldPassword, "secret1");
		((EditText) change.findViewById(R.id.newPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("密码已经修改成功，请记住新密码！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The positive button must close the screen with RESULT_OK, and the server must then
		// accept the new password.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(change.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertTrue(Run.api("/app/login?phone=" + phone + "&password=" + Base64.encode("secret2")).has("uid"));
	}

	@Test
	public void settingsClearTheCacheShowAboutAndLogOutAfterTheBindPhoneWarning() throws Exception {
		Activity main = Run.login(null, null, 5);
		main.findViewById(R.id.setting).performClick();
		Activity setting = Run.next();
		// A dummy file in the image loader's disk cache directory must be gone after clearing the
		// cache.
		File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "cached");
		assertTrue(cached.createNewFile());
		setting.findViewById(R.id.clearCache).performClick();
		assertFalse(cached.exists());
		assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast());

		setting.findViewById(R.id.about).performClick();
		Activity about = Run.next();
		assertTrue(Run.screen(about).contains("[版本：1.0]"));
		about.findViewById(R.id.btnCheck).performClick();
		// Checking for updates only has to reach the update agent's log line for this package.
		assertTrue(logged("UmengUpdateAgent", "no update for com.calrarix.pp"));

		// no phone bound: a warning first, which offers binding one
		setting.findViewById(R.id.logout).performClick();
		assertEquals("退出警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The warning's negative button leads to binding a phone: settings close and
		// BindPhoneActivity starts.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(setting.isFinishing());
		assertEquals(BindPhoneActivity.class.getName(), shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());

		// A second settings screen for the real logout; its positive button ends the session.
		Activity setting2 = Run.start(SettingActivity.class, new Intent());
		setting2.findViewById(R.id.logout).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		Run.until(() -> App.getInstance().getUid() == 0);
		// Logout must clear the owner's uid and token in Db, finish every open screen here, and
		// start LoginActivity.
		assertEquals(0, db().getOwner().get("uid"));
		assertEquals("", db().getToken());
		assertTrue(main.isFinishing() && setting2.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tempIdIsShownCopiedRebuiltFoundDeletedAndCreated() {
		Activity main = Run.login(null, null, 5);
		// The id is made through the API first, so the screen must show that same number.
		int first = Run.api("/im/generatetempid?token=" + App.getInstance().getToken()).get("temp_id").getAsInt();
		main.findViewById(R.id.tempid).performClick();
		Activity temp = Run.next();
		TextView id = temp.findViewById(R.id.txtTempId);
		Run.until(() -> id.getText().toString().equals(String.valueOf(first)));
		assertTrue(temp.findViewById(R.id.layoutNormal).isShown() && !temp.findViewById(R.id.layoutCreate).isShown());

		temp.findViewById(R.id.btnRebuild).performClick();
		Run.until(() -> !id.getText().toString().equals(String.valueOf(first)));
		String rebuilt = id.getText().toString();
		assertTrue(rebuilt.matches("\\d{6}"));
		// Tapping the id copies it; the clipboard must hold the rebuilt value, not the first.
		id.performClick();
		assertEquals("临时 ID 已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(rebuilt, clipboard.getText().toString());

		// the search finds my role by it; the old id finds none
		Activity search = Run.start(SearchActivity.class, new Intent());
		ListView found = search.findViewById(R.id.listView);
		((SearchView) search.findViewById(R.id.searchView)).setQuery(rebuilt, false);
		// A search for the rebuilt id must return one Role, the current one; the old id must then
		// match none.
		Run.until(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		assertEquals(App.getInstance().getRoleId(), ((Role) found.getAdapter().getItem(0)).getRoleId());
		((SearchView) search.findViewById(R.id.searchView)).setQuery(String.valueOf(first), false);
		Run.until(() -> found.getAdapter().getCount() == 0);

		// Deleting switches to the create layout and empties the id; creating brings back six
		// digits and the normal layout.
		temp.findViewById(R.id.btnDelete).performClick();
		Run.until(() -> "临时 ID 已经删除".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(temp.findViewById(R.id.layoutCreate).isShown() && id.getText().length() == 0);
		temp.findViewById(R.id.btnCreate).performClick();
		Run.until(() -> id.getText().length() == 6);
		assertTrue(temp.findViewById(R.id.layoutNormal).isShown());
	}

	@Test
	public void backgroundWorkKeepsClientIdHeartbeatFriendsAndTokenInStep() {
		Run.login(null, null, 6);
		MainController ctrl = App.getInstance().getCtrl();
		int roleId = App.getInstance().getRoleId();

		// the push client id: stored, sent with updateclient, the two tags set
		App.getInstance().sendBroadcast(new Intent("com.igexin.sdk.action.pp0000000000000000000000")
				.putExtra("action", 10002).putExtra("clientid", "cid-42"));
		// Waits for the controller's log of the update call's reply, then checks that the id is
		// stored and that both tag lines and the tag result line were logged.
		Run.until(() -> logged("MainController", "更新 ClientID：json = {\"success\":1}"));
		assertEquals("cid-42", db().getClientId());
		assertTrue(logged("GetuiPushReceiver", "设置标签：local") && logged("GetuiPushReceiver", "设置标签：1.0"));
		assertTrue(logged("GetuiPushReceiver", "设置标签结果：0"));

		// the daily work ran on this first open of the day; another open the same day leaves a friend row alone, the
		// first open of the next day takes the server's list (none) instead
		assertEquals(Fn.today(), ctrl.getSP().getInt("active_date", 0));
		// A friend row added only to Db shows whether the local friend list gets replaced.
		db().addFriend(1, roleId, 99999, 0, Fn.now());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A same-day open leaves the row, so the daily work doesn't run twice on one day.
		assertTrue(db().isExistFriend(roleId, 99999));

		// the heartbeat service runs while MainActivity is visible and stops with it
		main.stop();
		assertEquals(HeartbeatService.class.getName(), shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());
		// Any stored value other than Fn.today() makes the next start count as the first open of a
		// new day.
		ctrl.getSP().edit().putInt("active_date", Fn.today() - 1).commit();
		main.start();
		// A new day's open replaces the local friends with the server's list, which is empty, so
		// the added row disappears.
		Run.until(() -> !db().isExistFriend(roleId, 99999));

		// each minute the service has HeartbeatReceiver run checktoken and heartbeat
		Intent service = shadowOf(App.getInstance()).getNextStartedService();
		assertEquals(HeartbeatService.class.getName(), service.getComponent().getClassName());
		// create runs onCreate, which posts the first beat at once, so the first checktoken
		// happens without advancing the clock.
		ServiceController<HeartbeatService> beat = Robolectric.buildService(HeartbeatService.class, service).create();
		Run.until(() -> logged("MainController", "json = {\"uid\":" + App.getInstance().getUid() + "}"));
		Run.until(() -> ctrl.isMatchMessage); // heartbeats wait for the match messages' reply
		// Advancing the main looper by 60 s runs the beat that the first one reposted INTERVAL
		// later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Run.until(() -> logged("MainController", "heartbeat: 1"));

		// the account is banned: the next beat's checktoken fails and logs the user out
		Run.api("/im/register?phone=13800000000&password=" + Base64.encode("secret0"));
		// A second account is registered and logged in to get the token that kickuser is called
		// with.
		String admin = Run.api("/app/login?phone=13800000000&password=" + Base64.encode("secret0")).get("token").getAsString();
		Run.api("/im/kickuser?uid=" + App.getInstance().getUid() + "&token=" + admin);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The next beat's failed checktoken must log the user out: uid 0, an empty token and a
		// FORCE_OFFLINE broadcast.
		Run.until(() -> App.getInstance().getUid() == 0);
		assertEquals("", db().getToken());
		assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.calrarix.pp.broadcast.FORCE_OFFLINE".equals(i.getAction())));
		// destroy runs onDestroy, which removes the pending beat, so it doesn't keep running into
		// later tests.
		beat.destroy();
	}

	// ---- rules and error paths ----

	@Test
	public void bindingRefusesAShortPasswordAWrongCodeAndAPhoneTaken() {
		String taken = phone();
		// The number is registered to another account first, so binding it must fail at the
		// server.
		Run.api("/im/register?phone=" + taken + "&password=" + Base64.encode("other1"));
		Run.login(null, null, 5);
		Activity bind = Run.start(BindPhoneActivity.class, new Intent());
		text(bind, R.id.phone, taken);
		text(bind, R.id.password, "12345");
		// A five-character password is refused on the device with a dialog, before any code screen
		// starts.
		bind.findViewById(R.id.layoutAction).performClick();
		assertEquals("密码不能少于6位", message());
		assertNull(shadowOf(App.getInstance()).getNextStartedActivity());

		text(bind, R.id.password, "secret1");
		bind.findViewById(R.id.layoutAction).performClick();
		Intent request = shadowOf(bind).peekNextStartedActivityForResult().intent;
		Activity vcode = Run.next();
		String code = Run.smsCode(taken);
		// A leading 0 makes the code wrong; the code screen must stay open.
		text(vcode, R.id.txtVcode, "0" + code);
		vcode.findViewById(R.id.layoutAction).performClick();
		Run.until(() -> "输入的验证码不正确。".equals(message()));
		assertFalse(vcode.isFinishing());

		text(vcode, R.id.txtVcode, code);
		vcode.findViewById(R.id.layoutAction).performClick();
		Run.until(vcode::isFinishing);
		shadowOf(bind).receiveResult(request, shadowOf(vcode).getResultCode(), null);
		// Only after a correct code does the server refuse the taken number, and App keeps no
		// phone.
		Run.until(() -> message().startsWith("手机号已被占用。"));
		assertEquals("", App.getInstance().getPhone());
	}

	@Test
	public void aBoundPhoneIsKeptOnTheSamePhoneOrAWrongPasswordAndLogoutNeedsNoWarning() {
		String phone = phone();
		Run.login(phone, "secret1", 5);
		Activity bind = Run.start(BindPhoneActivity.class, new Intent());
		assertTrue(Run.screen(bind).contains("[" + phone + "]"));
		bind.findViewById(R.id.layoutAction).performClick();
		menu(0);
		// A trailing space must not make the same number count as a new one.
		text(bind, R.id.newPhone, phone + " ");
		bind.findViewById(R.id.layoutAction).performClick();
		assertEquals("输入的手机号和已绑定的手机一样", message());

		String phone2 = phone();
		text(bind, R.id.newPhone, phone2);
		bind.findViewById(R.id.layoutAction).performClick();
		// The wrong password is only rejected after the new phone's code has been given.
		password("wrong1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		vcode(bind, phone2);
		Run.until(() -> "密码错误！".equals(message()));

		Activity bind2 = Run.start(BindPhoneActivity.class, new Intent());
		bind2.findViewById(R.id.layoutAction).performClick();
		// Unbinding with a wrong password also fails, and the phone stays bound.
		menu(1);
		password("wrong1");
		Run.until(() -> "密码错误！".equals(message()));
		assertEquals(phone, App.getInstance().getPhone());

		Activity setting = Run.start(SettingActivity.class, new Intent());
		// With a phone bound, logout shows no warning: no dialog button is pressed, yet the
		// session ends.
		setting.findViewById(R.id.logout).performClick();
		Run.until(() -> App.getInstance().getUid() == 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewRoleNeedsATagAndTheTagsFollowTheSex() {
		Run.login(null, null, 5);
		RoleEditActivity edit = Run.start(RoleEditActivity.class, new Intent());
		Run.until(() -> !edit.isLoading() && ((TextView) edit.findViewById(R.id.txtNickname)).length() > 0);
		// Saving without a tag moves focus to the tag field and keeps the editor open.
		edit.findViewById(R.id.layoutAction).performClick();
		assertTrue(edit.findViewById(R.id.txtTag).hasFocus());
		assertFalse(edit.isFinishing());

		String[] sexes = {"男", "女"};
		for (int sex = 1; sex <= 2; sex++) {
			edit.findViewById(R.id.txtSex).performClick();
			// The dialog index equals the sex value, 1 for male and 2 for female, as sexes[sex -
			// 1] checks.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sex);
			assertEquals(sexes[sex - 1], ((TextView) edit.findViewById(R.id.txtSex)).getText().toString());
			edit.findViewById(R.id.imgTag).performClick();
			Run.until(() -> "角色标签".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			List<CharSequence> tags = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
			assertEquals(sex == 1, tags.contains("暖男"));
			assertEquals(sex == 2, tags.contains("吃货"));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void anAccountWithoutARoleIsSentToMakeOne() {
		String phone = phone();
		Run.api("/im/register?phone=" + phone + "&password=" + Base64.encode("secret1"));
		Run.login(phone, "secret1", 5);
		// The account was registered without any role, so login must land on RoleActivity with
		// role id 0 and an empty list.
		assertEquals(0, App.getInstance().getRoleId());
		Activity roles = Run.next();
		assertTrue(roles instanceof RoleActivity);
		Run.until(() -> rows(roles) == 0 && !((BaseActivity) roles).isLoading());
	}

	@Test
	public void aClientIdThatComesBeforeLoginIsSentAfterItAndOutlivesLogout() {
		App.getInstance().sendBroadcast(new Intent("com.igexin.sdk.action.pp0000000000000000000000")
				.putExtra("action", 10002).putExtra("clientid", "cid-7"));
		// Idling runs the receiver: the id is stored, but no update call is logged while logged
		// out.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cid-7", db().getClientId());
		assertFalse(logged("MainController", "更新 ClientID"));
		Run.login(null, null, 5);
		Run.until(() -> logged("MainController", "更新 ClientID：json = {\"success\":1}"));

		Activity setting = Run.start(SettingActivity.class, new Intent());
		setting.findViewById(R.id.logout).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		Run.until(() -> App.getInstance().getUid() == 0);
		// The client id outlives logout, unlike the uid and the token.
		assertEquals("cid-7", db().getClientId());
	}

	private static ListView list(Activity roles) {
		return ((PullToRefreshListView) roles.findViewById(R.id.listRole)).getRefreshableView();
	}

	/**
	 * Subtracts the pull-to-refresh list's header and footer views, so the count covers data rows
	 * only.
	 */
	private static int rows(Activity roles) {
		ListView list = list(roles);
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps or long-presses the role at the index given. */
	private static void click(Activity roles, int index, boolean longPress) {
		ListView list = list(roles);
		// Positions include the header views, so index 0 is the first role; the row view is built
		// fresh from the adapter, and a long press calls the listener directly with the position
		// as the id.
		int position = list.getHeaderViewsCount() + index;
		View row = list.getAdapter().getView(position, null, list);
		if (longPress) {
			list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		} else {
			list.performItemClick(row, position, position);
		}
	}

	/** Sets the head from the camera (0) or the gallery (1): the device answers with a picture, the crop with it too. */
	private static void head(Activity edit, int from) throws Exception {
		File picture = new File("stubs/server/data/pic/head/1-blue.png");
		edit.findViewById(R.id.imgHead).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(from);
		Intent device = shadowOf(edit).peekNextStartedActivityForResult().intent;
		if (from == 0) {
			// Camera: the picture is written where the capture intent's EXTRA_OUTPUT points, and
			// the result carries no data; the gallery instead returns it as the result's data Uri.
			Files.copy(picture.toPath(), new File(((Uri) device.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
			shadowOf(edit).receiveResult(device, Activity.RESULT_OK, null);
		} else {
			shadowOf(edit).receiveResult(device, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		}
		Intent crop = shadowOf(edit).peekNextStartedActivityForResult().intent;
		// Either source must lead to the system crop action, and the picture is also copied to
		// that action's output file.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Files.copy(picture.toPath(), new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath());
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
		// Waiting for loading to end covers the screen's handling of the head after the crop.
		Run.until(() -> !((BaseActivity) edit).isLoading());
	}

	/** Does what the steps do while the server can't answer the path: the screen's loading must end with a tip. */
	private static void fails(Activity screen, String path, Runnable steps) {
		// Toasts are reset first so an earlier 网络不给力 can't satisfy the wait; finally clears
		// Server.down even if the wait fails.
		ShadowToast.reset();
		Server.down = path;
		try {
			steps.run();
			Run.until(() -> !((BaseActivity) screen).isLoading() && "网络不给力".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Server.down = null;
		}
	}

	private static Db db() {
		return Db.getInstance();
	}

	private static void text(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** A new phone number. */
	private static String phone() {
		// Example: a nanoTime ending in 123456789 gives 13900000000 + 23456789 = 13923456789, an
		// 11-digit number starting with 139.
		return String.valueOf(13900000000L + System.nanoTime() % 100000000L);
	}

	/** Answers the code screen the activity opened with the code the stand-in server printed for the phone. */
	private static void vcode(Activity from, String phone) {
		Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
		Activity vcode = Run.next();
		// read once the screen's send is answered: a second visit after a used code gets a new one
		Run.until(() -> ((TextView) vcode.findViewById(R.id.btnResend)).getText().toString().endsWith("s)"));
		text(vcode, R.id.txtVcode, Run.smsCode(phone));
		vcode.findViewById(R.id.layoutAction).performClick();
		Run.until(vcode::isFinishing);
		shadowOf(from).receiveResult(request, shadowOf(vcode).getResultCode(), null);
	}

	private static void menu(int item) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly with the menu item at that index.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
	}

	/** Types the password into the password dialog shown and confirms it. */
	private static void password(String password) {
		// The password dialog's view is the EditText itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	/** Taps a button of the dialog shown; the dialog hands the tap to its listener through the main looper. */
	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives the empty string when no dialog has been shown, so callers can compare with equals
		// or startsWith without a null check.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static boolean logged(String tag, String start) {
		// Matches by prefix against every line logged for the tag so far, so trailing details
		// don't matter.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
	}
}
