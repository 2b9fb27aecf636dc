// Part of the stand-in server for the app's backend: feeds (posted, listed newest first in pages of 10 by the id
// cursor, by city, by topic, my own), likes, comments and replies, the hot topic, suggested pictures, red packets
// (the sender's credit split into shares, one share per user) and the daily check-in (credit once a day and a
// check-in feed). A feed is shown as its author role's R fields plus id, type, topic, content, counts and location.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import static server.Server.error;
import static server.Server.obj;
import static server.Server.success;

class Feeds {

	private static final int PAGE = 10;
	private static final String[] COLORS = {"#e91e63", "#3f51b5", "#009688", "#ff9800", "#795548", "#607d8b"};

	private static class Feed {
		int id, type, role, uid, ctime;
		String topic;
		JsonObject content;
		boolean located;
		double lat, lng;
		String province = "", city = "";
		final Map<Integer, Integer> goods = new LinkedHashMap<>(); // uid → role that liked
	}

	private static class Comment {
		int id, feed, parent, role, uid, ctime;
		String content;
	}

	private static class HongBao {
		int id, feed, role, uid, type, qty, fen, leftFen, sex;
		String text, city;
		boolean isCity, isSex;
		final List<int[]> lucky = new ArrayList<>(); // {role, uid, fen, ctime}
	}

	private final Accounts accounts;
	private final Random random = new Random();
	private final Map<Integer, Feed> feeds = new LinkedHashMap<>();
	private final List<Comment> comments = new ArrayList<>();
	private final Map<Integer, HongBao> hongbaos = new HashMap<>();
	private final Map<Integer, LocalDate> checkins = new HashMap<>(); // uid → last check-in day
	private final List<String[]> pictures = new ArrayList<>();        // {keyword, file}
	private int lastFeed, lastComment, lastHongBao;

	Feeds(Server s) throws IOException {
		accounts = s.accounts;
		for (String l : Server.lines("feedimages.txt")) {
			pictures.add(l.split("\\s+", 2));
		}
		s.route("/im/addfeed", this::addFeed);
		s.route("/im/getfeed", this::getFeed);
		s.route("/im/deletefeed", this::deleteFeed);
		s.route("/im/getfeeds", r -> page(r, f -> (r.str("topic").isEmpty() || r.str("topic").equals(f.topic)) && sex(r, f), false));
		s.route("/im/getfeedsbycity", r -> page(r, f -> near(r, f) && sex(r, f), true));
		s.route("/im/getmyfeeds", r -> page(r, f -> f.uid == r.uid(), false));
		s.route("/im/getfeedlist", this::feedList);
		s.route("/im/gethottopic", r -> hotTopic());
		s.route("/im/feedgood", this::good);
		s.route("/im/getfeedimages", this::feedImages);
		s.route("/im/addfeedcomment", this::addComment);
		s.route("/im/addfeedcommentreply", this::addComment);
		s.route("/im/deletefeedcomment", this::deleteComment);
		s.route("/im/getfeedcommentlist", this::commentList);
		s.route("/im/addhongbaofeed", this::addHongBao);
		s.route("/im/gethongbaostatus", r -> {
			synchronized (this) {
				String no = refusal(r, hongbaos.get(r.num("id")));
				return no == null ? success() : error(no);
			}
		});
		s.route("/im/openhongbao", this::openHongBao);
		s.route("/im/gethongbaoinfo", this::hongBaoInfo);
		s.route("/im/checkintoday", r -> {
			synchronized (this) {
				return obj("checkin", LocalDate.now().equals(checkins.get(r.uid())) ? 1 : 0);
			}
		});
		s.route("/im/addcheckinfeed", this::checkIn);
	}

	// ---- feeds ----

	private synchronized Feed post(Server.Req r, int type, String topic, JsonObject content) {
		Feed f = new Feed();
		f.id = ++lastFeed;
		f.type = type;
		f.topic = topic == null || topic.isEmpty() ? null : topic;
		f.content = content;
		f.role = r.role();
		f.uid = r.uid();
		f.ctime = Server.now();
		f.lat = r.dbl("latitude");
		f.lng = r.dbl("longitude");
		f.located = f.lat != 0 || f.lng != 0;
		f.province = r.str("province");
		f.city = r.str("city");
		feeds.put(f.id, f);
		return f;
	}

