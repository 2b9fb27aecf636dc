// Part of the stand-in server for the app's backend: /upload.jsp takes the file that util.Http.upload posts
// (multipart/form-data, one file part; a raw body is taken as the file too), stores it in a temporary folder and
// answers [{"url":"http://<host>/files/<name>"}]; /files/<name> serves it back.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

class Uploads {

	private final Path dir;
	private final AtomicInteger next = new AtomicInteger();

	Uploads(Server s) throws IOException {
		dir = Files.createTempDirectory("pp-upload");
		s.files("/files/", dir);
		s.route("/upload.jsp", this::upload);
	}

	private JsonElement upload(Server.Req r) throws IOException {
		byte[] body = r.body();
		byte[] data = body;
		String name = "";
		String type = r.header("Content-Type");
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			data = null;
			int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
			while (pos >= 0 && data == null) {
				int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
				int end = head < 0 ? -1 : indexOf(body, next, head + 4);
				if (end < 0) break;
				String h = new String(body, pos, head - pos, StandardCharsets.UTF_8);
				int f = h.indexOf("filename=\"");
				if (f >= 0) {
					name = h.substring(f + 10, h.indexOf('"', f + 10));
					data = Arrays.copyOfRange(body, head + 4, end);
				}
				pos = end + 2;
			}
		}
		if (data == null || data.length == 0) {
			return Server.error("没有收到文件");
		}
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
		String file = next.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 8) + ext;
		Files.write(dir.resolve(file), data);
		JsonArray a = new JsonArray();
		a.add(Server.obj("url", r.host() + "/files/" + file));
		return a;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
