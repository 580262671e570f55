/*
 * Defines the SQLite schema for PROVINCE_TABLE: column name constants, the create statement, and
 * static onCreate and onUpgrade hooks for a database helper to call. The columns mirror Province's
 * fields with a c prefix. An autoincrement _id key is kept apart from the cID value.
 */
package com.cynelin.vivimass.model;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ProvinceTable {

    // Database table
    public static final String PROVINCE_TABLE = "PROVINCE_TABLE";
    /**
     * SQLite assigns _id to each row. cID holds the record's own id and has no unique constraint.
     */
    public static final String _ID = "_id";
    public static final String ID = "cID";
    public static final String NAME_EN = "cNAME_EN";
    public static final String NAME_VI = "cNAME_VI";
    public static final String LAT = "cLAT";
    public static final String LNG = "cLNG";
    public static final String SMS = "cSMS";
    public static final String ORDER = "cOrder";
    /**
     * cIS_SELECTED is declared integer, so a boolean flag has to be stored as a number.
     */
    public static final String IS_SELECTED = "cIS_SELECTED";
    public static final String CODE = "cCODE";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "create table "
            + PROVINCE_TABLE
            + "(" + _ID + " integer primary key autoincrement, "
            + ID + " integer, "
            + NAME_EN + " VARCHAR(255) , "
            + NAME_VI + " VARCHAR(255) , "
            + LAT + " VARCHAR(25) , "
            + LNG + " VARCHAR(25) , "
            + SMS + " VARCHAR(50) , "
            + ORDER + "  integer, "
            + IS_SELECTED + "  integer, "
            + CODE + "  integer);";


    /**
     * On create.
     *
     * @param database the database
     */
    public static void onCreate(SQLiteDatabase database) {
        // This is a plain create table statement, so running it when the table already exists
        // makes execSQL throw.
        database.execSQL(DATABASE_CREATE);
    }


    /**
     * On upgrade.
     *
     * @param database the database
     * @param oldVersion the old version
     * @param newVersion the new version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(ProvinceTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Drops the table whatever the two version numbers are, so every upgrade discards all
        // stored rows and leaves a new empty table.
        database.execSQL("DROP TABLE IF EXISTS " + PROVINCE_TABLE);
        onCreate(database);
    }
}