	private JsonElement addFeed(Server.Req r) {
		if (r.role() == 0) return error("登录已失效");
		JsonObject content;
		try {
			content = JsonParser.parseString(r.str("content")).getAsJsonObject();
		} catch (RuntimeException e) {
			return error("内容格式错误");
		}
		return obj("id", post(r, r.num("type"), r.str("topic"), content).id);
	}

	/** F of the feed as anyone sees it, for the feed link in a chat; null when there is none. */
	synchronized JsonObject feed(int id) {
		Feed f = feeds.get(id);
		return f == null ? null : json(f, 0, false, 0, 0);
	}

	/** F as the caller (uid) sees it; distance from (lat, lng) when both are known, else -1. */
	private JsonObject json(Feed f, int uid, boolean located, double lat, double lng) {
		JsonObject o = accounts.roleJson(f.role);
		o.addProperty("uid", f.uid);
		o.addProperty("id", f.id);
		o.addProperty("type", f.type);
		o.addProperty("topic", f.topic);
		o.add("content", f.content);
		o.addProperty("good", f.goods.size());
		o.addProperty("feed_good", f.goods.containsKey(uid) ? 1 : 0);
		o.addProperty("comment", comments.stream().filter(c -> c.feed == f.id).count());
		o.addProperty("ctime", f.ctime);
		o.add("location", obj("province", f.province, "city", f.city,
				"distance", located && f.located ? Accounts.distance(lat, lng, f.lat, f.lng) : -1));
		return o;
	}

	/** One page of the feeds that pass, newest first: the first page with id=0 (new=1), else those older than id. */
	private synchronized JsonElement page(Server.Req r, Predicate<Feed> filter, boolean fromCaller) {
		double lat = r.dbl("latitude"), lng = r.dbl("longitude");
		JsonArray a = new JsonArray();
		List<Feed> l = new ArrayList<>(feeds.values());
		for (int i = l.size() - 1; i >= 0 && a.size() < PAGE; i--) {
			Feed f = l.get(i);
			if ((r.num("id") == 0 || f.id < r.num("id")) && !accounts.banned(f.role) && filter.test(f)) {
				a.add(json(f, r.uid(), fromCaller && (lat != 0 || lng != 0), lat, lng));
			}
		}
		return a;
	}

	private boolean sex(Server.Req r, Feed f) {
		return r.num("sex") == 0 || accounts.roleJson(f.role).get("sex").getAsInt() == r.num("sex");
	}

	/** Same city as the caller's place, or within 50 km when the caller's place has no city. */
	private static boolean near(Server.Req r, Feed f) {
		if (!r.str("city").isEmpty()) return r.str("city").equals(f.city);
		double lat = r.dbl("latitude"), lng = r.dbl("longitude");
		return f.located && (lat != 0 || lng != 0) && Accounts.distance(lat, lng, f.lat, f.lng) <= 50000;
	}

	private synchronized JsonElement feedList(Server.Req r) {
		JsonArray a = new JsonArray();
		List<Feed> l = new ArrayList<>(feeds.values());
		int skip = (Math.max(r.num("page"), 1) - 1) * PAGE;
		for (int i = l.size() - 1; i >= 0 && a.size() < PAGE; i--) {
			Feed f = l.get(i);
			if (r.str("topic").equals(f.topic) && !accounts.banned(f.role) && skip-- <= 0) {
				a.add(json(f, r.uid(), false, 0, 0));
			}
		}
		return a;
	}

	/** The topic with the most feeds (the latest of equals), its count and a colour of its own. */
	private synchronized JsonElement hotTopic() {
		Map<String, Integer> count = new LinkedHashMap<>();
		for (Feed f : feeds.values()) {
			if (f.topic != null) count.merge(f.topic, 1, Integer::sum);
		}
		String top = null;
		for (Feed f : feeds.values()) {
			if (f.topic != null && (top == null || count.get(f.topic) >= count.get(top))) top = f.topic;
		}
		if (top == null) return new JsonObject();
		return obj("topic", top, "topic_count", count.get(top), "topic_color", COLORS[Math.floorMod(top.hashCode(), COLORS.length)]);
	}

