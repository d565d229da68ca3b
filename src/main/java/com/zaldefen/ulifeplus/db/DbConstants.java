/*
 * Shared names and codes for the local SQLite store. It holds the table and column names that
 * DBHelper's CREATE TABLE statements are built from, flag values kept in integer columns, and
 * zero-for-success, negative-for-failure result codes. Being an interface, every field is
 * implicitly a static constant, and DBHelper pulls them in with a static import.
 */
package com.zaldefen.ulifeplus.db;

public interface DbConstants {
	/**
	 * Table names, one per table that DBHelper creates; onUpgrade drops them again by reading
	 * sqlite_master rather than by these names.
	 */
	public static final String TB_USER = "user";
	public static final String TB_DEVICE = "device";
	public static final String TB_PUSH = "push";
	public static final String TB_PLAYER = "player";

	/**
	 * Column names shared across tables: COL_USER and TB_USER are the same text user, and
	 * COL_LOGIN_TS appears in both the user and the device table.
	 */
	public static final String COL_USER = "user";
	public static final String COL_DETAIL = "detail";
	public static final String COL_NAME = "name";
	public static final String COL_PASSWORD = "um_password";
	public static final String COL_EMAIL = "um_email";
	public static final String COL_PHONE = "phone_number";
	public static final String COL_PUSHSTATE = "push_state";
	public static final String COL_UID = "uid";
	public static final String COL_OWNER = "owner";
	public static final String COL_BIND_TS = "bind_ts";
	public static final String COL_STATE = "state";
	public static final String COL_DEV_ABILITY = "dev_ability";
	public static final String COL_PUSH_READ = "push_read";
	public static final String COL_PUSH_TS = "push_ts";
	public static final String COL_ARRIVE_TS = "arrive_ts";
	public static final String COL_LOGIN_TS = "login_time";
	public static final String COL_REGISTER_TS = "register_time";
	public static final String COL_CTRL_TS = "ctrl_ts";
	public static final String COL_RESETPWD_TS = "resetpwd_ts";
	public static final String COL_PLAYER_MODE = "player_mode";
	public static final String COL_PLAYER_FOCUS = "player_focus";
	public static final String COL_PLAYER_UID1 = "player_uid1";
	public static final String COL_PLAYER_UID2 = "player_uid2";
	public static final String COL_PLAYER_UID3 = "player_uid3";
	public static final String COL_PUSH_ENABLE = "push_enable";

	/**
	 * Values for the push_read column; PushMessage treats only 1, the PUSH_READ value, as read.
	 */
	public static final int PUSH_UNREAD = 0;
	public static final int PUSH_READ = 1;

	/**
	 * Generic 1/0 flag values for yes/no integer columns.
	 */
	public static final int DBCTRL_YES = 1;
	public static final int DBCTRL_NO = 0;

	// register related
	public static final int NO_SUCH_USER = -1;
	/**
	 * NO_SUCH_USER, USER_OR_PASSWORD_WRONG and NO_RECORDS all equal -1, so a returned -1 on its
	 * own does not tell them apart.
	 */
	public static final int USER_OR_PASSWORD_WRONG = -1;
	public static final int NO_RECORDS = -1;

	/**
	 * Registration results: 0 for success and a distinct negative value for each failure kind.
	 */
	public static final int REG_DONE = 0;
	public static final int REGERR_EMPTY_ARGS = -1;
	public static final int REGERR_USER_EXIST = -2;
	public static final int REGERR_UNKNOWN = -3;

	// modify password related
	public static final int PASSWORD_RESET_UNKNOWN_ERR = -2;
	/**
	 * A password reset reports 0 for success and -2 for an unknown error.
	 */
	public static final int PASSWORD_RESET_DONE = 0;
	
	//player mode
	public static final int PLAYER_MODE_SINGLE = 1;
	/**
	 * Values for the player_mode column of the player table, which also holds player_uid1 to
	 * player_uid3.
	 */
	public static final int PLAYER_MODE_MULTIPLE = 4;

}
