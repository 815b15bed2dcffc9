/*
 * Uploads one file as a multipart POST inside a JobIntentService and reports its progress through
 * notifications. onHandleWork reads the file path, builds a Flowable whose emitter receives
 * byte-progress fractions from a wrapped request body, and blocks until the upload ends. Progress
 * and completion go out as broadcasts to FileProgressReceiver under notification id 1. A failure
 * clears that progress and posts its own notification, id 2, whose Retry and Cancel actions send
 * the stored file path to RetryJobReceiver.
 */
package telvoto.revival;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import telvoto.revival.upload.ApiClient;
import telvoto.revival.upload.ProgressRequestBody;
import telvoto.revival.upload.UploadApi;
import telvoto.revival.receiver.FileProgressReceiver;
import telvoto.revival.receiver.RetryJobReceiver;
import telvoto.revival.utils.NotificationHelper;
import telvoto.revival.utils.UploadParam;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;

public class FileUploadService extends JobIntentService {

    // Unique job ID for this service.
    private static final int JOB_ID = 102;
    /**
     * Set per job in onHandleWork. filePath is kept as a field so the error notification can hand
     * it to the retry action.
     */
    UploadApi uploader;
    String filePath;
    NotificationHelper notifications;



    /**
     * Wraps the plain file body so each progress callback becomes a fraction on the emitter. For
     * example, 512 of 2048 bytes emits 0.25.
     */
    private RequestBody createProgressBody(File file, String type, final FlowableEmitter<Double> emitter) {
        RequestBody requestBody = createFileBody(file, type);
        return new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(long current, long max) {
                emitter.onNext((1.0 * current) / max);
            }
        });
    }

    private MultipartBody.Part createFilePart(String filePath, final FlowableEmitter<Double> emitter) {
        File file = new File(filePath);
        RequestBody progressBody = createProgressBody(file, UploadParam.MESSAGE.mimeType, emitter);
        // The file goes under the form field "myFile" with its own name, and its MIME type comes
        // from UploadParam.MESSAGE.
        return MultipartBody.Part.createFormData("myFile", file.getName(), progressBody);
    }

    private RequestBody createFileBody(File file, String type) {
        return RequestBody.create(MediaType.parse(type), file);
    }

    private RequestBody createTextBody(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    /**
     * Every upload goes through the same fixed job ID, so all requests join one JobIntentService
     * queue and run one after another.
     */
    public static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, FileUploadService.class, JOB_ID, intent);
    }

    /**
     * The progress notification (id 1) is cleared by broadcast before the failure notification (id
     * 2) is posted, so the two do not show at the same time.
     */
    private void showErrorNotification(Throwable t) {
        // To clear the upload progress bar
        Intent clearProgressIntent = new Intent(this, FileProgressReceiver.class).setAction("com.firmrevival.ACTION_CLEAR_NOTIFICATION");
        clearProgressIntent.putExtra("notificationId", 1);
        sendBroadcast(clearProgressIntent);

        // Tapping the failure notification opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Intent retryIntent = new Intent(this, RetryJobReceiver.class);
        retryIntent.putExtra("notificationId", 2);
        retryIntent.putExtra("mFilePath", filePath);
        retryIntent.setAction("com.firmrevival.ACTION_RETRY");

        Intent clearIntent = new Intent(this, RetryJobReceiver.class);
        clearIntent.putExtra("notificationId", 2);
        clearIntent.putExtra("mFilePath", filePath);
        clearIntent.setAction("com.firmrevival.ACTION_CLEAR");

        // Both broadcasts use request code 0 with different actions, so they stay distinct
        // PendingIntents; the file path travels in the extras for a retry, updated on an existing
        // retry PendingIntent so it names this job's file.
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(this, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent clearPendingIntent = PendingIntent.getBroadcast(this, 0, clearIntent, 0);
        NotificationCompat.Builder notif = notifications.buildNotification(getString(R.string.error_upload_failed), getString(R.string.message_upload_failed), resultPendingIntent);
        notif.addAction(android.R.drawable.ic_menu_revert, getString(R.string.btn_retry_not), retryPendingIntent);
        notif.addAction(android.R.drawable.ic_menu_revert, getString(R.string.btn_cancel_not), clearPendingIntent);

        notifications.showNotification(2, notif);
    }

    private void showProgressNotification(Double progress) {
        Intent intent = new Intent(this, FileProgressReceiver.class);
        intent.setAction("com.firmrevival.ACTION_PROGRESS_NOTIFICATION");
        intent.putExtra("notificationId", 1);
        // Converts the fraction to an integer percent, cutting off any remainder, so 0.377 becomes
        // 37.
        intent.putExtra("progress", (int) (progress * 100));
        sendBroadcast(intent);
    }

    private void showUploadedNotification() {
        Intent intent = new Intent(this, FileProgressReceiver.class);
        intent.setAction("com.firmrevival.ACTION_UPLOADED");
        intent.putExtra("notificationId", 1);
        // Completion always reports 100, whatever the last emitted fraction was.
        intent.putExtra("progress", 100);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("FileUploadService", "onHandleWork: ");
        filePath = intent.getStringExtra("mFilePath");
        // Without a path there is nothing to upload, so the job ends without any notification.
        if (filePath == null) {
            Log.e("FileUploadService", "onHandleWork: Invalid file URI");
            return;
        }

        uploader = ApiClient.createUploadApi();
        // Progress, error and completion are delivered on this job's thread; blocking here keeps
        // the job alive until the upload ends.
        Flowable.create(new FlowableOnSubscribe<Double>() {
                  @Override
                  public void subscribe(FlowableEmitter<Double> emitter) throws Exception {
                      // The upload runs on the io scheduler, and blockingGet waits for the
                      // response, so onComplete fires only after it returns. An exception here
                      // reaches the error consumer instead. The user id is sent as a plain-text
                      // part from the "firm" preferences and is empty when unset.
                      uploader.uploadFile(createTextBody(getSharedPreferences("firm", MODE_PRIVATE).getString("userid", "")), createFilePart(filePath, emitter)).blockingGet();

                      emitter.onComplete(); // Upload complete
                  }
              }, BackpressureStrategy.LATEST )
              .subscribeOn(Schedulers.io())
              .blockingSubscribe(
                      // OnNext
                      new Consumer<Double>() {
                          @Override
                          public void accept(Double progress) {
                              showProgressNotification(progress);
                          }
                      },
                      // OnError
                      new Consumer<Throwable>() {
                          @Override
                          public void accept(Throwable throwable) { // react on error
                              showErrorNotification(throwable);
                          }
                      },
                      // OnCompleted
                      new Action() {
                          @Override
                          public void run() {  // react on completion
                              showUploadedNotification();
                          }
                      }
              );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // JobIntentService calls onCreate before it hands over any work, so the helper is ready
        // before the error notification needs it.
        notifications = new NotificationHelper(this);
    }
}
