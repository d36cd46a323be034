/*
 * Creates and upgrades the SQLite database of accounts: one User table whose columns follow User's
 * fields plus a photo URL. SQLiteOpenHelper calls onCreate on the first open and onUpgrade when
 * the version passed to the constructor rises.
 */
package com.dallavan.app.mail.mailclient.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserSQLite extends SQLiteOpenHelper {

    public UserSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns id; the folder and config columns are plain TEXT.
        db.execSQL("CREATE TABLE User(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user TEXT," +
                "email TEXT," +
                "pass TEXT," +
                "folder TEXT," +
                "config TEXT," +
                "type TEXT," +
                "photo_url TEXT"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored account and then recreates the table with the same
        // columns as onCreate.
        db.execSQL("DROP TABLE IF EXISTS User");
        db.execSQL("CREATE TABLE User(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user TEXT," +
                "email TEXT," +
                "pass TEXT," +
                "folder TEXT," +
                "config TEXT," +
                "type TEXT," +
                "photo_url TEXT"
                + ")");
    }
}
