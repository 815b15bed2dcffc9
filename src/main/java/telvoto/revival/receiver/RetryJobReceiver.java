/*
 * Handles the actions sent from an upload notification. The retry action cancels the notification
 * named by the notificationId extra, then enqueues a new FileUploadService job with the same
 * mFilePath extra. The clear action only cancels. The id defaults to 0 when the extra is missing,
 * and unknown actions are ignored.
 */
package telvoto.revival.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import telvoto.revival.FileUploadService;
import telvoto.revival.utils.NotificationHelper;

import java.util.Objects;

public class RetryJobReceiver extends BroadcastReceiver {

    NotificationHelper notificationHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        notificationHelper = new NotificationHelper(context);

        int notificationId  = intent.getIntExtra("notificationId",0);
        String mFilePath  = intent.getStringExtra("mFilePath");
        switch (Objects.requireNonNull(intent.getAction())){

            case "com.firmrevival.ACTION_RETRY":
                // Cancelling before enqueueing removes the old notification before the new job can
                // post its own.
                notificationHelper.cancelNotification(notificationId);

                Intent uploadIntent = new Intent(context, FileUploadService.class);
                // The path is forwarded exactly as received, so a missing extra reaches the
                // service as null.
                uploadIntent.putExtra("mFilePath", mFilePath);
                FileUploadService.enqueue(context, uploadIntent);

                break;

            case "com.firmrevival.ACTION_CLEAR":

                notificationHelper.cancelNotification(notificationId);

                break;

            default:

        }

    }


}
