// Part of the stand-in server for the app's backend: groups. A role founds a group (its first member and admin);
// other roles ask to join with a reason and the founder (or an admin) accepts or refuses while the group has room;
// members leave, the founder removes them or disbands the group. Group messages (G_TEXT/G_IMAGE/G_VOICE on the IM
// line) get an id (apart from private chat's) and a time, are stored and go to every session in the group's room
// (G_ENTER .. G_QUIT), the sender's included; a member gets what it has not had yet (id above its last_msg_id) by
// G_NEW_MESSAGE in the room or by /im/groupchatgetnew.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.Server.error;
import static server.Server.obj;
import static server.Server.success;

class Groups {

	private static final int MEMBER_MAX = 50;
	private static final int HOT = 20;

	private static class Group {
		int id, type, founder, status = 1, ctime, lastMsg;
		String name, icon, desc = "";
		final Map<Integer, Member> members = new LinkedHashMap<>(); // role → membership
		final List<Msg> messages = new ArrayList<>();
	}

	private static class Member {
		int id, group, role, admin, lastMsg, ctime, atime;
	}

	private static class Request {
		int id, group, role, status, ctime; // status 0 pending, 1 accepted, -1 refused
		String content;
	}

	private static class Msg {
		int id, role, type, ctime;
		JsonElement content;
	}

	private final Accounts accounts;
	private final Map<Integer, Group> groups = new LinkedHashMap<>();
	private final Map<Integer, Request> requests = new LinkedHashMap<>();
	private final Map<Im.Session, int[]> rooms = new HashMap<>(); // session → {group, role} from G_ENTER
	private int lastGroup, lastMember, lastRequest, lastMsg = 1000000000;

	Groups(Server s) {
		accounts = s.accounts;
		s.route("/im/creategroup", this::create);
		s.route("/im/gethotgroup", this::hot);
		s.route("/im/getgroupinfo", this::info);
		s.route("/im/getgroupmembers", this::members);
		s.route("/im/kickgroupmember", this::kick);
		s.route("/im/exitgroup", this::exit);
		s.route("/im/requestjoingroup", this::request);
		s.route("/im/accpectgroupjoinrequest", this::answer);
		s.route("/im/getjoingrouprequest", this::pending);
		s.route("/im/getmygroups", r -> groupList(r, m -> m.role == r.role()));
		s.route("/im/mygroupmaster", r -> groupList(r, m -> accounts.ownerOf(m.role) == r.uid()));
		s.route("/im/mygroupmember", this::myMembers);
		s.route("/im/groupchatgetnew", this::getNew);
		s.route("/im/disbandgroup", this::disband);

		s.im.on(3000, this::enter);
		s.im.on(3100, this::newMessages);
		s.im.on(3001, this::say);
		s.im.on(3002, this::say);
		s.im.on(3003, this::say);
		s.im.on(3109, (ses, f) -> quit(ses));
	}

	// ---- shapes ----

	private JsonObject json(Group g) {
		return obj("id", g.id, "type", g.type, "name", g.name, "icon", g.icon, "desc", g.desc,
				"member_count", g.members.size(), "member_max", MEMBER_MAX, "founder", g.founder, "status", g.status, "ctime", g.ctime);
	}

	/** GM: the member's R fields and the membership. */
	private JsonObject json(Member m) {
		JsonObject o = accounts.roleJson(m.role);
		o.addProperty("id", m.id);
		o.addProperty("group_id", m.group);
		o.addProperty("is_admin", m.admin);
		o.addProperty("last_msg_id", m.lastMsg);
		o.addProperty("ctime", m.ctime);
		o.addProperty("atime", m.atime);
		return o;
	}

	/** GMSG: the sender's R fields and the message. */
	private JsonObject json(Group g, Msg m, int status) {
		JsonObject o = accounts.roleJson(m.role);
		o.addProperty("id", m.id);
		o.addProperty("group_id", g.id);
		o.addProperty("type", m.type);
		o.add("content", m.content);
		o.addProperty("status", status);
		o.addProperty("ctime", m.ctime);
		return o;
	}

	// ---- rules ----

	/** The group asked for, while it is not disbanded. */
	private Group group(Server.Req r) {
		Group g = groups.get(r.num("group_id"));
		return g != null && g.status == 1 ? g : null;
	}

	/** The user owns an admin (the founder is one) of the group. */
	private boolean manages(int uid, Group g) {
		for (Member m : g.members.values()) {
			if (m.admin == 1 && accounts.ownerOf(m.role) == uid) return true;
		}
		return false;
	}

	private void join(Group g, int role, int admin) {
		Member m = new Member();
		m.id = ++lastMember;
		m.group = g.id;
		m.role = role;
		m.admin = admin;
		m.lastMsg = lastMsg; // earlier messages are not new to it
		m.ctime = m.atime = Server.now();
		g.members.put(role, m);
	}

