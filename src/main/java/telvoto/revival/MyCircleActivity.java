/*
 * Shows two lists of users tied to the user id passed in the launching intent: the accounts that
 * user follows and the accounts following that user, switched by two tabs. Worker threads post to
 * the server's circle endpoint. fetchCircle rebuilds both lists from scratch through
 * applyCircleData, while fetchMore appends a further page through applyMoreData, with
 * onReloadClicked sending the current list size as the offset. Each parsed entry is also inserted
 * or updated by id in the local user store. The "total" counts, kept as strings, decide together
 * with selectedTab whether the reload button shows after a load or on a tab switch.
 */
package telvoto.revival;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import telvoto.revival.db.UserStore;
import telvoto.revival.adapter.UserAdapter;
import telvoto.revival.plans.QuadRecord;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCircleActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * The adapters are built over these same list objects in onCreate and are handed them again
     * through updateUsers after each parsed entry.
     */
    ArrayList<QuadRecord> followersData, followingData;
    UserAdapter followersAdapter, followingAdapter;
    ExpandableHeightListView followingList, followersList;
    TextView followersTab, followingTab;
    LinearLayout followingContent, followersContent;
    SwipeRefreshLayout refreshLayout;
    ProgressBar progressBar;
    Button reloadButton;
    private BroadcastReceiver circleReceiver;
    /**
     * Holds only the last line of the server reply. Both fetch methods write it on a worker
     * thread, and the runnable they post to the UI thread reads it back.
     */
    String response = null;
    /**
     * 1 means the Following tab is selected and 2 means Followers; onReloadClicked and the fetch
     * runnables treat any value other than 1 as Followers.
     */
    int selectedTab = 1;
    /**
     * Totals stay as the strings received in the JSON and go through Integer.parseInt wherever
     * they are compared with list sizes; loadOffset is the page offset that fetchMore sends as
     * "id".
     */
    String loadOffset = "0", followingTotal = "0", followersTotal = "0";

    /**
     * Clears both lists and refills them from the reply's "following" and "followers" arrays. Each
     * array has its own try block, so a missing or malformed "following" array still lets
     * followers load. An entry lacking any field is dropped by the inner catch and the loop goes
     * on. The tab label uses the "total" of the last good entry, not the array length: three
     * entries each carrying total "12" show "Following (12)" over three rows. It touches adapters
     * and views, so it runs on the UI thread.
     */
    private void applyCircleData(String json){

        followersData.clear();
        followingData.clear();
        try {
            String userFollowing = "0";
            JSONArray jsonArray = new JSONObject(json).getJSONArray("following");
            for(int i = 0; i < jsonArray.length(); i++){
                try {

                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    String uid = jsonData.getString("following");
                    String fullname = jsonData.getString("fullname");
                    String status = jsonData.getString("status");
                    // Every entry repeats the overall count, so the last successful entry decides
                    // both the label and followingTotal, which the reload checks read later.
                    userFollowing = followingTotal = jsonData.getString("total");
                    QuadRecord circle = new QuadRecord(uid, fullname, "https://media-host.example/gospel/avatar/profile" + uid + ".png", status);
                    followingData.add(circle);

                    // Upsert keyed by uid: an existing stored user is overwritten with the fresh
                    // name, avatar and status, and an unknown one is added.
                    if (UserStore.existsUser(this, uid)) {
                        UserStore.updateUser(this, circle, uid);
                    }else{
                        UserStore.insertUser(this, circle);
                    }

                }catch (Exception e){}

                // This sits inside the loop, so the adapter and label refresh after every entry.
                // An empty array skips the loop and leaves the label text as it was.
                if (!followingData.isEmpty()) {
                    followingAdapter.updateUsers(followingData);
                    followingTab.setText("Following (" + userFollowing + ")");
                }
            }
        }catch (Exception e){
            //following error
        }

        try {
            String userFollowers = "0";
            // The reply is parsed again here, so this block does not depend on the following block
            // having succeeded.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("followers");
            for(int i = 0; i < jsonArray.length(); i++){

                try {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    String uid = jsonData.getString("follower");
                    String fullname = jsonData.getString("fullname");
                    String status = jsonData.getString("status");
                    userFollowers = followersTotal = jsonData.getString("total");
                    QuadRecord circle = new QuadRecord(uid, fullname, "https://media-host.example/gospel/avatar/profile" + uid + ".png", status);
                    followersData.add(circle);
                    if (UserStore.existsUser(this, uid)) {
                        UserStore.updateUser(this, circle, uid);
                    } else {
                        UserStore.insertUser(this, circle);
                    }
                }catch (Exception e){}

                if (!followersData.isEmpty()) {
                    followersAdapter.updateUsers(followersData);
                    followersTab.setText("Followers (" + userFollowers + ")");
                }
            }
        }catch (Exception e){
            //follower error
        }
    }

    /**
     * Appends a further page to the existing lists without clearing them, using the same per-entry
     * parsing and store upsert as applyCircleData. After each entry it also sets the controls for
     * the selected tab. The progress bar is hidden, and the reload button stays visible only while
     * the total exceeds the rows held. With total "25", a list of 20 rows after the append keeps
     * the button; at 25 rows it is hidden.
     */
    private void applyMoreData(String json){

        try {
            JSONArray jsonArray = new JSONObject(json).getJSONArray("following");
            for(int i = 0; i < jsonArray.length(); i++){
                try {

                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    String uid = jsonData.getString("following");
                    String fullname = jsonData.getString("fullname");
                    String status = jsonData.getString("status");
                    followingTotal = jsonData.getString("total");
                    QuadRecord circle = new QuadRecord(uid, fullname, "https://media-host.example/gospel/avatar/profile" + uid + ".png", status);
                    followingData.add(circle);

                    if(UserStore.existsUser(this, uid)){
                        UserStore.updateUser(this, circle, uid);
                    }else{
                        UserStore.insertUser(this, circle);
                    }

                }catch (Exception e){}

                if(!followingData.isEmpty()){
                    followingAdapter.updateUsers(followingData);
                    followingTab.setText("Following (" + followingTotal + ")");

                    if(selectedTab == 1){
                        // If the total is not numeric, parseInt throws out of the loop to the
                        // outer catch, which ends this array's processing; the followers block
                        // still runs.
                        if(Integer.parseInt(followingTotal) > followingData.size()){
                            reloadButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }else{
                            reloadButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch (Exception e){
            //following error
        }

        try {
            JSONArray jsonArray = new JSONObject(json).getJSONArray("followers");
            for(int i = 0; i < jsonArray.length(); i++){

                try {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    String uid = jsonData.getString("follower");
                    String fullname = jsonData.getString("fullname");
                    String status = jsonData.getString("status");
                    followersTotal = jsonData.getString("total");
                    QuadRecord circle = new QuadRecord(uid, fullname, "https://media-host.example/gospel/avatar/profile" + uid + ".png", status);
                    followersData.add(circle);
                    if (UserStore.existsUser(this, uid)) {
                        UserStore.updateUser(this, circle, uid);
                    } else {
                        UserStore.insertUser(this, circle);
                    }
                }catch (Exception e){}

                if(!followersData.isEmpty()){
                    followersAdapter.updateUsers(followersData);
                    followersTab.setText("Followers (" + followersTotal + ")");

                    // Only the Followers tab's controls change here, and only when that tab is the
                    // selected one.
                    if(selectedTab == 2){
                        if(Integer.parseInt(followersTotal) > followersData.size()){
                            reloadButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }else{
                            reloadButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }catch (Exception e){
            //follower error
        }
    }

    /**
     * Runs on a worker thread. It posts a form-encoded userid and key to circle.php under the base
     * url string resource and keeps the final reply line. Unless that line is "empty", it posts a
     * UI runnable that stops the refresh indicator, sets the following content's visibility for
     * the current tab and calls applyCircleData. When the reply is "empty", nothing is posted and
     * the indicator is left as it was. Any exception only stops the indicator.
     */
    private void fetchCircle(){

        try {
            // The user id comes from the launching intent, not from preferences, so the lists
            // belong to whichever user the caller named.
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(getIntent().getStringExtra("userid"), "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/circle.php");
            URLConnection conn = url.openConnection();
            // setDoOutput makes the connection send a request body, which for HTTP means a POST.
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Reading the input stream completes the request and waits for the reply; each line
            // overwrites response, so only the last line survives.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while((line = reader.readLine()) != null){
                response = line;
            }

            if(!response.equals("empty")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        // Only the following content's visibility is set here; the followers
                        // content stays as the tab click listeners left it.
                        if(selectedTab == 1){
                            followingContent.setVisibility(View.VISIBLE);
                        }else{
                            followingContent.setVisibility(View.GONE);
                        }

                        applyCircleData(response);
                    }
                });
            }

            wr.close();
            reader.close();

        }catch (Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Sends the same request as fetchCircle plus an "id" offset, and hands the reply to
     * applyMoreData, which appends instead of replacing.
     */
    private void fetchMore(String nextPage){

        try {
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(getIntent().getStringExtra("userid"), "UTF-8");
            // nextPage is the number of rows already loaded, for example "20" after a first page
            // of 20 entries.
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(nextPage, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/circle.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while((line = reader.readLine()) != null){
                response = line;
            }

            if(!response.equals("empty")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        if(selectedTab == 1){
                            followingContent.setVisibility(View.VISIBLE);
                        }else{
                            followingContent.setVisibility(View.GONE);
                        }

                        applyMoreData(response);
                    }
                });
            }

            wr.close();
            reader.close();

        }catch (Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; every fetch
     * trigger checks this first except the broadcast receiver.
     */
    public boolean isOnline() {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Works on the selected tab. If the server total exceeds the loaded rows and the device is
     * online, it shows the progress bar, hides the button, stores the offset and fetches on a new
     * thread. When offline, the button stays visible so the user can retry. Once everything is
     * loaded, both controls are hidden. It changes views, so it must be called on the UI thread.
     */
    public void onReloadClicked(){

        if(selectedTab == 1){
            if(Integer.parseInt(followingTotal) > followingData.size()){
                if(isOnline()){
                    progressBar.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    // The offset is the count of rows already held: with total "45" and 20 rows
                    // loaded, "20" is requested.
                    loadOffset = String.valueOf(followingData.size());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The thread reads the loadOffset field when it runs, not a copy taken
                            // here.
                            fetchMore(loadOffset);
                        }
                    }).start();

                }else{
                    progressBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                }
            }else{
                reloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }else{
            if(Integer.parseInt(followersTotal) > followersData.size()){
                if(isOnline()){
                    progressBar.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    loadOffset = String.valueOf(followersData.size());

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchMore(loadOffset);
                        }
                    }).start();

                }else{
                    progressBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                }
            }else{
                reloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_layout);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The lists and adapters must exist before the first fetch thread below can reach
        // applyCircleData.
        followersData = new ArrayList<>();
        followingData = new ArrayList<>();
        followersAdapter = new UserAdapter(this, followersData);
        followingAdapter = new UserAdapter(this, followingData);

        followingContent = (LinearLayout) findViewById(R.id.followingcontent);
        followersContent = (LinearLayout) findViewById(R.id.followerscontent);

        // mark the current user as online
        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(getSharedPreferences("firm", MODE_PRIVATE).getString("userid", "1")).child("online").setValue(ServerValue.TIMESTAMP);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        reloadButton = (Button) findViewById(R.id.reload);

        followingList = (ExpandableHeightListView)findViewById(R.id.followinglistview);
        followingList.setAdapter(followingAdapter);
        followersList = (ExpandableHeightListView)findViewById(R.id.followerslistview);
        followersList.setAdapter(followersAdapter);

        // Same preference file as the online marker above.
        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        String username = prefs.getString("username", "");
        refreshLayout.setRefreshing(false);

        // The first load starts only when online. Offline, the lists stay empty until a swipe
        // refresh, which checks connectivity again.
        if(isOnline()){
            refreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchCircle();
                }
            }).start();
        }

        // Offline, the indicator is switched off at once; online, fetchCircle switches it off when
        // the reply arrives or fails.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!isOnline()){
                    refreshLayout.setRefreshing(false);
                }else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchCircle();
                        }
                    }).start();
                }
            }
        });

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("update");
        circleReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context ctx, Intent intent){
                String type = intent.getStringExtra("type");
                // Only "follow" updates trigger a full reload; a broadcast without a "type" extra is
                // ignored.
                if("follow".equals(type)){
                    // A new thread is used because fetchCircle does network I/O and must stay off
                    // the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchCircle();
                        }
                    }).start();
                }
            }
        };
        // Registered on every onCreate, listening for the plain "update" action; unregistered in
        // onDestroy.
        registerReceiver(circleReceiver, receiverFilter);

        followingTab = (TextView) findViewById(R.id.following);
        followersTab = (TextView) findViewById(R.id.followers);

        // Restyles both tabs, sets selectedTab to 1 and swaps the visible content. The reload
        // button shows only if more following rows remain on the server: total "8" with 8 rows
        // hides it.
        followingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followingTab.setTextColor(getResources().getColor(R.color.white));
                followingTab.setBackgroundResource(R.drawable.left);

                selectedTab = 1;
                followersTab.setTextColor(getResources().getColor(R.color.colorAccent));
                followersTab.setBackgroundColor(getResources().getColor(R.color.colorTransparent));

                followersContent.setVisibility(View.GONE);
                followingContent.setVisibility(View.VISIBLE);

                if(Integer.parseInt(followingTotal) > followingData.size()){
                    progressBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                }else{
                    reloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }

            }
        });

        // Mirrors the Following tab for Followers with selectedTab 2. Resource id 0 removes the
        // Following tab's background drawable.
        followersTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followingTab.setTextColor(getResources().getColor(R.color.colorAccent));
                followersTab.setTextColor(getResources().getColor(R.color.white));

                selectedTab = 2;
                followingTab.setBackgroundResource(0);
                followersTab.setBackgroundResource(R.drawable.right);

                followersContent.setVisibility(View.VISIBLE);
                followingContent.setVisibility(View.GONE);

                if(Integer.parseInt(followersTotal) > followersData.size()){
                    progressBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                }else{
                    reloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReloadClicked();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate, so "update" broadcasts no longer start
        // fetches for this instance.
        unregisterReceiver(circleReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow closes the screen; every other item returns false.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
