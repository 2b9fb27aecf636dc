/*
 * Checks, under Robolectric, the helpers and rules that registration and login depend on: Json's
 * forgiving readers, Fn's emptiness and URL encoding, the owner and role records Db keeps, the
 * account rules the server enforces, and the refusals shown by the registration, WeChat and
 * password-reset screens. setUp starts the server before every test and tearDown calls
 * Run.endProcess after it. Direct server calls go through api. Screen tests start activities with
 * Run.start and wait with Run.until. Where a server path must fail, server.Server.down names it,
 * and a finally block clears it again.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.calrarix.pp.activity.LoginActivity;
import com.calrarix.pp.activity.QuickRegisterActivity3;
import com.calrarix.pp.activity.RegisterActivity;
import com.calrarix.pp.activity.ResetPasswordActivity2;
import com.calrarix.pp.activity.VcodeActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.calrarix.pp.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the registration and login jobs rest on: Json, Fn, the local owner/role storage, the server's account rules, the screens' refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test's api calls and screens have a server to reach.
		Run.server();
	}

	@After
	public void tearDown() {
		// Paired with setUp; JUnit runs it even when the test fails.
		Run.endProcess();
	}

	/** A call as the app makes it (Api's URL), the server's JSON object reply. */
	private static JsonObject api(String url) {
		// Api builds full URLs that begin with the pp.api system property, so cutting that prefix
		// leaves the path and query that Run.api takes. If the property is unset, getProperty
		// returns null and length() throws.
		return Run.api(url.substring(System.getProperty("pp.api").length()));
	}

	@Test
	public void jsonReadsWhatIsThereAndDefaultsTheRest() throws Exception {
		// uid is a quoted number and nickname is JSON null, to test conversion and null handling;
		// list mixes objects with a bare number.
		JSONObject json = new JSONObject("{\"uid\":\"12\",\"role_id\":5,\"nickname\":null,\"list\":[{\"role_id\":1},2,{\"role_id\":3}]}");
		// The string "12" reads as the int 12. A missing key, or a null object, yields 0 instead
		// of throwing.
		assertEquals(12, Json.getInt(json, "uid"));
		assertEquals(0, Json.getInt(json, "none"));
		assertEquals(0, Json.getInt(null, "uid"));
		assertFalse(Json.has(null, "uid"));
		// The number 5 comes back as the string "5"; JSON null and a missing key both come back as
		// null.
		assertEquals("5", Json.getString(json, "role_id"));
		assertNull(Json.getString(json, "nickname"));
		assertNull(Json.getString(json, "none"));
		assertNull(Json.getJSONArray(json, "none"));
		assertEquals(0, Json.getListJSONObject(json, "none").size());
		// Index 1 is the role_id 3 object, so the bare 2 between the two objects is left out of
		// the list.
		assertEquals(3, Json.getInt(Json.getListJSONObject(json, "list").get(1), "role_id"));
		// Malformed text yields null instead of an exception.
		assertNull(Json.toJSONObject("{uid"));

		// extra has no matching Role field and is ignored; the other four fields map by their JSON
		// names.
		Role role = Json.getBean(new JSONObject("{\"role_id\":9,\"uid\":4,\"nickname\":\"n\",\"headimgurl\":\"h\",\"extra\":1}"), Role.class);
		assertEquals("9 4 n h", role.getRoleId() + " " + role.getUid() + " " + role.getNickname() + " " + role.getHeadimgurl());
		// A uid that can't be read as a number makes the whole bean null.
		assertNull(Json.getBean(new JSONObject("{\"uid\":\"x\"}"), User.class));
	}

	@Test
	public void fnEmptinessAndEncodingThatReachesTheServerIntact() {
		assertTrue(Fn.isEmpty(null) && Fn.isEmpty(""));
		// A lone space counts as not empty, so nothing is trimmed.
		assertFalse(Fn.isEmpty(" "));
		assertEquals("", Fn.urlEncode(null));

		// The space, &, +, = and % would each be misread in a query string unless encoded.
		String nickname = "小 A&B+C=1%";
		JsonObject reg = api(Api.imQuickRegister(null, 2, "吃货", nickname, "http://h/a.png?x=1&y=2", "中国", "", "", null));
		JsonObject role = api(Api.imGetRoleList(reg.get("token").getAsString())).getAsJsonArray("list").get(0).getAsJsonObject();
		// All four fields must match: the nickname, the tag and the head URL with its own ? and &
		// reached the server whole, and the role belongs to the new account.
		assertEquals(nickname + " 吃货 http://h/a.png?x=1&y=2 " + reg.get("uid").getAsInt(), role.get("nickname").getAsString()
				+ " " + role.get("tag").getAsString() + " " + role.get("headimgurl").getAsString() + " " + role.get("uid").getAsInt());
	}

	@Test
	public void ownerAndRolesAreStoredLocally() throws Exception {
		App app = App.getInstance();
		Db db = Db.getInstance();
		// Each setter is checked through db.getOwner, so every value must land in the local owner
		// record.
		app.setUid(7);
		app.setToken("t7");
		app.setRoleId(70);
		app.setPhone("139");
		app.setClientId("cid");
		Map<String, Object> owner = db.getOwner();
		assertEquals(Arrays.asList(7, 70, "t7", "cid", "139"),
				Arrays.asList(owner.get("uid"), owner.get("role_id"), owner.get("token"), owner.get("client_id"), owner.get("phone")));
		// clearOwner sets uid and role_id to 0 and token and phone to empty, but keeps client_id.
		app.clearOwner();
		owner = db.getOwner();
		assertEquals(Arrays.asList(0, 0, "", "cid", ""),
				Arrays.asList(owner.get("uid"), owner.get("role_id"), owner.get("token"), owner.get("client_id"), owner.get("phone")));

		// upsert by role_id; a role without uid is nobody's; one lacking a field is not stored
		String fields = ",\"tag\":\"t\",\"sex\":1,\"country\":\"\",\"province\":\"\",\"city\":\"\",\"headimgurl\":\"\"}";
		// Role 1 has every field, role 2 has every field but uid, and role 3 has only a nickname.
		JSONArray list = new JSONArray("[{\"role_id\":1,\"uid\":7,\"nickname\":\"a\"" + fields + ",{\"role_id\":2,\"nickname\":\"b\""
				+ fields + ",{\"role_id\":3,\"nickname\":\"c\"}]");
		db.addRoles(list);
		assertTrue(db.isExistRole(7, 1));
		assertEquals(0, db.getRole(2).getUid());
		assertNull(db.getRole(3));
		list.getJSONObject(0).put("nickname", "a2");
		// Role 1 again: the nickname is replaced in place and uid 7 is kept.
		db.addRoles(new JSONArray().put(list.getJSONObject(0)));
		assertEquals("a2", db.getRole(1).getNickname());
		assertEquals(7, db.getRole(1).getUid());

		User user = new User();
		user.setUid(7);
		db.addUser(user);
		app.setUid(7);
		// With uid 7 current, setUserRole(1) writes the role to both the user row and the owner
		// record.
		app.getCtrl().setUserRole(1);
		assertEquals(1, db.getUser(7).getRoleId());
		assertEquals(1, db.getOwner().get("role_id"));
	}

	@Test
	public void serverAccountRules() {
		String phone = RegistrationTest.phone();
		JsonObject reg = api(Api.imRegister(phone, "ab>>cd"));
		int uid = reg.get("uid").getAsInt();
		assertEquals("手机号已被注册", api(Api.imRegister(phone, "other1")).get("error").getAsString());
		// An empty password is refused.
		assertTrue(api(Api.imRegister(RegistrationTest.phone(), "")).has("error"));
		// a Base64 password with '+' arrives un-encoded
		assertEquals(uid, api(Api.appLogin(phone, "ab>>cd")).get("uid").getAsInt());
		// One changed character is enough to fail.
		assertFalse(api(Api.appLogin(phone, "ab>>ce")).has("uid"));
		// An unknown token gets the expired-login error.
		assertEquals("登录已失效", api(Api.imGetRoleList("bad")).get("error").getAsString());

		// quick registration with a token: another role of the same account, now the one in use
		String token = reg.get("token").getAsString();
		int role1 = api(Api.imQuickRegister(token, 1, "t", "one", "", "", "", "", null)).get("role_id").getAsInt();
		JsonObject second = api(Api.imQuickRegister(token, 1, "t", "two", "", "", "", "", null));
		assertEquals(uid, second.get("uid").getAsInt());
		JsonObject roles = api(Api.imGetRoleList(token));
		// The role in use is the latest quick registration, while the list keeps creation order,
		// so index 0 is still role1.
		assertEquals(second.get("role_id"), roles.get("role_id"));
		assertEquals(2, roles.getAsJsonArray("list").size());
		assertEquals(role1, roles.getAsJsonArray("list").get(0).getAsJsonObject().get("role_id").getAsInt());
		// The user's nickname stays that of the first role, "one".
		assertEquals("one", api(Api.appGetUser(token)).get("nickname").getAsString());
		assertEquals(phone, api(Api.appGetUser(token)).get("phone").getAsString());

		// the SMS code: wrong one refused, right one used up once
		api(Api.appSendVcode(phone, ""));
		// Run.smsCode returns the code the server holds for this phone.
		String code = Run.smsCode(phone);
		assertEquals("验证码不正确", api(Api.appResetPassword(phone, "newpass", code + "1")).get("error").getAsString());
		assertTrue(api(Api.appResetPassword(phone, "newpass", code)).has("success"));
		// The same code is refused a second time.
		assertTrue(api(Api.appResetPassword(phone, "again1", code)).has("error"));
		assertFalse(api(Api.appLogin(phone, "ab>>cd")).has("uid"));
		assertEquals(uid, api(Api.appLogin(phone, "newpass")).get("uid").getAsInt());
		// A phone that was never registered gets its own error, even with a real code.
		assertEquals("手机号未注册", api(Api.appResetPassword("1", "newpass", code)).get("error").getAsString());

		// WeChat: one code, one account; has_role once it has one
		String wx = "wx" + System.nanoTime();
		JsonObject first = api(Api.appLoginWx(wx));
		assertEquals(0, first.get("has_role").getAsInt());
		api(Api.imQuickRegister(first.get("token").getAsString(), 2, "t", "w", "", "", "", "", null));
		JsonObject again = api(Api.appLoginWx(wx));
		assertEquals(first.get("uid"), again.get("uid"));
		assertEquals(1, again.get("has_role").getAsInt());
		// An empty code is refused.
		assertTrue(api(Api.appLoginWx("")).has("error"));
	}

	@Test
	public void quickRegistrationHeadFromGalleryAfterRefusals() throws Exception {
		Intent intent = new Intent().putExtra("sex", 2).putExtra("tag", "吃货");
		// no random name when the server can't answer: the loading ends, the name button asks again
		server.Server.down = "/im/getrandomname";
		QuickRegisterActivity3 name = Run.start(QuickRegisterActivity3.class, intent);
		try {
			Run.until(() -> !name.isLoading());
		} finally {
			server.Server.down = null;
		}
		TextView nickname = (TextView) name.findViewById(R.id.txtNickname);
		// The name button asks the server again, which now answers and fills the field.
		name.findViewById(R.id.imgNickname).performClick();
		Run.until(() -> nickname.length() > 0);
		// Submitting without a head shows this dialog and starts no loading.
		name.findViewById(R.id.btnResend).performClick();
		assertEquals("还没有设置头像，点击头像拍照或从相册选择。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(name.isLoading());

		name.findViewById(R.id.imgHead).performClick();
		// Item 1 of the head dialog is the gallery choice, as the ACTION_PICK check confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult gallery = shadowOf(name).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// An OK result that carries no data shows a failure toast and starts no crop.
		shadowOf(name).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
		assertEquals("获取照片失败", ShadowToast.getTextOfLatestToast());
		Uri picture = Uri.fromFile(Paths.get("stubs/server/data/pic/head/2-pink.png").toAbsolutePath().toFile());
		// A real file leads to a crop request. The test fills that request's output URI by copying
		// the picture there, as a crop app would.
		shadowOf(name).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
		IntentForResult crop = shadowOf(name).getNextStartedActivityForResult();
		Uri out = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get(picture.getPath()), Paths.get(out.getPath()));
		// The result has no data, so the screen must read the cropped file from the output it
		// named.
		shadowOf(name).receiveResult(crop.intent, Activity.RESULT_OK, null);
		Run.until(() -> !name.isLoading());
		name.findViewById(R.id.btnResend).performClick();
		// With a head set, submitting completes and the screen finishes.
		Run.until(name::isFinishing);

		// Fetching the current role's head URL must return the exact bytes picked, so the upload
		// reached the server unchanged.
		String head = Db.getInstance().getRole(App.getInstance().getRoleId()).getHeadimgurl();
		try (InputStream in = new URL(head).openStream()) {
			assertArrayEquals(Files.readAllBytes(Paths.get(picture.getPath())), in.readAllBytes());
		}
	}

	@Test
	public void registerAndWeChatRefusals() {
		String phone = RegistrationTest.phone();
		api(Api.imRegister(phone, "secret1"));
		// The phone is already registered, with a different password.
		Activity register = Run.start(RegisterActivity.class, new Intent());
		((TextView) register.findViewById(R.id.txtPhone)).setText(phone);
		((TextView) register.findViewById(R.id.txtPassword)).setText("secret2");
		register.findViewById(R.id.btnRegister).performClick();
		Run.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast shows the server's raw JSON error, and the screen stays open.
		assertEquals("注册失败：{\"error\":\"手机号已被注册\"}", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());

		// One pass has a null code with the user cancelling, the other an empty code with ERR_OK;
		// both must end at LoginActivity.
		for (String code : new String[]{null, ""}) {
			Intent auth = new Intent().putExtra(BaseResp.KEY_TYPE, SendAuth.TYPE).putExtra(SendAuth.Resp.KEY_CODE, code)
					.putExtra(BaseResp.KEY_ERR_CODE, code == null ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK);
			Activity entry = Run.start(WXEntryActivity.class, auth);
			Run.until(entry::isFinishing);
			assertTrue(Run.next() instanceof LoginActivity);
		}
		// Neither pass logged anyone in.
		assertEquals(0, App.getInstance().getUid());
	}

	@Test
	public void resetPasswordRefusals() {
		// a code the server can't send leaves resend open
		server.Server.down = "/im/getcheckcode";
		Activity vcode = Run.start(VcodeActivity.class, new Intent().putExtra("phone", RegistrationTest.phone()).putExtra("action", 2));
		try {
			Run.until(() -> vcode.findViewById(R.id.btnResend).isEnabled());
		} finally {
			server.Server.down = null;
		}
		// Tapping the action with no code entered keeps the screen open.
		vcode.findViewById(R.id.layoutAction).performClick();
		assertFalse(vcode.isFinishing());

		String phone = RegistrationTest.phone();
		api(Api.imRegister(phone, "secret1"));
		// No code was requested for this phone, so the server rejects "0".
		Activity reset = Run.start(ResetPasswordActivity2.class, new Intent().putExtra("phone", phone).putExtra("vcode", "0"));
		TextView password = (TextView) reset.findViewById(R.id.txtPassword);
		password.setText("short");
		reset.findViewById(R.id.layoutAction).performClick();
		// Five characters fail the six-character minimum before any server call.
		assertEquals("密码不能少于6位", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		password.setText("longer1");
		reset.findViewById(R.id.layoutAction).performClick();
		Run.until(() -> "验证码不正确".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(reset.isFinishing());
		// The old password still works, so a refused reset leaves the account unchanged.
		assertTrue(api(Api.appLogin(phone, "secret1")).has("uid"));
	}
}
