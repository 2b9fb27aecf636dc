/*
 * Integer codes for kinds of feed entry, numbered one through six.
 */
package com.calrarix.pp.constant;

public class FeedType {

	public static final int NORMAL = 1;
	public static final int CHECKIN = 2;
	public static final int GAME = 3;
	public static final int VIDEO = 4;
	public static final int PHOTO = 5;
	public static final int HONGBAO = 6;
}
