/*
 * Sets up the app process: it registers the Parse subclasses and connects Parse with the ids and
 * server from the string resources. Static helpers then reach the running instance through
 * getInstance, for connectivity, the ORM database helper and dp conversion. The helpers need
 * onCreate to have run, since getInstance is null before it.
 */
package br.com.pelriren.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.lanvelio.MyApplication;
import br.com.pelriren.app.model.AppDBOpenHelper;
import br.com.pelriren.app.model.UserDetails;
import br.com.pelriren.app.model.UserPhotos;
import br.com.pelriren.app.model.UserRelation;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.Parse;
import com.parse.ParseObject;

public class FlirtApplication extends MyApplication {

    @Override
    public void onCreate() {
        // super.onCreate stores the instance that the static helpers below read.
        super.onCreate();

        // The subclasses are registered before initialize, as Parse requires.
        ParseObject.registerSubclass(UserDetails.class);
        ParseObject.registerSubclass(UserPhotos.class);
        ParseObject.registerSubclass(UserRelation.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean hasInternetConnection() {
        return isOnline();
    }

    public static AppDBOpenHelper getOpenHelper() {
        // Returns OrmLite's shared instance of AppDBOpenHelper for this application.
        return OpenHelperManager.getHelper(getInstance(), AppDBOpenHelper.class);
    }

    public static int dpToPixels(int dp) {
        // Example: 16 dp at density 1.5 gives 24 pixels, and 1 dp at density 0.75 rounds to 1
        // pixel.
        return Math.round(dp * getInstance().getResources().getDisplayMetrics().density);
    }
}
