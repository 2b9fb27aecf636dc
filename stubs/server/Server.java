// Part of the stand-in server for the app's backend (the real one can't be had): one HTTP port serves the paths of
// all of Api's hosts (/app, /credit, /sns, /im, /upload.jsp, stored files), a second port the IM line socket.
// Every area (Accounts, Feeds, Chat, Groups, Games, ...) is one class that registers its routes with route().
// State is in memory; data a real server would hold lies in stubs/server/data (read relative to the working
// directory, which is the project root both for `main` and for the tests).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Server {

	/** A route: gets the parsed GET request, returns the JSON reply (object or array, as the caller reads it). */
	public interface Handler {
		JsonElement handle(Req r) throws Exception;
	}

	public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	public static final Path DATA = Paths.get("stubs", "server", "data");

	public final Accounts accounts;
	public final Im im;
	final Groups groups;
	final Games games;
	final Feeds feeds;

	final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Handler> routes = new ConcurrentHashMap<>();

	/** Set by a test alone: the HTTP calls whose path starts with it are answered 503, as by a server that is down. */
	public static volatile String down;

	public static void main(String[] args) throws IOException {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 9001);
		System.out.println("HTTP on http://" + host().getHostAddress() + ":" + s.port() + "  IM on " + host().getHostAddress() + ":" + s.imPort());
	}

	/** The loopback address it listens on: the app's pp.im setting, so that runs side by side can each have one. */
	static InetAddress host() throws IOException {
		return InetAddress.getByName(System.getProperty("pp.im", "127.0.0.1"));
	}

	/** Port 0 = any free port; port() / imPort() tell which. */
	public static Server start(int httpPort, int imPort) throws IOException {
		return new Server(httpPort, imPort);
	}

	private Server(int httpPort, int imPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(Server.host(), httpPort), 0);
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		files("/pic/", DATA.resolve("pic"));
		im = new Im(this, imPort);
		accounts = new Accounts(this);
		new Uploads(this);
		groups = new Groups(this);
		games = new Games(this);
		feeds = new Feeds(this);
		new Chat(this);
		http.start();
		im.start();
	}

	public void stop() {
		http.stop(0);
		im.stop();
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int imPort() {
		return im.port();
	}

	/** A path ending in '/' takes any last segment (e.g. /im/checktoken/<random>). */
	public void route(String path, Handler h) {
		if (routes.putIfAbsent(path, h) != null) {
			throw new IllegalStateException("route twice: " + path);
		}
	}

	/** Serves the files of dir under the URL prefix (e.g. "/pic/" → stubs/server/data/pic). */
	void files(String prefix, Path dir) {
		http.createContext(prefix, ex -> {
			Path f = dir.resolve(ex.getRequestURI().getPath().substring(prefix.length())).normalize();
			if (!f.startsWith(dir) || !Files.isRegularFile(f)) {
				reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
				reply(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
			}
		});
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (down != null && path.startsWith(down)) {
			reply(ex, 503, "text/plain", new byte[0]);
			return;
		}
		Handler h = routes.get(path);
		if (h == null) {
			h = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
		}
		int code = 200;
		JsonElement out;
		if (h == null) {
			code = 404;
			out = error("no such api: " + path);
		} else {
			try {
				out = h.handle(new Req(ex));
			} catch (Exception e) {
				e.printStackTrace();
				code = 500;
				out = error(e.toString());
			}
		}
		reply(ex, code, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** A request: query parameters (all calls are GET), the caller from `token`, the body for uploads. */
	public class Req {
		private final HttpExchange ex;
		private final Map<String, List<String>> params = new HashMap<>();

		Req(HttpExchange ex) {
			this.ex = ex;
			String q = ex.getRequestURI().getRawQuery();
			if (q != null) {
				for (String p : q.split("&")) {
					if (p.isEmpty()) continue;
					int i = p.indexOf('=');
					String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
					params.computeIfAbsent(decode(k), x -> new ArrayList<>()).add(decode(v));
				}
			}
		}

		private String decode(String s) {
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s; // a raw '%' the client did not encode
			}
		}

		public boolean has(String name) {
			return params.containsKey(name);
		}

		/** First value, "" when absent. */
		public String str(String name) {
			List<String> v = params.get(name);
			return v == null ? "" : v.get(0);
		}

		/** Every value of a repeated parameter (getroles?role_id=1&role_id=2). */
		public List<String> all(String name) {
			return params.getOrDefault(name, Collections.emptyList());
		}

		/** Whole number, 0 when absent or not a number. */
		public int num(String name) {
			try {
				return Integer.parseInt(str(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** Java's double.toString() form (0.0, 1.0E-4). */
		public double dbl(String name) {
			try {
				return Double.parseDouble(str(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** A Base64 parameter sent un-URL-encoded: the query decoder made its '+' into ' '. */
		public String pass(String name) {
			try {
				return new String(Base64.getDecoder().decode(str(name).replace(' ', '+')), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return "";
			}
		}

		public String token() {
			return str("token");
		}

		/** The caller's uid from `token`, 0 when the token is not valid. */
		public int uid() {
			return accounts.uidOf(token());
		}

		/** The caller's role in use, 0 when none. */
		public int role() {
			return accounts.roleOf(token());
		}

		/** "http://host:port" as the client addressed this server, to build URLs of stored files. */
		public String host() {
			return "http://" + ex.getRequestHeaders().getFirst("Host");
		}

		public String method() {
			return ex.getRequestMethod();
		}

		public String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		public byte[] body() throws IOException {
			return ex.getRequestBody().readAllBytes();
		}
	}

	// ---- shared helpers ----

	/** Unix seconds. */
	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** obj("uid", 1, "token", t, "list", array): numbers, strings, booleans and JSON elements. */
	public static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof Number) o.addProperty(k, (Number) v);
			else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
			else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
			else o.addProperty(k, v == null ? null : v.toString());
		}
		return o;
	}

	public static JsonObject error(String msg) {
		return obj("error", msg);
	}

	public static JsonObject success() {
		return obj("success", 1);
	}

	/** Lines of a data file in stubs/server/data, without blank lines and '#' comments. */
	public static List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<>();
		for (String l : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
			l = l.trim();
			if (!l.isEmpty() && !l.startsWith("#")) out.add(l);
		}
		return out;
	}
}
