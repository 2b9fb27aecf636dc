/*
 * Mirrors one row of group_master, with the same ten columns in the same order. Values are set
 * field by field through setters, while only name and founder can be read back.
 */
package com.calrarix.pp.bean;

/**
 * 群（group_master 表一行）
 */
public class Group {
	private int id;
	private int type;
	private String name;
	private String icon;
	private String desc;
	/**
	 * memberCount and memberMax match the member_count and member_max columns.
	 */
	private int memberCount;
	private int memberMax;
	private int founder;
	private int status;
	private int ctime;

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public void setMemberMax(int memberMax) {
		this.memberMax = memberMax;
	}

	public int getFounder() {
		return founder;
	}

	public void setFounder(int founder) {
		this.founder = founder;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCtime(int ctime) {
		this.ctime = ctime;
	}
}
