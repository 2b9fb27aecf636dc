/*
 * Mirrors one row of the role table, with its nine columns as fields that each have a getter and a
 * setter. Unlike User it carries a tag, and RoleAdapter hands these objects to RoleInfo for
 * display.
 */
package com.calrarix.pp.bean;

/**
 * 角色（role 表一行，或服务端 JSON，role_id 等由 Json 的 Gson 映射）
 */
public class Role {
	private int roleId;
	private int uid;
	private String nickname;
	private String tag;
	private int sex;
	private String country;
	private String province;
	private String city;
	private String headimgurl;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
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
