/*
 * Holds constants only and no logic. They cover timing values, two SQLite database file names,
 * table and column names with the CREATE TABLE statements built from them, string key values,
 * integer action codes and theme style numbers. The CREATE strings are concatenated from the
 * column constants when the class initialises, so renaming a column constant changes the schema
 * text those statements produce.
 */
package com.dallavan.app.mail.mailclient.utils;

public class Contants {
	/**
	 * The product is evaluated in int arithmetic and then widened to long, giving 2000. MAX_SLEEP
	 * works the same way and gives 5000.
	 */
	public static final long TIME_NEW_EMAIL = 1000*2;
	public static final int INT_DATABASE_VERSION = 1;
	public static final long TIME_THRESHOLD_BETWEEN_TWO_CLICKS = 300L;
	public static final long MAX_SLEEP = 1000*5;

	/**
	 * Two separate file names. The user and mail tables are each defined with their own CREATE
	 * statement below.
	 */
	public static final String STRING_DATABASE_NAME_USER = "USER.db";
	public static final String STRING_DATABASE_NAME_MAIL = "MAIL.db";

	public static final String STRING_TABLE_USER = "User";
	/**
	 * The same value "id" is also held by STRING_COLUMN_ID_MESSAGE for the mail table. The two
	 * constants are independent, so changing one does not rename the other column.
	 */
	public static final String STRING_COLUMN_ID = "id";
	public static final String STRING_COLUMN_USER = "user";
	public static final String STRING_COLUMN_EMAIL= "email";
	public static final String STRING_COLUMN_PASS = "pass";
	public static final String STRING_COLUMN_FOLDER = "folder";
	public static final String STRING_COLUMN_CONFIG = "config";
	/**
	 * Shared by both CREATE statements, so changing it renames the column in the user table and
	 * the mail table alike.
	 */
	public static final String STRING_COLUMN_TYPE = "type";
	public static final String STRING_COLUMN_PHOTO_URL = "photo_url";

	/**
	 * Builds "CREATE TABLE User(id INTEGER PRIMARY KEY AUTOINCREMENT,user TEXT,...,photo_url
	 * TEXT)". The id column is the only key, and every other column is free TEXT.
	 */
	public static final String STRING_CREATE_TABLE_USER = "CREATE TABLE "+STRING_TABLE_USER+"("+
			STRING_COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			STRING_COLUMN_USER+" TEXT,"+
			STRING_COLUMN_EMAIL+" TEXT,"+
			STRING_COLUMN_PASS+" TEXT,"+
			STRING_COLUMN_FOLDER+" TEXT,"+
			STRING_COLUMN_CONFIG+" TEXT,"+
			STRING_COLUMN_TYPE+" TEXT,"+
			STRING_COLUMN_PHOTO_URL+" TEXT"+
			")";

	public static final String STRING_TABLE_MAIL = "Email";

	/**
	 * Declared TEXT and not a key. The mail table's primary key is idKey, so several rows may
	 * share the same id value.
	 */
	public static final String STRING_COLUMN_ID_MESSAGE = "id";
	/**
	 * Declared INTEGER, the same type as the user table's id column.
	 */
	public static final String STRING_COLUMN_USER_ID = "userID";
	public static final String STRING_COLUMN_ID_KEY = "idKey";
	public static final String STRING_COLUMN_FROM = "fromUser";
	public static final String STRING_COLUMN_TO = "toUser";
	public static final String STRING_COLUMN_BODY = "body";
	public static final String STRING_COLUMN_ICON = "icon";
	public static final String STRING_COLUMN_COLOR = "color";
	public static final String STRING_COLUMN_SENT_DATE = "sendDate";
	public static final String STRING_COLUMN_TO_DATE= "toDate";
	public static final String STRING_COLUMN_TO_FLAG = "flagUser";
	/**
	 * SQLite has no separate boolean storage class. These BOOLEAN columns get numeric affinity and
	 * hold 0 or 1 as integers.
	 */
	public static final String STRING_COLUMN_IS_ATTACH = "isAttachMessage";
	public static final String STRING_COLUMN_SAVE = "isSaveMessage";

