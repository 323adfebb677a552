/*
 * Holds the login and web base URLs plus relative endpoint segments as static strings, set in the
 * static block. The fields are not final, so any code can replace them after class initialization.
 */
package com.branefen.utils;

public class Urls {
	public static String BASE_LOGIN_URL;
	public static String WEB_BASE_LOGIN_URL;
	public static String getTime;
	public static String sdkLogin;
	public static String guestLogin;
	public static String userCenter;
	public static String user_agree;
	public static String binduser;
	public static String forgetpasswd;
	public static String userUpgrade;
	public static String googlePay;//google pay 申请验证url
	public static String createorder;//创建谷歌订单
	public static String getuserextra;//游戏获取用户SDK额外扩展参数
	
	static {
		BASE_LOGIN_URL = "https://sdk.gamesdk.example/sdk/";
		WEB_BASE_LOGIN_URL = "https://web.gamesdk.example/user/";
		getTime = "gettime";
		sdkLogin = "sdklogin";
		guestLogin = "guestuser";
		// userCenter, sdkLogin and userUpgrade all hold the same segment "sdklogin".
		userCenter = "sdklogin";
		user_agree = "help/getagreeversion";
		binduser = "bindaccount";
		// Ends in a slash, so whatever is appended after it forms a further path level.
		forgetpasswd = "forgetpasswd/";
		userUpgrade = "sdklogin";
		// A format pattern with one %s: String.format(googlePay, "abc") yields
		// "sdkexchange/google/abc/android".
		googlePay="sdkexchange/google/%s/android";
		createorder = "createorder";
		getuserextra = "getuserextra";
	}
}
