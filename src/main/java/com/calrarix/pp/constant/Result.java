/*
 * Status codes: success and failure as plus and minus one, plus connect and disconnect codes.
 */
package com.calrarix.pp.constant;

public class Result {

	public static final int SUCCESS = 1;
	public static final int FAIL = -1;

	public static final int CONNECT = 10;
	public static final int DISCONNECT = 11;
}
