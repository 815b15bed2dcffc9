/*
 * Lets the user post a status made of a caption, a YouTube field and any selected gallery images,
 * then leaves the screen while the upload carries on. Text-only posts go straight to
 * posttimeline.php on a worker thread. Image posts run as a chain: uploadStatus schedules a
 * DelayedUploadTask five seconds out, and ImageUploadTask posts the first image. One of
 * RemoveFirstAndRetry, RetryUpload or ReportUploadFailure then calls uploadStatus again on the
 * main thread, until the list is empty and notifyFriends fires. The chain shares selectedImages,
 * uploadCount and one ref string, and a single notification id shows progress and failure.
 */
package telvoto.revival;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import telvoto.revival.adapter.GalleryAdapter;
import telvoto.revival.plans.LabeledCount;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareStatusActivity extends AppCompatActivity{

    /**
     * The post click passes this very list, not a copy, to uploadStatus, so each image the server
     * confirms is removed from here. An empty list means a text-only post.
     */
    public ArrayList<LabeledCount> selectedImages=new ArrayList<>();
    /**
     * Both storage permissions are checked and requested together; the grant callback reads only
     * the first result, the write permission.
     */
    String [] storagePermissions={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    int permissionRequestCode=2;

    /**
     * Function to load all images paths
     *
     * @return An ArrayList of all image paths
     */
    private ArrayList<String> loadImagePaths() {
        // Paths come from the DATA column of every external image row and are returned in reverse
        // query order, so rows a, b, c give c, b, a. A null or empty cursor throws inside the try
        // and an empty list comes back. A failure partway returns the paths read so far, still in
        // query order.
        ArrayList<String> data = new ArrayList<>();
        Uri imagesUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.SIZE };
        Cursor cursor = getContentResolver().query(imagesUri, projection, null, null, null);
        try {
            cursor.moveToFirst();
            do{
                data.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));

            }while(cursor.moveToNext());
            cursor.close();

            // reverse the order of the paths
            ArrayList<String> reverseImagePaths = new ArrayList<>();
            for (int i = data.size() - 1; i >= 0; i--) {
                reverseImagePaths.add(data.get(i));
            }
            data = reverseImagePaths;

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return data;
    }

    public void requestStoragePermission(){
        // If either permission is missing, both are requested; before API 23 (M) nothing is
        // requested, as those versions grant permissions at install.
        boolean granted=true;
        for (String permission: storagePermissions) {
            if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED){
                granted=false;
            }
        }

        if(!granted){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                requestPermissions(storagePermissions,permissionRequestCode);
            }
        }
    }

    /**
     * Encode Bitmap as a Base64 JPEG string
     */
    public String encodeBitmap(Bitmap bitmap) {
        // Returns an empty string for a null bitmap. Otherwise the bitmap is compressed as JPEG at
        // quality 40 and Base64-encoded with DEFAULT flags, which insert line breaks; the caller
        // in ImageUploadTask URL-encodes the result.
        String image ="";
        if(bitmap !=null){
            BitmapFactory.Options options= new BitmapFactory.Options();
            options.inSampleSize=4;
            options.inPurgeable=true;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG,40,baos);
            byte[] b = baos.toByteArray();
            image = Base64.encodeToString(b, Base64.DEFAULT);
        }

        return image;
    }

    /**
     * The post click resets this to 0 and every uploadStatus call, retries included, raises it by
     * one. ImageUploadTask sends it as the count field, so the first image goes with 1.
     */
    int uploadCount;

    /**
     * Marks the end of a successful post. It cancels the upload or failure notice by their shared
     * id, broadcasts an "update" intent with type status, then posts an FCM message to the
     * poster's friends topic.
     */
    public void notifyFriends(final String ref){

        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(999999999);

        Intent resultIntent =new Intent("update");
        resultIntent.putExtra("type","status");
        sendBroadcast(resultIntent);

        // The FCM request is built on a new thread and added to a fresh Volley queue; both
        // callbacks are empty, so the outcome is ignored.
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                RequestQueue requestQueue = Volley.newRequestQueue(ShareStatusActivity.this);
                JSONObject json = new JSONObject();

                String url = "https://fcm.googleapis.com/fcm/send";
                try {
                    // The topic is "/topics/Friends" followed by the user id, falling back to "1"
                    // when none is stored; user 42 gives /topics/Friends42.
                    json.put("to", "/topics/Friends"+getSharedPreferences("firm", MODE_PRIVATE).getString("userid","1"));
                    json.put("priority", "high");
                    JSONObject notif = new JSONObject();
                    notif.put("title", getSharedPreferences("firm", MODE_PRIVATE).getString("fullname", "User"));
                    notif.put("body", "Shared a story...");
                    notif.put("icon", "default");
                    notif.put("from_user_id", getSharedPreferences("firm", MODE_PRIVATE).getString("userid", "1"));
                    notif.put("click_action", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION");
                    // The post's ref travels in the data payload as newslink.
                    notif.put("newslink",ref);
                    json.put("data", notif);

                    // Volley sends a JsonObjectRequest with a non-null body as a POST.
                    JsonObjectRequest getRequest = new JsonObjectRequest(url, json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("content-type", "application/json");
                            params.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                            return params;
                        }
                    };
                    requestQueue.add(getRequest);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
        thread.start();
    }

    /**
     * Shows the uploading notice under id 999999999. showFailureNotification reuses that id and
     * notifyFriends cancels it, so at most one upload notice is visible.
     */
    public void showUploadingNotification(){
        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O); creating one again with the same id each call does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    "My Notifications", importance);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(4);
            mChannel.setVibrationPattern(new long[]{0, 100,100, 100,100, 100});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setContentTitle(getSharedPreferences("firm",MODE_PRIVATE).getString("fullname","User"))
                        .setContentText("Uploading your story...")
                        .setSmallIcon(R.drawable.logo2)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo2))
                        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)    ;

        Intent resultIntent;
        resultIntent =new Intent(this,MainActivity.class);
        // Tapping opens MainActivity, and FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,999999999,resultIntent,PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        notificationManager.notify(999999999,mBuilder.build());
    }

    /**
     * Uses the same channel, id and tap target as the uploading notice, so it replaces that notice
     * in place with the failure text.
     */
    public void showFailureNotification(){
        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    "My Notifications", importance);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(4);
            mChannel.setVibrationPattern(new long[]{0, 100,100, 100,100, 100});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                        .setContentTitle(getSharedPreferences("firm",MODE_PRIVATE).getString("fullname","User"))
                        .setContentText("Could not upload your story...")
                        .setSmallIcon(R.drawable.logo2)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo2))
                        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)    ;

        Intent resultIntent;
        resultIntent =new Intent(this,MainActivity.class);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,999999999,resultIntent,PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);

        notificationManager.notify(999999999,mBuilder.build());
    }

    /**
     * Advances the image chain one step. It must run on a thread with a Looper, since it creates a
     * Handler there. With images left it schedules the next upload 5000 ms later; with none it
     * calls notifyFriends with the shared ref.
     */
    public void uploadStatus(final String caption, final String ref, final ArrayList<LabeledCount> list , final String youtube){
        uploadCount++;

        final FirebaseStorage storage=FirebaseStorage.getInstance();
        StorageReference storageReference= storage.getReference().child("status").child(getSharedPreferences("firm",MODE_PRIVATE).getString("userid",""));
        // Each step takes its own timestamp, so the images of one post carry different timestamp
        // values while sharing one ref.
        long timestamp=System.currentTimeMillis();
        long plus7days = TimeUnit.MILLISECONDS.convert( 7, TimeUnit.DAYS );

        if(!list.isEmpty()){
            // The task keeps the list itself, so a removal by RemoveFirstAndRetry is seen by the
            // next call.
            DelayedUploadTask uploadTask=new DelayedUploadTask(ShareStatusActivity.this,list, caption, timestamp, youtube, ref);
            Handler handler = new Handler();
            // The Handler is bound to the calling thread's Looper, so the DelayedUploadTask runs
            // back on that thread, which is the main thread for every caller here.
            handler.postDelayed( uploadTask,5000 );
        }else{
            notifyFriends(ref);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ActionBar actionBar = getSupportActionBar();
        // Set the action bar back button to look like an up button
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        RecyclerView rvGalery=(RecyclerView) findViewById(R.id.rv_image_galery);
        rvGalery.setHasFixedSize(true);
        // A one-row horizontal grid shows the gallery as a scrolling strip.
        GridLayoutManager glm=new GridLayoutManager(getApplicationContext(),1,RecyclerView.HORIZONTAL,false);
        rvGalery.setLayoutManager(glm);

        // arrImagePath is created empty just above, so the gallery is always filled from
        // loadImagePaths here.
        ArrayList<LabeledCount> arrImagePath=new ArrayList<LabeledCount>();
        if(arrImagePath.isEmpty() ){
            ArrayList<String> arr=loadImagePaths();

            GalleryAdapter adapter = new GalleryAdapter(ShareStatusActivity.this, arr);

            rvGalery.setAdapter(adapter);
        }

        ImageView post=(ImageView) findViewById(R.id.post);
        // The post button checks the caption, then takes the text-only path when no images are
        // selected and the image chain otherwise. Both paths leave the screen right after
        // starting.
        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = (EditText) findViewById(R.id.caption);
                final EditText youtube = (EditText) findViewById(R.id.youtube);
                // Captions under 15 characters are refused with a toast, so a 14-character caption
                // posts nothing.
                if (editText.getText().toString().length() < 15) {
                    Toast.makeText(ShareStatusActivity.this, "Minimum text is 15 characters", Toast.LENGTH_SHORT).show();
                } else {
                    if (selectedImages.isEmpty()) {
                        // The text post does blocking network I/O, so it runs on a worker thread
                        // and the click handler returns at once.
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final String timestamp = String.valueOf(System.currentTimeMillis());
                                long currentTime = System.currentTimeMillis();
                                long plus7days = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
                                final String ms = String.valueOf(System.currentTimeMillis());
                                // ref is "<millis>/<userid>", sent to the server and, on success,
                                // as the FCM newslink.
                                String ref = timestamp + "/" + getSharedPreferences("firm", MODE_PRIVATE).getString("userid", "");
                                showUploadingNotification();
                                try {
                                    String data1 = "&" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""), "UTF-8");
                                    // A text post always sends count 1, an empty thumbnail and
                                    // type text, unlike the image path.
                                    data1 += "&" + URLEncoder.encode("count", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                                    data1 += "&" + URLEncoder.encode("caption", "UTF-8") + "=" + URLEncoder.encode(editText.getText().toString(), "UTF-8");
                                    data1 += "&" + URLEncoder.encode("thumbnail", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
                                    // The timestamp string above only builds ref; the field sent
                                    // here is currentTime, read a moment later.
                                    data1 += "&" + URLEncoder.encode("timestamp", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(currentTime), "UTF-8");
                                    data1 += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode("text", "UTF-8");
                                    data1 += "&" + URLEncoder.encode("approved", "UTF-8") + "=" + URLEncoder.encode("false", "UTF-8");
                                    data1 += "&" + URLEncoder.encode("youtube", "UTF-8") + "=" + URLEncoder.encode(youtube.getText().toString(), "UTF-8");
                                    data1 += "&" + URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(ref, "UTF-8");
                                    data1 += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");
                                    String text = "";
                                    BufferedReader reader = null;

                                    // Send data
                                    URL url = new URL(getResources().getString(R.string.url) +"/posttimeline.php");
                                    URLConnection conn = url.openConnection();
                                    conn.setDoOutput(true);
                                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                    wr.write(data1);
                                    wr.flush();
                                    // Get the server response
                                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                                    // Read Server Response
                                    String line = "";
                                    while ((line = reader.readLine()) != null) {
                                        // keep only the last line
                                        text = line.toString();
                                    }
                                    // Success ends in notifyFriends. A last line without "true",
                                    // like any exception below, shows the failure notice, and this
                                    // path has no retry.
                                    if (text.contains("true")) {
                                        notifyFriends(ref);
                                    } else {
                                        showFailureNotification();
                                    }

                                    wr.close();
                                    reader.close();
                                } catch (Exception ex) {
                                    showFailureNotification();
                                }
                            }

                        });
                        thread.start();
                        // The screen is left while the thread keeps running and calling methods on
                        // this activity instance.
                        onBackPressed();
                    } else {

                        // Starts the count fresh, so uploadStatus raises it to 1 before the first
                        // image is sent.
                        uploadCount = 0;

                        showUploadingNotification();
                        // The ref is built once here as "<millis>/<userid>" and passed through
                        // every step of the chain, so all images and the final notification share
                        // it.
                        uploadStatus(editText.getText().toString(), String.valueOf(System.currentTimeMillis()) + "/" + getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""), selectedImages, youtube.getText().toString());

                        onBackPressed();
                    }
                }
            }
        });

        // Requested only from API 23 on; a later grant reloads the gallery through
        // onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            requestStoragePermission();
        }




    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly, and every key, back included, returns false, so
        // none is reported as handled.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false  ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // The action bar up arrow just closes this screen.
        if (id == android.R.id.home) {
           finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode is not compared, and only the first result is read: the write permission,
        // when the request came from storagePermissions. On a grant the gallery is rebuilt as in
        // onCreate, so images appear without reopening the screen.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            RecyclerView rvGalery=(RecyclerView) findViewById(R.id.rv_image_galery);
            rvGalery.setHasFixedSize(true);
            GridLayoutManager glm=new GridLayoutManager(getApplicationContext(),1,RecyclerView.HORIZONTAL,false);
            rvGalery.setLayoutManager(glm);

            ArrayList<LabeledCount> arrImagePath=new ArrayList<LabeledCount>();
            if(arrImagePath.isEmpty() ){
                ArrayList<String> arr=loadImagePaths();

                GalleryAdapter adapter = new GalleryAdapter(ShareStatusActivity.this, arr);

                rvGalery.setAdapter(adapter);
            }

        }
    }

}
