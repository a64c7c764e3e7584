/*
 * Turns a reminder broadcast's title, description and start time extras into an auto-cancelling
 * notification. Its timestamp is the start time, and its expanded view shows the whole
 * description.
 */
package de.prilevia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the alarm of a programme reminder and shows the event as a notification.
 */
public class ReminderBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0. Start times 120000 and 179999 both map to notification id 2, so
        // the later reminder replaces the earlier one.
        long startTime = intent.getLongExtra("startTime", 0);
        String description = intent.getStringExtra("description");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setWhen(startTime)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per start minute.
        manager.notify((int) (startTime / 60000), builder.build());
    }
}
