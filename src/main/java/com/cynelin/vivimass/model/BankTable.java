/*
 * Defines the bank table's name, column names and create statement for SQLite; onCreate builds the
 * table and onUpgrade drops and rebuilds it.
 */
package com.cynelin.vivimass.model;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BankTable {
	public static final String BANK_TABLE = "t_BANK_TABLE";
	public static final String _ID = "_ID";
	public static final String ID = "cID";
	public static final String CODE = "cCODE";
	public static final String NAME_EN = "cNAME_EN";
	public static final String NAME_VI = "cNAME_VI";
	public static final String SMS = "cSMS";
	public static final String ORDER = "cOrder";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ BANK_TABLE + "(" + _ID
			+ " integer primary key autoincrement" + ", " + ID + "  integer"
			+ ", " + CODE + "  integer" 
			+ ", " + NAME_EN + " VARCHAR(255)" 
			+ ", " + NAME_VI + " VARCHAR(255)"
			+ ", " + SMS + " VARCHAR(20)"
			+ ", " + ORDER + " integer );";

	/**
	 * Runs the create statement, which has no IF NOT EXISTS, so the table must not exist yet; _ID
	 * auto-increments while cID holds the bank's own id.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(BankTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Every upgrade, whatever the two versions are, drops the table and all its rows before
		// recreating it empty; the version numbers only reach the log line.
		database.execSQL("DROP TABLE IF EXISTS " + BANK_TABLE);
		onCreate(database);
	}
}
