/*
 * Screens that extend it get a location client tied to onStart and onStop. On each connection the
 * last known position is written to the user's details in the background.
 */
package br.com.pelriren.app;

import android.location.Location;
import android.os.Bundle;

import br.com.pelriren.app.model.UserDetails;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

/**
 * Keeps the location client connected while the screen runs, and stores the location it gets as
 * the user's "coord", which the nearby search and the distances read.
 */
public class GPSActivityBase extends BaseSecurityActivity implements GooglePlayServicesClient.ConnectionCallbacks {

    public LocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that onStart can connect; the activity serves as both context and
        // connection callback.
        mLocationClient = new LocationClient(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps the client active only while the
        // screen is visible.
        mLocationClient.connect();
    }

    @Override
    protected void onStop() {
        mLocationClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Location location = mLocationClient.getLastLocation();
        ParseUser user = ParseUser.getCurrentUser();
        // getLastLocation can be null, for example when no fix is known yet; then the stored coord
        // stays as it was.
        if (location == null || user == null || user.get("userDetails") == null) {
            return;
        }
        UserDetails details = (UserDetails) user.get("userDetails");
        details.put("coord", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
        // saveInBackground keeps the UI thread free, and its outcome is not awaited.
        details.saveInBackground();
    }
}
