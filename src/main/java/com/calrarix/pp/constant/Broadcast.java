/*
 * String action names for app-wide refresh broadcasts, covering the my, feed and message screens
 * and several badge counts.
 */
package com.calrarix.pp.constant;

public class Broadcast {

	public static final String REFRESH_MY = "com.calrarix.pp.broadcase.REFRESH_MY";
	public static final String REFRESH_FEED = "com.calrarix.pp.broadcast.REFRESH_FEED";

	/**
	 * Message content and its badge count are refreshed through separate actions.
	 */
	public static final String REFRESH_MESSAGE = "com.calrarix.pp.broadcast.REFRESH_MESSAGE";
	public static final String REFRESH_MESSAGE_BADGE = "com.calrarix.pp.broadcast.REFRESH_MESSAGE_BADGE";
	
	public static final String REFRESH_MY_BADGE = "com.calrarix.pp.broadcast.REFRESH_MY_BADGE";
	public static final String REFRESH_FIND_BADGE = "com.calrarix.pp.broadcast.REFRESH_FIND_BADGE";
	
}
