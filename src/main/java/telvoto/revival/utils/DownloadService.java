/*
 * Downloads one file per incoming intent and saves it under a Firmrevival folder on external
 * storage, reporting through a notification and local broadcasts. onHandleIntent posts
 * notification 4 on channel "4" and sets the manager and builder fields that the other methods
 * use, so it must run first. startDownload then fetches the body with Retrofit, and downloadToFile
 * streams it to disk. Progress goes out as "message_progress" broadcasts carrying a
 * DownloadProgress and the file path. Success ends with a 100 percent broadcast and a "File
 * Downloaded" notification.
 */
package telvoto.revival.utils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import telvoto.revival.R;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadService extends IntentService {

    private int totalMegabytes;
    int updateCount = 1;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    public DownloadService() {
        super("Download Service");
    }

    private void downloadToFile(ResponseBody body,String fileName) {
        try {
            byte[] fileRaw = new byte[4096];
            long fileSize = body.contentLength();
            InputStream inputStream = new BufferedInputStream(body.byteStream(), 8192);
            File outputDir = null;
            // Any name containing pdf anywhere goes to documents, so both report.pdf and
            // pdfnotes.mp3 land there; all other names go to media.
            if(fileName.contains("pdf")) {
                outputDir = new File(Environment.getExternalStorageDirectory(), "Firmrevival/documents");
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                } // have the object build the directory structure, if needed.
            }else{
                outputDir = new File(Environment.getExternalStorageDirectory(), "Firmrevival/media");
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                } // have the object build the directory structure, if needed.
            }
            File file = new File(outputDir, fileName);
            String outputDirPath = outputDir.getCanonicalPath();
            // The trailing separator makes the prefix test match whole folders, so a sibling such
            // as media2 cannot pass for media.
            if (!outputDirPath.endsWith(File.separator)) {
                outputDirPath = outputDirPath + File.separator;
            }
            // Canonical paths resolve .. segments: a name of ../x.mp3 becomes Firmrevival/x.mp3,
            // which lacks the media prefix and is rejected before any file is opened.
            if (!file.getCanonicalPath().startsWith(outputDirPath)) {
                throw new IOException("Invalid file name: " + fileName);
            }

            OutputStream output = new FileOutputStream(file);

            long total = 0;
            long startTime = System.currentTimeMillis();

            while (true) {
                int read = inputStream.read(fileRaw);
                if (read == -1) {
                    break;
                }
                total+=read;
                // a failing progress report is shown and skipped, the download goes on
                try {
                    // Sizes are in MiB. A 5,767,168 byte body gives totalMegabytes 5 by
                    // truncation. After 2,621,440 bytes, currentmg is 3 because 2.5 rounds up, and
                    // progress is 262,144,000 / 5,767,168 = 45.
                    totalMegabytes = (int) (fileSize / Math.pow(1024, 2));
                    double currentmg = Math.round(total / Math.pow(1024, 2));
                    int progress = (int) ((total * 100) / fileSize);


                    long currentTime = System.currentTimeMillis() - startTime;

                    DownloadProgress download = new DownloadProgress();

                    download.setTotalFileSize(totalMegabytes);

                    // progress is broadcast at most once per second
                    if (currentTime > 1000 * updateCount) {
                        // updateCount counts broadcasts, not seconds: after a 3.5 s stall, chunks
                        // at 3.5, 3.6 and 3.7 s each pass, as the thresholds are then 1000, 2000
                        // and 3000 ms.
                        download.setCurrentFileSize((int)currentmg);
                        download.setProgress(progress);
                        try {
                            // A failed broadcast is swallowed here, so it never reaches the outer
                            // catch and shows no toast.
                            sendIntent(download,file);
                        } catch (Exception r) {

                        }
                        updateCount++;
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, "error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // A failed write, such as on a full storage, ends the download as failed below.
                output.write(fileRaw, 0, read);

            }
            // Runs only once read has returned -1, so the 100 percent broadcast follows the whole
            // body.
            finishDownload(file);
            output.flush();
            output.close();
            inputStream.close();
        } catch (Exception e) {
            // Any failure, including a rejected file name, is reported through the
            // "message_failed" broadcast, and the "Downloading..." notification is removed.
            Intent in = new Intent("message_failed");
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(in);
            notificationManager.cancel(4);
        }

    }
    private void startDownload(String url,String fileName) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://downloads.example/gospel/");
        Retrofit retrofit = builder.build();

        try {
            GospelService gospelService = retrofit.create(GospelService.class);
            // Retrofit's body() is null for an unsuccessful response; downloadToFile then fails on
            // contentLength inside its own try and sends message_failed.
            ResponseBody body = gospelService.downloadFile(url).execute().body();
            downloadToFile(body,fileName);

        } catch (Exception e) {
            // A request that fails, such as with no network, is reported as downloadToFile does.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(new Intent("message_failed"));
            notificationManager.cancel(4);
        }

    }

    //upon download complete...
    private void finishDownload(File file) {
        DownloadProgress download = new DownloadProgress();
        download.setProgress(100);
        sendIntent(download,file);

        // Cancelling first makes the finished notice a new post under id 4 rather than an update
        // of the Downloading... one.
        notificationManager.cancel(4);

        // A zero maximum with indeterminate set to false removes the progress bar from the
        // notification.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText("File Downloaded");

        notificationManager.notify(4, notificationBuilder.build());
    }

    private void sendIntent(DownloadProgress download,File uri) {
        Intent intent = new Intent("message_progress");
        intent.putExtra("download", download);
        // String.valueOf on a File gives its path, which receivers read as the uri extra.
        intent.putExtra("uri", String.valueOf(uri));

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    @Override
    protected void onHandleIntent(Intent workIntent) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "My Notifications";
            String Description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id must match the "4" passed to the builder below, or the notification
            // does not show on API 26 and later.
            NotificationChannel mChannel = new NotificationChannel("4", name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(4);
            mChannel.setVibrationPattern(new long[]{0, 100, 100, 100, 100, 100});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(DownloadService.this, "4");
        // The musicname extra becomes the content text; setDefaults(7) is DEFAULT_SOUND,
        // DEFAULT_VIBRATE and DEFAULT_LIGHTS together.
        notificationBuilder.setContentTitle("Downloading...")
                .setContentText(workIntent.getStringExtra("musicname"))
                .setSmallIcon(R.drawable.logo2)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.drawable.logo2))
                .setAutoCancel(true)
                .setDefaults(7);
        notificationManager.notify(4, notificationBuilder.build());

        // IntentService runs this on its worker thread, one intent at a time, so each download
        // blocks the next until it finishes or fails.
        startDownload(workIntent.getStringExtra("url"), workIntent.getStringExtra("filename"));

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removes notification 4 when the app's task is removed, whatever state the download is
        // in.
        notificationManager.cancel(4);

    }
}
