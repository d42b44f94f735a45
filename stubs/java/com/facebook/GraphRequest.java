/*
 * Stand-in for the Facebook SDK's Graph request. "/me" answers from the profile file that a
 * tester edits: stubs/facebook-profile.json, or the file named by the system property
 * "facebook.profile".
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public static JSONObject readProfile() throws Exception {
        File file = new File(System.getProperty("facebook.profile", "stubs/facebook-profile.json"));
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The whole profile answers, whatever fields are asked for. */
    public void setParameters(Bundle parameters) {
    }

    /**
     * Answers on the main thread, as the SDK does.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    json = readProfile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onCompleted(json, new GraphResponse());
            }
        });
    }
}
