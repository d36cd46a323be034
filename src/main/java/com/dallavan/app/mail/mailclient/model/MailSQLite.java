/*
 * Creates and upgrades the SQLite database that caches email rows in one Email table.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when the version passed to the
 * constructor rises.
 */
package com.dallavan.app.mail.mailclient.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MailSQLite extends SQLiteOpenHelper {

    public MailSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // idKey is the only key and SQLite assigns it, so id, the message's own text id, may
        // repeat across rows. Dates go in INTEGER columns, and SQLite gives the BOOLEAN columns
        // numeric affinity.
        db.execSQL("CREATE TABLE Email(" +
                "id TEXT," +
                "userID INTEGER," +
                "idKey INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fromUser TEXT," +
                "toUser TEXT," +
                "body TEXT," +
                "icon TEXT," +
                "color INTEGER," +
                "sendDate INTEGER," +
                "toDate INTEGER," +
                "flagUser TEXT," +
                "isAttachMessage BOOLEAN," +
                "isSaveMessage BOOLEAN," +
                "type TEXT," +
                "rawValues TEXT," +
                "titleMessage TEXT," +
                "filterFolder TEXT," +
                "fileName TEXT," +
                "inlineName TEXT," +
                "posMessage INTEGER" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops the table and all cached rows and then recreates it. This
        // schema must match onCreate so that fresh and upgraded databases have the same columns.
        db.execSQL("DROP TABLE IF EXISTS Email");
        db.execSQL("CREATE TABLE Email(" +
                "id TEXT," +
                "userID INTEGER," +
                "idKey INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fromUser TEXT," +
                "toUser TEXT," +
                "body TEXT," +
                "icon TEXT," +
                "color INTEGER," +
                "sendDate INTEGER," +
                "toDate INTEGER," +
                "flagUser TEXT," +
                "isAttachMessage BOOLEAN," +
                "isSaveMessage BOOLEAN," +
                "type TEXT," +
                "rawValues TEXT," +
                "titleMessage TEXT," +
                "filterFolder TEXT," +
                "fileName TEXT," +
                "inlineName TEXT," +
                "posMessage INTEGER" +
                ")");
    }

}
