// Part of the stand-in server for the app's backend: one-to-one chat, friends, blacklist and reports.
// A chat frame (C_TEXT, C_IMAGE, C_VOICE, C_QA, C_QA_ANSWER, C_FEED_LINK: the feed from Feeds, C_FRIEND_REQUEST,
// C_FRIEND_RESPONSE, C_GAME_LINK: its score goes to Games, which gives the game's name and icon) from a role of the session's user gets an id (counted
// apart from group messages) and a time, is stored, echoed to the sender (turn 1) and sent to the receiver (turn 0)
// when it is connected, else kept until its /im/getnewmessage; a role that blacklisted the sender refuses it.
// C_ARRIVE, C_READ and setmessagearrive mark messages delivered or read. A friend request answered with 1 makes the
// two roles friends both ways; C_FRIEND_REMOVE ends it for both. Truth questions come from data/qa.txt by level (2,
// private, only between friends); the next one waits until the other side answered the last. getmatchmessage
// introduces the caller's role to the author of the newest feed (/im/getfeeds) it has not talked with yet, a message
// (type 11) holding the feed. /sns/getfriendlist: the users behind the friends' roles.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static server.Server.error;
import static server.Server.obj;
import static server.Server.success;

class Chat {

	private static final int MATCHES = 1;

	private static class Msg {
		int id, cmd, fid, tid, ctime;
		int status = 1; // 1 not delivered yet, 2 delivered, 3 read
		JsonElement content;
	}

	private static class Ask {
		int fid, tid;
		String[] qa; // level, question, options
		boolean answered;
	}

	private final Accounts accounts;
	private final Im im;
	private final Games games;
	private final Feeds feeds;
	private final Random random = new Random();
	private final List<String[]> questions = new ArrayList<>();
	private final Map<Integer, Msg> messages = new LinkedHashMap<>();
	private final Map<Integer, Ask> asks = new HashMap<>();
	private final Map<Integer, int[]> requests = new HashMap<>();                  // id → {from, to, response}
	private final Map<Integer, Map<Integer, int[]>> friends = new HashMap<>();     // role → friend → {link id, ctime}
	private final Map<Integer, Set<Integer>> blacklist = new HashMap<>();          // role → roles it blocks
	private int lastMsg, lastAsk, lastRequest, lastLink;

	Chat(Server s) throws IOException {
		accounts = s.accounts;
		im = s.im;
		games = s.games;
		feeds = s.feeds;
		for (String l : Server.lines("qa.txt")) {
			questions.add(l.split("\\|"));
		}

		for (int cmd : new int[]{2001, 2002, 2003, 2006, 2007, 2011, 2012, 2013, 2018}) {
			im.on(cmd, this::chat);
		}
		im.on(2008, this::arrive);
		im.on(2009, this::read);
		im.on(2014, this::unfriend);
		im.on(2015, this::block);
		im.on(2017, this::report);
		im.on(1004, this::getFriend);

		s.route("/im/getfriendlist", this::friendList);
		s.route("/im/getfriend", this::friend);
		s.route("/sns/getfriendlist", this::friendUsers);
		s.route("/im/getblacklist", this::blackList);
		s.route("/im/removeblacklist", this::unblock);
		s.route("/im/getnewmessage", this::newMessages);
		s.route("/im/getmatchmessage", this::matchMessages);
		s.route("/im/setmessagearrive", this::setArrive);
	}

	private static int num(JsonObject f, String key) {
		return f.has(key) && !f.get(key).isJsonNull() ? f.get(key).getAsInt() : 0;
	}

	/** The role is one of the session's user; tells the session when not. */
	private boolean own(Im.Session s, int roleId) {
		if (roleId != 0 && accounts.ownerOf(roleId) == s.uid()) return true;
		s.send(Im.error(40300, "角色不属于当前用户"));
		return false;
	}

	private boolean isFriend(int role, int friend) {
		return friends.getOrDefault(role, Map.of()).containsKey(friend);
	}