	private synchronized JsonElement getFeed(Server.Req r) {
		Feed f = feeds.get(r.num("feed_id"));
		if (f == null) return error("动态不存在");
		JsonObject o = json(f, r.uid(), false, 0, 0);
		JsonArray goods = new JsonArray();
		for (int role : f.goods.values()) {
			JsonObject g = accounts.roleJson(role);
			goods.add(obj("role_id", role, "nickname", g.get("nickname"), "headimgurl", g.get("headimgurl")));
		}
		o.add("say_goods", goods);
		return o;
	}

	/** By its author's owner or an admin; its comments go with it. */
	private synchronized JsonElement deleteFeed(Server.Req r) {
		Feed f = feeds.get(r.num("feed_id"));
		if (f == null) return error("动态不存在");
		if (f.uid != r.uid() && !accounts.isAdmin(r.uid())) return error("没有权限");
		feeds.remove(f.id);
		comments.removeIf(c -> c.feed == f.id);
		return success();
	}

	/** Likes or, a second time, unlikes. */
	private synchronized JsonElement good(Server.Req r) {
		Feed f = feeds.get(r.num("feed_id"));
		if (f == null) return error("动态不存在");
		if (r.role() == 0) return error("登录已失效");
		if (f.goods.remove(r.uid()) == null) f.goods.put(r.uid(), r.role());
		return obj("good", f.goods.size(), "feed_good", f.goods.containsKey(r.uid()) ? 1 : 0);
	}

	/** The stock pictures, those whose keyword is in the text last (the client picks the last one). */
	private JsonElement feedImages(Server.Req r) {
		JsonArray a = new JsonArray(), match = new JsonArray();
		for (String[] p : pictures) {
			(r.str("text").contains(p[0]) ? match : a).add(obj("url", r.host() + "/pic/feed/" + p[1]));
		}
		a.addAll(match);
		return a;
	}

	// ---- comments ----

	private synchronized JsonElement addComment(Server.Req r) {
		Feed f = feeds.get(r.num("feed_id"));
		if (f == null) return error("动态不存在");
		if (r.role() == 0) return error("登录已失效");
		if (r.str("content").isEmpty()) return error("评论不能为空");
		int parent = r.num("parent_id");
		if (parent != 0 && comments.stream().noneMatch(c -> c.id == parent && c.feed == f.id)) return error("评论不存在");
		Comment c = new Comment();
		c.id = ++lastComment;
		c.feed = f.id;
		c.parent = parent;
		c.role = r.role();
		c.uid = r.uid();
		c.content = r.str("content");
		c.ctime = Server.now();
		comments.add(c);
		return obj("comment", comments.stream().filter(o -> o.feed == f.id).count());
	}

	/** By its writer or an admin. */
	private synchronized JsonElement deleteComment(Server.Req r) {
		Comment c = comments.stream().filter(o -> o.id == r.num("id")).findFirst().orElse(null);
		if (c == null) return error("评论不存在");
		if (c.uid != r.uid() && !accounts.isAdmin(r.uid())) return error("没有权限");
		comments.remove(c);
		return obj("comment", comments.stream().filter(o -> o.feed == c.feed).count());
	}

	private synchronized JsonElement commentList(Server.Req r) {
		JsonArray a = new JsonArray();
		for (Comment c : comments) {
			if (c.feed != r.num("feed_id")) continue;
			JsonObject o = accounts.roleJson(c.role);
			o.addProperty("id", c.id);
			o.addProperty("parent_id", c.parent);
			o.addProperty("content", c.content);
			o.addProperty("ctime", c.ctime);
			a.add(o);
		}
		return a;
	}

	// ---- red packets ----

