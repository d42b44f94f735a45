/*
 * Stand-in for the Facebook SDK's access token (sign-in is not rebuilt here): set when
 * ParseFacebookUtils signs in with the stand-in account; the app only hands it on.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
