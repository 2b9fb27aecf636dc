/*
 * Integer codes for the private, chat and group chat channels, spaced by ten.
 */
package com.calrarix.pp.constant;

public class Channel {

	public static final int PRIVATE = 10;
	public static final int CHAT = 20;
	public static final int GROUP_CHAT = 30;

}
