package telvoto.revival;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import telvoto.revival.adapter.NewsAdapter;
import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;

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
 * Posts matching the "username" extra (a search query or a person's name): first the cached
 * "search" rows by that author, then the server's related.php answer; a row opens NewsActivity.
 */
public class SearchResultsActivity extends AppCompatActivity {

    NewsAdapter adapter;
    ProgressBar loadingProgress;
    TextView emptyView;

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        final String username = getIntent().getStringExtra("username");
        setTitle(username);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadingProgress = (ProgressBar) findViewById(R.id.progress);
        emptyView = (TextView) findViewById(R.id.empty);
        adapter = new NewsAdapter(this, PostDao.searchPostsByAuthor(this, username));
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        if (isOnline()) {
            new Thread(new Runnable() {
                public void run() {
                    fetchResults(username);
                }
            }).start();
        } else {
            showLoaded();
        }
    }

    /**
     * Hides the spinner and shows the empty text when no post matched.
     */
    private void showLoaded() {
        loadingProgress.setVisibility(View.GONE);
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One JSON array of posts (id, title, link, author, content, time, image, size) per line;
     * a line with posts replaces the list.
     */
    private void parseResults(String response) {
        ArrayList<NewsItem> items = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(response);
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject news = jArray.getJSONObject(i);
                    items.add(new NewsItem(news.getString("id"), news.getString("title"),
                            news.getString("link"), news.getString("author"),
                            news.getString("content"), news.getString("time"),
                            news.getString("image"), news.getString("size")));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        if (!items.isEmpty()) {
            adapter.setItems(items);
        }
    }

    /**
     * Blocking call, run on a worker thread: POSTs the name as "title" to related.php, as
     * NewsActivity does for related posts.
     */
    private void fetchResults(String title) {
        try {
            String data = URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode("0", "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");
            URLConnection conn = new URL(getResources().getString(R.string.url) + "/related.php").openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                final String finalLine = line;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseResults(finalLine);
                    }
                });
            }
            wr.close();
            reader.close();
        } catch (Exception e) {
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoaded();
            }
        });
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
