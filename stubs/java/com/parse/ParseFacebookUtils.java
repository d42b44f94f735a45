/*
 * Stand-in for Parse's Facebook utilities (Facebook sign-in is not rebuilt here). Signing in signs
 * in to the Parse server for real with the "facebook" auth data of the stand-in account, whose id
 * is the one in the profile file that GraphRequest reads, so every sign-in gives the same user.
 */
package com.parse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private static final String AUTH_TYPE = "facebook";
    /** The stand-in account's token; the Parse server's facebook adapter in stubs/ accepts it. */
    public static final String STAND_IN_TOKEN = "stand-in-facebook-token";

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(AUTH_TYPE);
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
                                                            final LogInCallback callback) {
        String id;
        try {
            id = GraphRequest.readProfile().getString("id");
        } catch (Exception e) {
            finish(callback, null, new ParseException(ParseException.OTHER_CAUSE, e.getMessage()));
            return;
        }
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", id);
        authData.put("access_token", STAND_IN_TOKEN);
        AccessToken.setCurrentAccessToken(new AccessToken());
        ParseUser.logInWithInBackground(AUTH_TYPE, authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                Exception error = task.getError();
                finish(callback, task.getResult(), error == null ? null
                        : error instanceof ParseException ? (ParseException) error
                        : new ParseException(ParseException.OTHER_CAUSE, error.getMessage()));
                return null;
            }
        });
    }

    public static Task<Void> unlinkInBackground(ParseUser user) {
        return user.unlinkFromInBackground(AUTH_TYPE);
    }

    private static void finish(final LogInCallback callback, final ParseUser user, final ParseException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(user, error);
            }
        });
    }
}
