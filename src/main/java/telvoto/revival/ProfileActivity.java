/*
 * Builds a user's profile from three sources. UserStore gives an immediate name and status, and a
 * single read of Users/{userid} in Firebase overwrites the name when one is stored there.
 * gettimeline.php supplies the user's posts, fetched on a worker thread and swapped into the
 * adapter's list on the UI thread. A receiver for the "update" broadcast fetches the timeline
 * again whenever its "type" extra is "status". The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package telvoto.revival;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.adapter.StatusAdapter;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.QuadRecord;
import telvoto.revival.plans.UploadFile;
import telvoto.revival.plans.UploadJob;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One user's profile: name and status, avatar, and that user's posts through StatusAdapter.
 * Started with extra "userid" and, from a status, "where" (that status's ref).
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * The status this profile was opened from, or null; StatusAdapter offers "View Timeline" only
     * when it is null.
     */
    public String where;
    /**
     * The user whose profile is shown; it feeds the Firebase path, the avatar address and the
     * timeline request.
     */
    String userId;
    TextView nameView, statusView;
    CircleImageView avatarView;
    RecyclerView timelineView;
    StatusAdapter adapter;
    /**
     * The list handed to StatusAdapter; fetchTimeline refills it in place on the UI thread.
     */
    ArrayList<UploadJob> statuses = new ArrayList<>();
    /**
     * Kept so onDestroy can unregister the same receiver.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        userId = getIntent().getStringExtra("userid");
        where = getIntent().getStringExtra("where");

        nameView = (TextView) findViewById(R.id.profile_name);
        statusView = (TextView) findViewById(R.id.profile_status);
        avatarView = findViewById(R.id.profile_image);
        timelineView = (RecyclerView) findViewById(R.id.profile_timeline);
        timelineView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives this activity itself, which is how it reaches the public where
        // field.
        adapter = new StatusAdapter(this, statuses);
        timelineView.setAdapter(adapter);

        // The users the app already knows (circle, chats) give the first name and status.
        ArrayList<QuadRecord> known = UserStore.getUsersById(this, userId);
        if (!known.isEmpty()) {
            // Only the first matching record is used. Without one, both views stay blank until the
            // Firebase read arrives.
            nameView.setText(known.get(0).fullname);
            statusView.setText(known.get(0).status);
        }
        // The avatar address is built from the user id alone.
        Glide.with(this).load("https://app.example/gospel/avatar/profile" + userId + ".png").into(avatarView);

        // A single read, not a live listener, so later name changes show only when the profile is
        // opened again.
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Without a stored name, the cached name from UserStore stays.
                        if (snapshot.hasChild("name")) {
                            nameView.setText(snapshot.child("name").getValue().toString());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });

        // The first timeline fetch runs off the main thread because it does network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchTimeline();
            }
        }).start();

        // A post deleted from this list announces itself with update/status; reload then.
        IntentFilter filter = new IntentFilter("update");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Update broadcasts with any other type are ignored.
                if ("status".equals(intent.getStringExtra("type"))) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchTimeline();
                        }
                    }).start();
                }
            }
        };
        registerReceiver(updateReceiver, filter);
    }

    /**
     * Posts userid (this profile's user), myid (the signed-in user, for "liked") and key to
     * gettimeline.php. The reply is "empty" or a JSON array of posts in the shape the status
     * notification reads.
     */
    private void fetchTimeline() {
        try {
            // Form-encoded body with userid, myid and key, each URL-encoded.
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId, "UTF-8");
            data += "&" + URLEncoder.encode("myid", "UTF-8") + "=" + URLEncoder.encode(getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""), "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/gettimeline.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Starting from "empty" means an empty reply body is treated like the server's "empty"
            // reply and clears the list.
            String response = "empty";
            while ((line = reader.readLine()) != null) {
                response = line;
            }
            wr.close();
            reader.close();

            final ArrayList<UploadJob> list = new ArrayList<>();
            // For "empty", the list stays empty and the UI step below clears the shown posts.
            if (!response.equals("empty")) {
                JSONArray arr = new JSONArray(response);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        String ref = obj.getString("ref");
                        ArrayList<UploadFile> files = new ArrayList<>();
                        try {
                            // The "status" field holds a JSON array encoded as a string, so it is
                            // parsed separately. If it is malformed, the post keeps an empty file
                            // list instead of being dropped.
                            JSONArray pictures = new JSONArray(obj.getString("status"));
                            for (int j = 0; j < pictures.length(); j++) {
                                JSONObject picture = pictures.getJSONObject(j);
                                // Long.valueOf throws on a non-numeric time, which ends the file
                                // loop at that picture.
                                files.add(new UploadFile(ref, picture.getString("userid"), picture.getString("url"), Long.valueOf(picture.getString("time"))));
                            }
                        } catch (Exception e) {
                        }
                        // Each post has its own try, so a post with a missing field or a
                        // non-numeric count or timestamp is skipped while the others are kept.
                        list.add(new UploadJob(obj.getString("userid"), Integer.parseInt(obj.getString("count")), ref,
                                obj.getString("url"), obj.getString("caption"), obj.getString("thumbnail"),
                                Long.parseLong(obj.getString("timestamp")), obj.getString("fullname"), obj.getString("youtube"),
                                obj.getString("approved"), obj.getString("liked"), obj.getString("likes"), obj.getString("comments"), files));
                    } catch (Exception e) {
                    }
                }
            }
            // The list is swapped and the adapter notified on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statuses.clear();
                    statuses.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registerReceiver call in onCreate.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
