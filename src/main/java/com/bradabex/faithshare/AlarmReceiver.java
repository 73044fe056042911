/*
 * Shows a notification when the alarm broadcast arrives, using the intent's alarm_message extra as
 * its text; tapping it opens MainActivity and dismisses it.
 */
package com.bradabex.faithshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {


            Log.i("alarm", "doing alarm");
            String message = intent.getExtras().getString("alarm_message");

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for this request code and
            // updates its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = null;

            // Notification.Builder.build() exists only from API 16; earlier versions use
            // getNotification().
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(contentIntent).getNotification();
            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(contentIntent).build();
            }

            // With a fixed id, each new alarm replaces the notification left by the previous one.
            int alarmId = 1;

            nm.notify(alarmId, notification);

        } catch (Exception e) {

            // Any failure, such as an intent without extras, is only printed and no notification
            // is shown.
            e.printStackTrace();

        }

    }
}
