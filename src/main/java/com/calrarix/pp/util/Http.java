/*
 * Wraps HttpURLConnection for JSON, list, upload and download calls. Each async method starts a
 * new Thread through async, whose Callable opens the URL with connect and response, reads the
 * body, and posts either the result or the exception text to the caller's Handler. The synchronous
 * download and getBitmap use the same open path on the caller's thread and report failure through
 * their return value.
 */
package com.calrarix.pp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.calrarix.pp.constant.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * HttpURLConnection 请求。异步方法在工作线程执行，结果发给 handler：
 * what 1 成功（obj 为结果），what -1 失败（obj 为错误信息 String）。
 */
public class Http {
	private static final String tag = "Http";
	/**
	 * Applied separately to connecting and to each read, so a slow but steady body can take longer
	 * than 15 s in total.
	 */
	private static final int TIMEOUT = 15000;

	public static void getJSON(final String url, Handler handler) {
		async(handler, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return new JSONObject(read(open(url)));
			}
		});
	}

	public static void getJSONArray(final String url, Handler handler) {
		async(handler, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				return new JSONArray(read(open(url)));
			}
		});
	}

	/**
	 * 用 Gson 把正文转成 type 指定的 List
	 */
	public static void getList(final String url, final Type type, Handler handler) {
		async(handler, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Parses with the same Gson instance as Json.getBean, so the field naming rules
				// match.
				return Json.gson.fromJson(read(open(url)), type);
			}
		});
	}

	/**
	 * multipart/form-data POST 上传文件（字段 file），成功时 obj 为返回的 JSONArray
	 */
	public static void upload(final String filePath, final String actionUrl, Handler handler) {
		async(handler, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				File file = new File(filePath);
				// The boundary is four dashes plus 16 random letters and digits.
				String boundary = "----" + Fn.getRandomString(16);
				HttpURLConnection conn = connect(actionUrl);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream out = conn.getOutputStream();
				// The body is the opening delimiter, the part headers and a blank line, then the
				// raw file, then the closing delimiter with its trailing double dash.
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// copy closes the FileInputStream itself; out is closed below, before the response
				// is read.
				copy(new FileInputStream(file), out);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				out.close();
				// A non-200 reply fails the upload even after every byte was written, and a body
				// that isn't a JSON array fails with a JSONException.
				return new JSONArray(read(response(conn)));
			}
		});
	}

	public static void download(final String url, final String path, Handler handler) {
		async(handler, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				save(url, path);
				// On success, obj is the local path that was passed in, not the URL.
				return path;
			}
		});
	}

	/**
	 * 同步下载（须在工作线程调用）
	 */
	public static boolean download(String url, String path) {
		try {
			save(url, path);
			return true;
		} catch (IOException e) {
			Log.i(tag, "下载失败：" + url + "，" + e);
			return false;
		}
	}

	/**
	 * 同步取图片（须在工作线程调用），失败返回 null
	 */
	public static Bitmap getBitmap(String url) {
		try {
			InputStream in = open(url);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Log.i(tag, "取图片失败：" + url + "，" + e);
			return null;
		}
	}

	/**
	 * Catches every Exception the task throws, including JSONException and Gson parse errors, and
	 * sends e.toString() as the failure text; the handler, which must be non-null, delivers both
	 * kinds of message on its own looper thread.
	 */
	private static void async(final Handler handler, final Callable<Object> task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.obtainMessage(Result.SUCCESS, task.call()).sendToTarget();
				} catch (Exception e) {
					Log.i(tag, "请求失败：" + e);
					handler.obtainMessage(Result.FAIL, e.toString()).sendToTarget();
				}
			}
		}).start();
	}

	private static void save(String url, String path) throws IOException {
		InputStream in = open(url);
		// The output file is created before any byte is copied; the finally closes it even when
		// copy fails, and copy closes the input.
		OutputStream out = new FileOutputStream(path);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	private static HttpURLConnection connect(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static InputStream open(String url) throws IOException {
		return response(connect(url));
	}

	private static InputStream response(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any status other than 200 is an error here, including the other 2xx codes; the message
		// holds the code and the URL.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + "：" + conn.getURL());
		}
		return conn.getInputStream();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// The body is decoded as UTF-8, whatever charset the server declares.
		return out.toString("UTF-8");
	}

	/**
	 * 复制后关闭 in
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
