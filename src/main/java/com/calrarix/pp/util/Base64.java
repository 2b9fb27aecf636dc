/*
 * Wraps Android's Base64 for single-line strings, converting bytes with the platform default
 * charset.
 */
package com.calrarix.pp.util;

public class Base64 {
	public static String encode(String string) {
		return android.util.Base64.encodeToString(string.getBytes(),
				android.util.Base64.NO_WRAP);
	}

	public static String decode(String string) {
		return new String(android.util.Base64.decode(string,
				android.util.Base64.NO_WRAP));
	}
}
