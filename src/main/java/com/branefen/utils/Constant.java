/*
 * Holds shared constants: integer result codes, the local database file name, a username pattern
 * and a key name.
 */
package com.branefen.utils;

public class Constant {
	/**
	 * Result codes are distinct ints from 2 to 14, with 3 absent, so two codes never collide.
	 */
	public static final int RESULTCODE_ENTER_GAME = 2;
	public static final int RESULTCODE_ACCOUNT_LOGIN_FAIL = 4;
	public static final int RESULTCODE_LOGIN_SUCCESS = 5;
	public static final int RESULTCODE_LOGIN_CANCEL = 6;
	public static final int RESULTCODE_BIND_FACEBOOK_SUCCESS = 7;
	public static final int RESULTCODE_ACCOUNT_REGISTER_SUCCESS = 8;
	public static final int RESULTCODE_ACCOUNT_LOGIN_SUCCESS = 9;
	public static final int RESULTCODE_ACCOUNT_BIND_SUCCESS = 10;
	public static final int RESULTCODE_BIND_PANDA = 11;
	public static final int RESULTCODE_PROTOCOL_AGREE = 12;
	public static final int RESULTCODE_PROTOCOL_ERROR = 13;
	public static final int RESULTCODE_COUNTRY_CODE = 14;
	
	public static final String DB_NAME = "account.db";
	/**
	 * Requires 6 to 14 letters, digits or underscores in total: "user_01" (7 chars) matches, "abc"
	 * and "user-01" do not.
	 */
	public static final String PATTERN_USERNAME = "^[a-zA-Z0-9_]{6,14}$";
	public static final String PROTOCOL_VERSION = "protocol_version";
}
