/*
 * Mirrors one row of the message table, field for field in column order (id, type, role_id,
 * talker, turn, content, status, ctime), with a getter and a setter for each field.
 */
package com.calrarix.pp.bean;

/**
 * 私聊消息（message 表一行）；turn 1 = 我发出，0 = 收到
 */
public class Message {
	private int id;
	private int type;
	private int roleId;
	private int talker;
	private int turn;
	private String content;
	private int status;
	private int ctime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public int getTalker() {
		return talker;
	}

	public void setTalker(int talker) {
		this.talker = talker;
	}

	public int getTurn() {
		return turn;
	}

	public void setTurn(int turn) {
		this.turn = turn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCtime() {
		return ctime;
	}

	public void setCtime(int ctime) {
		this.ctime = ctime;
	}
}
