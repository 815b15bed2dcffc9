package telvoto.revival.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import telvoto.revival.R;

/**
 * Builds, shows and cancels the upload notifications on the app's default channel.
 */
public class NotificationHelper {

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.default_notification_channel_id),
                    "My Notifications", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
    }

    private NotificationCompat.Builder builder(String title, String text) {
        return new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.logo2)
                .setContentTitle(title)
                .setContentText(text);
    }

    /**
     * An ongoing notification with a 0-100 progress bar; it alerts only when first shown.
     */
    public NotificationCompat.Builder progressBuilder(String title, String text, int progress) {
        return builder(title, text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false);
    }

    public NotificationCompat.Builder completedBuilder(String title, String text, PendingIntent contentIntent) {
        return buildNotification(title, text, contentIntent);
    }

    public NotificationCompat.Builder buildNotification(String title, String text, PendingIntent contentIntent) {
        return builder(title, text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    public void showNotification(int id, NotificationCompat.Builder builder) {
        manager.notify(id, builder.build());
    }

    public void cancelNotification(int id) {
        manager.cancel(id);
    }
}
