/*
 * Checks whether the GPS location provider is on. If it is off, asks the user whether to open the
 * system location settings; if it is on, shows a toast saying the location is being determined.
 */
package com.dravetec.android.riders.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Toast;

public class GpsHelper {

    public static void showGpsSettingsIfNeed(final Context c) {
        LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with just network location enabled still
        // gets the prompt.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setMessage("Не можем определить ваше расположние. Включить GPS в настройках?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            // Opens the settings screen and leaves the rest to the user; nothing
                            // here checks GPS again when they return.
                            c.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            d.dismiss();
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int id) {
                            d.cancel();
                        }
                    });
            builder.create().show();
        } else {

            Toast.makeText(c, "Ваше месторасположение определяется", Toast.LENGTH_LONG).show();
        }

    }


}
