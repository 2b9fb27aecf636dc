// Part of the stand-in server for the app's backend: games. The games themselves are H5 pages of a game's own server,
// which is not rebuilt; here are their list (data/games.txt, icons in data/pic/game), the hot ones (most played first,
// a refresh shows the next few), each game's info, its group, and its ranks from the scores that reach this server:
// a game link (C_GAME_LINK 2018) carries the game, the score and its words (scorename).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static server.Server.error;
import static server.Server.obj;

class Games {

	private static final int PAGE = 5;
	private static final int HOT = 4;

	private static class Game {
		String id, name;
		int ctime;
	}

	private static class Score {
		int uid, role, score, ctime;
		String game, scorename;
	}

	private final Accounts accounts;
	private final Groups groups;
	private final String host;
	private final Map<String, Game> games = new LinkedHashMap<>(); // newest first
	private final List<Score> scores = new ArrayList<>();           // in the order they came
	private final Map<String, Integer> groupOf = new HashMap<>();     // game → its group
	private int hotFrom;

	Games(Server s) throws IOException {
		accounts = s.accounts;
		groups = s.groups;
		host = "http://" + Server.host().getHostAddress() + ":" + s.port();
		List<Game> list = new ArrayList<>();
		for (String l : Server.lines("games.txt")) {
			String[] f = l.split("\\|");
			Game g = new Game();
			g.id = f[0];
			g.name = f[1];
			g.ctime = (int) LocalDate.parse(f[2]).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
			list.add(g);
		}
		list.sort((a, b) -> b.ctime - a.ctime);
		list.forEach(g -> games.put(g.id, g));

		s.route("/app/gamelist", r -> games(games.values().stream().skip((r.num("page") - 1) * PAGE).limit(PAGE)));
		s.route("/app/gamenew", r -> games(games.values().stream().limit(r.num("qty"))));
		s.route("/app/gameinfo", this::info);
		s.route("/app/gamerank", r -> ranks(r, true));
		s.route("/app/gamereallist", r -> ranks(r, false));
		s.route("/im/gethotgames", this::hot);
		s.route("/im/joingamegroup", this::joinGroup);
		s.route("/im/calluser", r -> {
			if (r.uid() == 0) return error("登录已失效");
			int role = accounts.currentRole(r.num("uid"));
			return role != 0 ? obj("role_id", role) : error("用户不存在");
		});
	}

	private String icon(Game g) {
		return host + "/pic/game/" + g.id + ".png";
	}

	/** Game items: id, name, icon and date of each game. */
	private JsonArray games(Stream<Game> list) {
		JsonArray a = new JsonArray();
		list.forEach(g -> a.add(obj("gameid", g.id, "gamename", g.name, "gameicon", icon(g), "ctime", g.ctime)));
		return a;
	}

	/** The only camelCase reply of the API, as the game page's callers read it. */
	private JsonElement info(Server.Req r) {
		Game g = games.get(r.str("gameid"));
		return g == null ? error("游戏不存在") : obj("gameName", g.name, "gameIcon", icon(g));
	}

	/** The caller's role in use joins the game's group. */
	private synchronized JsonElement joinGroup(Server.Req r) {
		Game g = games.get(r.str("gameid"));
		if (r.role() == 0) return error("登录已失效");
		if (g == null) return error("游戏不存在");
		JsonObject group = groups.joinGame(groupOf.getOrDefault(g.id, 0), g.name + "群", icon(g), r.role());
		groupOf.put(g.id, group.get("id").getAsInt());
		return group;
	}

	/** A game link (C_GAME_LINK) the role sends in chat: its score counts in the game's ranks; the content the chat
	 * shows, null for no such game. */
	synchronized JsonObject link(int role, JsonObject f) {
		Game g = games.get(f.get("gameid").getAsString());
		if (g == null) return null;
		Score sc = new Score();
		sc.game = g.id;
		sc.role = role;
		sc.uid = accounts.ownerOf(role);
		sc.score = f.get("score").getAsInt();
		sc.scorename = f.get("scorename").getAsString();
		sc.ctime = Server.now();
		scores.add(sc);
		return obj("title", f.get("title"), "game", obj("gameid", g.id, "gamename", g.name, "gameicon", icon(g)));
	}

	/** Most played first; a refresh moves on to the next few (round the list). */
	private synchronized JsonElement hot(Server.Req r) {
		Map<String, Integer> plays = new HashMap<>();
		for (Score sc : scores) plays.merge(sc.game, 1, Integer::sum);
		List<Game> list = new ArrayList<>(games.values());
		list.sort(Comparator.comparingInt(g -> -plays.getOrDefault(g.id, 0)));
		hotFrom = r.has("refresh") ? (hotFrom + HOT) % list.size() : 0;
		List<Game> out = new ArrayList<>();
		for (int i = 0; i < Math.min(HOT, list.size()); i++) out.add(list.get((hotFrom + i) % list.size()));
		return games(out.stream());
	}

	/** Rank items of a game, a page: top = each user's best score, highest first; else every score, latest first. */
	private synchronized JsonElement ranks(Server.Req r, boolean top) {
		List<Score> list = new ArrayList<>();
		Map<Integer, Score> best = new HashMap<>();
		for (Score sc : scores) {
			if (!sc.game.equals(r.str("gameid"))) continue;
			list.add(0, sc);
			best.merge(sc.uid, sc, (a, b) -> b.score > a.score ? b : a);
		}
		if (top) {
			list = new ArrayList<>(best.values());
			list.sort(Comparator.comparingInt((Score sc) -> -sc.score).thenComparingInt(scores::indexOf)); // equal: the earlier first
		}
		JsonArray a = new JsonArray();
		list.stream().skip((r.num("page") - 1) * PAGE).limit(PAGE).forEach(sc -> {
			JsonObject o = accounts.roleJson(sc.role);
			o.addProperty("uid", sc.uid);
			o.addProperty("scorename", sc.scorename);
			o.addProperty("ctime", sc.ctime);
			a.add(o);
		});
		return a;
	}
}
