/*
 * Integer codes for menu tabs: the first five run from one to five, and feed and find follow as
 * six and seven.
 */
package com.calrarix.pp.constant;

public class MenuType {

	public static final int MESSAGE = 1;
	public static final int FRIEND = 2;
	public static final int GAME = 3;
	public static final int TOGETHER = 4;
	public static final int MY = 5;

	public static final int FEED = 6;
	public static final int FIND = 7;
}
