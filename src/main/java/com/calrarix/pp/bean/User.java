/*
 * Mirrors one row of the user table: uid, role id, nickname, sex, location and head image URL,
 * each with a getter and a setter. FriendAdapterOld reads the nickname, sex and headimgurl for
 * display.
 */
package com.calrarix.pp.bean;

/**
 * 用户（user 表一行，或服务端 JSON）
 */
public class User {
	private int uid;
	private int roleId;
	private String nickname;
	private int sex;
	private String country;
	private String province;
	private String city;
	private String headimgurl;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}
}
