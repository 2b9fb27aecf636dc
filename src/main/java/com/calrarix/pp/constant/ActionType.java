/*
 * Integer codes for three actions: done, next and back.
 */
package com.calrarix.pp.constant;

public class ActionType {

	public static final int DONE = 1;
	public static final int NEXT = 2;
	public static final int BACK = 3;
}
