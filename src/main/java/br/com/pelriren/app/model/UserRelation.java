/*
 * Parse object for one like, registered in FlirtApplication. The second constructor fills both
 * user ids, and the match and flirt flags are only read here.
 */
package br.com.pelriren.app.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A like: user1 is the own UserDetails id, user2 the liked one's.
 */
@ParseClassName("UserRelation")
public class UserRelation extends ParseObject {

    /**
     * Parse needs the no-argument constructor to build instances from query results.
     */
    public UserRelation() {
    }

    public UserRelation(UserDetails liked) {
        // Needs a signed-in user whose userDetails is set.
        put("user1", ((ParseObject) ParseUser.getCurrentUser().get("userDetails")).getObjectId());
        put("user2", liked.getObjectId());
    }

    public String getUser2() {
        return getString("user2");
    }

    public boolean hasMatch() {
        // getBoolean returns false while the field is unset.
        return getBoolean("match");
    }

    public boolean hasFlirt() {
        return getBoolean("flirt");
    }
}
