/*
 * Lists one user's uploaded files from a server in a scrolling list, with pull-to-refresh, paging
 * on scroll, search, share and delete. onCreate, the refresh gesture and an "update" broadcast
 * each start a background thread that calls fetchFiles with offset "0". Each response line goes to
 * parseAndShow on the UI thread, which rebuilds files and hands it to FileAdapter. Scrolling to
 * the end of a list of more than 29 rows calls fetchMoreFiles with the current row count, and
 * parseAndAppend adds the new page. The shared state is files (every fetched row, the search
 * source), adapter.items (the rows shown), loadingMore (blocks a second page load) and isActive
 * (false while paused, which drops arriving responses).
 */
package telvoto.revival;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import telvoto.revival.plans.NewsItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter, the network threads and the UI callbacks all read and write the fields of this
 * activity, so files, loadingMore and isActive are shared between them.
 */
public class MinisterActivity extends AppCompatActivity{

    /**
     * Backs the list with items. updateItems and the filter replace items with another list; the
     * parse methods and delete change it in place.
     */
    public class FileAdapter extends BaseAdapter implements Filterable {
        private Context context;
        /**
         * Created on the first getFilter call and reused after that.
         */
        ResultFilter filter;
        /**
         * The rows shown. After updateItems(files) this is the same list object as the activity's
         * files, so a change made through one is seen through the other.
         */
        ArrayList<NewsItem> items;
        public FileAdapter(Context context, ArrayList<NewsItem> results) {
            this.context = context;
            this.items = results;
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        /**
         * Stores the given list reference without copying it, then redraws the list.
         */
        public void updateItems(ArrayList<NewsItem> searchItems){
            this.items = searchItems;
            notifyDataSetChanged();
        }
        public int getCount() {
            return items.size();
        }
        public Filter getFilter() {
            if (filter == null)
                filter = new ResultFilter();
            return filter;
        }
        /**
         * Returns the position boxed as an Integer, not the NewsItem, so a caller of getItem gets
         * back the index it passed in.
         */
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Inflates a fresh row on every call and ignores inView. The ViewHolder is filled but
         * never attached to the view, so it lives only for this call.
         */
        public View getView(int pos, View inView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final NewsItem result = items.get(pos);
            View view = inflater.inflate(R.layout.item_myfiles, null);
            ViewHolder holder = new ViewHolder();

            holder.title = (TextView)view.findViewById(R.id.title);
            holder.description = (TextView)view.findViewById(R.id.description);
            holder.optionButton = (ImageView)view.findViewById(R.id.option);
            holder. albumArt = (ImageView)view.findViewById(R.id.album_art);
            // The title may contain HTML markup, which Html.fromHtml renders as styled text.
            holder.title.setText(Html.fromHtml(result.title));
            // The second line reads "By <author> <size>", for example "By sam 2 MB".
            holder. description.setText("By "+result.author+" "+result.size);
            holder.captionText = (TextView)view.findViewById(R.id.caption_text);
            holder.captionLayout = (RelativeLayout)view.findViewById(R.id.caption);
            holder.timeView = (TextView)view.findViewById(R.id.time);
            // time is seconds since the epoch, held as a string. Long.parseLong throws
            // NumberFormatException when it is not a whole number, which breaks the row.
            holder.timeView.setText(formatTime(Long.parseLong(result.time)));
            if(result.image.contains("https")){
                holder.captionLayout.setVisibility(View.GONE);
                holder.albumArt.setVisibility(View.VISIBLE);
                RequestBuilder<Drawable> requestBuilder=Glide
                        .with(context)
                        .load(result.image);
                requestBuilder
                        .apply(RequestOptions
                                .centerCropTransform());
                requestBuilder.into(holder.albumArt);
            }
            else{
                holder.captionLayout.setVisibility(View.VISIBLE);
                holder.albumArt.setVisibility(View.INVISIBLE);
                // The circle shows the first character of the raw title: "Report" gives "R", and a
                // title that starts with markup shows the markup's first character.
                // subSequence(0,1) throws on an empty title.
                setCaptionCircle(holder.captionText,holder.captionLayout,(String)result.title.subSequence(0,1));
            }
            // Tapping a row opens NewsActivity. The image goes out under both "newsimgs" and
            // "newsimg", and the size field goes out under "newsId".
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent newsIntent = new Intent(context,NewsActivity.class);
                    newsIntent.putExtra("newsName", result.title);
                    newsIntent.putExtra("newsMsg", result.content);
                    newsIntent.putExtra("newsimgs", result.image);
                    newsIntent.putExtra("newsimg", result.image);
                    newsIntent.putExtra("newsatachment", result.link);
                    newsIntent.putExtra("username",result.author);
                    newsIntent.putExtra("newsId",result.size);
                    context.startActivity(newsIntent);
                }
            });
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the menu at run time. The item ids 1 and 2 given here are the cases
                    // matched in the switch below.
                    PopupMenu popupMenu = new PopupMenu(MinisterActivity.this, v);
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, "Share File");
                    popupMenu.getMenu().add(Menu.NONE, 2, 2, "Delete File");
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            switch(id) {
                                case 1:
                                    Intent share = new Intent();
                                    // The shared text is the file's link after a fixed prefix,
                                    // offered through the system chooser as plain text.
                                    String text = "Download this file "+result.link;
                                    share.setAction(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_TEXT, text);
                                    share.setType("text/plain");
                                    startActivity(Intent.createChooser(share, "Share on"));
                                    return true;
                                case 2:
                                    // The server call runs on its own thread because network I/O
                                    // is not allowed on the UI thread. The row is dropped right
                                    // away without waiting for the server's answer.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            deleteRemoteFile(result.link);
                                        }
                                    }).start();
                                    // Removes the row from the shown rows by index and from files
                                    // by object, so a later search no longer finds it.
                                    items.remove(pos);
                                    files.remove(result);
                                    notifyDataSetChanged();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.show();
                }
            });
            return view;
        }

        /**
         * Holds the views of one row for the duration of a single getView call.
         */
        public class ViewHolder{
            TextView title,description,captionText,timeView;
            ImageView albumArt,optionButton;
            RelativeLayout captionLayout;
        }
        private class ResultFilter extends Filter {
            /**
             * Filter runs this method on a worker thread and then delivers its result to
             * publishResults on the UI thread.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // The query is upper-cased once here; the title is upper-cased in the loop, so
                // "rep" matches "Report".
                String query = constraint.toString().toUpperCase();
                if (query != null && query.length() > 0) {
                    ArrayList<NewsItem> listData = new ArrayList<NewsItem>();
                    // Matches are taken from the activity's files, every row fetched, not from
                    // the rows shown. The match ignores case.
                    for(int i = 0; i < files.size(); i++)
                    {
                        NewsItem m = files.get(i);
                        if(files.get(i).title.toUpperCase().contains(query.toUpperCase())){
                            listData.add(m);
                        }
                    }
                    filterResults.count = listData.size();
                    filterResults.values = listData;
                } else {
                    // An empty query hands back the current items unchanged, so the filter does
                    // not restore rows that an earlier search removed.
                    synchronized(this) {
                        filterResults.count = items.size();
                        filterResults.values = items;
                    }
                }
                return filterResults;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A non-empty query yields a new list, so after this point items and files are
                // separate lists.
                items = (ArrayList<NewsItem>)results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Every row fetched so far. parseAndShow replaces it with a new list and parseAndAppend
     * replaces it with a copy.
     */
    ArrayList<NewsItem> files;
    /**
     * Static, so the field is shared by every instance of this activity.
     */
    public static ListView listView;
    FileAdapter adapter;
    TextView messageView;
    /**
     * The loading row added to the list while a further page is being fetched.
     */
    View progressFooter;
    /**
     * Set by the scroll listener. It is cleared by parseAndAppend, or by fetchMoreFiles when the
     * request fails, and the failure path writes it from the worker thread.
     */
    boolean loadingMore;
    private BroadcastReceiver updateReceiver;
    /**
     * false from onPause until onResume. The response callbacks check it, so results that arrive
     * while the activity is paused are not parsed.
     */
    boolean isActive = true;
    /**
     * Parses a JSON array of objects with the keys id, title, link, author, content, time, image
     * and size. Each object is added both to a new files list and to the adapter's current items.
     * An object missing a key is skipped and the raw response is placed in messageView, while the
     * other objects are still added. An empty array leaves files empty and the rows already shown
     * unchanged.
     */
    private ArrayList<NewsItem> parseAndShow(String response){
        files = new ArrayList<>();
        // Stops the refresh spinner as soon as any response line arrives, whether or not it
        // parses.
        swipeRefresh.setRefreshing(false);
        messageView.setVisibility(View.INVISIBLE);
        try{
            JSONArray jsonArray = new JSONArray(response);
            int i = 0;
            while(i<jsonArray.length()){
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String id = object.getString("id");
                    String title = object.getString("title");
                    String link = object.getString("link");
                    String username = object.getString("author");
                    String msg = object.getString("content");
                    String time = object.getString("time");
                    String image = object.getString("image");
                    String imgsize = object.getString("size");
                    NewsItem newsItem = new NewsItem(id,title,link,username,msg,time,image,imgsize);
                    files.add(newsItem);
                    adapter.items.add(newsItem);
                    adapter.notifyDataSetChanged();
                }
                catch (Exception e){
                    messageView.setText(response);
                }
                i++;
            }
            // The adapter is switched to files only when at least one row parsed and the activity
            // is not paused.
            if(!files.isEmpty()){
                if(isActive){
                    adapter.updateItems(files);
                }
            }
        }
        catch (Exception e){
            messageView.setText(response);
        }
        return files;
    }


    /**
     * Adds one page of results under the rows already shown, and to a copy of files, so files
     * holds every fetched row. The progress footer comes off before parsing, so it goes away even
     * when the response cannot be parsed. loadingMore is cleared here, which lets the scroll
     * listener request the next page.
     */
    private ArrayList<NewsItem> parseAndAppend(String response){
        // Copies files first. After updateItems(files) the adapter holds the old files list, so
        // adding each row to both the copy and adapter.items puts it once into each list instead
        // of twice into one.
        files = new ArrayList<>(files);
        messageView.setVisibility(View.INVISIBLE);
        // Removes the footer before parsing, so the footer goes away even when the response cannot
        // be parsed.
        if(loadingMore&&isActive){
            listView.removeFooterView(progressFooter);
        }
        loadingMore = false;
        try{
            JSONArray jsonArray = new JSONArray(response);
            int i = 0;
            while(i<jsonArray.length()){
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String id = object.getString("id");
                    String title = object.getString("title");
                    String link = object.getString("link");
                    String username = object.getString("author");
                    String msg = object.getString("content");
                    String time = object.getString("time");
                    String image = object.getString("image");
                    String imgsize = object.getString("size");
                    NewsItem newsItem = new NewsItem(id,title,link,username,msg,time,image,imgsize);
                    files.add(newsItem);
                    adapter.items.add(newsItem);
                }
                catch (Exception e){
                    messageView.setText(response);
                }
                i++;
            }
            // When nothing parsed or the activity is paused, the footer is removed here instead,
            // and the list is not redrawn.
            if(!files.isEmpty()&&isActive){
                adapter.notifyDataSetChanged();
            }
            else{
                listView.removeFooterView(progressFooter);
            }
        }
        catch (Exception e){
            messageView.setText(response);
        }
        return files;
    }
    /**
     * Takes seconds since the epoch and multiplies by 1000 for Calendar. The pattern gives a
     * two-digit day, the full month name, a four-digit year and 12-hour time with an AM/PM marker.
     */
    private String formatTime(long updateTime) {
        final Calendar localCalendar = Calendar.getInstance(Locale.ENGLISH);
        localCalendar.setTimeInMillis(updateTime * 1000);
        return DateFormat.format("dd MMMM yyyy hh:mm a", localCalendar)
                    .toString();
    }
    /**
     * Runs on a worker thread; each caller starts one. It POSTs the form
     * "id=<offset>&userid=<userId>&session=..." to the url resource plus "/myfiles.php".
     */
    private void fetchFiles(String userId,String offset) {
        try {
            // If the intent has no "userid" extra, userId is null and URLEncoder.encode throws
            // NullPointerException. The catch below then only stops the spinner.
            String data = URLEncoder.encode("id", "UTF-8")
                    + "=" + URLEncoder.encode(offset, "UTF-8");
            data += "&" + URLEncoder.encode("userid", "UTF-8") + "="
                    + URLEncoder.encode(userId, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "="
                    + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8");

            BufferedReader reader=null;

            final String link = this.getResources().getString(R.string.url) + "/myfiles.php";

            URL url = new URL(link);
            URLConnection conn = url.openConnection();

            // Turning on output makes the HTTP connection send a POST with the form as its body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());

            wr.write( data );
            wr.flush();

            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            // Read Server Response
            String line;
            // Each response line is parsed as a complete JSON array on its own, so the server must
            // send the whole array on a single line.
            while((line = reader.readLine()) != null)
            {
                final String response = line;
                // Posted to the UI thread because parseAndShow changes views and the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isActive){
                            parseAndShow(response);
                        }
                    }
                });
            }
            wr.close();
            reader.close();
        }
        catch(Exception ex)
        {
            // Any failure, whether encoding, connecting or reading, only stops the spinner; no
            // message is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }
    /**
     * Same request as fetchFiles, but offset is the number of rows already loaded, and the results
     * are appended instead of replacing the list.
     */
    private void fetchMoreFiles(String userId,String offset) {
        try {
            String data = URLEncoder.encode("id", "UTF-8")
                    + "=" + URLEncoder.encode(offset, "UTF-8");
            data += "&" + URLEncoder.encode("userid", "UTF-8") + "="
                    + URLEncoder.encode(userId, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "="
                    + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8");

            BufferedReader reader=null;

            final String link = this.getResources().getString(R.string.url) + "/myfiles.php";

            URL url = new URL(link);
            URLConnection conn = url.openConnection();

            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());

            wr.write( data );
            wr.flush();

            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            // Read Server Response
            String line;
            while((line = reader.readLine()) != null)
            {
                final String response = line;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(isActive){
                            parseAndAppend(response);
                        }
                    }
                });
            }
            wr.close();
            reader.close();
        }
        catch(Exception ex)
        {
            // Cleared on the worker thread so that a later scroll can retry; the footer removal is
            // then posted to the UI thread.
            loadingMore = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.removeFooterView(progressFooter);
                }
            });
        }
    }
    /**
     * Picks one of four circle backgrounds at random on every call. Because getView runs again as
     * rows scroll back into view, a row's color can change.
     */
    public void setCaptionCircle(TextView captionView,RelativeLayout captionLayout,String initials){
        captionView.setText(initials);
        Integer[] imageArray = {R.drawable.circle, R.drawable.circle2,R.drawable.circle3,R.drawable.circle4};
        Random rand = new Random();
        int n = rand.nextInt(4);
        Drawable drawable = getDrawable(imageArray[n]);
        captionLayout.setBackground(drawable);
    }

    /**
     * POSTs the link and a key to "/deletefile.php" under the url resource. The caller runs it on
     * a worker thread. Errors are swallowed, so the list is never told whether the delete
     * succeeded.
     */
    public void deleteRemoteFile(String file){
        try {
            String data = URLEncoder.encode("link", "UTF-8")
                    + "=" + URLEncoder.encode(file, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "="
                    + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8");

            BufferedReader reader=null;

            final String link = MinisterActivity.this.getResources().getString(R.string.url) + "/deletefile.php";

            URL url = new URL(link);
            URLConnection conn = url.openConnection();

            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());

            wr.write( data );
            wr.flush();

            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            // Read Server Response
            String line;
            // Reads the response through to its end; the lines are not used.
            while((line = reader.readLine()) != null)
            {
                line.toString();
            }
            wr.close();
            reader.close();
        }
        catch(Exception ex) {}
    }

    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    @Override
    public void onBackPressed() {
        // Closes the activity instead of using the default back handling.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minister);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        prefs = getSharedPreferences(
                "firm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        files = new ArrayList<>();
        ImageView play_pause = (ImageView)findViewById(R.id.play_pause);
        messageView = (TextView)findViewById(R.id.textView6);
        TextView title = (TextView)findViewById(R.id.title);
        ImageView albumArt = (ImageView)findViewById(R.id.album_art);
        TextView artist = (TextView)findViewById(R.id.artist);
        RelativeLayout footer = (RelativeLayout)findViewById(R.id.footer);
        adapter = new FileAdapter(this,new ArrayList<NewsItem>());
        listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);

        FloatingActionButton fab=(FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MinisterActivity.this, UploadActivity.class);
                startActivity(intent);
                Toast.makeText(MinisterActivity.this, "Visit www.uploads.example to upload your file", Toast.LENGTH_LONG).show();
            }
        });
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        progressFooter = inflater.inflate(R.layout.progress, null, false);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe);

        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = prefs.edit();

        String username = prefs.getString("username", "");
        // Writes the server's timestamp to Users/<userid>/online, with the user id taken from the
        // "firm" preferences.
        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(prefs.getString("userid",""))
                .child("online").setValue(ServerValue.TIMESTAMP);
        // Loads only when a network is connected. Otherwise the message view shows and the list
        // stays empty until a refresh succeeds.
        if (isNetworkAvailable())
        {
            swipeRefresh.setRefreshing(true);
            // Start Download Thread
            new Thread(new Runnable() {
                public void run() {
                    // The files listed belong to the "userid" extra of the launching intent, not
                    // to the user id stored in preferences.
                    fetchFiles(getIntent().getStringExtra("userid"),"0");
                }
            }).start();
        }
        else
        {
            messageView.setVisibility(View.VISIBLE);
        }

        swipeRefresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isNetworkAvailable()) {
                    // With no network the spinner is stopped at once, because no fetch would be
                    // made to stop it.
                    swipeRefresh.setRefreshing(false);
                }
                else{
                    new Thread(new Runnable() {
                        public void run() {
                            fetchFiles(getIntent().getStringExtra("userid"),"0");
                        }
                    }).start();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // True when the last visible row is the last row. For example, first 25 +
                    // visible 5 == total 30. An empty list also gives 0 + 0 == 0, which the size
                    // check below filters out.
                    boolean loadMore =
                            firstVisibleItem + visibleItemCount == totalItemCount;

                    // load the next page when the end is reached, more than 29 items are listed and no load is running
                    if(loadMore&&adapter.items.size()>29&&!loadingMore&&isNetworkAvailable()){
                        // The footer is added here on the UI thread, and parseAndAppend or the
                        // failure path in fetchMoreFiles removes it. loadingMore is set here too,
                        // so further scroll callbacks start no second load.
                        loadingMore = true;
                        listView.addFooterView(progressFooter);
                        // Start Download Thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // totalItemCount is read before the footer is added in this
                                // callback, so it counts only data rows, and it becomes the server
                                // offset.
                                fetchMoreFiles(getIntent().getStringExtra("userid"),String.valueOf(totalItemCount));
                            }
                        }).start();
                    }
                }
            });
        // Broadcast Receiver to reload the list after an upload
        IntentFilter filter = new IntentFilter();
        // Receives intents with the action "update". The receiver is registered in onCreate and
        // unregistered in onDestroy, so these two calls must stay paired.
        filter.addAction("update");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "upload" triggers a reload; a broadcast without a "type" extra is ignored.
                String action = intent.getStringExtra("type");
                if("upload".equals(action)){
                    // Start Download Thread
                    new Thread(new Runnable() {
                        public void run() {
                            fetchFiles(getIntent().getStringExtra("userid"),"0");
                        }
                    }).start();
                }
            }
        };
        registerReceiver(updateReceiver,filter);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.myfiles, menu);
        // The search box is the action view of the menu_search item in the myfiles menu.
        final SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Set an OnQueryTextListener ...
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the local list and also opens SearchResultsActivity, passing
                // the query under "username".
                if(query!=null){
                    adapter.getFilter().filter(query);
                    Intent searchIntent =  new Intent(MinisterActivity.this,SearchResultsActivity.class);
                    searchIntent.putExtra("username",query);
                    startActivity(searchIntent);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Searching only starts once a fetch has filled files. An empty query puts back
                // every fetched row.
                if(!files.isEmpty()){
                    if(query.length()>0){
                        adapter.getFilter().filter(query);
                    }
                    else{
                        adapter.updateItems(files);
                    }
                }
                return true;
            }
        });
        return true;
    }
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate; it must come before super.onDestroy.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity. The method returns false for every key, so no key is reported
        // as handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return false;
    }

    // Handle Events for the Application based on itemId
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Back Button
            case android.R.id.home:
                // The up arrow closes the activity instead of moving to a parent screen.
                finish();
                return false;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {

        super.onPause();
        // Set after super.onPause. From here, responses that arrive are dropped until onResume.
        isActive = false;
    }
    @Override
    public void onStop() {

        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Set back to true, so later responses are parsed again. Rows dropped while paused come
        // back only with the next fetch.
        isActive = true;
        SharedPreferences mSharedPreferences = getSharedPreferences(
                "firm", Context.MODE_PRIVATE);
        // Marks the user online again on every resume. Here the user id falls back to "1" when the
        // preference is missing.
        FirebaseDatabase.getInstance().getReference().child("Users")
                .child(mSharedPreferences.getString("userid","1"))
                .child("online").setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. It is checked
     * before the first load, each refresh and each page load.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
