/*
 * Names the table and columns shared by both stores, along with the statement that creates the
 * table.
 */
package com.platform.main.sdk.haina;

public class HainaDBTabels {
	
	public static final String KEY_TimeStamp = "timestamp";
	
	public static final String KEY_Url = "Url";
	
	public static final String KEY_AppID = "AppID";
	
	public static final String KEY_Content = "Content";
	
	public static final String KEY_Sign = "Sign";
	
	public static final String Table_Name = "HainaDB";
	
	/**
	 * The column order Id, timestamp, Url, AppID, Content, Sign is what the positional cursor
	 * reads rely on. The tabs are only whitespace, and SQLite does not enforce the VARCHAR(64)
	 * length.
	 */
	public static String CreateTable="CREATE TABLE IF NOT EXISTS " + Table_Name 
			 +" (Id \t\t" +"INTEGER  "  +"\tprimary"+" key autoincrement,"
			+ KEY_TimeStamp + "      \t\tVARCHAR(64),"
			+ KEY_Url + "      \t\t \t\tVARCHAR(64),"
			+ KEY_AppID + "      \t\t \tVARCHAR(64)," 
			+ KEY_Content + " \t\t \t\tVARCHAR(64)," 
			+ KEY_Sign + "      \t\t \tVARCHAR(64)"
			
			+ ")";

}
