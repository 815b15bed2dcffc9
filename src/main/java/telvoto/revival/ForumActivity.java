/*
 * Shows the threads of one forum. onCreate fills the list from TopicStore's cache. Every onResume
 * starts a worker thread that posts to threads.php, saves the parsed reply as the new cache and
 * then hands it to the adapter on the UI thread. Because the fetch runs on each resume, the list
 * reloads on return from NewThreadActivity. Any failure leaves the adapter showing what it already
 * had.
 */
package telvoto.revival;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import telvoto.revival.adapter.ForumCategoryAdapter;
import telvoto.revival.db.TopicStore;
import telvoto.revival.plans.ForumPost;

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
 * The threads of the forum: the cached threads first, then the server's list, fetched again each
 * time the screen comes back (e.g. after a new thread was created).
 */
public class ForumActivity extends AppCompatActivity {

    /**
     * Supplies the email sent with each fetch.
     */
    private SharedPreferences prefs;
    // The drawer opens one forum; the code names no other forum id.
    String fid = "1";
    ForumCategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Forum");

        prefs = getSharedPreferences("firm", MODE_PRIVATE);

        ListView listView = (ListView) findViewById(R.id.forum_list);
        // Cached threads appear immediately, so the list is filled even before or without a
        // network reply.
        adapter = new ForumCategoryAdapter(this, TopicStore.getTopicsByFid(this, fid));
        listView.setAdapter(adapter);

        Button newThreadButton = (Button) findViewById(R.id.new_thread);
        newThreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForumActivity.this, NewThreadActivity.class);
                // Passing fid makes the new thread belong to this same forum.
                intent.putExtra("fid", fid);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network I/O cannot run on the main thread. Each resume starts a new thread, and
        // overlapping fetches each replace the list when they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchThreads(fid);
            }
        }).start();
    }

    /**
     * Posts fid to threads.php. The last reply line is a JSON array of threads, which replaces
     * this forum's cache and the list.
     */
    private void fetchThreads(String fid) {
        try {
            // Form-encoded body "fid=...&email=...", with each name and value URL-encoded; a
            // space, for example, becomes "+".
            String data = URLEncoder.encode("fid", "UTF-8") + "=" + URLEncoder.encode(fid, "UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("email", ""), "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/threads.php");
            URLConnection conn = url.openConnection();
            // Enabling output turns the URLConnection request into a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String response = "";
            String line;
            // Only the last line is kept, so any lines the server prints before the JSON are
            // dropped.
            while ((line = reader.readLine()) != null) {
                response = line;
            }
            wr.close();
            reader.close();

            JSONArray json = new JSONArray(response);
            final ArrayList<ForumPost> posts = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject e = json.getJSONObject(i);
                // getString throws if any field is missing, so a single incomplete thread makes
                // the whole reply fall to the catch and the old cache stays.
                posts.add(new ForumPost(e.getString("id"), e.getString("title"), e.getString("fid"),
                        e.getString("author"), e.getString("content"), e.getString("time"),
                        e.getString("image"), e.getString("images"), e.getString("likes"), e.getString("liked")));
            }
            // The cache is replaced on the worker thread before the UI sees the new list.
            TopicStore.saveTopics(this, fid, posts);

            // The adapter is only changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(posts);
                }
            });
        } catch (Exception ignored) {
            // offline or a bad reply: the cached threads stay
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
}
