/*
 * Broadcast receiver that turns upload broadcasts into notifications through NotificationHelper.
 * The intent's action picks one of three cases: a progress update, a cancel of a given
 * notification id, or a finished notice that opens UploadActivity when tapped. Progress and
 * finished notices both use id 1, so each replaces the one shown before, while the clear case
 * cancels whatever id the intent carries, 1 by default.
 */
package telvoto.revival.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import telvoto.revival.R;
import telvoto.revival.UploadActivity;
import telvoto.revival.utils.NotificationHelper;

import java.util.Objects;

public class FileProgressReceiver extends BroadcastReceiver {
    NotificationCompat.Builder builder;
    NotificationHelper notificationHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        notificationHelper = new NotificationHelper(context);
        int notificationId  = intent.getIntExtra("notificationId",1);

        // A broadcast without a progress extra shows 0.
        int progress = intent.getIntExtra("progress", 0 );

        // An intent with no action makes requireNonNull throw NullPointerException; actions
        // matching no case fall to default and are ignored.
        switch (Objects.requireNonNull(intent.getAction())){

            case "com.firmrevival.ACTION_PROGRESS_NOTIFICATION":

                builder = notificationHelper.progressBuilder(context.getString(R.string.uploading),context.getString(R.string.in_progress),progress);

                notificationHelper.showNotification(1, builder);
                break;

            case "com.firmrevival.ACTION_CLEAR_NOTIFICATION":
                notificationHelper.cancelNotification(notificationId);
                break;

            case "com.firmrevival.ACTION_UPLOADED":


                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent,
                // updating it in place instead of creating another.
                PendingIntent toAct = PendingIntent.getActivity(context, 0, new Intent(context, UploadActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                builder = notificationHelper.completedBuilder(context.getString(R.string.message_upload_success),context.getString(R.string.file_upload_successful), toAct);

                notificationHelper.showNotification(1, builder);

                break;
            default:

        }

    }


}
