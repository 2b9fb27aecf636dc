// Part of the stand-in server for the app's backend: accounts and roles. Users (phone + password, or a WeChat
// code, or quick registration by device), tokens, the roles of each user and the one in use, phone / SMS code /
// password, temp ids, credit, Getui client id, heartbeat, location (searcharound) and the admin calls.
// Other areas use the public lookups: uidOf, roleOf, ownerOf, currentRole, roleJson, userJson, credit, addCredit,
// isAdmin, banned, report, distance.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import static server.Server.error;
import static server.Server.obj;
import static server.Server.success;

public class Accounts {

	private static class User {
		int uid, sex, role, credit, tempId, atime;
		String phone = "", password = "", wx = "", device = "", clientId = "", channelId = "";
		String nickname = "", country = "", province = "", city = "", headimgurl = "";
		boolean banned, located;
		double lat, lng;
		String locProvince = "", locCity = "", locDistrict = "";
	}

	private static class Role {
		int id, uid, sex;
		int status = 1; // 1 in use, -1 deleted, -2 banned (kickrole)
		String nickname, tag, country, province, city, headimgurl;
	}

	private final Server server;
	private final Random random = new Random();
	private int lastUid = 10000, lastRole = 50000;
	private final Map<Integer, User> users = new HashMap<>();
	private final Map<Integer, Role> roles = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, Integer> phones = new HashMap<>();
	private final Map<String, Integer> wechat = new HashMap<>();
	private final Map<Integer, Integer> tempIds = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();     // phone → SMS code sent
	private final Map<Integer, String> verified = new HashMap<>(); // uid → phone whose code it passed
	private final Set<String> bannedDevices = new HashSet<>();

	private final List<String> names, texts, admins, heads = new ArrayList<>();
	private final List<String[]> tags = new ArrayList<>();

	Accounts(Server s) throws IOException {
		server = s;
		names = Server.lines("names.txt");
		texts = Server.lines("texts.txt");
		admins = Server.lines("admins.txt");
		for (String l : Server.lines("tags.txt")) {
			tags.add(l.split("\\s+", 2));
		}
		for (java.io.File f : Server.DATA.resolve("pic/head").toFile().listFiles()) {
			heads.add(f.getName());
		}
		heads.sort(null);

		s.route("/app/login", this::login);
		s.route("/app/getuid", r -> r.uid() != 0 ? obj("uid", r.uid()) : error("登录已失效"));
		s.route("/app/getuser", this::getUser);
		s.route("/app/getusers", this::getUsers);
		s.route("/app/bindphone", this::bindPhone);
		s.route("/app/unbindphone", this::unbindPhone);
		s.route("/app/changephone", this::changePhone);
		s.route("/app/changepassword", this::changePassword);
		s.route("/credit/getcredit", r -> r.uid() != 0 ? obj("credit", credit(r.uid())) : error("登录已失效"));

		s.route("/im/register", this::register);
		s.route("/im/quickregister", this::quickRegister);
		s.route("/im/getrolelist", this::getRoleList);
		s.route("/im/setrole", this::setRole);
		s.route("/im/getrole", r -> roleJson(r.num("role_id")) != null ? roleJson(r.num("role_id")) : error("角色不存在"));
		s.route("/im/getroles", this::getRoles);
		s.route("/im/addrole", this::addRole);
		s.route("/im/updaterole", this::updateRole);
		s.route("/im/deleterole", this::deleteRole);
		s.route("/im/gettaglist", this::getTagList);
		s.route("/im/getrandomname", r -> obj("name", pick(names)));
		s.route("/im/getrandomhead", r -> obj("headimgurl", randomHead(r, r.num("sex"))));
		s.route("/im/getrandomtext", r -> obj("text", pick(texts), "image", randomHead(r, 0)));

		s.route("/im/getcheckcode", this::getCheckCode);
		s.route("/im/assertcheckcode", this::assertCheckCode);
		s.route("/im/resetpass", this::resetPass);

		s.route("/im/checktoken/", r -> r.uid() != 0 ? obj("uid", r.uid()) : error("登录已失效"));
		s.route("/im/heartbeat/", this::heartbeat);
		s.route("/im/updateclient", this::updateClient);
		s.route("/im/clearclient", this::clearClient);

		s.route("/im/generatetempid", this::generateTempId);
		s.route("/im/gettempid", this::getTempId);
		s.route("/im/deletetempid", this::deleteTempId);
		s.route("/im/findrole", this::findRole);
		s.route("/im/setlocation", this::setLocation);
		s.route("/im/searcharound", this::searchAround);

		s.route("/im/isadmin", r -> obj("result", isAdmin(r.uid()) ? 1 : 0));
		s.route("/im/getuidbyrole", this::getUidByRole);
		s.route("/im/kickrole", this::kickRole);
		s.route("/im/kickuser", this::kickUser);
		s.route("/im/kickdevicebyrole", this::kickDeviceByRole);
		s.route("/im/badreport", this::badReport);

		s.im.on(1002, (ses, f) -> {
			JsonObject u = userJson(f.get("uid").getAsInt());
			ses.send(u != null ? obj("ch", 10, "cmd", 1002, "user", u) : Im.error(40400, "用户不存在"));
		});
		s.im.on(1003, (ses, f) -> {
			JsonObject role = roleJson(f.get("role_id").getAsInt());
			ses.send(role != null ? obj("ch", 10, "cmd", 1003, "role", role) : Im.error(40400, "角色不存在"));
		});
	}

