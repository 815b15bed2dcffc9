/*
 * Lets the user write a new forum thread with a title, a body and an optional picture, and posts
 * it to the server. Picking a picture stores a bitmap and previews it. Pressing create checks the
 * title and content lengths, shows a progress dialog and starts a worker thread. That thread
 * Base64-encodes the picture as JPEG and posts it with the stored email and the "fid" intent
 * extra. A reply line containing "true" shows a toast and closes the screen; any other reply or an
 * exception shows an error dialog, and the progress dialog is dismissed on both paths.
 */
package telvoto.revival;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class NewThreadActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Request code passed to the picker and matched in onActivityResult to recognise its result.
     */
    private int pickRequestCode = 1;
    ImageView avatarView;
    Button chooseButton, createButton;
    /**
     * Stays null until a picture is decoded; encodeBitmap turns null into an empty string, so the
     * upload then sends an empty image field.
     */
    private Bitmap selectedBitmap;
    ProgressDialog progressDialog;

    private void launchImagePicker(){

        Intent pickPhoto = new Intent();
        pickPhoto.setType("image/*");
        pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), pickRequestCode);
    }

    /**
     * Compresses the bitmap to JPEG at quality 40 in memory and Base64-encodes the bytes with
     * DEFAULT flags, which insert line breaks into the text. A null bitmap yields an empty string.
     */
    public String encodeBitmap(Bitmap img){

        String theImage = "";
        if(img != null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPurgeable = true;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            byte[] byte_arr = stream.toByteArray();
            theImage = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        }

        return theImage;
    }

    /**
     * Runs on the worker thread. It builds a form body of email, content, fid, image, title and
     * key, posts it to postthread.php and judges success by the last reply line. UI work goes
     * through runOnUiThread.
     */
    public void uploadThread(String content, String title, String fid, String image) {

        String response = "";

        try {
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("email", ""), "UTF-8");
            data += "&" + URLEncoder.encode("content", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8");
            data += "&" + URLEncoder.encode("fid", "UTF-8") + "=" + URLEncoder.encode(fid, "UTF-8");
            data += "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(image, "UTF-8");
            data += "&" + URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/postthread.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response = line.toString();
            }

            // This is a substring test, so any last line containing "true" counts as success.
            if (response.contains("true")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(NewThreadActivity.this, "Thread Created!", Toast.LENGTH_SHORT).show();
                    }
                });
                // Closes the screen right after the toast is queued, so the toast shows over
                // whatever screen is underneath.
                finish();
            }else{
                showErrorDialog("Could not upload your thread. Try again...");
            }

            // The progress dialog is dismissed after either outcome; the catch block dismisses it
            // as well.
            progressDialog.dismiss();
            wr.close();
            reader.close();
        } catch (Exception e){
            showErrorDialog("Could not upload your thread. Try again");
            progressDialog.dismiss();
        }
    }

    /**
     * Safe to call from any thread because it posts to the UI thread. The dialog cannot be
     * cancelled by back or an outside tap; only OK closes it, and that listener adds nothing to
     * the default dismissal.
     */
    public void showErrorDialog(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(NewThreadActivity.this);
                dialog.setMessage(message).setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface _dialog, int id) {
                                    }
                                });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only this picker's request code, a successful result and a non-null content Uri;
        // anything else leaves the earlier selection in place.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {

            Uri filePath = data.getData();

            try {
                // Decodes the full picture for upload, and the preview loads separately from the
                // same Uri. If decoding fails, the stack trace is printed and the earlier bitmap
                // is kept.
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                avatarView.setImageURI(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_thread);

        androidx.appcompat.app.ActionBar action = getSupportActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
        }

        super.setTitle("Create New Thread");
        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();

        avatarView = (ImageView) findViewById(R.id.avatar);
        final EditText title = (EditText) findViewById(R.id.title);
        final EditText content = (EditText) findViewById(R.id.content);
        chooseButton = (Button) findViewById(R.id.choose);
        createButton = (Button) findViewById(R.id.create);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImagePicker();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so edits made just before pressing create are
                // included.
                final String threadTitle = ((EditText) findViewById(R.id.title)).getText().toString();
                final String threadContent = ((EditText) findViewById(R.id.content)).getText().toString();

                // The title is checked first, so a short title reports only the title message. A
                // 9-character title is rejected and a 10-character one passes; the content then
                // needs at least 30 characters.
                if (threadTitle.length() < 10) {
                    Toast.makeText(NewThreadActivity.this, "Title must be least 10 characters", Toast.LENGTH_SHORT).show();
                } else {
                    if (threadContent.length() < 30) {
                        Toast.makeText(NewThreadActivity.this, "Content must be least 30 characters", Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialog = ProgressDialog.show(NewThreadActivity.this, "", "Creating....", true);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // encodeBitmap is evaluated inside run, so the compression also
                                // happens on the worker thread; fid comes from the launching
                                // intent.
                                uploadThread(threadContent, threadTitle, getIntent().getStringExtra("fid"), encodeBitmap(selectedBitmap));
                            }
                        }).start();
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen directly, and the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
