/*
 * Signs a user in. The button first checks that both fields are filled, then a worker thread posts
 * them to login.php and parses the last line of the reply as JSON. On success, the UI thread
 * stores the user's fields, writes the full name to Firebase and replaces this screen with
 * MainActivity. Every other outcome ends in a toast, showing either the server's description or a
 * timeout message.
 */
package telvoto.revival;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Signs the user in on the app's server (login.php) and stores the user's record in the "firm"
 * preferences that the rest of the app reads, and the user's name in Users/<userid>/name of the
 * database (read by the chat rows and profiles), then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Kept as fields so the click listener can read them.
     */
    EditText usernameBox, passwordBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameBox = (EditText) findViewById(R.id.username);
        passwordBox = (EditText) findViewById(R.id.password);
        Button loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is not trimmed, so an entry made only of spaces passes the emptiness
                // check.
                final String username = usernameBox.getText().toString();
                final String password = passwordBox.getText().toString();
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Enter your username and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The request runs off the main thread, where network I/O is not allowed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        login(username, password);
                    }
                }).start();
            }
        });
    }

    /**
     * Runs on a worker thread. The reply is {"status":"success","userid","username","token",
     * "email","number","fullname"} or {"status":"error","description":"..."}.
     */
    private void login(String username, String password) {
        String message;
        try {
            // Form-encoded body "username=...&password=...", with each value URL-encoded.
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/login.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String response = "";
            // Only the last line of the reply is kept and parsed.
            while ((line = reader.readLine()) != null) {
                response = line;
            }
            wr.close();
            reader.close();

            final JSONObject object = new JSONObject(response);
            // getString throws when "status" is missing. The catch then shows the timeout message
            // even though the server did reply.
            if (object.getString("status").equals("success")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences.Editor editor = getSharedPreferences("firm", MODE_PRIVATE).edit();
                        // optString returns "" for a missing field, so absent values are stored as
                        // empty strings instead of failing the login.
                        editor.putString("username", object.optString("username"));
                        editor.putString("userid", object.optString("userid"));
                        editor.putString("token", object.optString("token"));
                        editor.putString("email", object.optString("email"));
                        editor.putString("number", object.optString("number"));
                        editor.putString("fullname", object.optString("fullname"));
                        // commit writes synchronously, so MainActivity, started next, reads values
                        // that are already saved.
                        editor.commit();
                        // The result of this write is not awaited; the next screen opens
                        // regardless.
                        FirebaseDatabase.getInstance().getReference().child("Users").child(object.optString("userid"))
                                .child("name").setValue(object.optString("fullname"));
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Finishing removes the login screen from the back stack.
                        finish();
                    }
                });
                // Returns so the success path never reaches the toast below.
                return;
            }
            message = object.optString("description", "Login failed");
        } catch (Exception e) {
            // Network, I/O and JSON errors all end here and are reported with the same text.
            message = "Network Connection Timeout";
        }
        // A final copy is needed for use inside the anonymous Runnable.
        final String result = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
            }
        });
    }
}
