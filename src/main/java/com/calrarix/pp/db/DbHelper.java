/*
 * Creates the local SQLite schema: a single-row owner table plus eight data tables. On first
 * creation the owner row is inserted with zeros and empty strings, so later code can select and
 * update it without ever inserting. On any version upgrade the eight data tables are dropped and
 * rebuilt, while owner and its row stay untouched.
 */
package com.calrarix.pp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 建表；owner 表只有一行，Db 只对它 select/update
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Must list every table that createTables makes, except owner. A table missing from this list
	 * would still exist during onUpgrade, and its create statement would then fail.
	 */
	private static final String[] TABLES = {"log", "user", "role", "friend",
			"message", "group_master", "group_member", "group_message"};

	/**
	 * The name and version come from the caller. Opening with a version above the stored one runs
	 * onUpgrade.
	 */
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table owner (uid integer, role_id integer, token text, client_id text, phone text)");
		// Seed row: uid and role_id are 0, and token, client_id and phone are empty strings.
		db.execSQL("insert into owner (uid, role_id, token, client_id, phone) values (?, ?, ?, ?, ?)",
				new Object[]{0, 0, "", "", ""});
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL("create table log (id integer primary key autoincrement, vercode integer, vername text, "
				+ "num integer, uid integer, ctime integer, utime integer)");
		db.execSQL("create table user (uid integer, role_id integer, nickname text, sex integer, "
				+ "country text, province text, city text, headimgurl text)");
		db.execSQL("create table role (role_id integer, uid integer, nickname text, tag text, sex integer, "
				+ "country text, province text, city text, headimgurl text)");
		db.execSQL("create table friend (id integer, role_id integer, friend integer, love integer, ctime integer)");
		db.execSQL("create table message (id integer, type integer, role_id integer, talker integer, "
				+ "turn integer, content text, status integer, ctime integer)");
		// desc is an SQL keyword, so the column name is quoted for the statement to be accepted.
		db.execSQL("create table group_master (id integer, type integer, name text, icon text, \"desc\" text, "
				+ "member_count integer, member_max integer, founder integer, status integer, ctime integer)");
		db.execSQL("create table group_member (id integer, group_id integer, role_id integer, nickname text, "
				+ "is_admin integer, last_msg_id integer, ctime integer, atime integer)");
		db.execSQL("create table group_message (id integer, group_id integer, role_id integer, type integer, "
				+ "content text, status integer, ctime integer)");
	}

	// 版本 1 的表结构未知：保留登录信息 owner，其余表重建，数据可从服务器重新取得
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("drop table if exists " + table);
		}
		createTables(db);
	}
}
