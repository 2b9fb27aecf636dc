// Part of the stand-in server for the app's backend: the IM line socket (the client's MINA TextLineCodec, UTF-8).
// One JSON object a line. The line {} is the client's keep-alive and is answered with {}. P_TOKEN (ch 10, cmd 1001,
// token) binds the connection to the token's uid and is answered {"ch":10,"cmd":1001,"uid":uid}; a bad token gets
// errcode 40101, any other frame before that 40103 (both make the client log out). Other commands are handled by
// the areas that register them with on(cmd, handler).
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class Im {

	/** Handles one frame of an authenticated session; replies with s.send(...). */
	public interface FrameHandler {
		void handle(Session s, JsonObject frame) throws Exception;
	}

	private final Server server;
	private final ServerSocket socket;
	private final Map<Integer, FrameHandler> handlers = new ConcurrentHashMap<>();
	private final Map<Integer, Set<Session>> sessions = new ConcurrentHashMap<>();
	private final Map<Integer, List<JsonObject>> kept = new HashMap<>();

	Im(Server server, int port) throws IOException {
		this.server = server;
		socket = new ServerSocket(port, 50, Server.host());
	}

	void start() {
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Session s = new Session(socket.accept());
					Thread r = new Thread(s::run, "im-session");
					r.setDaemon(true);
					r.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "im-accept");
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (Set<Session> set : sessions.values()) {
			for (Session s : set) s.close();
		}
	}

	int port() {
		return socket.getLocalPort();
	}

	public void on(int cmd, FrameHandler h) {
		if (handlers.putIfAbsent(cmd, h) != null) {
			throw new IllegalStateException("frame handler twice: " + cmd);
		}
	}

	/** Sends the frame to every live connection of the role's owner; false when none is connected. */
	public boolean send(int roleId, JsonObject frame) {
		Set<Session> set = sessions.get(server.accounts.ownerOf(roleId));
		boolean sent = false;
		if (set != null) {
			for (Session s : set) sent |= s.send(frame);
		}
		return sent;
	}

	/** Keeps a frame the role could not get, until takeKept (getnewmessage). */
	public void keep(int roleId, JsonObject frame) {
		synchronized (kept) {
			kept.computeIfAbsent(roleId, k -> new ArrayList<>()).add(frame);
		}
	}

	/** The role's kept frames, oldest first; the store is emptied. */
	public List<JsonObject> takeKept(int roleId) {
		synchronized (kept) {
			List<JsonObject> l = kept.remove(roleId);
			return l != null ? l : new ArrayList<>();
		}
	}

	/** Closes the user's connections (account banned). */
	void close(int uid) {
		Set<Session> set = sessions.get(uid);
		if (set != null) {
			for (Session s : set) s.close();
		}
	}

	public static JsonObject frame(int ch, int cmd) {
		return Server.obj("ch", ch, "cmd", cmd);
	}

	public static JsonObject error(int errcode, String errmsg) {
		return Server.obj("errcode", errcode, "errmsg", errmsg);
	}

	/** One client connection. */
	public class Session {
		private final Socket sock;
		private final OutputStream out;
		private volatile int uid;

		Session(Socket sock) throws IOException {
			this.sock = sock;
			this.out = sock.getOutputStream();
		}

		/** The authenticated uid, 0 before P_TOKEN. */
		public int uid() {
			return uid;
		}

		public boolean send(JsonObject frame) {
			return sendLine(Server.gson.toJson(frame));
		}

		private synchronized boolean sendLine(String line) {
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void run() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.equals("{}")) {
						sendLine("{}");
						continue;
					}
					JsonObject f;
					try {
						f = JsonParser.parseString(line).getAsJsonObject();
					} catch (RuntimeException e) {
						System.out.println("IM: not a JSON object: " + line);
						continue;
					}
					try {
						handle(f);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				if (uid != 0) {
					Set<Session> set = sessions.get(uid);
					if (set != null) set.remove(this);
				}
				close();
			}
		}

		private void handle(JsonObject f) throws Exception {
			int cmd = f.has("cmd") ? f.get("cmd").getAsInt() : 0;
			if (cmd == 1001) {
				int u = server.accounts.uidOf(f.has("token") && !f.get("token").isJsonNull() ? f.get("token").getAsString() : "");
				if (u == 0) {
					send(error(40101, "登录已失效，请重新登录"));
					return;
				}
				if (uid != 0 && uid != u) sessions.get(uid).remove(this);
				uid = u;
				sessions.computeIfAbsent(u, k -> new CopyOnWriteArraySet<>()).add(this);
				send(Server.obj("ch", 10, "cmd", 1001, "uid", u));
			} else if (uid == 0) {
				send(error(40103, "尚未校验身份"));
			} else if (handlers.containsKey(cmd)) {
				handlers.get(cmd).handle(this, f);
			} else {
				System.out.println("IM: no handler for cmd " + cmd);
			}
		}
	}
}