	/** Type 1: money is the total in yuan, split at random; type 2: money is each packet's. The credit is taken at once. */
	private synchronized JsonElement addHongBao(Server.Req r) {
		if (r.role() == 0) return error("登录已失效");
		int type = r.num("type"), qty = r.num("qty"), fen = (int) Math.round(r.dbl("money") * 100);
		if (type == 2) fen *= qty;
		if ((type != 1 && type != 2) || qty <= 0 || fen <= 0) return error("红包个数或金额不对");
		if (qty > fen) return error("金额不够分，每个红包至少 0.01 元");
		if (accounts.addCredit(r.uid(), -fen) < 0) return error("余额不足");
		JsonObject role = accounts.roleJson(r.role());
		HongBao h = new HongBao();
		h.id = ++lastHongBao;
		h.role = r.role();
		h.uid = r.uid();
		h.type = type;
		h.qty = qty;
		h.fen = h.leftFen = fen;
		h.text = r.str("text");
		h.city = role.get("city").getAsString();
		h.sex = role.get("sex").getAsInt();
		h.isCity = r.num("is_city") == 1;
		h.isSex = r.num("is_sex") == 1;
		h.feed = post(r, 6, null, obj("id", h.id, "type", type, "text", h.text)).id;
		hongbaos.put(h.id, h);
		return obj("id", h.feed);
	}

	/** Why the caller may not open it, or null. */
	private String refusal(Server.Req r, HongBao h) {
		if (h == null) return "红包不存在";
		if (r.role() == 0) return "登录已失效";
		if (h.lucky.stream().anyMatch(l -> l[1] == r.uid())) return "你已经领取过这个红包了";
		if (h.lucky.size() == h.qty) return "手慢了，红包已经被领完了";
		JsonObject me = accounts.roleJson(r.role());
		if (h.isCity && !h.city.equals(me.get("city").getAsString())) return "这个红包仅限同城领取";
		if (h.isSex && h.sex != me.get("sex").getAsInt()) return "这个红包仅限同性领取";
		return null;
	}

	/** A share: type 2 equal ones; type 1 at random from 1 fen to twice the mean of the rest (leaving 1 fen for each
	 *  other packet), the last one takes the rest. */
	private synchronized JsonElement openHongBao(Server.Req r) {
		HongBao h = hongbaos.get(r.num("id"));
		String no = refusal(r, h);
		if (no != null) return error(no);
		int left = h.qty - h.lucky.size(), share;
		if (h.type == 2) share = h.fen / h.qty;
		else if (left == 1) share = h.leftFen;
		else share = 1 + random.nextInt(Math.min(2 * h.leftFen / left, h.leftFen - left + 1));
		h.leftFen -= share;
		h.lucky.add(new int[]{r.role(), r.uid(), share, Server.now()});
		accounts.addCredit(r.uid(), share);
		return obj("id", h.id, "money", share / 100.0);
	}

	private synchronized JsonElement hongBaoInfo(Server.Req r) {
		HongBao h = hongbaos.get(r.num("id"));
		if (h == null) return error("红包不存在");
		JsonArray lucky = new JsonArray();
		for (int[] l : h.lucky) {
			JsonObject o = accounts.roleJson(l[0]);
			o.addProperty("money", l[2] / 100.0);
			o.addProperty("ctime", l[3]);
			lucky.add(o);
		}
		return obj("id", h.id, "role", accounts.roleJson(h.role), "type", h.type, "text", h.text, "qty", h.qty,
				"qty_left", h.qty - h.lucky.size(), "money", h.fen / 100.0, "money_left", h.leftFen / 100.0, "lucky", lucky);
	}

	// ---- check-in ----

	/** Once a day: 1 to 5 yuan of credit at random and a check-in feed; a second time result 0. */
	private synchronized JsonElement checkIn(Server.Req r) {
		if (r.role() == 0) return error("登录已失效");
		if (LocalDate.now().equals(checkins.get(r.uid()))) return obj("result", 0, "credit", 0);
		checkins.put(r.uid(), LocalDate.now());
		int fen = 100 + random.nextInt(401);
		accounts.addCredit(r.uid(), fen);
		post(r, 2, null, obj("text", "今日签到，获得 " + fen / 100.0 + " 元积分"));
		return obj("result", 1, "credit", fen);
	}
}
