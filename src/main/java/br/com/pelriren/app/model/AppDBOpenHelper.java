/*
 * Adds a local UserMatch table to the chat database helper and offers a static lookup of a match
 * row by user id. One static instance is built from the application object when the class loads,
 * and getMatchForId reads through it. UserMatch.setupDao gets its own helper from
 * OpenHelperManager instead.
 */
package br.com.pelriren.app.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.chat.model.DBOpenHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class AppDBOpenHelper extends DBOpenHelper {

    public AppDBOpenHelper(Context context) {
        super(context);
    }

    private static AppDBOpenHelper instance = new AppDBOpenHelper(FlirtApplication.getInstance());

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        super.onCreate(db, connectionSource);
        try {
            TableUtils.createTable(connectionSource, UserMatch.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        super.onUpgrade(db, connectionSource, oldVersion, newVersion);
        try {
            // The table is dropped with errors ignored and then rebuilt empty through onCreate, so
            // local match and flirt data is lost on every version change. onCreate also runs the
            // parent's onCreate a second time.
            TableUtils.dropTable(connectionSource, UserMatch.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onCreate(db, connectionSource);
    }

    /**
     * Returns null when no row has this id, which callers treat as "no match row yet".
     */
    public static UserMatch getMatchForId(String id) throws SQLException {
        Dao<UserMatch, String> dao = instance.getDao(UserMatch.class);
        return dao.queryForId(id);
    }
}
