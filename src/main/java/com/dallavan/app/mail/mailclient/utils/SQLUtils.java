/*
 * Stores mail accounts and messages in two SQLite databases reached through the MainApplication
 * singleton: the User table in one and the Email table in the other. Account passwords go through
 * PasswordUtil.encrypt on every write and PasswordUtil.decrypt on every read, so the pass column
 * holds salted, Base64-encoded ciphertext rather than the password itself. Message rows map column
 * by column onto MessageView: dates are stored as epoch milliseconds, and flags as
 * Flags.toString() text that AppUtils.getAllFlags turns back into a Flags object. Each insert,
 * update and delete opens the writable database and closes it before returning. An inserted
 * message's generated row id becomes its taskID, which updateMessage matches first.
 */
package com.dallavan.app.mail.mailclient.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.model.MessageView;
import com.dallavan.app.mail.mailclient.model.Person;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Message;

import org.json.JSONArray;
import org.json.JSONException;

public class SQLUtils {
    private static final String TAG = SQLUtils.class.getSimpleName();


    /**
     * Returns every stored account wrapped in UserWrapper, newest first because of ORDER BY ID
     * DESC, with each password decrypted and the folder column expanded into the user's folder
     * list. An empty table gives an empty list.
     */
    public static ArrayList<UserWrapper> loadUsers() {
        ArrayList<UserWrapper> mylist = new ArrayList<>();
        SQLiteDatabase db = SQLUtils.getUserDb();
        String SELECT_QUERY = "SELECT  * FROM User ORDER BY ID DESC";
        Cursor cursor = db.rawQuery(SELECT_QUERY, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                String email = cursor.getString(cursor.getColumnIndex("email"));
                String user = cursor.getString(cursor.getColumnIndex("user"));
                String pass = cursor.getString(cursor.getColumnIndex("pass"));
                // A stored value that does not split into exactly salt, IV and ciphertext parts
                // decrypts to null, and the User is then built with a null password.
                pass = PasswordUtil.decrypt(pass);
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String folder = cursor.getString(cursor.getColumnIndex("folder"));
                String config = cursor.getString(cursor.getColumnIndex("config"));
                String strPhotoUri = cursor.getString(cursor.getColumnIndex("photo_url"));
                // A NULL column stays a null Uri instead of going through Uri.parse.
                Uri photoUri = strPhotoUri == null ? null : Uri.parse(strPhotoUri);

                User other = new User(email, pass)
                        .setUser(user)
                        .setType(type)
                        .setId(id)
                        .setConfig(config)
                        .setPhotoUrl(photoUri);

                // The folder column holds a JSON array of names; for example ["INBOX","Sent"] adds
                // two entries. If parsing fails, the stack trace is printed and the user is still
                // added, keeping any folders read before the failure.
                if (folder != null) {
                    try {
                        JSONArray ar = new JSONArray(folder);
                        for (int i = 0; i < ar.length(); i++) {
                            other.folders.add(ar.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mylist.add(new UserWrapper(other));
            } while (cursor.moveToNext());
            cursor.close();
        }
        db.close();
        return mylist;
    }

    /**
     * Both database getters return the writable database from helpers owned by MainApplication;
     * every method here that calls them closes the handle when it is done.
     */
    private static SQLiteDatabase getUserDb() {
        return MainApplication.getInstance().getSqliteDbUser().getWritableDatabase();
    }

    private static SQLiteDatabase getMailDb() {
        return MainApplication.getInstance().getSqliteDbMail().getWritableDatabase();
    }


    /**
     * Writes a new User row and copies the generated row id back onto the same object.
     * SQLiteDatabase.insert returns -1 when the insert fails, and that value is then set as the
     * id.
     */
    public static User insertUser(User other) {
        SQLiteDatabase db = SQLUtils.getUserDb();

        ContentValues values = new ContentValues();
        values.put("email", other.getEmail());
        values.put("user", other.getUser());
        // encrypt draws a fresh random salt and IV on each call, so the same password is stored as
        // different text every time it is saved.
        values.put("pass", PasswordUtil.encrypt(other.getPass()));
        values.put("type", other.getType());
        values.put("folder", other.getFolder());
        values.put("config", other.getConfig());
        Uri photoUri = other.getPhotoUrl();
        String strPhotoUri = photoUri == null ? null : photoUri.toString();
        values.put("photo_url", strPhotoUri);

        long id = db.insert("User", null, values);
        db.close();

        other.setId(id);
        return other;
    }


    /**
     * Inserts one message into Email and stores the returned row id as the message's taskID.
     * getToDate() and getFlag() must be non-null here; only sendDate may be missing.
     */
    public static MessageView insertMessageView(MessageView msg) {
        SQLiteDatabase db = SQLUtils.getMailDb();
        ContentValues values = new ContentValues();

        values.put("id", msg.getId());
        values.put("userID", msg.getUserID());
        values.put("fromUser", msg.getFrom());
        values.put("titleMessage", msg.getTitle());
        values.put("toUser", msg.getTo());

        // When there is no send date, the column is left out of the insert and the table's own
        // default applies.
        if (msg.getSendDate() != null) {
            values.put("sendDate", msg.getSendDate().getTime());
        }

        values.put("toDate", msg.getToDate().getTime());
        values.put("body", msg.getBody());
        values.put("icon", msg.getIcon());
        // The Flags text form written here is what AppUtils.getAllFlags parses when rows are read
        // back.
        values.put("flagUser", msg.getFlag().toString());
        values.put("isSaveMessage", msg.isSave());
        values.put("isAttachMessage", msg.isAttaches());
        values.put("type", msg.getType());
        values.put("rawValues", msg.getRaw());
        values.put("posMessage", msg.getPos());
        values.put("filterFolder", msg.getFilter());
        values.put("fileName", msg.getAttaches());
        values.put("inlineName", msg.getInLine());

        long id = db.insert("Email", null, values);
        db.close();

        msg.setTaskID(id);

        return msg;
    }

    /**
     * Deletes by the account's row id; the account's messages in the mail database are removed
     * separately by deleteAllMessage.
     */
    public static void deleteUser(User user) {
        SQLiteDatabase db = SQLUtils.getUserDb();
        db.execSQL("DELETE FROM User WHERE id = " + user.getId());
        db.close();
    }

    /**
     * Identifies a message by its id, folder and owning account. id and folder go through
     * sqlEscapeString, which wraps the value in single quotes and doubles any quote inside, so an
     * id of ab'1 becomes 'ab''1'. String.valueOf turns a null id or folder into the text "null".
     */
    public static void deleteMessage(MessageView msg) {
        SQLiteDatabase db = SQLUtils.getMailDb();
        db.execSQL("DELETE FROM Email WHERE "
                + "id = " + DatabaseUtils.sqlEscapeString(String.valueOf(msg.getId())) + " "
                + "AND filterFolder=" + DatabaseUtils.sqlEscapeString(String.valueOf(msg.getFilter())) + " "
                + "AND userID='" + msg.getUserID() + "'"
        );
        db.close();
    }

    /**
     * Rewrites every stored column except id. Unlike insertMessageView, this method needs a
     * non-null send date.
     */
    public static void updateMessage(MessageView msg) {
        SQLiteDatabase db = SQLUtils.getMailDb();

        ContentValues values = new ContentValues();
        values.put("userID", msg.getUserID());
        values.put("fromUser", msg.getFrom());
        values.put("titleMessage", msg.getTitle());
        values.put("toUser", msg.getTo());
        values.put("sendDate", msg.getSendDate().getTime());
        values.put("toDate", msg.getToDate().getTime());
        values.put("body", msg.getBody());
        values.put("icon", msg.getIcon());
        values.put("flagUser", msg.getFlag().toString());
        values.put("isSaveMessage", msg.isSave());
        values.put("isAttachMessage", msg.isAttaches());
        values.put("type", msg.getType());
        values.put("rawValues", msg.getRaw());
        values.put("posMessage", msg.getPos());
        values.put("filterFolder", msg.getFilter());
        values.put("inlineName", msg.getInLine());
        values.put("fileName", msg.getAttaches());

        // The row id assigned at insert time is tried first because it points at exactly one row.
        int resultID = db.update("Email", values, "idKey = " + msg.getTaskID(), null);
        // When no row has that idKey, for example when the MessageView was not built from a stored
        // row, the message is matched again by account, id and folder instead.
        if (resultID == 0) {
            resultID = db.update("Email", values,
                    "userID = " + msg.getUserID() + " AND id = " + DatabaseUtils.sqlEscapeString(String.valueOf(msg.getId())) + " AND "
                            + "filterFolder = " + DatabaseUtils.sqlEscapeString(String.valueOf(msg.getFilter())), null);
        }

        // The logged value is the number of rows changed by whichever update ran last; 0 means
        // neither match found a row.
        Flog.d(TAG, "update  :" + resultID);
        db.close();
    }

    /**
     * Runs the caller's SQL against the mail database. It loops over every row, but each row
     * replaces m, so the result holds the last row's values. With no rows, a blank MessageView is
     * returned. Any exception is printed and then rethrown to the caller.
     */
    public static MessageView getItem(String sql) {
        String type;
        Date sendDate;
        Date toDate;
        boolean isSaveCheck, isAttachesCheck;
        long taskID;
        int posMessage;
        MessageView m = new MessageView();
        try {
            SQLiteDatabase db = SQLUtils.getMailDb();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    String rawValues = cursor.getString(cursor.getColumnIndex("rawValues"));
                    String titleMessage = cursor.getString(cursor.getColumnIndex("titleMessage"));
                    String idMessage = cursor.getString(cursor.getColumnIndex("id"));
                    int userID = cursor.getInt(cursor.getColumnIndex("userID"));
                    String fromUser = cursor.getString(cursor.getColumnIndex("fromUser"));
                    String toUser = cursor.getString(cursor.getColumnIndex("toUser"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    isAttachesCheck = cursor.getInt(cursor.getColumnIndex("isAttachMessage")) > 0;
                    isSaveCheck = cursor.getInt(cursor.getColumnIndex("isSaveMessage")) > 0;
                    int icon = cursor.getInt(cursor.getColumnIndex("icon"));
                    type = cursor.getString(cursor.getColumnIndex("type"));
                    sendDate = new Date(cursor.getLong(cursor.getColumnIndex("sendDate")));
                    toDate = new Date(cursor.getLong(cursor.getColumnIndex("toDate")));
                    taskID = cursor.getLong(cursor.getColumnIndex("idKey"));
                    posMessage = cursor.getInt(cursor.getColumnIndex("posMessage"));
                    String flag = cursor.getString(cursor.getColumnIndex("flagUser"));
                    String filter = cursor.getString(cursor.getColumnIndex("filterFolder"));
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    String inLine = cursor.getString(cursor.getColumnIndex("inlineName"));


                    m = new MessageView()
                            .setPos(posMessage)
                            .setType(type)
                            .setIcon(icon)
                            .setSave(isSaveCheck)
                            .setTitle(titleMessage)
                            .setTo(toUser)
                            .setSendDate(sendDate)
                            .setToDate(toDate)
                            .setId(idMessage)
                            .setTaskID(taskID)
                            .setInLine(inLine)
                            .setFlag(AppUtils.getAllFlags(flag))
                            .setBody(body)
                            .setRaw(rawValues)
                            .setFilter(filter)
                            .setUserID(userID)
                            .setFrom(fromUser)
                            .setAttaches(isAttachesCheck)
                            .setAttaches(fileName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return m;
    }

    /**
     * Builds a contact list from one account's messages: the sender of each row plus every TO, CC
     * and BCC address found in its toUser column. The list is then reduced to one Person per email
     * address. If reading fails partway, the addresses gathered so far are still reduced and
     * returned.
     */
    public static Person[] getAllEmailAddresses(User user) {
        String SELECT_QUERY = "SELECT * FROM Email WHERE userID = '" + user.getId() + "'";
        ArrayList<Person> mylist = new ArrayList<Person>();
        try {
            SQLiteDatabase db = SQLUtils.getMailDb();
            Cursor cursor = db.rawQuery(SELECT_QUERY, null);
            if (cursor.moveToFirst()) {
                do {
                    String fromUser = cursor.getString(cursor.getColumnIndex("fromUser"));

                    String fromName = Parser.getUsername(fromUser);
                    String fromEmail = Parser.getEmailAddress(fromUser);

                    // When the header has no display name, the name is taken from the address
                    // through MailUtils.getUsername.
                    if (fromName == null || fromName.trim().equals(""))
                        fromName = MailUtils.getUsername(fromEmail);

                    mylist.add(new Person(fromName, fromEmail));

                    String toUser = cursor.getString(cursor.getColumnIndex("toUser"));

                    // All three recipient kinds are parsed from the same toUser text; Parser picks
                    // out each kind by the RecipientType passed in.
                    ArrayList<Person> toArray = Parser.getAddressees(toUser, Message.RecipientType.TO);
                    ArrayList<Person> ccArray = Parser.getAddressees(toUser, Message.RecipientType.CC);
                    ArrayList<Person> bccArray = Parser.getAddressees(toUser, Message.RecipientType.BCC);

                    mylist.addAll(toArray); // recipients
                    mylist.addAll(ccArray); // carbon-copy
                    mylist.addAll(bccArray); // blind carbon-copy

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Flog.d(TAG, "sizeee before=" + mylist.size());

        Set<String> emailFilter = new HashSet<String>();
        List<Person> reducedList = new ArrayList<Person>();

        for (Person current : mylist) {
            if (emailFilter.add(current.getEmail())) {
                reducedList.add(current);
            }
        }

        Flog.d(TAG, "sizeee after=" + reducedList.size());
        return reducedList.toArray(new Person[reducedList.size()]);
    }

    /**
     * Runs the caller's query and maps each row to a MessageView. If the query fails or returns no
     * rows, an empty list comes back. A row that throws while being mapped is printed and skipped,
     * and the remaining rows still load.
     */
    public static ArrayList<MessageView> loadAllMessage(String SELECT_QUERY) {
        String type;
        Date sendDate;
        Date toDate;
        boolean isSaveCheck, isAttachesCheck;
        long taskID;
        int posMessage;
        ArrayList<MessageView> mylist = new ArrayList<MessageView>();
        try {
            Cursor cursor;
            try {
                SQLiteDatabase db = SQLUtils.getMailDb();
                cursor = db.rawQuery(SELECT_QUERY, null);
                if (!cursor.moveToFirst()) {
                    return mylist;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return mylist;
            }

            do {
                try {
                    MessageView m = new MessageView();
                    String rawValues = cursor.getString(cursor.getColumnIndex("rawValues"));
                    String titleMessage = cursor.getString(cursor.getColumnIndex("titleMessage"));
                    String idMessage = cursor.getString(cursor.getColumnIndex("id"));
                    int userID = cursor.getInt(cursor.getColumnIndex("userID"));
                    String fromUser = cursor.getString(cursor.getColumnIndex("fromUser"));
                    String toUser = cursor.getString(cursor.getColumnIndex("toUser"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    isAttachesCheck = cursor.getInt(cursor.getColumnIndex("isAttachMessage")) > 0;
                    isSaveCheck = cursor.getInt(cursor.getColumnIndex("isSaveMessage")) > 0;
                    int icon = cursor.getInt(cursor.getColumnIndex("icon"));
                    type = cursor.getString(cursor.getColumnIndex("type"));
                    sendDate = new Date(cursor.getLong(cursor.getColumnIndex("sendDate")));
                    toDate = new Date(cursor.getLong(cursor.getColumnIndex("toDate")));
                    taskID = cursor.getLong(cursor.getColumnIndex("idKey"));
                    posMessage = cursor.getInt(cursor.getColumnIndex("posMessage"));
                    String flag = cursor.getString(cursor.getColumnIndex("flagUser"));

                    String filter = cursor.getString(cursor.getColumnIndex("filterFolder"));
                    String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                    String inline = cursor.getString(cursor.getColumnIndex("inlineName"));

                    // Flags are rebuilt from their stored text before the builder chain so they
                    // can be passed in as a ready Flags object.
                    Flags flags = AppUtils.getAllFlags(flag);

                    m = new MessageView()
                            .setPos(posMessage)
                            .setType(type)
                            .setIcon(icon)
                            .setSave(isSaveCheck)
                            .setTitle(titleMessage)
                            .setFrom(toUser)
                            .setSendDate(sendDate)
                            .setToDate(toDate)
                            .setId(idMessage)
                            .setTaskID(taskID)
                            .setFlag(flags)
                            .setBody(body)
                            .setInLine(inline)
                            .setRaw(rawValues)
                            .setFilter(filter)
                            .setUserID(userID)
                            .setFrom(fromUser)
                            .setAttaches(isAttachesCheck)
                            .setTo(toUser)
                            .setAttaches(fileName);

                    mylist.add(m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mylist;
    }

    /**
     * Re-encrypts the password with a new salt on every update and rewrites email, user, pass,
     * type and folder for the row whose id matches. The number of rows changed is only logged, not
     * returned.
     */
    public static void updateUser(User user) {
        SQLiteDatabase db = SQLUtils.getUserDb();
        ContentValues values = new ContentValues();
        values.put("email", user.getEmail());
        values.put("user", user.getUser());
        values.put("pass", PasswordUtil.encrypt(user.getPass()));
        values.put("type", user.getType());
        values.put("folder", user.getFolder());
        int i = db.update("User", values, "id = " + user.getId(), null);
        Flog.d("update DB : " + i);
        db.close();
    }

    /**
     * Matches on the User table's userID column, whereas deleteUser matches on id.
     */
    public static void deleteUsersByID(int userID) {
        SQLiteDatabase db = SQLUtils.getUserDb();
        db.execSQL("DELETE FROM User WHERE userID=" + userID);
        db.close();
    }

    /**
     * Clears every Email row belonging to the account; the User row itself is left in place.
     */
    public static void deleteAllMessage(User user) {
        SQLiteDatabase db = SQLUtils.getMailDb();
        db.execSQL("DELETE FROM Email WHERE userID=" + user.getId());
        db.close();
    }
}