	// ---- lookups for the other areas ----

	/** uid of a valid token, else 0. */
	public synchronized int uidOf(String token) {
		Integer uid = token == null ? null : tokens.get(token);
		return uid != null ? uid : 0;
	}

	/** The role in use of the token's user, else 0. */
	public synchronized int roleOf(String token) {
		return currentRole(uidOf(token));
	}

	public synchronized int currentRole(int uid) {
		User u = users.get(uid);
		return u != null ? u.role : 0;
	}

	/** Owner uid of a role (also a deleted or banned one), else 0. */
	public synchronized int ownerOf(int roleId) {
		Role r = roles.get(roleId);
		return r != null ? r.uid : 0;
	}

	/** R: role_id, nickname, tag, sex, country, province, city, headimgurl (no uid: the client adds its own). Null when unknown. */
	public synchronized JsonObject roleJson(int roleId) {
		Role r = roles.get(roleId);
		return r == null ? null : obj("role_id", r.id, "nickname", r.nickname, "tag", r.tag, "sex", r.sex,
				"country", r.country, "province", r.province, "city", r.city, "headimgurl", r.headimgurl);
	}

	/** U: uid, nickname, sex, country, province, city, headimgurl. Null when unknown. */
	public synchronized JsonObject userJson(int uid) {
		User u = users.get(uid);
		return u == null ? null : obj("uid", u.uid, "nickname", u.nickname, "sex", u.sex,
				"country", u.country, "province", u.province, "city", u.city, "headimgurl", u.headimgurl);
	}

	/** Credit in fen. */
	public synchronized int credit(int uid) {
		User u = users.get(uid);
		return u != null ? u.credit : 0;
	}

	/** Adds fen (negative to spend); returns the new balance, or -1 (nothing changed) when it would go below 0. */
	public synchronized int addCredit(int uid, int fen) {
		User u = users.get(uid);
		if (u == null || u.credit + fen < 0) return -1;
		u.credit += fen;
		return u.credit;
	}

	public synchronized boolean isAdmin(int uid) {
		User u = users.get(uid);
		return u != null && !u.phone.isEmpty() && admins.contains(u.phone);
	}

	/** The role was banned (kickrole) or its owner was (kickuser / kickdevicebyrole). */
	public synchronized boolean banned(int roleId) {
		Role r = roles.get(roleId);
		return r != null && (r.status == -2 || users.get(r.uid).banned);
	}

	/** A report of badRole by roleId (type 1 porn, 2 insult, 3 harassment, 4 ads), printed for the operator; 1 = taken. */
	public synchronized int report(int roleId, int badRole, int type) {
		if (!roles.containsKey(badRole)) return 0;
		System.out.println("Report: role " + roleId + " reports role " + badRole + " (" + roles.get(badRole).nickname + "), type " + type);
		return 1;
	}

	/** Metres between two points. */
	public static int distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	// ---- internals ----

	private User user(Server.Req r) {
		return users.get(uidOf(r.token()));
	}

	private User newUser() {
		User u = new User();
		u.uid = ++lastUid;
		u.atime = Server.now();
		users.put(u.uid, u);
		return u;
	}

