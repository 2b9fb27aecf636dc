/*
 * Holds stateless helpers apart from one shared Random used for random strings; the time helpers
 * work in Unix seconds held in an int and format in the device's default time zone.
 */
package com.calrarix.pp.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * 常用小函数：字符串、时间、URL
 */
public class Fn {
	/**
	 * Holds 62 letters and digits; getRandomString picks each character uniformly from them.
	 */
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new Random();

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isURL(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	/**
	 * UTF-8 编码；null 编为空串
	 */
	public static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Unreachable in practice, since every Java runtime must support UTF-8; wrapping it
			// spares callers a checked exception.
			throw new RuntimeException(e);
		}
	}

	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * 微信头像取 132px 尺寸：结尾的 /0（原图）换成 /132，其他原样返回
	 */
	public static String getHead132(String headimgurl) {
		if (headimgurl != null && headimgurl.endsWith("/0")) {
			// Example: .../abc/0 becomes .../abc/132; a null URL, or one not ending in /0, comes
			// back unchanged.
			return headimgurl.substring(0, headimgurl.length() - 2) + "/132";
		}
		return headimgurl;
	}

	/**
	 * 今天的显示 HH:mm，更早的显示 yyyy-MM-dd HH:mm
	 */
	public static String formatDate(int ctime) {
		// The 1000L makes the multiplication long, so values above about 2.1 million seconds don't
		// overflow int.
		Date date = new Date(ctime * 1000L);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
		if (day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		return day + new SimpleDateFormat(" HH:mm").format(date);
	}

	/**
	 * 24 小时之内
	 */
	public static boolean isRecent(int ctime) {
		// Example: a time 3600 seconds ago gives true and one 86400 or more seconds ago gives
		// false; a future time gives a negative difference and counts as recent.
		return now() - ctime < 24 * 60 * 60;
	}

	/**
	 * 当前 unix 时间（秒）
	 */
	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * 今天的日期，如 20150831
	 */
	public static int today() {
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	public static List<JSONObject> jsonArrayToList(JSONArray array) {
		return Json.getListJSONObject(array);
	}
}