	private void leave(Group g, int role) {
		g.members.remove(role);
		rooms.values().removeIf(e -> e[0] == g.id && e[1] == role);
	}

	/** Messages of the group the member has not had (marked had), each with the status given. */
	private JsonArray unread(Group g, Member m, int status) {
		JsonArray a = new JsonArray();
		for (Msg msg : g.messages) {
			if (msg.id > m.lastMsg) a.add(json(g, msg, status));
		}
		m.lastMsg = Math.max(m.lastMsg, g.lastMsg);
		return a;
	}

	// ---- HTTP ----

	/** The caller's role in use founds it. */
	private synchronized JsonElement create(Server.Req r) {
		if (r.role() == 0) return error("登录已失效");
		if (r.str("name").trim().isEmpty()) return error("群名不能为空");
		Group g = new Group();
		g.id = ++lastGroup;
		g.type = r.num("type");
		g.name = r.str("name");
		g.icon = r.str("icon");
		g.founder = r.role();
		g.ctime = Server.now();
		groups.put(g.id, g);
		join(g, g.founder, 1);
		return json(g);
	}

	/** The role joins the group of a game (type 2; its first member founds it, again once disbanded): G. */
	synchronized JsonObject joinGame(int id, String name, String icon, int role) {
		Group g = groups.get(id);
		if (g == null || g.status != 1) {
			g = new Group();
			g.id = ++lastGroup;
			g.type = 2;
			g.name = name;
			g.icon = icon;
			g.founder = role;
			g.ctime = Server.now();
			groups.put(g.id, g);
		}
		if (!g.members.containsKey(role)) join(g, role, role == g.founder ? 1 : 0);
		return json(g);
	}

	/** Most members first, then the newest. */
	private synchronized JsonElement hot(Server.Req r) {
		JsonArray a = new JsonArray();
		groups.values().stream().filter(g -> g.status == 1)
				.sorted((x, y) -> x.members.size() != y.members.size() ? y.members.size() - x.members.size() : y.id - x.id)
				.limit(HOT).forEach(g -> a.add(json(g)));
		return a;
	}

	/** G, the founder's nickname, tag and sex, and whether the caller's role in use is a member. */
	private synchronized JsonElement info(Server.Req r) {
		Group g = group(r);
		if (g == null) return error("群不存在");
		JsonObject o = json(g), founder = accounts.roleJson(g.founder);
		o.add("nickname", founder.get("nickname"));
		o.add("tag", founder.get("tag"));
		o.add("sex", founder.get("sex"));
		o.addProperty("is_member", g.members.containsKey(r.role()) ? 1 : 0);
		return o;
	}

	private synchronized JsonElement members(Server.Req r) {
		JsonArray a = new JsonArray();
		Group g = group(r);
		if (g != null) g.members.values().forEach(m -> a.add(json(m)));
		return a;
	}

	private synchronized JsonElement kick(Server.Req r) {
		Group g = group(r);
		if (g == null) return error("群不存在");
		if (!manages(r.uid(), g)) return error("只有群主才能移出成员");
		int role = r.num("role_id");
		if (!g.members.containsKey(role)) return error("不是群成员");
		if (role == g.founder) return error("不能移出群主");
		leave(g, role);
		return success();
	}

	private synchronized JsonElement exit(Server.Req r) {
		Group g = group(r);
		int role = r.num("role_id");
		if (g == null) return error("群不存在");
		if (accounts.ownerOf(role) != r.uid() || !g.members.containsKey(role)) return error("不是群成员");
		if (role == g.founder) return error("群主不能退出群，可以解散群");
		leave(g, role);
		return success();
	}

	/** A pending request of the same role takes the new reason. */
	private synchronized JsonElement request(Server.Req r) {
		Group g = group(r);
		int role = r.role();
		if (g == null) return error("群不存在");
		if (role == 0) return error("登录已失效");
		if (g.members.containsKey(role)) return error("已经是群成员");
		Request q = requests.values().stream().filter(x -> x.group == g.id && x.role == role && x.status == 0).findFirst().orElse(null);
		if (q == null) {
			q = new Request();
			q.id = ++lastRequest;
			q.group = g.id;
			q.role = role;
			requests.put(q.id, q);
		}
		q.content = r.str("content");
		q.ctime = Server.now();
		return obj("id", q.id);
	}

	/** status 1 accepts (while the group has room), any other refuses. */
	private synchronized JsonElement answer(Server.Req r) {
		Request q = requests.get(r.num("request_id"));
		if (q == null || q.status != 0) return error("请求不存在或已处理");
		Group g = groups.get(q.group);
		if (g.status != 1) return error("群不存在");
		if (!manages(r.uid(), g)) return error("只有群主才能处理入群请求");
		if (r.num("status") == 1) {
			if (g.members.size() >= MEMBER_MAX) return error("群成员已满");
			join(g, q.role, 0);
			q.status = 1;
		} else {
			q.status = -1;
		}
		return obj("id", q.id);
	}

