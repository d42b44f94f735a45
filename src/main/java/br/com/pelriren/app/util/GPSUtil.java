/*
 * Checks whether GPS or network location is enabled, and when neither is, shows a dialog asking to
 * turn one on. Yes opens the system location settings and No just closes the dialog. The check
 * runs once and reports nothing back to the caller.
 */
package br.com.pelriren.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class GPSUtil {

    /**
     * When location is off, asks the user to turn it on in the settings.
     */
    public static void checkGPS(final Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so a device with only network location passes without a
        // dialog.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Localização")
                .setMessage("Sua localização está desativada. Deseja ativá-la?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings open without waiting for a result, and the check does not run
                        // again when the user returns.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Não", null)
                .show();
    }
}
