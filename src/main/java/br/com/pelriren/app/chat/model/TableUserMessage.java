/*
 * OrmLite row for one conversation, keyed by the contact's id and holding the last text and its
 * date. ChatMessageService overwrites the row on each message, and DBOpenHelper lists the rows by
 * date. The UserDetails reference lives only in memory.
 */
package br.com.pelriren.app.chat.model;

import br.com.pelriren.app.model.UserDetails;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A conversation row: the contact and the last message exchanged with them.
 */
@DatabaseTable
public class TableUserMessage {

    /**
     * The column name is shared with the ordering query in DBOpenHelper, so that query and this
     * column stay in step.
     */
    public static final String DATE = "date";

    /**
     * The contact id is the primary key, so there is at most one row per contact.
     */
    @DatabaseField(id = true)
    private String userId;

    @DatabaseField
    private String lastMessage;

    @DatabaseField(columnName = DATE)
    private Date date;

    /** The contact, set when the list is shown; not stored. */
    private UserDetails userDetails;

    /**
     * OrmLite needs the no-argument constructor to build rows from query results.
     */
    public TableUserMessage() {
    }

    public TableUserMessage(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(UserDetails userDetails) {
        this.userDetails = userDetails;
    }
}