	private String newToken(int uid) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, uid);
		return t;
	}

	private Role newRole(User u, Server.Req r) {
		Role role = new Role();
		role.id = ++lastRole;
		role.uid = u.uid;
		fill(role, r);
		roles.put(role.id, role);
		u.role = role.id;
		return role;
	}

	private static void fill(Role role, Server.Req r) {
		role.nickname = r.str("nickname");
		role.tag = r.str("tag");
		role.sex = r.num("sex");
		role.country = r.str("country");
		role.province = r.str("province");
		role.city = r.str("city");
		role.headimgurl = r.str("headimgurl");
	}

	/** An active role of the user, else null. */
	private Role own(User u, int roleId) {
		Role role = roles.get(roleId);
		return role != null && role.uid == u.uid && role.status == 1 ? role : null;
	}

	private String pick(List<String> l) {
		return l.get(random.nextInt(l.size()));
	}

	private String randomHead(Server.Req r, int sex) {
		List<String> l = new ArrayList<>();
		for (String h : heads) {
			if (sex == 0 || h.startsWith(sex + "-")) l.add(h);
		}
		return r.host() + "/pic/head/" + pick(l.isEmpty() ? heads : l);
	}

	private void setPhone(User u, String phone) {
		phones.remove(u.phone);
		u.phone = phone;
		if (!phone.isEmpty()) phones.put(phone, u.uid);
	}

	private void ban(User u) {
		u.banned = true;
		tokens.values().removeIf(uid -> uid == u.uid);
		server.im.close(u.uid);
	}

	// ---- login / users ----

	private synchronized JsonElement login(Server.Req r) {
		if (r.has("code")) { // mp=pp: WeChat login, the code stands for one WeChat account
			String code = r.str("code");
			if (code.isEmpty()) return error("无效的微信授权");
			User u = users.get(wechat.get(code));
			if (u == null) {
				u = newUser();
				u.wx = code;
				u.nickname = pick(names);
				u.headimgurl = randomHead(r, 0);
				wechat.put(code, u.uid);
			}
			if (u.banned) return error("帐号已被封禁");
			boolean hasRole = false;
			for (Role role : roles.values()) hasRole |= role.uid == u.uid && role.status == 1;
			return obj("uid", u.uid, "token", newToken(u.uid), "has_role", hasRole ? 1 : 0);
		}
		User u = users.get(phones.get(r.str("phone")));
		if (u == null || u.password.isEmpty() || !u.password.equals(r.pass("password"))) return error("手机号或密码错误");
		if (u.banned) return error("帐号已被封禁");
		return obj("uid", u.uid, "token", newToken(u.uid));
	}

	private synchronized JsonElement getUser(Server.Req r) {
		if (r.has("token")) {
			User u = user(r);
			if (u == null) return error("登录已失效");
			JsonObject o = userJson(u.uid);
			o.addProperty("phone", u.phone);
			return o;
		}
		JsonObject o = userJson(r.num("uid"));
		return o != null ? o : error("用户不存在");
	}

	private synchronized JsonElement getUsers(Server.Req r) {
		JsonArray a = new JsonArray();
		for (String id : r.all("uid")) {
			JsonObject o = userJson(Integer.parseInt(id));
			if (o != null) a.add(o);
		}
		return a;
	}

	private synchronized JsonElement register(Server.Req r) {
		String phone = r.str("phone"), password = r.pass("password");
		if (phone.isEmpty() || password.isEmpty()) return error("手机号和密码不能为空");
		if (phones.containsKey(phone)) return error("手机号已被注册");
		User u = newUser();
		u.password = password;
		setPhone(u, phone);
		return obj("uid", u.uid, "token", newToken(u.uid));
	}

	/** Without a token: a new account (one per call) with its first role; with one: a role for that account. */
	private synchronized JsonElement quickRegister(Server.Req r) {
		String device = r.str("device_id"), token = r.token();
		User u;
		if (!token.isEmpty()) {
			u = user(r);
			if (u == null) return error("登录已失效");
		} else {
			if (bannedDevices.contains(device)) return error("设备已被封禁");
			u = newUser();
			token = newToken(u.uid);
		}
		if (!device.isEmpty()) u.device = device;
		Role role = newRole(u, r);
		if (u.nickname.isEmpty()) {
			u.nickname = role.nickname;
			u.sex = role.sex;
			u.country = role.country;
			u.province = role.province;
			u.city = role.city;
			u.headimgurl = role.headimgurl;
		}
		return obj("uid", u.uid, "token", token, "role_id", role.id);
	}

	// ---- roles ----

	private synchronized JsonElement getRoleList(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		JsonArray list = new JsonArray();
		roles.values().stream().filter(role -> role.uid == u.uid && role.status == 1).sorted((a, b) -> a.id - b.id).forEach(role -> {
			JsonObject o = roleJson(role.id);
			o.addProperty("uid", u.uid);
			list.add(o);
		});
		return obj("role_id", u.role, "list", list);
	}

	/** Answers the role in use afterwards (unchanged when the role is not one of the caller's). */
	private synchronized JsonElement setRole(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		if (own(u, r.num("role_id")) != null) u.role = r.num("role_id");
		return obj("role_id", u.role);
	}

	private synchronized JsonElement getRoles(Server.Req r) {
		JsonArray a = new JsonArray();
		for (String id : r.all("role_id")) {
			JsonObject o = roleJson(Integer.parseInt(id));
			if (o != null) a.add(o);
		}
		return a;
	}

	/** The new role becomes the one in use. */
	private synchronized JsonElement addRole(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		return obj("role_id", newRole(u, r).id);
	}

	private synchronized JsonElement updateRole(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		Role role = own(u, r.num("role_id"));
		if (role == null) return error("角色不存在");
		fill(role, r);
		return roleJson(role.id);
	}

	private synchronized JsonElement deleteRole(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		Role role = own(u, r.num("role_id"));
		if (role == null) return error("角色不存在");
		if (role.id == u.role) return error("不能删除正在使用的角色");
		role.status = -1;
		return obj("role_id", role.id, "status", role.status);
	}

	private synchronized JsonElement getTagList(Server.Req r) {
		int sex = r.num("sex");
		JsonArray a = new JsonArray();
		for (String[] t : tags) {
			if (sex == 0 || t[0].equals(String.valueOf(sex))) a.add(obj("tag", t[1]));
		}
		return a;
	}

	// ---- SMS code, phone, password ----

	private synchronized JsonElement getCheckCode(Server.Req r) {
		String phone = r.str("phone");
		if (phone.isEmpty()) return error("无效的手机号");
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.put(phone, code);
		// No SMS is sent: the code is only printed on the server console, so a tester reads it
		// there to pass assertcheckcode or resetpass.
		System.out.println("SMS to " + phone + ": " + code);
		return success();
	}

	/** Right code: used up, and the caller (token) may now bind or change to that phone. */
	private synchronized JsonElement assertCheckCode(Server.Req r) {
		String phone = r.str("phone");
		if (phone.isEmpty() || !r.str("code").equals(codes.get(phone))) return error("验证码不正确");
		codes.remove(phone);
		if (r.uid() != 0) verified.put(r.uid(), phone);
		return success();
	}

	private synchronized JsonElement resetPass(Server.Req r) {
		String phone = r.str("phone"), password = r.pass("password");
		User u = users.get(phones.get(phone));
		if (u == null) return error("手机号未注册");
		if (!r.str("code").equals(codes.get(phone))) return error("验证码不正确");
		if (password.isEmpty()) return error("密码不能为空");
		codes.remove(phone);
		u.password = password;
		return success();
	}

	private synchronized JsonElement bindPhone(Server.Req r) {
		User u = user(r);
		String phone = r.str("phone");
		if (u == null) return Im.error(40101, "登录已失效");
		if (!phone.equals(verified.get(u.uid))) return Im.error(40005, "手机号未通过验证");
		Integer other = phones.get(phone);
		if (other != null && other != u.uid) return Im.error(40003, "手机号已被占用");
		verified.remove(u.uid);
		setPhone(u, phone);
		u.password = r.pass("password");
		return obj("uid", u.uid);
	}

	private synchronized JsonElement unbindPhone(Server.Req r) {
		User u = user(r);
		if (u == null) return Im.error(40101, "登录已失效");
		if (!u.password.equals(r.pass("password"))) return Im.error(40007, "密码错误");
		setPhone(u, "");
		return obj("uid", u.uid);
	}

	private synchronized JsonElement changePhone(Server.Req r) {
		User u = user(r);
		String phone = r.str("phone");
		if (u == null) return Im.error(40101, "登录已失效");
		if (!u.password.equals(r.pass("password"))) return Im.error(40007, "密码错误");
		if (!phone.equals(verified.get(u.uid))) return Im.error(40005, "手机号未通过验证");
		Integer other = phones.get(phone);
		if (other != null && other != u.uid) return Im.error(40003, "手机号已被占用");
		verified.remove(u.uid);
		setPhone(u, phone);
		return obj("uid", u.uid);
	}

	private synchronized JsonElement changePassword(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		if (!u.password.equals(r.pass("oldpassword"))) return error("原密码错误");
		String password = r.pass("newpassword");
		if (password.isEmpty()) return error("密码不能为空");
		u.password = password;
		return obj("uid", u.uid);
	}

	// ---- client, heartbeat ----

	private synchronized JsonElement heartbeat(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		u.atime = Server.now();
		return obj("tt", u.atime);
	}

	private synchronized JsonElement updateClient(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		u.clientId = r.str("client_id");
		u.channelId = r.str("channel_id");
		return success();
	}

	private synchronized JsonElement clearClient(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		u.clientId = "";
		return success();
	}

	// ---- temp id, location ----

	/** A new 6-digit temp id replaces the caller's old one. */
	private synchronized JsonElement generateTempId(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		tempIds.remove(u.tempId);
		do {
			u.tempId = 100000 + random.nextInt(900000);
		} while (tempIds.containsKey(u.tempId));
		tempIds.put(u.tempId, u.uid);
		return obj("temp_id", u.tempId);
	}

	private synchronized JsonElement getTempId(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		return u.tempId != 0 ? obj("temp_id", u.tempId) : new JsonObject();
	}

	private synchronized JsonElement deleteTempId(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		tempIds.remove(u.tempId);
		u.tempId = 0;
		return success();
	}

	/** The role in use of the temp id's user. */
	private synchronized JsonElement findRole(Server.Req r) {
		JsonArray a = new JsonArray();
		Integer uid = tempIds.get(r.num("temp_id"));
		if (uid != null && users.get(uid).role != 0 && !users.get(uid).banned) a.add(roleJson(users.get(uid).role));
		return a;
	}

	private synchronized JsonElement setLocation(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		u.located = true;
		u.lat = r.dbl("latitude");
		u.lng = r.dbl("longitude");
		u.locProvince = r.str("province");
		u.locCity = r.str("city");
		u.locDistrict = r.str("district");
		return success();
	}

	/** The roles in use of the users who reported a location, nearest first (at most 50), with "distance" in metres. */
	private synchronized JsonElement searchAround(Server.Req r) {
		double lat = r.dbl("latitude"), lng = r.dbl("longitude");
		List<JsonObject> l = new ArrayList<>();
		for (User u : users.values()) {
			if (u.located && u.role != 0 && !u.banned) {
				JsonObject o = roleJson(u.role);
				o.addProperty("distance", distance(lat, lng, u.lat, u.lng));
				l.add(o);
			}
		}
		l.sort((a, b) -> a.get("distance").getAsInt() - b.get("distance").getAsInt());
		JsonArray a = new JsonArray();
		l.stream().limit(50).forEach(a::add);
		return a;
	}

	// ---- admin ----

	private synchronized JsonElement getUidByRole(Server.Req r) {
		if (!isAdmin(r.uid())) return error("没有权限");
		int uid = ownerOf(r.num("role_id"));
		return uid != 0 ? obj("uid", uid) : error("角色不存在");
	}

	/** Bans the role: gone from its owner's list; another role of the owner (or none) is in use. */
	private synchronized JsonElement kickRole(Server.Req r) {
		if (!isAdmin(r.uid())) return error("没有权限");
		Role role = roles.get(r.num("role_id"));
		if (role == null) return error("角色不存在");
		role.status = -2;
		User u = users.get(role.uid);
		if (u.role == role.id) {
			u.role = roles.values().stream().filter(o -> o.uid == u.uid && o.status == 1).mapToInt(o -> o.id).min().orElse(0);
		}
		return success();
	}

	/** Bans the account: its tokens end, its socket closes, login is refused. */
	private synchronized JsonElement kickUser(Server.Req r) {
		if (!isAdmin(r.uid())) return error("没有权限");
		User u = users.get(r.num("uid"));
		if (u == null) return error("用户不存在");
		ban(u);
		return success();
	}

	/** Bans the device the role's owner registered from, and every account from it. */
	private synchronized JsonElement kickDeviceByRole(Server.Req r) {
		if (!isAdmin(r.uid())) return error("没有权限");
		User owner = users.get(ownerOf(r.num("role_id")));
		if (owner == null) return error("角色不存在");
		if (owner.device.isEmpty()) return error("没有设备号");
		bannedDevices.add(owner.device);
		for (User u : users.values()) {
			if (u.device.equals(owner.device)) ban(u);
		}
		return success();
	}

	private synchronized JsonElement badReport(Server.Req r) {
		User u = user(r);
		if (u == null) return error("登录已失效");
		if (own(u, r.num("role_id")) == null) return error("角色不存在");
		return report(r.num("role_id"), r.num("bad_role"), r.num("type")) == 1 ? obj("result", 1) : error("角色不存在");
	}
}
