/*
 * Defines the branch table's name, columns and create statement for SQLite, following the bank
 * table but adding parent and province id columns and storing cCODE as VARCHAR(50) text rather
 * than an integer.
 */
package com.cynelin.vivimass.model;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BranchTable {
	public static final String BRANCH_TABLE = "BRANCH_TABLE";
	public static final String _ID = "_id";
	public static final String ID = "cID";
	public static final String CODE = "cCODE";
	public static final String PARENT_ID = "cPARENT_ID";
	public static final String PROVINCE_ID ="cPROVINCE_ID";
	public static final String NAME_EN = "cNAME_EN";
	public static final String NAME_VI = "cNAME_VI";
	public static final String SMS = "cSMS";
	public static final String ORDER = "cOrder";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table "
			+ BRANCH_TABLE + "(" + _ID
			+ " integer primary key autoincrement" + ", " + ID + "  integer"
			+ ", " + PARENT_ID + "  integer" 
			+ ", " + NAME_EN + "  VARCHAR(255)"
			+ ", " + NAME_VI + "  VARCHAR(255)"
			+ ", " + CODE + "  VARCHAR(50)"
			+ ", " + SMS + "  VARCHAR(20)"
			+ ", " + PROVINCE_ID + " integer"
			+ ", " + ORDER + "  integer );";

	/**
	 * Executes the create statement, which has no IF NOT EXISTS, so the table must be absent; the
	 * local id column here is lowercase _id, unlike BankTable's _ID.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(BranchTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Drops BRANCH_TABLE and its rows on any version change, then rebuilds it empty.
		database.execSQL("DROP TABLE IF EXISTS " + BRANCH_TABLE);
		onCreate(database);
	}
}
