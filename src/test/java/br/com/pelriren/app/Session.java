/*
 * Gives tests a signed-in account and seeds data through the Parse REST API with the master key.
 * signIn purges the server and goes through the login screen, so call it first: me, updateMe and
 * addToMyRelation need the current Parse user it sets. point and pointer build the JSON forms the
 * REST API uses for geo points and object links. One uploaded picture file is reused by every
 * seeded person. The local match check reads the app's own database instead of the server.
 */
package br.com.pelriren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Test helpers: a signed-in stand-in account, people seeded on the server, the device's location.
 */
public final class Session {

    /** Empties the server and signs in through the login screen; the main screen's intent. */
    public static Intent signIn() throws Exception {
        Server.purge();
        // Waits for the login screen to start its next activity and returns that intent for
        // startMain.
        return Server.nextStarted(LoginTest.clickSignIn());
    }

    public static UserDetails me() {
        // Fails with a NullPointerException when nobody is signed in.
        return (UserDetails) ParseUser.getCurrentUser().get("userDetails");
    }

    public static MainActivity_ startMain(Intent intent) throws Exception {
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
        // Gives the main screen's first background loads time to deliver to the looper.
        Server.settle(300);
        return main;
    }

    public static void setDeviceLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix gets the current time so it counts as a new location.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    public static JSONObject point(double latitude, double longitude) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    public static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    /**
     * Kept for the whole run, so the picture is uploaded at most once. purge empties classes but
     * not files, so the name stays valid.
     */
    private static JSONObject picture;

    /** Seeds another person with a picture; the new UserDetails id. */
    public static String seedUser(String name, int gender, double latitude, double longitude, boolean vip) throws Exception {
        // Every seeded person gets the same birthday, and so the same age.
        JSONObject details = new JSONObject().put("name", name).put("bday", "01/15/1990").put("gender", gender)
                .put("coord", point(latitude, longitude)).put("isvip", vip).put("profile_pic", picture());
        return Server.call("POST", "classes/UserDetails", details).getString("objectId");
    }

    static JSONObject picture() throws Exception {
        if (picture == null) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/files/pic.png").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Parse-Application-Id", "flirt");
            connection.setRequestProperty("X-Parse-Master-Key", "flirt-master-key");
            connection.setRequestProperty("Content-Type", "image/png");
            connection.setDoOutput(true);
            connection.getOutputStream().write(Files.readAllBytes(new File("stubs/facebook-picture.png").toPath()));
            // The upload's reply gives the file name that the server assigned, and the File JSON
            // references it.
            String text = new String(connection.getInputStream().readAllBytes(), "UTF-8");
            picture = new JSONObject().put("__type", "File").put("name", new JSONObject(text).getString("name"));
        }
        return picture;
    }

    /** Adds people to one of my user's relations ("likes" or "dislikes") on the server. */
    public static void addToMyRelation(String relation, String... detailIds) throws Exception {
        JSONArray objects = new JSONArray();
        for (String id : detailIds) {
            objects.put(pointer("UserDetails", id));
        }
        // Writes to my _User row through the users endpoint, adding pointers to UserDetails rows
        // to the named relation.
        Server.call("PUT", "users/" + ParseUser.getCurrentUser().getObjectId(), new JSONObject()
                .put(relation, new JSONObject().put("__op", "AddRelation").put("objects", objects)));
    }

    public static void seedRelation(String user1, String user2) throws Exception {
        // user1 and user2 are UserDetails ids, in the same form the like test looks for.
        Server.call("POST", "classes/UserRelation", new JSONObject().put("user1", user1).put("user2", user2));
    }

    /** Waits for the local match row that a saved like creates. */
    public static void waitForLocalMatch(String detailsId) throws InterruptedException {
        Server.waitUntil(() -> {
            try {
                // A lookup that throws counts as not yet found, so the wait keeps polling until
                // its 20 s limit.
                return AppDBOpenHelper.getMatchForId(detailsId) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Sets fields of my UserDetails on the server and reads them back. */
    public static void updateMe(JSONObject fields) throws Exception {
        Server.call("PUT", "classes/UserDetails/" + me().getObjectId(), fields);
        // Fetches my object again so the app's cached copy shows the server's new values.
        me().fetch();
    }
}
