/*
 * Holds one message as the list screens show it: sender, recipients, subject, body, dates, flags,
 * attachment info, and UI state such as selection and binding. Most setters return this so calls
 * can be chained. Identity comes from toString, which hashes type, raw text, title, filter and
 * user id, and equals compares those hashes. Serializable lets a view be passed whole, with the
 * bitmap left out.
 */
package com.dallavan.app.mail.mailclient.model;

import android.graphics.Bitmap;

import com.dallavan.app.mail.mailclient.base.FlagsWrapper;
import com.dallavan.app.mail.mailclient.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Flags;

public class MessageView implements Serializable, Cloneable {
    private static final String TAG = "MessageView";

    private String from = null;
    private String title = null;
    private String body = null;
    private String to = null;
    private String id;
    private String type;
    private String raw;
    private String filter;
    private Date sendDate = null;
    private Date toDate = null;
    private FlagsWrapper flag = null;
    private String attaches = null;

    /**
     * transient, so a deserialized copy has a null bitmap.
     */
    private transient Bitmap bitmap = null;
    /**
     * Stays -1 until setTaskID is called; pos also starts at -1.
     */
    private long taskID = -1;
    private int icon = -1;

    private ArrayList<MessageView> list = null;
    private long pos = -1;

    private long userID = 0;
    private boolean isSave = false;
    private boolean isAttaches = false;
    private boolean isSelected = false;
    private boolean isBound = false;

    private boolean mIsNewStateShown = false;

    private String inLine = null;

    public MessageView setBound(boolean isBound) {
        this.isBound = isBound;
        return this;
    }

    public boolean isBound() {
        return isBound;
    }

    /**
     * Sets the attachment text. The boolean overload below sets the separate isAttaches flag, and
     * neither setter changes the other's field.
     */
    public MessageView setAttaches(String attaches){
        this.attaches = attaches;
        return this;
    }

    public String getInLine() {
        return inLine;
    }

    public MessageView setInLine(String inLine) {
        this.inLine = inLine;
        return this;
    }

    public String getAttaches(){
        return this.attaches;
    }

    public String getFilter() {
        return filter;
    }

    public MessageView setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String getRaw() {
        return raw;
    }

    public MessageView setType(String type) {
        this.type = type;
        return this;
    }

    public long getUserID() {
        return userID;
    }

    public MessageView setUserID(long userID) {
        this.userID = userID;
        return this;
    }

    public boolean isSave() {
        return isSave;
    }

    public MessageView setSave(boolean b) {
        this.isSave = b;
        return this;
    }

    public long getPos() {
        return pos;
    }

    public MessageView setPos(long pos) {
        this.pos = pos;
        return this;
    }

    public boolean isAttaches() {
        return isAttaches;
    }

    public MessageView setAttaches(boolean b) {
        this.isAttaches = b;
        return this;
    }

    public ArrayList<MessageView> getList() {
        return list;
    }

    public MessageView setList(ArrayList<MessageView> list) {
        this.list = list;
        return this;
    }

    public FlagsWrapper getFlag() {
        return flag;
    }

    /**
     * Wraps the given Flags in a new FlagsWrapper on each call; getFlag returns that wrapper, not
     * the Flags object.
     */
    public MessageView setFlag(Flags flags) {
        this.flag = new FlagsWrapper(flags);
        return this;
    }

    public String getId() {
        return id;
    }

    public MessageView setId(String id) {
        this.id = id;
        return this;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public MessageView setSelected(boolean selected) {
        isSelected = selected;
        return this;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public MessageView setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public MessageView setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MessageView setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBody() {
        return body;
    }

    public MessageView setBody(String body) {
        this.body = body;
        return this;
    }

    public String getTo() {
        return to;
    }

    public MessageView setTo(String to) {
        this.to = to;
        return this;
    }

    public int getIcon() {
        return icon;
    }

    public MessageView setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public MessageView setSendDate(Date sendDate) {
        this.sendDate = sendDate;
        return this;
    }

    public Date getToDate() {
        return toDate;
    }

    public MessageView setToDate(Date toDate) {
        this.toDate = toDate;
        return this;
    }

    public MessageView setTaskID(long id) {
        this.taskID = id;
        return this;
    }

    public long getTaskID() {
        return taskID;
    }

    public String getType() {
        return type;
    }

    public MessageView setRaw(String raw) {
        // Stores null as an empty string, so a raw set to null and one set to "" give the same
        // toString. A raw that was never set stays null and adds the text null to the key instead.
        this.raw = raw == null ? "" : raw;
        return this;
    }

    @Override
    public String toString() {
        // From, body, id, dates and flags do not enter the key. For type INBOX, an empty raw,
        // title Hi, filter f and userID 3, the input is INBOXHif3. If hashing throws, the unhashed
        // concatenation is returned.
        String m = type + "" + raw + title + filter + userID;
        try {
            m = AppUtils.hash(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MessageView) {
            MessageView m = (MessageView) o;
            // Two views are equal when their toString keys match ignoring case, so messages that
            // differ only in fields outside the key count as equal.
            return m.toString().equalsIgnoreCase(toString());
        }
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy: list, flag, dates and bitmap are shared with the
        // source. Because the class implements Cloneable, no exception is thrown here.
        return super.clone();
    }

    /**
     * Unlike most setters here, this returns nothing and cannot be chained.
     */
    public void setIsNewStateShown(boolean newState) {
        this.mIsNewStateShown = newState;
    }

    public boolean getNewStateShown() {
        return mIsNewStateShown;
    }
}
