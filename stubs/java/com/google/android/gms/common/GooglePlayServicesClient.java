/*
 * Stand-in for Google Play services' client callbacks (Play services are not served as one
 * artifact): the connection callbacks that the location client calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }
}
