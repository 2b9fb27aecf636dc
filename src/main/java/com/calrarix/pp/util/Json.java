/*
 * Wraps org.json lookups so that a null object or a missing key gives a default instead of an
 * exception, and converts JSONObject or JSONArray to beans through one Gson. The list getters
 * always return a list, empty when there is nothing to read, so callers can loop without null
 * checks.
 */
package com.calrarix.pp.util;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * org.json 取值，不抛异常：缺少时数值为 0，对象为 null。Bean 用 Gson 转换（role_id → roleId）。
 */
public class Json {
	private static final String tag = "Json";

	/**
	 * Package-private so that Http.getList parses with the same naming policy.
	 */
	static final Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	public static boolean has(JSONObject json, String key) {
		return json != null && json.has(key);
	}

	public static int getInt(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key);
	}

	public static long getLong(JSONObject json, String key) {
		return json == null ? 0 : json.optLong(key);
	}

	public static double getDouble(JSONObject json, String key) {
		// The explicit 0 matters, because optDouble's own default is NaN.
		return json == null ? 0 : json.optDouble(key, 0);
	}

	/**
	 * 缺少或为 JSON null 时返回 null
	 */
	public static String getString(JSONObject json, String key) {
		// A present non-null value is turned into text, e.g. {"id":5} gives "5"; a missing key and
		// a JSON null both give null.
		return json == null || json.isNull(key) ? null : json.optString(key);
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static void put(JSONObject json, String key, Object value) {
		try {
			// json must be non-null, since only JSONException is caught; org.json raises it for
			// cases such as a NaN double or a null key.
			json.put(key, value);
		} catch (JSONException e) {
			Log.i(tag, "put " + key + " 失败：" + e);
		}
	}

	public static JSONObject toJSONObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			// Text that parses but isn't an object, such as an array, also ends here and gives
			// null.
			Log.i(tag, "不是 JSON 对象：" + text);
			return null;
		}
	}

	public static List<JSONObject> getListJSONObject(JSONArray array) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Elements that aren't objects are skipped, e.g. [{"a":1}, 2, null] gives a
				// one-element list.
				JSONObject json = array.optJSONObject(i);
				if (json != null) {
					list.add(json);
				}
			}
		}
		return list;
	}

	public static List<JSONObject> getListJSONObject(JSONObject json, String key) {
		return getListJSONObject(getJSONArray(json, key));
	}

	public static <T> T getBean(JSONObject json, Class<T> cls) {
		if (json == null) {
			return null;
		}
		try {
			// The object is written back to a string and parsed again by Gson; JsonParseException
			// covers both syntax errors and type mismatches.
			return gson.fromJson(json.toString(), cls);
		} catch (JsonParseException e) {
			Log.i(tag, "转换 " + cls.getSimpleName() + " 失败：" + e);
			return null;
		}
	}

	public static <T> List<T> getList(JSONArray array, Class<T> cls) {
		if (array != null) {
			try {
				// TypeToken.getParameterized builds List<cls> at run time, which a plain Class
				// can't express.
				return gson.fromJson(array.toString(), TypeToken.getParameterized(List.class, cls).getType());
			} catch (JsonParseException e) {
				Log.i(tag, "转换 List<" + cls.getSimpleName() + "> 失败：" + e);
			}
		}
		// Reached for a null array or a failed conversion, giving a fresh empty list.
		return new ArrayList<T>();
	}

	public static <T> List<T> getList(JSONObject json, String key, Class<T> cls) {
		return getList(getJSONArray(json, key), cls);
	}
}
