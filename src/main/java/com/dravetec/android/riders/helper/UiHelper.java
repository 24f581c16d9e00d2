/*
 * Posts notifications on the single "riders" channel, which is made on demand, with the car pin as
 * the small icon and the given title and text.
 */
package com.dravetec.android.riders.helper;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dravetec.android.riders.R;

public class UiHelper {
    private static final String CHANNEL_ID = "riders";

    /**
     * Shows a notification that opens the given activity when tapped.
     */
    public static void showNotification(Context context, String title, String text, Class<? extends Activity> activityClass) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on. Creating a channel that already exists does not
            // reset the user's settings for it, so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Такси", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same activity class
        // updates the existing PendingIntent rather than adding another.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, activityClass),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Id 0 is used on every call, so a new notification replaces the one shown. Auto-cancel
        // removes it when tapped.
        manager.notify(0, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.pin_car)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }
}
