/*
 * Read-only game record: no constructor or setter assigns the fields, so values come from
 * reflection-based filling such as Gson.
 */
package com.calrarix.pp.bean;

/**
 * 游戏（由 Gson 从游戏列表 JSON 填充）
 */
public class Game {
	private String gameid;
	private String gamename;
	private String gameicon;
	private int ctime;

	public String getGameid() {
		return gameid;
	}

	public String getGamename() {
		return gamename;
	}

	public String getGameicon() {
		return gameicon;
	}

	public int getCtime() {
		return ctime;
	}
}
