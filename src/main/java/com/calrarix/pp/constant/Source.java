/*
 * Integer codes for where content comes from: chat, feed or feed PK.
 */
package com.calrarix.pp.constant;

public class Source {

	public static final int CHAT = 1;
	public static final int FEED = 2;

	public static final int FEED_PK = 3;
}
