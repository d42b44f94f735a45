/*
 * OrmLite helper for the chat database file. It creates the message and conversation tables, drops
 * them on upgrade, and runs the two list queries. Errors while creating or dropping tables are
 * only logged, so the helper still opens.
 */
package br.com.pelriren.app.chat.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * The local chat database: stored messages and the conversation rows.
 */
public class DBOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "flirt.db";
    /**
     * Raising this runs onUpgrade, which drops every stored message and conversation row.
     */
    private static final int DATABASE_VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChatMessage.class);
            TableUtils.createTable(connectionSource, TableUserMessage.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the chat tables; the subclass's onUpgrade creates every table again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // With true, errors are ignored, so a table that does not exist yet does not stop the
            // other drop.
            TableUtils.dropTable(connectionSource, ChatMessage.class, true);
            TableUtils.dropTable(connectionSource, TableUserMessage.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The conversations, newest first.
     */
    public List<TableUserMessage> getUserHistory() throws SQLException {
        // Descending order on the DATE column puts the most recent conversation first.
        return getDao(TableUserMessage.class).queryBuilder()
                .orderBy(TableUserMessage.DATE, false).query();
    }

    /**
     * The messages exchanged with one contact, oldest first.
     */
    public List<ChatMessage> getMessages(String contactId) throws SQLException {
        // Matches messages sent by or to the contact, so both X to me and me to X are found for
        // contact X. SelectArg binds the id as a parameter instead of pasting it into the SQL.
        return getDao(ChatMessage.class).queryBuilder().orderBy("date", true)
                .where().eq("sender", new SelectArg(contactId))
                .or().eq("receiver", new SelectArg(contactId)).query();
    }
}
