/*
 * Input is checked on the UI thread, and then each valid tap starts a new thread that posts a
 * URL-encoded form and reads a JSON reply. The resulting message returns to the UI thread through
 * runOnUiThread and is shown as a toast. The user id and token are read from the "firm" shared
 * preferences, and a missing key is sent as an empty string. Any exception on the way, from the
 * network to JSON parsing, gives the generic failure text. The action bar's up arrow closes the
 * screen.
 */
package telvoto.revival;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Changes the signed-in user's password on the app's server: the old and the new password are
 * sent to changepassword.php with the user's id and token.
 */
public class Change_PasswordActivity extends AppCompatActivity {

    /**
     * Read when the button is tapped, on the UI thread, and never from the worker thread.
     */
    EditText oldPasswordBox, newPasswordBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        oldPasswordBox = (EditText) findViewById(R.id.old_password);
        newPasswordBox = (EditText) findViewById(R.id.new_password);
        Button changeButton = (Button) findViewById(R.id.change_password);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String oldPassword = oldPasswordBox.getText().toString();
                final String newPassword = newPasswordBox.getText().toString();
                // Empty fields stop here, and no request is made.
                if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                    Toast.makeText(Change_PasswordActivity.this, "Enter your old and new password", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the new password's length is checked: five characters such as abc12 are
                // refused, while six are sent.
                if (newPassword.length() < 6) {
                    Toast.makeText(Change_PasswordActivity.this, "The new password must have at least 6 characters", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The request runs off the UI thread, because Android refuses network access on
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        changePassword(oldPassword, newPassword);
                    }
                }).start();
            }
        });
    }

    /**
     * Runs on a worker thread. The reply is {"status":"success"} or
     * {"status":"error","description":"..."}; the outcome is shown as a toast.
     */
    private void changePassword(String oldPassword, String newPassword) {
        String message;
        try {
            SharedPreferences prefs = getSharedPreferences("firm", MODE_PRIVATE);
            // Each key and value is URL-encoded and the pairs are joined with &; for example, a
            // password a b&c is sent as newpassword=a+b%26c.
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("token", ""), "UTF-8");
            data += "&" + URLEncoder.encode("oldpassword", "UTF-8") + "=" + URLEncoder.encode(oldPassword, "UTF-8");
            data += "&" + URLEncoder.encode("newpassword", "UTF-8") + "=" + URLEncoder.encode(newPassword, "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/changepassword.php");
            URLConnection conn = url.openConnection();
            // Enabling output makes an HTTP connection send the form as a POST body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Reading the reply is what sends the request; an HTTP error status throws here and
            // ends in the catch.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String response = "";
            // Each line replaces the previous one, so only the final line of the reply is parsed.
            while ((line = reader.readLine()) != null) {
                response = line;
            }
            wr.close();
            reader.close();

            // A reply that is not a JSON object, or that has no status, throws and ends in the
            // catch.
            JSONObject object = new JSONObject(response);
            if (object.getString("status").equals("success")) {
                message = "Password changed";
            } else {
                // Any status other than success shows the server's description, or the fallback
                // text when the reply has none.
                message = object.optString("description", "Password not changed");
            }
        } catch (Exception e) {
            message = "Password not changed";
        }
        // A final copy is needed because the anonymous Runnable can only read effectively final
        // locals.
        final String result = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Change_PasswordActivity.this, result, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow carries the home id, and tapping it closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
