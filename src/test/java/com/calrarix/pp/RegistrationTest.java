/*
 * Drives the app's sign-up and sign-in screens under Robolectric, with real HTTP calls to the test
 * server, and then checks what the app stored in App and Db. Each test starts activities with
 * Run.start or Run.next, clicks their views, and calls Run.until to idle the main looper until
 * server replies have been handled. Screens started for a result are started by hand, and their
 * results are handed back with receiveResult, because Robolectric does not chain activities
 * itself. Server.down is set around a single action to make one path fail, and a finally block
 * always clears it so later steps see a working server.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.activity.LoginActivity;
import com.calrarix.pp.activity.MainActivity;
import com.calrarix.pp.activity.QuickRegisterActivity;
import com.calrarix.pp.activity.QuickRegisterActivity2;
import com.calrarix.pp.activity.QuickRegisterActivity3;
import com.calrarix.pp.activity.QuickRegisterActivity4;
import com.calrarix.pp.activity.RegisterActivity;
import com.calrarix.pp.activity.ResetPasswordActivity;
import com.calrarix.pp.activity.ResetPasswordActivity2;
import com.calrarix.pp.activity.VcodeActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.util.Base64;
import com.calrarix.pp.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The registration and login jobs, each from its first screen through to MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * Run.server starts the server only the first time in the JVM, so calling it before every test
	 * costs nothing after the first.
	 */
	@Before
	public void setUp() {
		Run.server();
	}

	@After
	public void tearDown() {
		// Cancels and stops the app's request queue and clears the Db singleton, so replies from
		// this test cannot land in the next one and each test opens its database afresh.
		Run.endProcess();
	}

	@Test
	public void quickRegistrationWithCameraHeadAndFirstPost() throws Exception {
		Run.start(MainActivity.class, new Intent());
		// MainActivity, started with no stored account, hands over to the sex screen, and Run.next
		// starts whatever activity it launched.
		Activity sex = Run.next();
		assertTrue(sex instanceof QuickRegisterActivity);
		sex.findViewById(R.id.layoutMale).performClick();
		// The click starts the tag screen for a result, so the test takes the intent from the
		// shadow and starts the screen itself. toTags is kept so the result can be passed back at
		// the end.
		IntentForResult toTags = shadowOf(sex).getNextStartedActivityForResult();
		Activity tags = Run.start(QuickRegisterActivity2.class, toTags.intent);
		GridView grid = (GridView) tags.findViewById(R.id.listTag);
		// The tag grid gets its adapter only after the server reply is handled on the main looper,
		// so the count is read only once the adapter exists.
		Run.until(() -> grid.getAdapter() != null);
		// The screen's visible texts serve as the failure message if the grid does not hold 6
		// tags.
		assertEquals(Run.screen(tags), 6, grid.getCount());
		// Position 1 is the second tag, and its text travels on as the "tag" extra checked next.
		grid.performItemClick(null, 1, 1);
		IntentForResult toName = shadowOf(tags).getNextStartedActivityForResult();
		assertEquals("暖男", toName.intent.getStringExtra("tag"));

		QuickRegisterActivity3 name = Run.start(QuickRegisterActivity3.class, toName.intent);
		EditText nickname = (EditText) name.findViewById(R.id.txtNickname);
		// The nickname field is filled later with a suggested name, so the test waits for it
		// first; otherwise that fill could overwrite the text set below.
		Run.until(() -> nickname.length() > 0);
		nickname.setText("");
		// With an empty nickname, submitting only moves focus to the field and starts no loading,
		// as the next two asserts show.
		name.findViewById(R.id.btnResend).performClick();
		assertTrue(nickname.hasFocus());
		assertFalse(name.isLoading());
		nickname.setText("阿明");

		name.findViewById(R.id.imgHead).performClick();
		// Item 0 of the head-picture dialog leads to the camera request checked next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(name).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// answer writes the sample picture where the camera was asked to save it and returns
		// RESULT_OK, and the screen then asks for a crop.
		answer(name, camera);
		IntentForResult crop = shadowOf(name).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		answer(name, crop);
		// Waits for the loading started after the crop result to end before submitting the form.
		Run.until(() -> !name.isLoading());
		name.findViewById(R.id.btnResend).performClick();
		Run.until(name::isFinishing);

		int uid = App.getInstance().getUid();
		Role role = Db.getInstance().getRole(App.getInstance().getRoleId());
		assertEquals(uid, role.getUid());
		assertEquals("阿明 暖男 1", role.getNickname() + " " + role.getTag() + " " + role.getSex());
		// The role's head URL must be a .jpg under /files/ on the server, that is, the picture
		// picked above.
		assertTrue(role.getHeadimgurl(), role.getHeadimgurl().matches("http://.*/files/.*\\.jpg"));
		assertEquals("阿明", Db.getInstance().getUser(uid).getNickname());
		Map<String, Object> owner = Db.getInstance().getOwner();
		// The owner row in Db must hold the same uid, role id and token as App.
		assertEquals(Arrays.asList(uid, role.getRoleId(), App.getInstance().getToken()), Arrays.asList(owner.get("uid"), owner.get("role_id"), owner.get("token")));
		// Hands the name screen's result up to the tag screen, and that screen's result up to the
		// sex screen. Each finishes on receiving it, which closes the registration chain.
		shadowOf(tags).receiveResult(toName.intent, shadowOf(name).getResultCode(), null);
		shadowOf(sex).receiveResult(toTags.intent, shadowOf(tags).getResultCode(), null);
		assertTrue(tags.isFinishing() && sex.isFinishing());

		// After registration the app goes on to the first-post screen.
		Activity post = Run.next();
		assertTrue(post instanceof QuickRegisterActivity4);
		TextView text = (TextView) post.findViewById(R.id.txtText);
		Run.until(() -> text.length() > 0);
		// With the feed path down, sending fails and the screen stays open, as asserted below; the
		// second send goes through.
		Server.down = "/im/addfeed";
		try {
			post.findViewById(R.id.btnResend).performClick();
			Run.until(() -> !((BaseActivity) post).isLoading());
		} finally {
			Server.down = null;
		}
		assertFalse(post.isFinishing());
		post.findViewById(R.id.btnResend).performClick();
		Run.until(post::isFinishing);
		Activity main = Run.next();
		assertTrue(main instanceof MainActivity);
		assertTrue(main.getFragmentManager().findFragmentByTag("6").isVisible());
		// Idling 500 ms of looper time runs delayed work before the feed is searched for the post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The feed shows the post as the fixed prefix plus the text the post screen proposed, in
		// the bracket form Run.screen gives each TextView.
		Run.until(() -> Run.screen(main).contains("[#新人报到# " + text.getText() + "]"));
	}

	@Test
	public void loginWithPhoneAndPassword() {
		// A clock-based number, so each run registers a new account.
		String phone = phone();
		// The account is created straight through the API, with the password Base64-encoded as the
		// app sends it; quickregister then gives it a role.
		String token = Run.api("/im/register?phone=" + phone + "&password=" + Base64.encode("secret1")).get("token").getAsString();
		int roleId = Run.api("/im/quickregister?token=" + token + "&sex=2&tag=x&nickname=Ann").get("role_id").getAsInt();
		LoginActivity login = Run.start(LoginActivity.class, new Intent());
		// a login the server can't answer ends its loading with a tip
		Server.down = "/app/login";
		try {
			login(login, phone, "secret1");
			Run.until(() -> !login.isLoading());
		} finally {
			Server.down = null;
		}
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		// Resetting lets the wait below see only the toast of the next attempt.
		ShadowToast.reset();
		login(login, phone, "secret2");
		Run.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// A wrong password leaves the form open and shows the server's error JSON after the fixed
		// prefix.
		assertEquals("登录失败：{\"error\":\"手机号或密码错误\"}", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		login(login, phone, "secret1");
		Run.until(login::isFinishing);
		// A successful login takes the role, uid, phone and nickname from the server into App and
		// Db.
		assertEquals(roleId, App.getInstance().getRoleId());
		assertEquals(App.getInstance().getUid(), Db.getInstance().getRole(roleId).getUid());
		assertEquals(phone, Db.getInstance().getOwner().get("phone"));
		assertEquals("Ann", Db.getInstance().getUser(App.getInstance().getUid()).getNickname());
		assertTrue(Run.next() instanceof MainActivity);
	}

	@Test
	public void registerWithPhoneAndPassword() {
		Activity login = Run.start(LoginActivity.class, new Intent());
		login.findViewById(R.id.btnRegister).performClick();
		Activity register = Run.next();
		assertTrue(register instanceof RegisterActivity);
		String phone = phone();
		((TextView) register.findViewById(R.id.txtPhone)).setText(phone);
		((TextView) register.findViewById(R.id.txtPassword)).setText("secret1");
		// Registering finishes the register screen and opens MainActivity.
		register.findViewById(R.id.btnRegister).performClick();
		Run.until(register::isFinishing);

		int uid = App.getInstance().getUid();
		assertNotEquals(0, uid);
		assertNotNull(Db.getInstance().getUser(uid));
		Activity main = Run.next();
		assertTrue(main instanceof MainActivity);
		// After a phone registration, main shows the fragment tagged "5", not the "6" seen after
		// quick registration.
		assertTrue(main.getFragmentManager().findFragmentByTag("5").isVisible());
		// Logging in through the API with the same password returns the same uid, so the server
		// stored the account the app created.
		assertEquals(uid, Run.api("/app/login?phone=" + phone + "&password=" + Base64.encode("secret1")).get("uid").getAsInt());
	}

	@Test
	public void resetForgottenPasswordThenLogin() {
		String phone = phone();
		// Starts from an existing account with a known old password.
		Run.api("/im/register?phone=" + phone + "&password=" + Base64.encode("oldpass"));
		Activity login = Run.start(LoginActivity.class, new Intent());
		login.findViewById(R.id.txtReset).performClick();
		Activity reset = Run.next();
		assertTrue(reset instanceof ResetPasswordActivity);
		((TextView) reset.findViewById(R.id.txtPhone)).setText(phone);
		reset.findViewById(R.id.layoutAction).performClick();

		IntentForResult toVcode = shadowOf(reset).getNextStartedActivityForResult();
		Activity vcode = Run.start(VcodeActivity.class, toVcode.intent);
		((TextView) vcode.findViewById(R.id.txtVcode)).setText(Run.smsCode(phone));
		vcode.findViewById(R.id.layoutAction).performClick();
		// The code screen finishes at once on the click, with no server wait.
		assertTrue(vcode.isFinishing());
		// Its result intent goes back so that the reset screen opens the new-password screen.
		shadowOf(reset).receiveResult(toVcode.intent, shadowOf(vcode).getResultCode(), shadowOf(vcode).getResultIntent());

		IntentForResult toPassword = shadowOf(reset).getNextStartedActivityForResult();
		Activity password = Run.start(ResetPasswordActivity2.class, toPassword.intent);
		((TextView) password.findViewById(R.id.txtPassword)).setText("newpass1");
		password.findViewById(R.id.layoutAction).performClick();
		Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("重设密码成功"));
		// Confirming the success dialog is what finishes the password screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Run.until(password::isFinishing);
		shadowOf(reset).receiveResult(toPassword.intent, shadowOf(password).getResultCode(), null);
		assertTrue(reset.isFinishing());

		// The login screen from the start is still open and is reused for the new password.
		login(login, phone, "newpass1");
		Run.until(login::isFinishing);
		assertTrue(Run.next() instanceof MainActivity);
	}

	@Test
	public void weChatLoginNewUserThenExistingUser() {
		// A unique code per run: the first successful entry creates a user for it, and the last
		// one finds that user.
		String code = "wx" + System.nanoTime();
		// a step of the new user's chain that the server can't answer ends the loading with a tip
		for (String step : new String[]{"/app/getuser", "/im/isadmin"}) {
			Server.down = step;
			try {
				WXEntryActivity failed = Run.start(WXEntryActivity.class, weChatAuth(code));
				Run.until(() -> !failed.isLoading());
			} finally {
				Server.down = null;
			}
			assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		// With every path answered, the entry screen finishes and sends the new user to the tag
		// screen.
		Activity entry = Run.start(WXEntryActivity.class, weChatAuth(code));
		Run.until(entry::isFinishing);
		int uid = App.getInstance().getUid();
		Activity tags = Run.next();
		assertTrue(tags instanceof QuickRegisterActivity2);
		GridView grid = (GridView) tags.findViewById(R.id.listTag);
		Run.until(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 0, 0);

		// the WeChat account's name and head (a random head of the server) are taken over
		QuickRegisterActivity3 name = Run.start(QuickRegisterActivity3.class, shadowOf(tags).getNextStartedActivityForResult().intent);
		String head = Db.getInstance().getUser(uid).getHeadimgurl();
		assertTrue(head, head.contains("/pic/head/"));
		assertEquals(Db.getInstance().getUser(uid).getNickname(), ((TextView) name.findViewById(R.id.txtNickname)).getText().toString());
		// A failed quickregister keeps the name screen open with the network toast, and the second
		// click goes through.
		Server.down = "/im/quickregister";
		try {
			name.findViewById(R.id.btnResend).performClick();
			Run.until(() -> !name.isLoading());
		} finally {
			Server.down = null;
		}
		assertEquals("网络不给力", ShadowToast.getTextOfLatestToast());
		name.findViewById(R.id.btnResend).performClick();
		Run.until(name::isFinishing);
		assertEquals(uid, App.getInstance().getUid());
		// The role keeps the head taken from the WeChat account.
		assertEquals(head, Db.getInstance().getRole(App.getInstance().getRoleId()).getHeadimgurl());

		// The same code again: the user now exists, so the entry screen opens LoginActivity, which
		// finishes by itself and opens main.
		entry = Run.start(WXEntryActivity.class, weChatAuth(code));
		Run.until(entry::isFinishing);
		Activity login = Run.next();
		assertTrue(login instanceof LoginActivity);
		Run.until(login::isFinishing);
		assertEquals(uid, App.getInstance().getUid());
		assertTrue(Run.next() instanceof MainActivity);
	}

	/** The camera or crop app writes a picture where the request asked, and answers OK. */
	private static void answer(Activity activity, IntentForResult request) throws Exception {
		Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The path is relative to the working directory, and REPLACE_EXISTING lets the copy
		// overwrite a file already at the output path.
		Files.copy(Paths.get("stubs/server/data/pic/head/1-blue.png"), Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	static String phone() {
		// "139" plus the last eight digits of the microsecond clock. For example, nanoTime
		// 1234567890123456 gives 1234567890123, then 67890123, then "13967890123".
		return "139" + (System.nanoTime() / 1000 % 100000000);
	}

	private static void login(Activity login, String phone, String password) {
		((TextView) login.findViewById(R.id.phone)).setText(phone);
		((TextView) login.findViewById(R.id.password)).setText(password);
		// Fills the login form and submits it; the caller waits for the outcome.
		login.findViewById(R.id.btnLogin).performClick();
	}

	private static Intent weChatAuth(String code) {
		// Extras of a successful SendAuth response carrying the given code, the form in which
		// WXEntryActivity is started here.
		return new Intent().putExtra(BaseResp.KEY_TYPE, SendAuth.TYPE).putExtra(BaseResp.KEY_ERR_CODE, BaseResp.ErrCode.ERR_OK)
				.putExtra(SendAuth.Resp.KEY_CODE, code);
	}
}