	private static int type(int cmd) {
		return cmd == 0 ? 11 : cmd == 2018 ? 12 : cmd == 2011 ? 8 : cmd == 2012 ? 9 : cmd == 2013 ? 10 : cmd - 2000;
	}

	private static JsonObject frame(Msg m, int turn) {
		return obj("ch", 20, "cmd", m.cmd, "id", m.id, "fid", m.fid, "tid", m.tid, "turn", turn, "content", m.content, "ctime", m.ctime);
	}

	/** ML: the message as its receiver stores it. */
	private static JsonObject item(Msg m) {
		return obj("id", m.id, "type", type(m.cmd), "role_id", m.tid, "talker", m.fid, "turn", 0, "content", m.content, "ctime", m.ctime);
	}

	private Msg store(int cmd, int fid, int tid, JsonElement content) {
		Msg m = new Msg();
		m.id = ++lastMsg;
		m.cmd = cmd;
		m.fid = fid;
		m.tid = tid;
		m.content = content;
		m.ctime = Server.now();
		messages.put(m.id, m);
		return m;
	}

	// ---- IM line ----

	private synchronized void chat(Im.Session s, JsonObject f) {
		int cmd = num(f, "cmd"), fid = num(f, "fid"), tid = num(f, "tid");
		if (!own(s, fid)) return;
		if (tid == fid || accounts.roleJson(tid) == null) {
			s.send(Im.error(40400, "角色不存在"));
			return;
		}
		if (blacklist.getOrDefault(tid, Set.of()).contains(fid)) {
			s.send(Im.error(40302, "对方已拒收你的消息"));
			return;
		}
		JsonElement content;
		if (cmd == 2006) {
			for (Ask a : asks.values()) {
				if (a.fid == fid && a.tid == tid && !a.answered) {
					s.send(Im.error(40217, "对方还没有回答你的真心话"));
					return;
				}
			}
			String level = num(f, "level") == 2 ? "2" : "1";
			if (level.equals("2") && !isFriend(fid, tid)) {
				s.send(Im.error(40216, "好友之间才可以发起私密真心话"));
				return;
			}
			List<String[]> pool = new ArrayList<>();
			for (String[] q : questions) {
				if (q[0].equals(level)) pool.add(q);
			}
			Ask a = new Ask();
			a.fid = fid;
			a.tid = tid;
			a.qa = pool.get(random.nextInt(pool.size()));
			asks.put(++lastAsk, a);
			JsonArray options = new JsonArray();
			for (int i = 2; i < a.qa.length; i++) {
				options.add(obj("oid", i - 1, "content", a.qa[i]));
			}
			content = obj("pid", lastAsk, "qa", obj("content", a.qa[1]), "options", options);
		} else if (cmd == 2007) {
			int pid = num(f, "pid"), oid = num(f, "oid");
			Ask a = asks.get(pid);
			if (a == null || !(a.fid == fid && a.tid == tid || a.fid == tid && a.tid == fid) || oid < 1 || oid > a.qa.length - 2) {
				s.send(Im.error(40400, "真心话不存在"));
				return;
			}
			if (a.tid == fid) a.answered = true;
			content = obj("pid", pid, "answer", a.qa[oid + 1]);
		} else if (cmd == 2012) {
			requests.put(++lastRequest, new int[]{fid, tid, 0});
			content = obj("request_id", lastRequest, "message", f.has("message") ? f.get("message").getAsString() : "");
		} else if (cmd == 2013) {
			int id = num(f, "request_id"), response = num(f, "response");
			int[] q = requests.get(id);
			if (q == null || q[0] != tid || q[1] != fid) {
				s.send(Im.error(40400, "好友请求不存在"));
				return;
			}
			if (q[2] != 0) {
				s.send(Im.error(40409, "你已经响应过这个好友请求了"));
				return;
			}
			q[2] = response;
			if (response == 1) {
				for (int[] p : new int[][]{{fid, tid}, {tid, fid}}) {
					friends.computeIfAbsent(p[0], k -> new LinkedHashMap<>()).put(p[1], new int[]{++lastLink, Server.now()});
				}
			}
			content = obj("request_id", id, "response", response);
		} else if (cmd == 2018) {
			content = games.link(fid, f);
			if (content == null) {
				s.send(Im.error(40400, "游戏不存在"));
				return;
			}
		} else if (cmd == 2011) {
			JsonObject feed = feeds.feed(num(f, "feed_id"));
			if (feed == null) {
				s.send(Im.error(40400, "动态不存在"));
				return;
			}
			content = obj("feed", feed);
		} else {
			content = f.get("content");
		}
		Msg m = store(cmd, fid, tid, content);
		im.send(fid, frame(m, 1));
		if (im.send(tid, frame(m, 0))) m.status = 2;
	}

