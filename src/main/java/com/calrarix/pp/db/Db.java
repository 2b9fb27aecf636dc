/*
 * Keeps the app's local SQLite store behind one shared object and offers typed reads and writes
 * for each table: log, owner, user, role, friend, message, group_master, group_member and
 * group_message. A few private helpers run a raw query, read only what they need and close the
 * cursor; most public methods either call them or read a cursor directly into a bean or a
 * JSONObject. Server data arrives as JSON arrays and is merged element by element: the id is
 * checked for an existing row, then the element is inserted or updated, and only new rows are
 * counted. A failure on one element is logged and the loop goes on, except where noted. Roles
 * connect the tables: role.uid ties roles to a user, while friends, messages and group members are
 * all keyed by role_id.
 */
package com.calrarix.pp.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Group;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.Role;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method shares one connection. Nothing here opens a transaction, so each execSQL
 * call commits on its own, and a check followed by a write is two separate statements.
 */
public class Db {

	/**
	 * Set once by getInstance and never cleared, so the connection lasts as long as the process
	 * does.
	 */
	private static Db instance;
	
	public static final String DB_NAME = "calrarix.pp.db";
	public static final int VERSION = 2;
	
	/**
	 * The one handle that every query and write goes through. It is opened writable in the
	 * constructor and no method here closes it.
	 */
	private SQLiteDatabase db;
	
	private Db() {
		DbHelper helper = new DbHelper(App.getInstance(), DB_NAME, null, VERSION);
		// Opening the database writable up front lets the read methods use this same handle too.
		// App.getInstance() supplies the context, so Db cannot be built before that call returns
		// one.
		db = helper.getWritableDatabase();
	}
	
	// 允许多个线程对db进行读写操作
	public static synchronized Db getInstance() {
		// Created lazily. Because the method is synchronized on the class, two threads racing on
		// the first call cannot each build a helper.
		if (instance == null) {
			instance = new Db();
		}
		return instance;
	}
	

