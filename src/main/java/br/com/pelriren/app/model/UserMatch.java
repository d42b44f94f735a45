/*
 * Local ORMLite row per other user, keyed by that user's Parse object id, recording whether the
 * two matched, whether a flirt was sent and how many. As a BaseDaoEnabled object, its create and
 * update need a DAO, which setupDao attaches from a helper obtained through OpenHelperManager.
 * create inserts and falls back to update, so it can be called whether or not the row already
 * exists.
 */
package br.com.pelriren.app.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable
public class UserMatch extends BaseDaoEnabled<UserMatch, String> implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private boolean match;

    @DatabaseField
    private boolean flirt;

    /**
     * Flirts sent to this user; onFlirt lets a VIP keep sending while this is at most 3.
     */
    @DatabaseField
    private int flirtCount;

    public int getFlirtCount() {
        return flirtCount;
    }

    public void setFlirtCount(int flirtCount) {
        this.flirtCount = flirtCount;
    }

    /**
     * No-argument constructor that ORMLite uses to build objects from rows read out of the table.
     */
    public UserMatch() {
        super();
    }

    public UserMatch(String id) {
        super();
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public boolean hasFlirt() {
        return flirt;
    }

    public void setFlirt(boolean flirt) {
        this.flirt = flirt;
    }

    /**
     * Any SQLException from the insert, not only a duplicate key, leads to the update attempt.
     */
    @Override
    public int create() throws SQLException {
        try {
            return super.create();
        } catch (SQLException e) {
            // row already exists: update it instead
        }
        return super.update();
    }

    public void setupDao(Context c) throws SQLException {
        AppDBOpenHelper helper = OpenHelperManager.getHelper(c, AppDBOpenHelper.class);
        Dao<UserMatch, String> dao = helper.getDao(UserMatch.class);
        this.setDao(dao);
    }

}
