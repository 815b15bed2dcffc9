/*
 * Uploads the first image of a pending list as one form-encoded POST to posttimeline.php, then
 * hands the outcome back to the main thread through one of three Runnables. If the last response
 * line contains "true", RemoveFirstAndRetry drops that image and moves on to the next. Any other
 * reply goes to RetryUpload, and any exception goes to ReportUploadFailure. Both of those call
 * uploadStatus with the list unchanged, so the same image is tried again after another delay.
 */
package telvoto.revival;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import telvoto.revival.plans.LabeledCount;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class ImageUploadTask implements Runnable {
    final DelayedUploadTask task;
    ImageUploadTask(final DelayedUploadTask task) {
        this.task=task;
    }

    @Override
    public void run() {
        try {
            // The first entry's label is read as a file path and decoded into a full Bitmap. The
            // entry stays in the list until the server confirms it.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(task.activity.getContentResolver(), Uri.fromFile(new File(((LabeledCount) task.list.get(0)).label)));

            String data1 = "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(task.activity.encodeBitmap(bitmap), "UTF-8");
            data1 += "&" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(task.activity.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", ""), "UTF-8");
            // uploadCount is read when this runs on the worker thread and equals the number of
            // uploadStatus calls since the post click. For example, it is 1 for the first image
            // and 2 after one success or one retry.
            data1 += "&" + URLEncoder.encode("count", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(task.activity.uploadCount), "UTF-8");
            data1 += "&" + URLEncoder.encode("caption", "UTF-8") + "=" + URLEncoder.encode(task.caption, "UTF-8");
            // The entry's unit string is sent as the thumbnail field.
            data1 += "&" + URLEncoder.encode("thumbnail", "UTF-8") + "=" + URLEncoder.encode(((LabeledCount) task.list.get(0)).unit, "UTF-8");
            data1 += "&" + URLEncoder.encode("timestamp", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(task.timestamp), "UTF-8");
            data1 += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode("image", "UTF-8");
            data1 += "&" + URLEncoder.encode("approved", "UTF-8") + "=" + URLEncoder.encode("false", "UTF-8");
            data1 += "&" + URLEncoder.encode("youtube", "UTF-8") + "=" + URLEncoder.encode(task.youtube, "UTF-8");
            data1 += "&" + URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(task.ref, "UTF-8");
            data1 += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");
            String text = "";
            BufferedReader reader = null;

            // Send data
            URL url = new URL(task.activity.getResources().getString(R.string.url) +"/posttimeline.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data1);
            wr.flush();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Read Server Response
            String line = "";
            // Only the last line survives the loop, so a two-line reply of "ok" then "true" counts
            // as success.
            while ((line = reader.readLine()) != null) {
                // keep only the last line
                text = line;
            }
            // Both outcomes go through runOnUiThread so that uploadStatus, which builds a Handler
            // on the calling thread's Looper, runs on the main thread; this worker thread has no
            // Looper.
            if (text.contains("true")) {
                task.activity.runOnUiThread(new RemoveFirstAndRetry(this));
            } else {
                task.activity.runOnUiThread(new RetryUpload(this));
            }
            wr.close();
            reader.close();
        } catch (Exception ex) {
            // A missing file, a failed cast or a network error all land here and lead to the same
            // retry as a refused upload.
            task.activity.runOnUiThread(new ReportUploadFailure(this));
        }
    }
}