	/**
	 * Returns null when the query returns no row. Only the first column of the first row is read.
	 */
	private String selectString(String sql, String[] args) {
		String result = null;
		// getString also returns null for a NULL column, so a null result means either that no row
		// matched or that the value is NULL.
		Cursor cursor = db.rawQuery(sql, args);
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	
	/**
	 * Precondition: the query must return at least one row. count(*) queries always return one
	 * row, so they meet it. Only the first column of the first row is read.
	 */
	private int selectInt(String sql, String[] args) {
		int result = 0;
		Cursor cursor = db.rawQuery(sql, args);
		// The result of moveToFirst is ignored here. With no row, getInt(0) throws and the
		// exception reaches the caller.
		cursor.moveToFirst();
		result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	
	/**
	 * Reads only the first row into a map keyed by column name. It returns null when no row
	 * matches, and any further rows are ignored.
	 */
	public Map<String, Object> selectMap(String sql, String[] args) {
		Map<String, Object> map = null;
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			String name;
			Object value;
			int type;
			map = new HashMap<String, Object>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				name = c.getColumnName(i);
				type = c.getType(i);
				// value is reset for each column, so a NULL column, which matches no case below,
				// is still stored under its name with a null value.
				value = null;
				
				switch (type) {
				case Cursor.FIELD_TYPE_INTEGER:
					// INTEGER columns are read as a Java int, so the map holds Integer values, and
					// FLOAT columns are read as Float.
					value = c.getInt(i);
					break;
					
				case Cursor.FIELD_TYPE_FLOAT:
					value = c.getFloat(i);
					break;
					
				case Cursor.FIELD_TYPE_STRING:
					value = c.getString(i);
					break;
					
				case Cursor.FIELD_TYPE_BLOB:
					value = c.getBlob(i);
					break;
				}
				
				map.put(name, value);
			}
		}
		c.close();
		return map;
	}
	
	
	/**
	 * Reads the first row column by column, as selectMap does, but into a JSONObject. It returns
	 * null when no row matches.
	 */
	public JSONObject selectJSON(String sql, String[] args) {
		JSONObject json = null;
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			String name;
			Object value;
			int type;
			json = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				name = c.getColumnName(i);
				type = c.getType(i);
				value = null;
				
				switch (type) {
				case Cursor.FIELD_TYPE_INTEGER:
					value = c.getInt(i);
					break;
					
				case Cursor.FIELD_TYPE_FLOAT:
					value = c.getFloat(i);
					break;
					
				case Cursor.FIELD_TYPE_STRING:
					value = c.getString(i);
					break;
					
				case Cursor.FIELD_TYPE_BLOB:
					value = c.getBlob(i);
					break;
				}
				
				try {
					// In org.json, putting a null value removes the key, so NULL columns are left
					// out of the object. A NaN or infinite float makes put throw; the exception is
					// logged and only that column is skipped.
					json.put(name, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		c.close();
		return json;
	}
	
	
	private boolean isExist(String sql, String[] args) {
		boolean result = false;
		Cursor cursor = db.rawQuery(sql, args);
		// A new cursor starts before the first row, so moveToNext lands on the first row if there
		// is one. Any row at all makes the result true, and the selected columns are never read.
		if (cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}
	
	
	
	
	//--------------------------- log 表操作 ----------------------------------------
	
	public void addLog(int vercode, String vername, int uid, int time) {
		// One row is kept per vercode. The first call for a version inserts num 1 with ctime. Each
		// later call adds one to num and records uid and utime, leaving ctime unchanged. For
		// example, three calls with vercode 5 leave a single row with num 3.
		boolean result = isExistLog(vercode);
		if (result) {
			db.execSQL(
				"update log set num = num + 1, uid = ?, utime = ? where vercode = ?", 
				new Object[]{uid, time, vercode}
			);
		}else {
			db.execSQL(
				"insert into log (vercode, vername, num, uid, ctime) values (?, ?, ?, ?, ?)", 
				new Object[]{vercode, vername, 1, uid, time}
			);
		}
	}
	
	
	/**
	 * True once any log row exists, whatever its version.
	 */
	public boolean isExistLog() {
		String sql = "select id from log limit 1";
		return isExist(sql, null);
	}
	
	
	public boolean isExistLog(int vercode) {
		String sql = "select id from log where vercode = ?";
		String[] args = {String.valueOf(vercode)};
		return isExist(sql, args);
	}
	
	
	//--------------------------- owner 表操作 ----------------------------------------
	
	/**
	 * 获取个人信息表里的用户 uid
	 * @return 用户 uid
	 */
	public int getUid() {
		// The owner statements have no WHERE clause, so they assume the table is kept to one row:
		// reads take the first row and writes change every row. If the table has no row, the
		// selectInt getters throw, the selectString getters return null, and the saves change
		// nothing.
		String sql = "select uid from owner";
		return selectInt(sql, null);
	}
	
	/**
	 * 保存用户 uid 到个人信息表
	 */
	public void saveUid(int uid) {
		String sql = "update owner set uid = ?";
		db.execSQL(sql, new Object[]{uid});
	}
	
	
	/**
	 * 获取个人信息表里的角色 id
	 * @return 角色 id
	 */
	public int getRoleId() {
		String sql = "select role_id from owner";
		return selectInt(sql, null);
	}
	
	/**
	 * 保存角色 id 到个人信息表
	 */
	public void saveRoleId(int roleId) {
		String sql = "update owner set role_id = ?";
		db.execSQL(sql, new Object[]{roleId});
	}
	
	
	/**
	 * 获取个人信息表里的 token
	 * @return Token
	 */
	public String getToken() {
		String sql = "select token from owner";
		return selectString(sql, null);
	}
	
	
	/**
	 * 保存 token 到个人信息表
	 */
	public void saveToken(String token) {
		String sql = "update owner set token = ?";
		db.execSQL(sql, new Object[]{token});
	}
	
	
	/**
	 * 获取个人信息表里的 client_id
	 * @return Client Id
	 */
	public String getClientId() {
		String sql = "select client_id from owner";
		return selectString(sql, null);
	}
	
	
	/**
	 * 保存 client_id 到个人信息表
	 */
	public void saveClientId(String clientId) {
		String sql = "update owner set client_id = ?";
		db.execSQL(sql, new Object[]{clientId});
	}
	
	
	/**
	 * 获取个人信息表里的 Phone
	 * @return Phone
	 */
	public String getPhone() {
		String sql = "select phone from owner";
		return selectString(sql, null);
	}
	
	
	/**
	 * 保存 Phone 到个人信息表
	 */
	public void savePhone(String phone) {
		String sql = "update owner set phone = ?";
		db.execSQL(sql, new Object[]{phone});
	}
	
	
	/**
	 * 获取 owner 表的字段信息
	 * @return
	 */
	public Map<String, Object> getOwner() {
		// Returns every owner column of the first row, keyed by column name, or null when the
		// table is empty.
		String sql = "select * from owner";
		return selectMap(sql, null);
	}
	
	
	public void clearOwner() {
		// Resets the login fields to 0 and empty text but keeps client_id and the row itself, so
		// later save calls still find a row to update.
		String sql = "update owner set uid = 0, role_id = 0, token = '', phone = ''";
		db.execSQL(sql);
	}
	
	
	//----------------------------- user 表操作 ------------------------------
	
	
	/**
	 * 添加一个用户
	 * @param user
	 */
	public void addUser(User user) {
		// A plain insert with no existence check; addUsers performs that check before calling it.
		String sql = "insert into user (uid, role_id, nickname, sex, country, province, city, headimgurl) values (?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[]{
			user.getUid(),
			user.getRoleId(),
			user.getNickname(),
			user.getSex(),
			user.getCountry(),
			user.getProvince(),
			user.getCity(),
			user.getHeadimgurl()
		};
		db.execSQL(sql, args);
	}
	
	
	/**
	 * 批量添加用户
	 * @param list
	 * @return
	 */
	public int addUsers(List<User> list) {
		// Counts only the users actually inserted. Users whose uid already exists are left
		// unchanged rather than updated, and an exception on one element is logged before the loop
		// moves to the next.
		int result = 0;
		User user;
		int len = list.size();
		for (int i = 0; i < len; i++) {
			try {
				user = list.get(i);
				if (!isExistUser(user.getUid())) {
					addUser(user);
					result++;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * 修改一个用户
	 * @param user
	 */
	public void updateUser(User user) {
		// Matches on uid and leaves role_id unchanged; updateUserRole changes that column
		// separately. When the uid is unknown, no row is changed.
		String sql = "update user set nickname = ?, sex = ?, country = ?, province = ?, city = ?, headimgurl = ? where uid = ?";
		Object[] args = new Object[]{
			user.getNickname(),
			user.getSex(),
			user.getCountry(),
			user.getProvince(),
			user.getCity(),
			user.getHeadimgurl(),
			user.getUid() 
		};
		db.execSQL(sql, args);
	}
	
	
	public User getUser(int uid) {
		// Stays null when no user row has this uid; otherwise it is filled from the first matching
		// row.
		User user = null;
		String sql = "select * from user where uid = ?";
		String[] args = new String[]{String.valueOf(uid)};
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			user = new User();
			user.setUid(c.getInt(c.getColumnIndex("uid")));
			user.setRoleId(c.getInt(c.getColumnIndex("role_id")));
			user.setNickname(c.getString(c.getColumnIndex("nickname")));
			user.setSex(c.getInt(c.getColumnIndex("sex")));
			user.setCountry(c.getString(c.getColumnIndex("country")));
			user.setProvince(c.getString(c.getColumnIndex("province")));
			user.setCity(c.getString(c.getColumnIndex("city")));
			user.setHeadimgurl(c.getString(c.getColumnIndex("headimgurl")));
		}
		c.close();
		return user;
	}
	
	
	/**
	 * 判断用户是否存在
	 * @param uid 用户 uid
	 * @return 存在返回 true, 否则返回 false
	 */
	public boolean isExistUser(int uid) {
		String sql = "select uid from user where uid = ?";
		String[] args = new String[]{String.valueOf(uid)};
		return isExist(sql, args);
	}
	
	
	//----------------------------- role 表操作 ------------------------------
	
	/**
	 * 添加一个角色
	 * @param role
	 */
	public void addRole(Role role) {
		// A plain insert. Callers that must avoid duplicates check isExistRole first, as addRoles
		// and addFriends do.
		String sql = "insert into role (role_id, uid, nickname, tag, sex, country, province, city, headimgurl) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[]{
			role.getRoleId(),
			role.getUid(),
			role.getNickname(),
			role.getTag(),
			role.getSex(),
			role.getCountry(),
			role.getProvince(),
			role.getCity(),
			role.getHeadimgurl() 
		};
		db.execSQL(sql, args);
	}
	
	/**
	 * 添加一个角色
	 * @param json
	 */
	public void addRole(JSONObject json) {
		try {
			
			// A missing uid is written into the caller's own object as 0, so the JSON the caller
			// holds changes too, and the getInt("uid") below cannot fail.
			if (!json.has("uid")) {
				json.put("uid", 0);
			}
			
			String sql = "insert into role (role_id, uid, nickname, tag, sex, country, province, city, headimgurl) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// getInt and getString throw JSONException for any other missing key. The catch below
			// logs it, and no row is inserted in that case.
			Object[] args = new Object[]{
				json.getInt("role_id"),
				json.getInt("uid"),
				json.getString("nickname"),
				json.getString("tag"),
				json.getInt("sex"),
				json.getString("country"),
				json.getString("province"),
				json.getString("city"),
				json.getString("headimgurl")
			};
			db.execSQL(sql, args);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts by role_id. The return value counts only new inserts, so updated roles are not
	 * included. An element without role_id is logged and skipped; a non-object element fails the
	 * cast with a ClassCastException, which is not caught here.
	 */
	public int addRoles(JSONArray list) {
		int result = 0;
		
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject json = (JSONObject) list.get(i);
				int roleId = json.getInt("role_id");
				// updateRole and addRole catch their own exceptions, so a bad field inside one
				// object does not stop the loop. Only a missing role_id reaches the catch below.
				if (isExistRole(roleId)) {
					updateRole(json);
				}else {
					addRole(json);
					result++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	public void deleteRole(int uid, int roleId){
		// Deletes only when the role also belongs to uid, so a role id owned by another user is
		// left in place.
		String sql = "delete from role where uid = ? and role_id = ?";
		db.execSQL(sql, new Object[]{uid, roleId});
	}
	
	
	/**
	 * Matches on role_id and rewrites every other column, writing uid 0 into the object when it
	 * has none. As in addRole, a missing key is logged and nothing is written.
	 */
	public void updateRole(JSONObject json){
		try {
			if (!json.has("uid")) {
				json.put("uid", 0);
			}
			String sql = "update role set uid = ?, nickname = ?, tag = ?, sex = ?, country = ?, province = ?, city = ?, headimgurl = ? where role_id = ?";
			Object[] args = new Object[]{
				json.getInt("uid"), 
				json.getString("nickname"), 
				json.getString("tag"), 
				json.getInt("sex"), 
				json.getString("country"), 
				json.getString("province"), 
				json.getString("city"), 
				json.getString("headimgurl"), 
				json.getInt("role_id")
			};
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	public Role getRole(int roleId) {
		// Stays null when no role row has this id.
		Role role = null;
		String sql = "select * from role where role_id = ?";
		String[] args = new String[]{String.valueOf(roleId)};
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			role = new Role();
			role.setRoleId(c.getInt(c.getColumnIndex("role_id")));
			role.setUid(c.getInt(c.getColumnIndex("uid")));
			role.setNickname(c.getString(c.getColumnIndex("nickname")));
			role.setTag(c.getString(c.getColumnIndex("tag")));
			role.setSex(c.getInt(c.getColumnIndex("sex")));
			role.setCountry(c.getString(c.getColumnIndex("country")));
			role.setProvince(c.getString(c.getColumnIndex("province")));
			role.setCity(c.getString(c.getColumnIndex("city")));
			role.setHeadimgurl(c.getString(c.getColumnIndex("headimgurl")));
		}
		c.close();
		return role;
	}
	
	public String getNicknameByRoleId(int roleId) {
		String sql = "select nickname from role where role_id = ?";
		String[] args = new String[]{String.valueOf(roleId)};
		// Returns null both when the role is unknown and when its nickname is NULL.
		return selectString(sql, args);
	}
	
	
	public boolean isExistRole(int roleId) {
		String sql = "select role_id from role where role_id = ?";
		String[] args = new String[]{String.valueOf(roleId)};
		return isExist(sql, args);
	}
	
	
	public boolean isExistRole(int uid, int roleId) {
		// Narrower than the one-argument form, because the role must also be owned by uid.
		String sql = "select role_id from role where uid = ? and role_id = ?";
		String[] args = new String[]{String.valueOf(uid), String.valueOf(roleId)};
		return isExist(sql, args);
	}
	
	
	/**
	 * 更改用户当前的登录角色
	 */
	public void updateUserRole(int uid, int roleId) {
		// Only the user's role_id column changes; this method does not check whether the role
		// exists.
		String sql = "update user set role_id = ? where uid = ?";
		Object[] args = new Object[]{ roleId, uid };
		db.execSQL(sql, args);
	}
	
	
	//---------------------------- friend 表操作 -------------------------------------
	
	public void addFriend(int id, int roleId, int friend, int love, int ctime) {
		// id is supplied by the caller rather than generated here; this is a plain insert.
		String sql = "insert into friend (id, role_id, friend, love, ctime) values (?, ?, ?, ?, ?)";
		Object[] args = new Object[]{id, roleId, friend, love, ctime};
		db.execSQL(sql, args);
	}
	
	
	public int addFriends(int roleId, JSONArray list) {
		int result = 0;
		// A null array counts as nothing added.
		if (list == null) {
			return result;
		}
		
		JSONObject role;
		int friend;
		
		for (int i = 0; i < list.length(); i++) {
			try {
				role = list.getJSONObject(i);
				friend = role.getInt("role_id");
				// Each element goes through two independent steps. The friend link is added and
				// counted once per (roleId, friend) pair, and then the friend's role row is added
				// only if it is missing; an existing role row is not refreshed. For example, an
				// element whose role_id 9 is already linked and already known writes nothing and
				// leaves the count unchanged.
				if (!isExistFriend(roleId, friend)) {
					addFriend(role.getInt("id"), roleId, friend, role.getInt("love"), role.getInt("ctime"));
					result++;
				}
				if (!isExistRole(friend)) {
					addRole(role);
				}
			} catch (Exception e) {
				// An exception in the link step also skips that element's role step; the loop then
				// continues with the next element.
				e.printStackTrace();
			}
			
		}
		
		return result;
		
	}
	
	
	public List<JSONObject> getFriends(int roleId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		
		// The left join keeps a friend link whose role row is missing, in which case its role
		// columns are NULL. Rows come newest link id first.
		String sql = "select a.love, b.* from friend a "
		+ "left join role b on a.friend = b.role_id "
		+ "where a.role_id = ? order by a.id desc";
		
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(roleId)});
		while (c.moveToNext()) {
			try {
				JSONObject json = new JSONObject();
				// role_id here is the friend's own id, taken from the role table through b.*. The
				// friend table's role_id, which is the owner, is not selected.
				json.put("role_id", c.getInt(c.getColumnIndex("role_id")));
				json.put("nickname", c.getString(c.getColumnIndex("nickname")));
				json.put("tag", c.getString(c.getColumnIndex("tag")));
				json.put("sex", c.getInt(c.getColumnIndex("sex")));
				json.put("country", c.getString(c.getColumnIndex("country")));
				json.put("province", c.getString(c.getColumnIndex("province")));
				json.put("city", c.getString(c.getColumnIndex("city")));
				json.put("headimgurl", c.getString(c.getColumnIndex("headimgurl")));
				json.put("love", c.getInt(c.getColumnIndex("love")));
				list.add(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		c.close();
		
		return list;
	}
	
	
	public boolean isExistFriend(int roleId, int friend) {
		String sql = "select id from friend where role_id = ? and friend = ?";
		String[] args = new String[]{String.valueOf(roleId), String.valueOf(friend)};
		return isExist(sql, args);
	}
	
	
	public void deleteFriend(int roleId, int friend) {
		String sql = "delete from friend where role_id = ? and friend = ?";
		db.execSQL(sql, new Object[]{roleId, friend});
	}
	
	
	public void deleteFriend(int roleId) {
		String sql = "delete from friend where role_id = ?";
		db.execSQL(sql, new Object[]{roleId});
	}
	
	
	/**
	 * 判断 roleId 是否自己的好友（等于判断是否自己的角色）
	 * @param uid
	 * @param roleId
	 * @return
	 */
	public boolean isFriend(int uid, int roleId) {
		// True when any role owned by uid lists roleId as a friend. The join ties each friend link
		// to its owning role, and that role is then filtered by uid.
		String sql = "select a.id from friend a "
		+ "inner join role b on a.role_id = b.role_id "
		+ "where a.friend = ? and b.uid = ?";
		String[] args = new String[]{String.valueOf(roleId), String.valueOf(uid)};
		return isExist(sql, args);
	}
	
	
	//---------------------------- message 表操作 ------------------------------------
	
	public void addMessage(Message msg) {
		// Stores the status carried by the Message as it is, whereas addMessages sets its own
		// status.
		String sql = "insert into message (id, type, role_id, talker, turn, content, status, ctime) values (?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[]{
			msg.getId(),
			msg.getType(),
			msg.getRoleId(),
			msg.getTalker(),
			msg.getTurn(),
			msg.getContent(),
			msg.getStatus(),
			msg.getCtime()
		};
		db.execSQL(sql, args);
	}
	
	
	/**
	 * 把离线消息保存到本地
	 * @param list
	 */
	public int addMessages(JSONArray list) {
		int len = list.length();
		int result = 0;
		
		for (int i = 0; i < len; i++) {
			try {
				JSONObject msg = list.getJSONObject(i);
				// Ids that are already stored are skipped, so messages delivered again are neither
				// duplicated nor counted.
				if (!isExistMessage(msg.getInt("id"))) {
					String sql = "insert into message (id, type, role_id, talker, turn, content, status, ctime) values (?, ?, ?, ?, ?, ?, ?, ?)";
					Object[] args = new Object[]{
						msg.getInt("id"),
						msg.getInt("type"),
						msg.getInt("role_id"),
						msg.getInt("talker"),
						msg.getInt("turn"),
						msg.getString("content"),
						2,
						msg.getInt("ctime")
					};
					db.execSQL(sql, args);
					result++;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	
	public Message getMessageById(int id) {
		Message msg = null;
		String sql = "select * from message where id = ?";
		String[] args = new String[]{ String.valueOf(id) };
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			msg = new Message();
			msg.setId(c.getInt(c.getColumnIndex("id")));
			msg.setType(c.getInt(c.getColumnIndex("type")));
			msg.setRoleId(c.getInt(c.getColumnIndex("role_id")));
			msg.setTalker(c.getInt(c.getColumnIndex("talker")));
			msg.setTurn(c.getInt(c.getColumnIndex("turn")));
			msg.setContent(c.getString(c.getColumnIndex("content")));
			msg.setStatus(c.getInt(c.getColumnIndex("status")));
			msg.setCtime(c.getInt(c.getColumnIndex("ctime")));
		}
		c.close();
		return msg;
	}
	
	
	public boolean isExistMessage(int id) {
		String sql = "select id from message where id = ?";
		String[] args = new String[]{String.valueOf(id)};
		return isExist(sql, args);
	}
	
	
	/**
	 * 判断是否存在某类型的消息
	 * @param roleId
	 * @param talker
	 * @param type
	 * @return
	 */
	public boolean isExistMessageType(int roleId, int talker, int type) {
		String sql = "select id from message where role_id = ? and talker = ? and type = ?";
		String[] args = new String[]{String.valueOf(roleId), String.valueOf(talker), String.valueOf(type)};
		return isExist(sql, args);
	}
	
	
	/**
	 * 获取用户的所有未读消息数量
	 * @param uid
	 * @return
	 */
	public int getMessageUnreadCount(int uid) {
		// Counts only incoming rows (turn 0) of roles owned by uid whose status is 0, 1 or 2. For
		// example, a role with incoming messages at status 0, 2 and 3 adds 2 to the count.
		String sql = "select count(*) from message a "
				+ "inner join role b on a.role_id = b.role_id "
				+ "where b.uid = ? and a.turn = 0 and a.status between 0 and 2";
		String[] args = new String[]{String.valueOf(uid)};
		return selectInt(sql, args);
	}
	
	/**
	 * 获取用户某个角色的的所有未读消息数量
	 * @param roleId
	 * @param talker
	 * @return
	 */
	public int getMessageUnreadCount(int roleId, int talker) {
		String sql = "select count(*) from message where role_id = ? and talker = ? and turn = 0 and status between 0 and 2";
		String[] args = new String[]{String.valueOf(roleId), String.valueOf(talker)};
		return selectInt(sql, args);
	}
	
	
	/**
	 * 更改用户所有消息为已读状态
	 * @param uid
	 */
	public void updateMessageRead(int uid) {
		// The subquery is correlated. For each message it yields that message's role_id only when
		// the role belongs to uid; otherwise it yields no row, the comparison is not true, and the
		// message keeps its status. No turn condition applies, so sent messages in the range are
		// also set to 3.
		String sql = "update message set status = 3 "
				+ "where message.role_id = (select role_id from role where message.role_id = role.role_id and role.uid = ?) "
				+ "and message.status between 0 and 2";
		db.execSQL(sql, new Object[]{uid});
	}
	
	/**
	 * 更改用户所某个角色的消息为已读状态
	 * @param roleId
	 * @param talker
	 */
	public void updateMessageRead(int roleId, int talker) {
		String sql = "update message set status = 3 where role_id = ? and talker = ? and status between 0 and 2";
		db.execSQL(sql, new Object[]{roleId, talker});
	}
	
	
	/**
	 * 获取与谈天者的最后一条消息
	 * @param roleId
	 * @param talker
	 * @return
	 */
	public Message getLastMessage(int roleId, int talker) {
		Message msg = null;
		// The newest message is chosen by highest id, not by ctime. Rows with a negative status
		// are excluded here, while getChatList applies no status filter.
		String sql = "select * from message where role_id = ? and talker = ? and status >= 0 order by id desc limit 1";
		String[] args = new String[]{String.valueOf(roleId), String.valueOf(talker)};
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			msg = new Message();
			msg.setId(c.getInt(c.getColumnIndex("id")));
			msg.setType(c.getInt(c.getColumnIndex("type")));
			msg.setRoleId(c.getInt(c.getColumnIndex("role_id")));
			msg.setTalker(c.getInt(c.getColumnIndex("talker")));
			msg.setTurn(c.getInt(c.getColumnIndex("turn")));
			msg.setContent(c.getString(c.getColumnIndex("content")));
			msg.setStatus(c.getInt(c.getColumnIndex("status")));
			msg.setCtime(c.getInt(c.getColumnIndex("ctime")));
		}
		c.close();
		return msg;
	}
	
	
	/**
	 * 获取消息列表
	 * @param uid 用户 Id
	 * @param flag 0：好友消息，1：群消息
	 * @return 消息列表
	 */
	public List<JSONObject> getMessageList(int uid, int flag) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		
		// Each result row is one conversation. The inner query groups uid's messages by (role_id,
		// talker) and keeps the latest ctime, and the outer query orders conversations newest
		// first.
		String sql = "select "
				+ "t.role_id, "
				+ "t.talker, "
				+ "k.nickname, "
				+ "k.tag, "
				+ "k.sex, "
				+ "k.country, "
				+ "k.province, "
				+ "k.city, "
				+ "k.headimgurl, "
				+ "t.ctime "
				+ "from ( "
				+ "\tselect a.role_id, a.talker, max(a.ctime) ctime from message a "
				+ "\tinner join role b on a.role_id = b.role_id "
				+ "\twhere b.uid = ? "
				+ "\tgroup by a.role_id, a.talker "
				+ ") t " // 要这样：角色 id 重新分组
				+ "inner join role p on t.role_id = p.role_id "
				+ "left join role k on t.talker = k.role_id "   // 有些谈天者不一定是自己的好友，所以要用 left
				+ "order by t.ctime desc";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(uid)});
		while (c.moveToNext()) {
			try {
				JSONObject json = new JSONObject();
				// flag is not used in the query. It is copied into each row so that a caller
				// merging this list with getGroupMessageList can tell the two kinds apart.
				json.put("flag", flag);
				json.put("role_id", c.getInt(c.getColumnIndex("role_id")));
				json.put("talker", c.getInt(c.getColumnIndex("talker")));
				// From here on the profile fields come from k, so they are NULL when the talker
				// has no role row.
				json.put("nickname", c.getString(c.getColumnIndex("nickname")));
				json.put("tag", c.getString(c.getColumnIndex("tag")));
				json.put("sex", c.getInt(c.getColumnIndex("sex")));
				json.put("country", c.getString(c.getColumnIndex("country")));
				json.put("province", c.getString(c.getColumnIndex("province")));
				json.put("city", c.getString(c.getColumnIndex("city")));
				json.put("headimgurl", c.getString(c.getColumnIndex("headimgurl")));
				json.put("ctime", c.getInt(c.getColumnIndex("ctime")));
				list.add(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		c.close();
		
		return list;
	}
	
	
	/**
	 * 获取消息过期的数量
	 * @param uid
	 * @param id
	 * @return
	 */
	public int getExpiredMessageCount(int uid, int id) {
		// A message counts as expired when it belongs to one of uid's roles, its id is below the
		// given id, and no friend row links that role to its talker. The left join combined with
		// "c.id is null" keeps exactly the messages that have no such link.
		String sql = "select count(a.id) from message a "
				+ "inner join role b on a.role_id = b.role_id "
				+ "left join friend c on a.role_id = c.role_id and a.talker = c.friend "
				+ "where b.uid = ? and a.id < ? and c.id is null";
		String[] args = new String[]{String.valueOf(uid), String.valueOf(id)};
		return selectInt(sql, args);
	}
	
	
	/**
	 * 删除消息过期，且非好友的消息
	 * @param uid
	 * @param id
	 */
	public void deleteExpiredMessages(int uid, int id) {
		// Uses the same conditions as getExpiredMessageCount, so a count taken just before this
		// call equals the number of rows removed; the two must be changed together. The join sits
		// in an "id in" subquery because SQLite's DELETE does not accept a join.
		String sql = "delete from message where id in ("
				+ "select a.id from message a "
				+ "inner join role b on a.role_id = b.role_id "
				+ "left join friend c on a.role_id = c.role_id and a.talker = c.friend "
				+ "where b.uid = ? and a.id < ? and c.id is null)";
		db.execSQL(sql, new Object[]{uid, id});
	}

	
	/**
	 * 删除多条消息
	 * @param roleId
	 * @param talker
	 */
	public void deleteMessages(int roleId, int talker) {
		// Removes a whole conversation between one role and one talker.
		String sql = "delete from message where role_id = ? and talker = ?";
		db.execSQL(sql, new Object[]{roleId, talker});
	}
	
	
	/**
	 * 删除一条消息
	 * @param id
	 */
	public void deleteMessage(int id) {
		String sql = "delete from message where id = ?";
		db.execSQL(sql, new Object[]{id});
	}
	
	
	
	public List<Integer> getTalkersUnknown() {
		List<Integer> list = new ArrayList<Integer>();
		// Collects each talker id, across all roles and users, that has no row in role. Because of
		// distinct, each id appears once, and the list is empty when every talker is known.
		String sql = "select distinct a.talker "
				+ "from message a "
				+ "left join role b on a.talker = b.role_id "
				+ "where b.role_id is null";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getInt(0));
		}
		cursor.close();
		return list;
	}
	
	
	/**
	 * 获取一定数量的聊天记录
	 * @param roleId
	 * @param talker
	 * @param beforeId 取小于这个 Id 的消息
	 * @param limit 取多少条
	 * @return 返回消息列表
	 */
	public List<Message> getChatList(int roleId, int talker, int beforeId, int limit) {
		List<Message> list = new ArrayList<Message>();
		
		// Pages backwards through one conversation, newest first. For example, with ids 1 to 50,
		// beforeId 41 and limit 10 return ids 40 down to 31; passing 31 next returns 30 down to
		// 21.
		String sql = "select * "
				+ "from message where role_id = ? and talker = ? and id < ? "
				+ "order by id desc limit ?";
		Cursor c = db.rawQuery(sql, new String[]{
			String.valueOf(roleId), 
			String.valueOf(talker),
			String.valueOf(beforeId),
			String.valueOf(limit)
		});
		
		Message msg;
		
		while (c.moveToNext()) {
			
			msg = new Message();
			msg.setId(c.getInt(c.getColumnIndex("id")));
			msg.setType(c.getInt(c.getColumnIndex("type")));
			msg.setRoleId(c.getInt(c.getColumnIndex("role_id")));
			msg.setTalker(c.getInt(c.getColumnIndex("talker")));
			msg.setTurn(c.getInt(c.getColumnIndex("turn")));
			msg.setContent(c.getString(c.getColumnIndex("content")));
			msg.setStatus(c.getInt(c.getColumnIndex("status")));
			msg.setCtime(c.getInt(c.getColumnIndex("ctime")));
			list.add(msg);
			
		}
		
		c.close();
		
		return list;
		
	}
	
	
	//---------------------------- group_master 表 ---------------------------
	
	public void saveGroupInfo(JSONObject json) 
	{
		try {
			// id is read first, so an object without one is logged and nothing is written. A
			// missing icon or desc is written into the caller's object as empty text.
			int id = json.getInt("id");
			if (!json.has("icon")) 
			{
				json.put("icon", "");
			}
			if (!json.has("desc"))
			{
				json.put("desc", "");
			}
			// Upserts by id: a new group is inserted, and a known one has every other column
			// overwritten, ctime included.
			if (!isExistGroup(id)) 
			{
				String sql = "insert into group_master (id, type, name, icon, desc, member_count, member_max, founder, status, ctime) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				Object[] args = new Object[] 
				{
					json.getInt("id"), 
					json.getInt("type"), 
					json.getString("name"), 
					json.getString("icon"), 
					json.getString("desc"), 
					json.getInt("member_count"), 
					json.getInt("member_max"), 
					json.getInt("founder"),
					json.getInt("status"), 
					json.getInt("ctime")
				};
				db.execSQL(sql, args);
			} 
			else 
			{
				String sql = "update group_master set type = ?, name = ?, icon = ?, desc = ?, member_count = ?, member_max = ?, founder = ?, status = ?, ctime = ? where id = ?";
				Object[] args = new Object[] 
				{
					json.getInt("type"), 
					json.getString("name"), 
					json.getString("icon"), 
					json.getString("desc"), 
					json.getInt("member_count"), 
					json.getInt("member_max"), 
					json.getInt("founder"),
					json.getInt("status"), 
					json.getInt("ctime"), 
					json.getInt("id")
				};
				db.execSQL(sql, args);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void saveGroupsInfo(JSONArray list) 
	{
		// The try wraps the whole loop, so an element that is not an object ends the loop and
		// later elements are not saved. Errors inside saveGroupInfo are caught there and do not
		// stop the loop.
		try {
			for (int i = 0; i < list.length(); i++) 
			{
				JSONObject json = list.getJSONObject(i);
				saveGroupInfo(json);
			}
		}catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public boolean isExistGroup(int id) 
	{
		String sql = "select id from group_master where id = ?";
		return isExist(sql, new String[]{ String.valueOf(id) });
	}
	
	public Group getGroupById(int id)
	{
		// Stays null when no group has this id.
		Group group = null;
		String sql = "select * from group_master where id = ?";
		Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(id) });
		if (c.moveToFirst()) 
		{
			group = new Group();
			group.setId(c.getInt(c.getColumnIndex("id")));
			group.setType(c.getInt(c.getColumnIndex("type")));
			group.setName(c.getString(c.getColumnIndex("name")));
			group.setIcon(c.getString(c.getColumnIndex("icon")));
			group.setDesc(c.getString(c.getColumnIndex("desc")));
			group.setMemberCount(c.getInt(c.getColumnIndex("member_count")));
			group.setMemberMax(c.getInt(c.getColumnIndex("member_max")));
			group.setFounder(c.getInt(c.getColumnIndex("founder")));
			group.setStatus(c.getInt(c.getColumnIndex("status")));
			group.setCtime(c.getInt(c.getColumnIndex("ctime")));
		}
		c.close();
		return group;
	}
	
	
	//----------------------------- group_member 表 ---------------------------------------
	
	
	/**
	 * 添加群成员
	 * @param json
	 * @return 返回 1 或 0
	 */
	public int addGroupMember(JSONObject json)
	{
		int result = 0;
		try 
		{
			int id = json.getInt("id");
			// Insert-only. An existing member record id returns 0 and its fields, such as
			// is_admin, are not refreshed. Any missing key also returns 0.
			if (!isExistGroupMember(id)) 
			{
				String sql = "insert into group_member (id, group_id, role_id, nickname, is_admin, last_msg_id, ctime, atime) values (?, ?, ?, ?, ?, ?, ?, ?)";
				Object[] args = new Object[] 
				{
						json.getInt("id"),
						json.getInt("group_id"),
						json.getInt("role_id"),
						json.getString("nickname"),
						json.getInt("is_admin"),
						json.getInt("last_msg_id"),
						json.getInt("ctime"),
						json.getInt("atime")
				};
				db.execSQL(sql, args);
				result = 1;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	
	public int addGroupMembers(List<JSONObject> list)
	{
		int result = 0;
		for (int i = 0; i < list.size(); i++)
		{
			// Each call adds 0 or 1, so the total is the number of member rows newly inserted.
			result += addGroupMember(list.get(i));
		}
		return result;
	}
	
	
	/**
	 * 检查群成员记录 id 是否存在
	 * @param id
	 * @return true 或 false
	 */
	public boolean isExistGroupMember(int id)
	{
		String sql = "select id from group_member where id = ?";
		return isExist(sql, new String[]{ String.valueOf(id) });
	}
	
	
	/**
	 * 清空相关群组成员
	 * @param groupId 群组 id
	 */
	public void clearGroupMembers(int groupId)
	{
		// Removes every member row of the group, whatever the role.
		String sql = "delete from group_member where group_id = ?";
		db.execSQL(sql, new Object[]{ groupId });
	}
	
	
	/**
	 * 删除此用户所有群成员数据
	 * @param uid
	 */
	public void deleteMyGroupMember(int uid) 
	{
		// Removes the membership rows of every role owned by uid, across all groups; the role rows
		// themselves remain.
		String sql = "delete from group_member where role_id in ("
				+ "select role_id from role where uid = ?)";
		db.execSQL(sql, new Object[]{ uid });
	}

	public boolean isGroupAdmin(int groupId, int roleId) {
		// is_admin must equal 1. The selected columns are never read; only whether a row exists
		// matters.
		String sql = "select * from group_member where group_id = ? and role_id = ? and is_admin = 1";
		String[] args = new String[]{
				String.valueOf(groupId),
				String.valueOf(roleId)
		};
		return isExist(sql, args);
	}

	
	//----------------------------- group_message 表 -------------------------------------
	
	
	public int addGroupMessage(JSONObject json) {
		int result = 0;
		try 
		{
			// There is no existence check here; addGroupMessages checks the id first. The result
			// is 1 once the insert has run, and 0 when reading a key or the insert itself throws.
			String sql = "insert into group_message (id, group_id, role_id, type, content, status, ctime) values (?, ?, ?, ?, ?, ?, ?)";
			Object[] args = new Object[] 
			{
					json.getInt("id"),
					json.getInt("group_id"),
					json.getInt("role_id"),
					json.getInt("type"),
					json.getString("content"),
					json.getInt("status"),
					json.getInt("ctime")
			};
			db.execSQL(sql, args);
			result = 1;
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	
	public int addGroupMessages(JSONArray list)
	{
		int result = 0;
		for (int i = 0; i < list.length(); i++) 
		{
			// Each element serves both as a message and as the sender's role record. When role_id
			// has no role row, addRole reads the nickname, tag, sex and location from this same
			// object. A message without those keys adds no role, and because addRole catches its
			// own errors, the loop does not stop.
			JSONObject json = Json.getJSONObject(list, i);
			int id = Json.getInt(json, "id");
			int roleId = Json.getInt(json, "role_id");
			if (!isExistGroupMessage(id)) 
			{
				result += addGroupMessage(json);
			}
			if (!isExistRole(roleId))
			{
				addRole(json);
			}
		}
		return result;
	}
	
	
	/**
	 * 判断相关群消息的消息 id 是否存在
	 * @param id
	 * @return true or false
	 */
	public boolean isExistGroupMessage(int id) 
	{ 
		String sql = "select id from group_message where id = ?";
		return isExist(sql, new String[]{ String.valueOf(id) });
	}
	
	
	/**
	 * 根据群消息 ID 获取群消息
	 * @param id
	 * @param roleId
	 * @return
	 */
	public Message getGroupMessageById(int id, int roleId) {
		Message msg = null;
		int talker;
		String sql = "select * from group_message where id = ?";
		String[] args = new String[]{ String.valueOf(id) };
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			// group_message.role_id is the sender, so it becomes talker, while the Message's
			// roleId is set to the viewing role passed in. turn is 1 when the viewer sent the
			// message: with roleId 7, a sender of 7 gives turn 1 and a sender of 9 gives turn 0.
			talker = c.getInt(c.getColumnIndex("role_id"));
			msg = new Message();
			msg.setId(c.getInt(c.getColumnIndex("id")));
			msg.setType(c.getInt(c.getColumnIndex("type")));
			msg.setRoleId(roleId);
			msg.setTalker(talker);
			msg.setTurn(talker != roleId ? 0 : 1);
			msg.setContent(c.getString(c.getColumnIndex("content")));
			msg.setStatus(c.getInt(c.getColumnIndex("status")));
			msg.setCtime(c.getInt(c.getColumnIndex("ctime")));
		}
		c.close();
		return msg;
	}
	
	
	/**
	 * 获取消息列表
	 * @param uid 	用户 Id
	 * @param flag 0：好友消息，1：群消息
	 * @return 消息列表
	 */
	public List<JSONObject> getGroupMessageList(int uid, int flag) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		
		// Covers the groups reached through any role of uid and returns one row per group with its
		// latest ctime. Groups without messages do not appear, and with no ORDER BY the rows come
		// in whatever order SQLite produces.
		String sql = "select group_id, max(ctime) ctime from group_message where group_id in ( " +
				"\tselect distinct a.id " +
				"\tfrom group_master a " +
				"\tinner join group_member b on a.id = b.group_id " +
				"\tinner join role c on b.role_id = c.role_id " +
				"\twhere c.uid = ? ) group by group_id";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(uid)});
		while (c.moveToNext()) {
			try {
				JSONObject json = new JSONObject();
				json.put("flag", flag);
				json.put("group_id", c.getInt(c.getColumnIndex("group_id")));
				json.put("ctime", c.getInt(c.getColumnIndex("ctime")));
				list.add(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return list;
	}
	
	
	/**
	 * 获取最新消息（包含群名称和发言人昵称）
	 * @param groupId
	 * @return JSONObject
	 */
	public JSONObject getLatestGroupMessage(int groupId) 
	{
		JSONObject json = null;
		// Takes the group's highest-id message, then uses left joins so that a missing group or
		// sender row yields NULL fields instead of dropping the message. json stays null when the
		// group has no message.
		String sql = "select a.type, a.content, b.name, b.icon, d.nickname, d.tag, d.sex from ("
				+ "\tselect * from group_message where group_id = ? order by id desc limit 1) a "
				+ "left join group_master b on a.group_id = b.id "
				+ "left join group_member c on a.group_id = c.group_id and a.role_id = c.role_id "
				+ "left join role d on a.role_id = d.role_id";
		Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(groupId) });
		if (c.moveToFirst())
		{
			try {
				json = new JSONObject();
				json.put("name", c.getString(c.getColumnIndex("name")));
				json.put("icon", c.getString(c.getColumnIndex("icon")));
				json.put("nickname", c.getString(c.getColumnIndex("nickname")));
				json.put("tag", c.getString(c.getColumnIndex("tag")));
				json.put("sex", c.getInt(c.getColumnIndex("sex")));
				json.put("type", c.getInt(c.getColumnIndex("type")));
				json.put("content", c.getString(c.getColumnIndex("content")));
			} catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			
		}
		c.close();
		return json;
	}


	/**
	 * 删除群消息
	 * @param groupId
	 */
	public void deleteGroupMessages(int groupId) {
		String sql = "delete from group_message where group_id = ?";
		db.execSQL(sql, new Object[]{ groupId });
	}


	/**
	 * 删除过期群消息（一天以前的消息）
	 */
	public void deleteExpiredGroupMessages() {
		// The offset is 86400, the number of seconds in a day, so the cutoff spans one day only if
		// Fn.now() and ctime both count seconds. For example, a now of 1000000 gives a cutoff of
		// 913600. The delete applies to every group.
		int expiredTime = Fn.now() - 1 * 24 * 60 * 60;
		String sql = "delete from group_message where ctime < ?";
		db.execSQL(sql, new Object[]{ expiredTime });
	}
	
	
	/**
	 * 获取群聊的未读消息数量
	 * @param groupId
	 * @return
	 */
	public int getGroupMessageUnreadCount(int groupId) {
		// For group messages, status 0 or 1 counts as unread and updateGroupMessageRead moves them
		// to 2. This is a different scale from one-to-one messages, where 0 to 2 is unread and 3
		// is read.
		String sql = "select count(*) from group_message where group_id = ? and status between 0 and 1";
		String[] args = new String[]{String.valueOf(groupId)};
		return selectInt(sql, args);
	}
	
	
	/**
	 * 更改用户群聊消息为已读状态
	 * @param groupId
	 */
	public void updateGroupMessageRead(int groupId) {
		String sql = "update group_message set status = 2 where group_id = ? and status between 0 and 1";
		db.execSQL(sql, new Object[]{ groupId });
	}


	/**
	 * 获取群聊聊天记录
	 * @param groupId
	 * @param roleId
	 * @param beforeId
	 * @param limit
	 * @return
	 */
	public List<Message> getGroupChatList(int groupId, int roleId, int beforeId, int limit)
	{
		List<Message> list = new ArrayList<Message>();
		
		// Uses the same backward paging as getChatList, but within a group and without a talker
		// filter. Each row is marked turn 1 when its sender is roleId.
		String sql = "select * "
				+ "from group_message where group_id = ? and id < ? "
				+ "order by id desc limit ?";
		Cursor c = db.rawQuery(sql, new String[]{
			String.valueOf(groupId), 
			String.valueOf(beforeId),
			String.valueOf(limit)
		});
		
		Message msg;
		int talker;
		
		while (c.moveToNext()) {
			talker = c.getInt(c.getColumnIndex("role_id"));
			msg = new Message();
			msg.setId(c.getInt(c.getColumnIndex("id")));
			msg.setType(c.getInt(c.getColumnIndex("type")));
			msg.setRoleId(roleId);
			msg.setTalker(talker);
			msg.setTurn(talker == roleId ? 1 : 0);
			msg.setContent(c.getString(c.getColumnIndex("content")));
			msg.setStatus(c.getInt(c.getColumnIndex("status")));
			msg.setCtime(c.getInt(c.getColumnIndex("ctime")));
			list.add(msg);
		}
		
		c.close();
		
		return list;
	}
	
}