	/** Pending requests of the groups the caller manages (or of the one group_id), with the asking role's R fields. */
	private synchronized JsonElement pending(Server.Req r) {
		JsonArray a = new JsonArray();
		for (Request q : requests.values()) {
			Group g = groups.get(q.group);
			if (q.status == 0 && g.status == 1 && (!r.has("group_id") || g.id == r.num("group_id")) && manages(r.uid(), g)) {
				JsonObject o = accounts.roleJson(q.role);
				o.addProperty("id", q.id);
				o.addProperty("group_id", g.id);
				o.addProperty("content", q.content);
				o.addProperty("ctime", q.ctime);
				a.add(o);
			}
		}
		return a;
	}

	/** Groups with a member that `mine` holds for. */
	private synchronized JsonElement groupList(Server.Req r, java.util.function.Predicate<Member> mine) {
		JsonArray a = new JsonArray();
		for (Group g : groups.values()) {
			if (g.status == 1 && g.members.values().stream().anyMatch(mine)) a.add(json(g));
		}
		return a;
	}

	/** The memberships of all the caller's roles. */
	private synchronized JsonElement myMembers(Server.Req r) {
		JsonArray a = new JsonArray();
		for (Group g : groups.values()) {
			for (Member m : g.members.values()) {
				if (g.status == 1 && accounts.ownerOf(m.role) == r.uid()) a.add(json(m));
			}
		}
		return a;
	}

	/** What the caller's roles have not had from their groups, unread. */
	private synchronized JsonElement getNew(Server.Req r) {
		JsonArray a = new JsonArray();
		for (Group g : groups.values()) {
			for (Member m : g.members.values()) {
				if (g.status == 1 && accounts.ownerOf(m.role) == r.uid()) a.addAll(unread(g, m, 1));
			}
		}
		return a;
	}

	private synchronized JsonElement disband(Server.Req r) {
		Group g = group(r);
		if (g == null) return error("群不存在");
		if (accounts.ownerOf(g.founder) != r.uid()) return error("只有群主才能解散群");
		g.status = -1;
		for (Integer role : new ArrayList<>(g.members.keySet())) leave(g, role);
		return success();
	}

	// ---- IM line ----

	/** The membership the frame's group_id and role_id name, when the role is the session user's. */
	private Member member(Im.Session ses, JsonObject f) {
		Group g = groups.get(f.has("group_id") ? f.get("group_id").getAsInt() : 0);
		int role = f.has("role_id") ? f.get("role_id").getAsInt() : 0;
		if (g == null || g.status != 1 || accounts.ownerOf(role) != ses.uid()) return null;
		return g.members.get(role);
	}

	private synchronized void enter(Im.Session ses, JsonObject f) {
		Member m = member(ses, f);
		if (m == null) {
			ses.send(Im.error(40301, "你不是该群成员"));
			return;
		}
		m.atime = Server.now();
		rooms.put(ses, new int[]{m.group, m.role});
		ses.send(obj("ch", 30, "cmd", 3000, "group_id", m.group, "role_id", m.role));
	}

	private synchronized void quit(Im.Session ses) {
		rooms.remove(ses);
	}

	/** In the room the group is on screen: read. */
	private synchronized void newMessages(Im.Session ses, JsonObject f) {
		Member m = member(ses, f);
		if (m == null) {
			ses.send(Im.error(40301, "你不是该群成员"));
			return;
		}
		ses.send(obj("ch", 30, "cmd", 3100, "group_id", m.group, "role_id", m.role, "list", unread(groups.get(m.group), m, 2)));
	}

	/** 3001 text, 3002 {url}, 3003 {duration, url}: to the room and the sender; had by those it reached. */
	private synchronized void say(Im.Session ses, JsonObject f) {
		Member m = member(ses, f);
		if (m == null) {
			ses.send(Im.error(40301, "你不是该群成员"));
			return;
		}
		Group g = groups.get(m.group);
		int cmd = f.get("cmd").getAsInt(), prev = g.lastMsg;
		Msg msg = new Msg();
		msg.id = g.lastMsg = ++lastMsg;
		msg.role = m.role;
		msg.type = cmd - 3000;
		msg.content = f.get("content");
		msg.ctime = Server.now();
		g.messages.add(msg);
		m.atime = msg.ctime;

		JsonObject frame = obj("ch", 30, "cmd", cmd, "id", msg.id, "group_id", g.id, "role_id", m.role, "content", msg.content, "ctime", msg.ctime);
		Map<Im.Session, int[]> to = new HashMap<>();
		rooms.forEach((s, e) -> {
			if (e[0] == g.id) to.put(s, e);
		});
		to.putIfAbsent(ses, new int[]{g.id, m.role});
		to.forEach((s, e) -> {
			Member got = g.members.get(e[1]);
			if (!s.send(frame)) {
				rooms.remove(s);
			} else if (got != null && got.lastMsg >= prev) {
				got.lastMsg = msg.id; // it had all before this one
			}
		});
	}
}