	/** C_ARRIVE: 2 delivered, 3 delivered and seen. */
	private synchronized void arrive(Im.Session s, JsonObject f) {
		Msg m = messages.get(num(f, "id"));
		if (m != null && accounts.ownerOf(m.tid) == s.uid()) m.status = Math.max(m.status, num(f, "status"));
	}

	/** C_READ: everything the talker sent to the role is read. */
	private synchronized void read(Im.Session s, JsonObject f) {
		int role = num(f, "role_id"), talker = num(f, "talker");
		if (!own(s, role)) return;
		for (Msg m : messages.values()) {
			if (m.tid == role && m.fid == talker) m.status = 3;
		}
		s.send(obj("ch", 20, "cmd", 2009, "result", 1));
	}

	private synchronized void unfriend(Im.Session s, JsonObject f) {
		int fid = num(f, "fid"), tid = num(f, "tid");
		if (!own(s, fid)) return;
		friends.getOrDefault(fid, new HashMap<>()).remove(tid);
		friends.getOrDefault(tid, new HashMap<>()).remove(fid);
		im.send(fid, obj("ch", 20, "cmd", 2014, "fid", fid, "tid", tid, "turn", 1));
		im.send(tid, obj("ch", 20, "cmd", 2014, "fid", fid, "tid", tid, "turn", 0));
	}

	private synchronized void block(Im.Session s, JsonObject f) {
		int role = num(f, "role_id"), blocker = num(f, "blocker");
		if (!own(s, role)) return;
		blacklist.computeIfAbsent(role, k -> new LinkedHashSet<>()).add(blocker);
		s.send(obj("ch", 20, "cmd", 2015, "role_id", role, "blocker", blocker, "result", 1));
	}

	private void report(Im.Session s, JsonObject f) {
		int role = num(f, "role_id");
		if (!own(s, role)) return;
		s.send(obj("ch", 20, "cmd", 2017, "result", accounts.report(role, num(f, "bad_role"), num(f, "type"))));
	}

	/** P_GET_FRIEND: the friend link of the role. */
	private synchronized void getFriend(Im.Session s, JsonObject f) {
		int role = num(f, "role_id"), friend = num(f, "friend");
		if (!own(s, role)) return;
		if (!isFriend(role, friend)) {
			s.send(Im.error(40400, "不是好友"));
			return;
		}
		int[] link = friends.get(role).get(friend);
		s.send(obj("ch", 10, "cmd", 1004, "role_id", role, "friend",
				obj("id", link[0], "role_id", friend, "love", love(role, friend), "ctime", link[1])));
	}

	// ---- HTTP ----

	/** The messages between the two roles. */
	private int love(int a, int b) {
		int n = 0;
		for (Msg m : messages.values()) {
			if (m.fid == a && m.tid == b || m.fid == b && m.tid == a) n++;
		}
		return n;
	}

	/** FR: the friend's R and the link. */
	private JsonObject friendJson(int role, int friend) {
		int[] link = friends.get(role).get(friend);
		JsonObject o = accounts.roleJson(friend);
		o.addProperty("id", link[0]);
		o.addProperty("love", love(role, friend));
		o.addProperty("ctime", link[1]);
		return o;
	}

	private boolean owns(Server.Req r, String key) {
		return r.uid() != 0 && accounts.ownerOf(r.num(key)) == r.uid();
	}