	public static final String STRING_COLUMN_RAW = "rawValues";
	public static final String STRING_COLUMN_TITLE = "titleMessage";
	public static final String STRING_COLUMN_FILTER = "filterFolder";
	public static final String STRING_COLUMN_FILE_NAME = "fileName";
	public static final String STRING_COLUMN_INLINE = "inlineName";
	public static final String STRING_COLUMN_POS = "posMessage";
	/**
	 * Column order here is the order of the table's columns. It includes STRING_COLUMN_TYPE from
	 * the user section, so that column name is shared between the two tables.
	 */
	public static final String STRING_CREATE_TABLE_MESSAGE = "CREATE TABLE "+
			STRING_TABLE_MAIL+"("+
			STRING_COLUMN_ID_MESSAGE+" TEXT,"+
			STRING_COLUMN_USER_ID+" INTEGER,"+
			STRING_COLUMN_ID_KEY+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			STRING_COLUMN_FROM+" TEXT,"+
			STRING_COLUMN_TO+" TEXT,"+
			STRING_COLUMN_BODY+" TEXT,"+
			STRING_COLUMN_ICON+" TEXT,"+
			STRING_COLUMN_COLOR+" INTEGER,"+
			STRING_COLUMN_SENT_DATE+" INTEGER,"+
			STRING_COLUMN_TO_DATE+" INTEGER,"+
			STRING_COLUMN_TO_FLAG+" TEXT,"+
			STRING_COLUMN_IS_ATTACH+" BOOLEAN,"+
			STRING_COLUMN_SAVE+" BOOLEAN,"+
			STRING_COLUMN_TYPE+" TEXT,"+
			STRING_COLUMN_RAW+" TEXT,"+
			STRING_COLUMN_TITLE+" TEXT,"+
			STRING_COLUMN_FILTER+" TEXT,"+
			STRING_COLUMN_FILE_NAME+" TEXT,"+
			STRING_COLUMN_INLINE+" TEXT,"+
			STRING_COLUMN_POS+" INTEGER"+
			")";

	public static final String STRING_KEY_NEW_PASSCODE = "STRING_KEY_NEW_PASSCODE";
	public static final String STRING_CHECK_PASSWORD = "STRING_CHECK_PASSWORD";
	public static final String STRING_STANDARD_PASSWORD = "STRING_STANDARD_PASSWORD";
	public static final String STRING_MAIL_TO = "STRING_MAIL_TO";
	/**
	 * Unlike several keys above, whose value equals the constant name, this group uses dotted
	 * lower-case values. A lookup must use the exact string stored here.
	 */
	public static final String STRING_STATUS_KEY = "key.status.mainActivity";
	public static final String STRING_FLAG = "item.flag.update";
	public static final String STRING_ITEM = "item.update";

	public static final String STRING_CLOSE_APP = "close.app";
	public static final String STRING_FILTER = "INBOX_FILTER";
	public static final String STRING_NEW_MESSAGE = "NEW.MESSAGE";
	public static final String STRING_NEW_MESSAGE_SIZE = "new.message.size";
	public static final String STRING_ITEM_ID = "key.id";

	//action
	public static final int INT_START_CONNECT = 1001;
	/**
	 * Codes in this block run consecutively from 1001 to 1011.
	 */
	public static final int INT_BIND_FOLDER = 1002;
	public static final int INT_DELETE_MESSAGE = 1003;
	public static final int INT_ARCHIVE_MESSAGE = 1004;
	public static final int INT_UPDATE_FLAG_MESSAGE = 1005;
	public static final int INT_ERROR = 1006;
	public static final int INT_MOVE_MESSAGE = 1007;
	public static final int INT_DELETE_NOTIFICATION = 1008;
	public static final int INT_DOWNLOAD_EMAIL_ATTACHES = 1009;
	public static final int INT_UPDATE_TASK_ID = 1010;
	public static final int INT_REDOWNLOAD_FILE = 1011;

	/**
	 * This block is written out of numeric order: 2001 appears after 2003, and 2019 sits between
	 * 2014 and 2015. Check the whole 2001–2019 range before adding a code so no value repeats.
	 */
	public static final int INT_SHOW_OPTION_MENU =  2002;
	public static final int INT_UPDATE_COUNT_OPTION_MENU =  2003;
	public static final int INT_UPDATE_CONNECT_STATE =  2001;
	public static final int INT_UPDATE_DELETE_ITEM =  2004;
	public static final int INT_REFRESH_MAIL =  2005;
	public static final int INT_UPDATE_STATUS =  2006;
	public static final int INT_LOADING_COMPLETE =  2007;
	public static final int INT_UPDATE_NO_EMAIL =  2008;
	public static final int INT_UPDATE_NEW_EMAIL =  2009;
	public static final int INT_COUNT_NEW_EMAIL =  2010;
	public static final int INT_REMOVE_SEARCH_FRAGMENT =  2011;
	public static final int INT_LOAD_MORE =  2012;
	public static final int INT_REMOVE_USER =  2013;

