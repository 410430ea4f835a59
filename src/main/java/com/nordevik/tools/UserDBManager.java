/*
 * Keeps saved accounts in two tables, one for normal accounts and one for tourist accounts, with
 * rows matched by username. Every call goes through openDb, which keeps one helper open for the
 * activity the SDK holds. Adds replace a whole row and stamp the login time, while updates change
 * only the password and flags. Reads build HYGameUserInfo lists, newest login first, or return
 * null when there are none.
 */
package com.nordevik.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地账号库：普通账号和游客账号各一张表，数据库在 SJBaseDbHelper 中
 */
public class UserDBManager {
	private static final String TABLE_NORMAL = "normal_user";
	private static final String TABLE_TOURIST = "tourist_user";
	private static UserDBManager manager;
	private SJBaseDbHelper dbHelper;
	/**
	 * The activity the current helper was opened with, compared by reference in openDb.
	 */
	private Activity dbActivity;

	private UserDBManager() {
	}

	public static UserDBManager getInstance() {
		if (manager == null) {
			manager = new UserDBManager();
		}
		return manager;
	}

	/**
	 * 数据库用 SDK 初始化时的 activity 打开，之后一直开着，查询返回的Cursor才能继续用
	 */
	private SQLiteDatabase openDb() {
		Activity activity = HYGameImp.instance().getActivity();
		// When the activity changes, openDb closes the old helper and opens one on the new
		// activity; the same activity reuses the open helper.
		if (dbHelper == null || dbActivity != activity) {
			if (dbHelper != null) {
				dbHelper.close();
			}
			dbHelper = new SJBaseDbHelper(activity);
			dbActivity = activity;
		}
		// getWritableDatabase hands back the already-open database on repeat calls, and nothing
		// here closes it.
		return dbHelper.getWritableDatabase();
	}

	public void addNormalUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		addUserInfo(TABLE_NORMAL, username, password, isTourist, isBind, isPhone, isIdentity);
	}

	public void addTouristUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		addUserInfo(TABLE_TOURIST, username, password, isTourist, isBind, isPhone, isIdentity);
	}

	public void updateNormalUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		updateUserInfo(TABLE_NORMAL, username, password, isTourist, isBind, isPhone, isIdentity);
	}

	public void updateTouristUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		updateUserInfo(TABLE_TOURIST, username, password, isTourist, isBind, isPhone, isIdentity);
	}

	public void deleteTouristUserInfo(String username) {
		SQLiteDatabase db = openDb();
		// Removes only the tourist row; a normal account with the same username stays.
		db.delete(TABLE_TOURIST, "username = ?", new String[]{username});
	}

	/**
	 * 删除该账号的所有本地记录
	 */
	public void deleteUserInfo(String username) {
		SQLiteDatabase db = openDb();
		db.delete(TABLE_NORMAL, "username = ?", new String[]{username});
		db.delete(TABLE_TOURIST, "username = ?", new String[]{username});
	}

	public boolean checkTableIsEmpty() {
		// getAllUserInfo returns null rather than an empty list, so null here means both tables
		// are empty.
		return getAllUserInfo() == null;
	}

	/**
	 * 没有账号时返回null
	 */
	public List<HYGameUserInfo> getAllNormalUserInfo() {
		List<HYGameUserInfo> list = new ArrayList<HYGameUserInfo>();
		SQLiteDatabase db = openDb();
		readUsers(db, TABLE_NORMAL, list);
		// An empty result becomes null, so callers must null-check rather than test isEmpty.
		return list.isEmpty() ? null : list;
	}

	/**
	 * 普通账号和游客账号，没有账号时返回null
	 */
	public List<HYGameUserInfo> getAllUserInfo() {
		List<HYGameUserInfo> list = new ArrayList<HYGameUserInfo>();
		SQLiteDatabase db = openDb();
		readUsers(db, TABLE_NORMAL, list);
		// Normal rows come first, each table sorted by its own login time, so the list is not
		// ordered across tables; a tourist login from today still follows a normal login from last
		// week.
		readUsers(db, TABLE_TOURIST, list);
		return list.isEmpty() ? null : list;
	}

	/**
	 * 返回已指向该账号记录的Cursor，没有时返回null
	 */
	public Cursor searchNormalUserInfoByUserName(String username) {
		return searchUserInfo(TABLE_NORMAL, username);
	}

	public Cursor searchTouristUserInfoByUserName(String username) {
		return searchUserInfo(TABLE_TOURIST, username);
	}

	/**
	 * 已有的账号整条替换，登录时间记为现在
	 */
	private void addUserInfo(String table, String username, String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		ContentValues values = toValues(password, isTourist, isBind, isPhone, isIdentity);
		values.put("username", username);
		values.put("logintime", System.currentTimeMillis());
		SQLiteDatabase db = openDb();
		// On a constraint clash, CONFLICT_REPLACE deletes the old row and inserts this one whole.
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 只改密码和标记，登录时间不变
	 */
	private void updateUserInfo(String table, String username, String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		SQLiteDatabase db = openDb();
		// If no row matches, nothing changes and no row is added.
		db.update(table, toValues(password, isTourist, isBind, isPhone, isIdentity), "username = ?", new String[]{username});
	}

	/**
	 * Flags are stored as given, and readUsers treats only the text 1 as true.
	 */
	private ContentValues toValues(String password, String isTourist, String isBind, String isPhone, String isIdentity) {
		ContentValues values = new ContentValues();
		values.put("password", password);
		values.put("istourist", isTourist);
		values.put("isbind", isBind);
		values.put("isphone", isPhone);
		values.put("isidentity", isIdentity);
		return values;
	}

	private Cursor searchUserInfo(String table, String username) {
		Cursor cursor = openDb().query(table, null, "username = ?", new String[]{username}, null, null, null);
		// The cursor comes back on the first match, left open for the caller to close; with no
		// match it is closed here and null is returned.
		if (cursor.moveToFirst()) {
			return cursor;
		}
		cursor.close();
		return null;
	}

	private void readUsers(SQLiteDatabase db, String table, List<HYGameUserInfo> list) {
		Cursor cursor = db.query(table, null, null, null, null, null, "logintime DESC");
		// A fresh cursor sits before the first row, so moveToNext reads every row.
		while (cursor.moveToNext()) {
			HYGameUserInfo info = new HYGameUserInfo();
			info.setUsername(cursor.getString(cursor.getColumnIndex("username")));
			info.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			// Any value other than the string 1, including null, reads as false.
			info.setTourist("1".equals(cursor.getString(cursor.getColumnIndex("istourist"))));
			info.setBind("1".equals(cursor.getString(cursor.getColumnIndex("isbind"))));
			info.setIsPhone("1".equals(cursor.getString(cursor.getColumnIndex("isphone"))));
			info.setIsSMRZSuccess("1".equals(cursor.getString(cursor.getColumnIndex("isidentity"))));
			info.setLogintime(cursor.getLong(cursor.getColumnIndex("logintime")));
			list.add(info);
		}
		cursor.close();
	}
}