	/** Newest friend first. */
	private synchronized JsonElement friendList(Server.Req r) {
		if (!owns(r, "role_id")) return error("角色不属于当前用户");
		int role = r.num("role_id");
		List<Integer> list = new ArrayList<>(friends.getOrDefault(role, Map.of()).keySet());
		JsonArray a = new JsonArray();
		for (int i = list.size() - 1; i >= 0; i--) a.add(friendJson(role, list.get(i)));
		return a;
	}

	private synchronized JsonElement friend(Server.Req r) {
		if (!owns(r, "role_id")) return error("角色不属于当前用户");
		if (!isFriend(r.num("role_id"), r.num("friend"))) return error("不是好友");
		return friendJson(r.num("role_id"), r.num("friend"));
	}

	/** U of the users whose roles are friends of the caller's roles. */
	private synchronized JsonElement friendUsers(Server.Req r) {
		if (r.uid() == 0) return error("登录已失效");
		Set<Integer> uids = new LinkedHashSet<>();
		friends.forEach((role, list) -> {
			if (accounts.ownerOf(role) == r.uid()) list.keySet().forEach(f -> uids.add(accounts.ownerOf(f)));
		});
		JsonArray a = new JsonArray();
		uids.forEach(uid -> a.add(accounts.userJson(uid)));
		return a;
	}

	private synchronized JsonElement blackList(Server.Req r) {
		if (!owns(r, "role_id")) return error("角色不属于当前用户");
		JsonArray a = new JsonArray();
		for (int role : blacklist.getOrDefault(r.num("role_id"), Set.of())) a.add(accounts.roleJson(role));
		return a;
	}

	private synchronized JsonElement unblock(Server.Req r) {
		if (!owns(r, "role_id")) return error("角色不属于当前用户");
		Set<Integer> set = blacklist.get(r.num("role_id"));
		if (set == null || !set.remove(r.num("blocker"))) return error("不在黑名单中");
		return success();
	}

	/** What the user's roles have not had yet, oldest first; expire_id: the first message of the last 24 hours. */
	private synchronized JsonElement newMessages(Server.Req r) {
		int uid = r.uid();
		if (uid == 0) return error("登录已失效");
		JsonArray list = new JsonArray();
		int expire = lastMsg + 1;
		for (Msg m : messages.values()) {
			if (m.status == 1 && accounts.ownerOf(m.tid) == uid) {
				list.add(item(m));
				m.status = 2;
			}
			if (m.ctime >= Server.now() - 86400) expire = Math.min(expire, m.id);
		}
		return obj("count", list.size(), "list", list, "expire_id", expire);
	}

	/** The author of the newest feed (MATCHES of them) among other users' roles the caller's role has no messages with. */
	private JsonElement matchMessages(Server.Req r) throws IOException {
		int uid = r.uid(), role = r.role();
		if (role == 0) return error("登录已失效");
		JsonArray feeds;
		try (InputStream in = new URL(r.host() + "/im/getfeeds?id=0&new=1&token=" + r.token()).openStream()) {
			feeds = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
		}
		JsonArray list = new JsonArray();
		synchronized (this) {
			for (JsonElement e : feeds) {
				JsonObject feed = e.getAsJsonObject();
				int talker = feed.get("role_id").getAsInt();
				JsonElement text = feed.getAsJsonObject("content").get("text");
				if (list.size() == MATCHES || accounts.ownerOf(talker) == uid || love(role, talker) > 0
						|| text == null || text.getAsString().isEmpty()) continue;
				Msg m = store(0, talker, role, obj("feed", feed));
				m.status = 2;
				list.add(item(m));
			}
		}
		return obj("count", list.size(), "list", list);
	}

	private synchronized JsonElement setArrive(Server.Req r) {
		Msg m = messages.get(r.num("id"));
		if (m == null || r.uid() == 0 || accounts.ownerOf(m.tid) != r.uid()) return error("消息不存在");
		m.status = Math.max(m.status, 2);
		return success();
	}
}