	public static final int INT_ACTION_TOOL_BAR = 2014;
	public static final int INT_ACTION_OPTION_BAR = 2019;
	public static final int INT_UPDATE_ICON_MARK_READ = 2015;

	public static final int INT_SHOW_EMAIL_NEW = 2016;
	public static final int INT_UPDATE_CURRENT_EMAIL = 2017;

	public static final int INT_RESENT_EMAIL = 2018;


	/**
	 * A string value, separate from the integer codes above.
	 */
	public static final String STRING_ERROR_TITLE = "error.title";

	//closing app
	public static final int INT_CLOSE_APP = 9999;

	/**
	 * Mixes dotted values with values equal to the constant name. Each key is matched only by its
	 * exact string.
	 */
	public static final String STRING_FILE_NAME = "email.file.attach";
	public static final String STRING_FILE_SIZE = "STRING_FILE_SIZE";
	public static final String IS_CHECK_SWITCH_LOCK_SCREEN = "IS_CHECK_SWITCH_LOCK_SCREEN";
	public static final String STRING_TYPE = "type.size.task";
	public static final String BOOLEAN_UPDATE_ITEM = "update.item.when.update";

	// for notification
	public static final String INT_ID_NOTIFICATION = "id.notification";

	// for argument new email
	public static final String STRING_RELY = "RELY";
	/**
	 * The four values here are distinct plain strings, so they can be told apart by simple
	 * equality.
	 */
	public static final String STRING_FORWARD = "FORWARD";
	public static final String STRING_RELY_ALL = "RELY.ALL";
	public static final String STRING_DRAFT = "DRAFT";

	// for mail details from mail fragment
	public static final String STRING_EMAIL_SELECTED = "MailFragment.Selected.Mail";
	/**
	 * EXTRA_ and PREF_ keys below use values equal to their own constant names.
	 * STRING_EMAIL_SELECTED and STRING_HIDE_TOOL_BAR use dotted values instead.
	 */
	public static final String EXTRA_CURRENT_ACCOUNT_NAME = "EXTRA_CURRENT_ACCOUNT_NAME";
	public static final String EXTRA_ADD_ACCOUNT = "EXTRA_ADD_ACCOUNT";
	public static final String STRING_TO = "move.to";
	public static final String STRING_BIN = "bin";

	public static final String STRING_HIDE_TOOL_BAR = "MainActivity.action.hide.toolbar";
	public static final String STRING_HREF_LINK = "HREF_LINK";

	public static final String PREF_LOGIN_SECURITY_SMTP_MODE_POSITION = "PREF_LOGIN_SECURITY_SMTP_MODE_POSITION";
	public static final String PREF_LOGIN_SECURITY_IMAP_MODE_POSITION = "PREF_LOGIN_SECURITY_IMAP_MODE_POSITION";
	public static final String EXTRA_INIT_SELECT_THEME_ACT = "EXTRA_INIT_SELECT_THEME_ACT";
	public static final String EXTRA_THEME_STYLE_INIT = "EXTRA_THEME_STYLE_INIT";
	public static final String EXTRA_THEME_STYLE_SELECTED = "EXTRA_THEME_STYLE_SELECTED";
	/**
	 * Theme styles are numbered 0 to 3, with light as 0, dark as 1, green as 2 and purple as 3. A
	 * new style needs a number that none of these already uses.
	 */
	public static final int THEME_STYLE_DARK = 1;
	public static final int THEME_STYLE_LIGHT = 0;
	public static final int THEME_STYLE_GREEN = 2;
	public static final int THEME_STYLE_PURPLE = 3;
	/**
	 * A fixed integer request code, separate from the action codes above and the theme numbers.
	 */
	public static final int REQUEST_CODE_SELECT_THEME_ACTIVITY = 33;
}
