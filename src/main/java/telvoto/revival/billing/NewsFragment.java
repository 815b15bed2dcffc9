/*
 * Shows a list of news posts that a server sends as JSON, with a local cache and paging.
 * onCreateView builds the list and its adapter and shows posts cached by PostDao at once. When a
 * network is up, it starts a worker thread that POSTs a form to message.php; each response line is
 * handed back to the UI thread and parsed into NewsItem rows. Pull-to-refresh repeats the
 * first-page request, and reaching the end of the list requests a further page, guarded by
 * loadingMore and a progress footer. isActive, set by onResume and onPause, decides whether
 * arriving responses are still applied, and the nested adapter draws, filters and opens rows.
 */
package telvoto.revival.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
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
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import telvoto.revival.Change_PasswordActivity;
import telvoto.revival.NewsActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.SearchResultsActivity;
import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DatabaseReference;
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
 * The fragment holds the state that the worker threads and UI callbacks share, so every parse and
 * list change happens on the UI thread through runOnUiThread or post.
 */
public class NewsFragment extends Fragment   {


    /**
     * Static, so the list belongs to the class rather than to one fragment instance; the fetch
     * callbacks and the scroll listener all reach it through this field.
     */
    public static ListView listView;
    SwipeRefreshLayout refreshLayout;
    NewsAdapter adapter;
    TextView statusView;
    String userName;
    View footerView,rootView;
    /**
     * isActive starts true and then follows onResume and onPause. loadingMore is true from the
     * moment a next-page request is issued until its response or failure is handled.
     */
    boolean loadingMore,isActive=true;
    /**
     * items is replaced by a new list on each first-page parse and is what the title filter
     * searches; cachedItems is only checked for emptiness.
     */
    ArrayList<NewsItem> items,cachedItems;
    private SharedPreferences prefs;
    /**
     * Each array element must carry all eight string keys. A missing key or a non-object element
     * throws inside the inner try, so that row is skipped and the raw response is put in
     * statusView, while the other rows still load. A response that is not a JSON array at all
     * falls to the outer catch and adds nothing.
     */
    private ArrayList<NewsItem>parseNews(String RESULT)
    {
        items = new ArrayList<>();
        JSONArray json;
        refreshLayout.setRefreshing(false);
        statusView.setVisibility(View.INVISIBLE);

        try {
            json = new JSONArray(RESULT);
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject object = json.getJSONObject(i);
                    String id, title, link, author, content, time, image, size;
                    id = object.getString("id");
                    title = object.getString("title");
                    link = object.getString("link");
                    author = object.getString("author");
                    content = object.getString("content");
                    time = object.getString("time");
                    image = object.getString("image");
                    size = object.getString("size");
                    NewsItem item = new NewsItem(id, title, link, author, content, time, image, size);
                    items.add(item);
                    // Rows are first appended to whatever list the adapter holds now, so they
                    // appear as they are parsed. The updateItems call after the loop then replaces
                    // that list with the fresh one, dropping older rows.
                    adapter.items.add(item);
                    adapter.notifyDataSetChanged();
                    // an empty cache gets new rows, otherwise cached rows are overwritten by position
                    if (cachedItems.isEmpty()){
                        // A new cache row is stored under the id "message", the same id that
                        // loadPostsById reads back. The update branch passes the row's index i as
                        // its position.
                        PostDao.insertPost(getActivity(),new NewsItem("message",title,link,author,content
                                ,time,image,size));

                    }else {
                        PostDao.updatePost(getActivity(), item, i);
                    }
                }catch (Exception ignored) {
                    statusView.setText(RESULT);

                }
            }
            // Reloading after the loop makes the next refresh overwrite cached rows instead of
            // inserting a second set.
            cachedItems = PostDao.loadPostsById(getActivity(), "message", 10);
            // After this call the adapter holds the same list object as the items field, so rows
            // added later through adapter.items also land in items.
            if (!items.isEmpty() && isActive)
                adapter.updateItems(items);

        }catch (Exception e)
        {
            statusView.setText(RESULT);
        }
        return items;
    }
    /**
     * Appends one further page below the rows already shown. Unlike parseNews it leaves the cache
     * alone and keeps earlier rows.
     */
    private ArrayList<NewsItem>parseMoreNews(String RESULT)
    {
        // this page's rows only: the field keeps every loaded row for search
        ArrayList<NewsItem> items = new ArrayList<>();
        JSONArray json;


        statusView.setVisibility(View.INVISIBLE);
        // The footer is removed and loadingMore cleared before parsing starts, so the scroll
        // listener can ask for another page once this one is shown.
        if (loadingMore&& isActive) {listView.removeFooterView(footerView);
        }
        loadingMore = false;
        try {
            json = new JSONArray(RESULT);
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject object = json.getJSONObject(i);
                    String id, title, link, author, content, time, image, size;
                    id = object.getString("id");
                    title = object.getString("title");
                    link = object.getString("link");
                    author = object.getString("author");
                    content = object.getString("content");
                    time = object.getString("time");
                    image = object.getString("image");
                    size = object.getString("size");
                    NewsItem item = new NewsItem(id, title, link, author, content, time, image, size);
                    items.add(item);
                    adapter.items.add(item);


                }catch (Exception e) {
                    statusView.setText(RESULT);
                }
            }

            // An empty page or a paused fragment removes the footer, and no change is announced to
            // the adapter.
            if (!items.isEmpty() && isActive) {
                adapter.notifyDataSetChanged();
            } else {
                listView.removeFooterView(footerView);
            }

        }catch (Exception e)
        {
            statusView.setText(RESULT);
        }
        return items;
    }
    /**
     * The stored time is in seconds since the epoch and is multiplied by 1000 for Calendar. For
     * example, 90 becomes 90000 ms, 1 min 30 s after the epoch, and is shown on a 12-hour clock
     * with an AM or PM marker.
     */
    private String formatTime(long timed) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timed * 1000);
        String date = DateFormat.format("dd MMMM yyyy hh:mm a", cal).toString();
        return date;
    }
    /**
     * Runs on a worker thread because it does blocking network I/O. It posts a URL-encoded form
     * and hands each line of the reply to parseNews on the UI thread.
     */
    private void fetchNews(String user,String newsId)
    {
        String data;
        try
        {
            // For newsId "0" the body starts "id=0&userid=" followed by the stored user id,
            // encoded so that spaces become '+' and reserved characters become %XX escapes. An
            // absent user id is sent as an empty value.
            data = URLEncoder.encode("id","UTF-8")+"="+URLEncoder.encode(newsId,"UTF-8");
            data+="&"+URLEncoder.encode("userid","UTF-8")+"="+URLEncoder.encode(prefs.getString("userid",""),"UTF-8");
            data+="&"+URLEncoder.encode("session","UTF-8")+"="+URLEncoder.encode("SESSION_PLACEHOLDER","UTF-8");

            Resources r = getActivity().getResources();
            URL url = new URL(r.getString(R.string.url)+"/message.php");
            URLConnection conn = url.openConnection();
            // Enabling output makes the HTTP connection send the body as a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response
            while((line = reader.readLine()) != null)
            {
                // The line is copied into a final local so the anonymous Runnable can capture it.
                final String finalLine = line;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isActive is read when the Runnable runs on the UI thread, so a reply
                        // that arrives after onPause is dropped rather than applied to a hidden
                        // view.
                        if (isActive){
                        parseNews(finalLine.toString());
                    }}
                });

            }
            wr.close();
            reader.close();
        }
        catch(Exception e)
        {
            // A network failure only stops the refresh spinner and leaves the list as it was. The
            // spinner is stopped on the UI thread.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }
    /**
     * Sends the same form as fetchNews, but the "id" field carries the row offset of the page
     * wanted.
     */
    private void fetchMoreNews(String user,String offset)
    {
        String data;
        try
        {
            data = URLEncoder.encode("id","UTF-8")+"="+URLEncoder.encode(offset,"UTF-8");
            data+="&"+URLEncoder.encode("userid","UTF-8")+"="+URLEncoder.encode(prefs.getString("userid",""),"UTF-8");
            data+="&"+URLEncoder.encode("session","UTF-8")+"="+URLEncoder.encode("SESSION_PLACEHOLDER","UTF-8");

            Resources r = getActivity().getResources();
            URL url = new URL(r.getString(R.string.url)+"/message.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;




            // Read Server Response
            while((line = reader.readLine()) != null)
            {
                final String finalLine = line;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isActive){
                            parseMoreNews(finalLine.toString());
                        } else {
                            // When paused, the flag is still cleared and the footer removed, so
                            // paging does not stay blocked after the fragment resumes.
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                        }}
                });

            }
            wr.close();
            reader.close();
        }
        catch(Exception e)
        {
            // Any failure, including a connection error, clears loadingMore and removes the footer
            // on the UI thread, so a later scroll can try again.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    listView.removeFooterView(footerView);
                }
            });
        }
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets responses that arrive from now on be parsed again.
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Responses still in flight are ignored from here on; see the checks inside the fetch
        // callbacks.
        isActive = false;
    }

    /**
     * Sets the caption text and picks one of four circle drawables uniformly at random with a
     * fresh Random. getView calls this on every bind, so a row's colour can change each time it is
     * redrawn.
     */
    public void applyRandomBackground(TextView textView, RelativeLayout shape,String data) {
        textView.setText(data);
        Integer[] imageArray = {R.drawable.circle,R.drawable.circle2,R.drawable.circle3
                ,R.drawable.circle4};

        Random random =  new Random();
        int randomIndex = random.nextInt(imageArray.length);
        int background = imageArray[randomIndex];
        shape.setBackground(getActivity().getDrawable(background));
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network. Both that case and a
     * network that is not connected give false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }




    /**
     * Adds the main menu and wires its search view. Typing filters the visible rows, and
     * submitting opens a separate results screen.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchView search = (SearchView) searchItem.getActionView();

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting both filters this list and starts SearchResultsActivity, passing the
                // query under the key "username".
                if (query != null) {
                    adapter.getFilter().filter(query);
                    Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                    intent.putExtra("username", query);
                    getActivity().startActivity(intent);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing happens until the first page has been loaded. Clearing the text puts
                // back every loaded row, unfiltered.
                if (!items.isEmpty()) {
                    if (newText.length() > 0) {
                        adapter.getFilter().filter(newText);
                    } else {
                        adapter.updateItems(items);
                    }
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * The order of steps matters: the adapter and prefs must exist before the fetch thread starts,
     * because fetchNews reads prefs and parseNews writes to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.content_main,container,false);
        setHasOptionsMenu(true);
        items = new ArrayList<>();
        ImageView  play_pause= rootView.findViewById(R.id.play_pause);
        // Only whether this result is empty is used, to choose between inserting and updating when
        // the first page arrives; it is read again once a page is cached.
        cachedItems= PostDao.loadPostsById(getActivity(),"message",10);
        statusView=(TextView)rootView.findViewById(R.id.textView6);
        TextView title=rootView.findViewById(R.id.title);
        ImageView album_art=rootView.findViewById(R.id.album_art);
        TextView artist=rootView.findViewById(R.id.artist);
        RelativeLayout footer=rootView.findViewById(R.id.footer);
        adapter = new NewsAdapter(getActivity(),new ArrayList<NewsItem>());
        listView = (ListView)rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        footerView= layoutInflater.inflate(R.layout.progress,null,false);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe);
        // The "firm" preferences supply username and userid. Both fall back to an empty string
        // when absent.
        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);


        SharedPreferences.Editor editor = prefs.edit();
        userName=prefs.getString("username","");

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference().child("Users");

        // Writes the Firebase server timestamp to Users/<userid>/online each time the view is
        // created.
        myRef.child(prefs.getString("userid","")).child("online").setValue(ServerValue.TIMESTAMP);
        // Up to 20 cached posts are shown at once, so the list is filled before or without any
        // network reply.
        final ArrayList<NewsItem> offLine=PostDao.loadPostsById(getActivity(),"message",20);
        if (!offLine.isEmpty()){
            adapter.updateItems(offLine);
            refreshLayout.setRefreshing(false);
            statusView.setVisibility(View.GONE);
        }
        if (isNetworkAvailable()) {
            // The spinner is shown only when there is nothing cached to look at while the first
            // page loads.
            if (offLine.isEmpty())
            refreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchNews(userName,"0");


                }
            }).start();
        } else {
            // Offline with an empty cache is the only case that leaves statusView visible.
            if (offLine.isEmpty()){
            statusView.setVisibility(View.VISIBLE);
            }
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isNetworkAvailable()) {
                    // With no network no request is made, so the spinner that the swipe started is
                    // stopped here.
                    refreshLayout.setRefreshing(false);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchNews(userName,"0");

                        }
                    }).start();}
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // the next page is requested once the end of the list is visible
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                if (loadMore) {
                    // The next page is requested only after more than 29 rows are loaded, that is,
                    // after a full first page. It is also skipped while an earlier request is
                    // still pending. The flag is set and the footer added on the UI thread before
                    // the worker thread starts.
                    if (adapter.items.size() > 29 && !loadingMore) {
                        if (isNetworkAvailable()) {
                            loadingMore = true;
                            listView.addFooterView(footerView);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // totalItemCount is taken from this scroll event, before the
                                    // footer is added. With 30 rows the offset sent is "30".
                                    fetchMoreNews(userName,String.valueOf(totalItemCount));

                                }
                            }).start();
                        }
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the screen for the chosen item: password change, the website in a browser, or the
     * profile with userid "1". It returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.action_password) {
            Intent i =new Intent(getActivity(), Change_PasswordActivity.class);
            getActivity().startActivity(i);

        }else if (id == R.id.action_visit){
            Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://news-portal.example"));
            getActivity().startActivity(i);
        }
        else if (id == R.id.admin){
            Intent i =  new Intent(getActivity(), ProfileActivity.class);
            i.putExtra("userid","1");
            getActivity().startActivity(i);

        }
        return super.onOptionsItemSelected(item);
    }

    // Below is the adapter class
    public class NewsAdapter extends BaseAdapter implements  Filterable
    {

        /**
         * Filters on the fragment's items field, not on the adapter's own list, so rows present
         * only in the adapter are not searched.
         */
        private class NewsFilter extends Filter {

            // automatically runs using a background thread
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // The query is uppercased once here and the titles are uppercased below, so
                // matching ignores case.
                constraint = constraint.toString().toUpperCase();
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<NewsItem> filteredItems = new ArrayList<>();

                    // keep the fragment's items whose titles contain the query
                    for (int i = 0, l = NewsFragment.this.items.size(); i < l; i++) {
                        NewsItem item =NewsFragment.this.items.get(i);
                        // Keeps rows whose title contains the query as a substring. For example,
                        // "vote" becomes "VOTE" and matches the title "Local Vote Results".
                        if (NewsFragment.this.items.get(i).title.toUpperCase().contains(constraint.toString().toUpperCase()))
                            filteredItems.add(item);
                    }

                    filterResults.count = filteredItems.size();
                    filterResults.values = filteredItems;
                } else {
                    // An empty query hands back the adapter's current list unchanged.
                    synchronized (this) {
                        filterResults.count = items.size();
                        filterResults.values = items;
                    }
                }
                return filterResults;
            }

            // Invoked in the UI thread to publish the filtering results in the user interface.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The adapter now shows the result list. When it is a filtered copy, rows appended
                // by later pages go into that copy rather than into items.
                items = (ArrayList<NewsItem>) results.values;
                notifyDataSetChanged();
            }
        }

        Context context;
        ArrayList<NewsItem> items =  new ArrayList<>();
        NewsFilter filter;
        /**
         * Keeps the passed list by reference rather than copying it.
         */
        public NewsAdapter(Context context,ArrayList <NewsItem> news)
        {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            items = news;
        }

        /**
         * Replaces the shown list by reference and redraws. Later changes to the passed list are
         * therefore seen by the adapter.
         */
        public void updateItems(ArrayList<NewsItem> items){this.items=items;notifyDataSetChanged();}

        public int getCount()
        {
            return items.size();
        }

        /**
         * Returns the position, not the NewsItem; callers needing the row read items directly.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public Filter getFilter() {
            if (filter == null)
                filter = new NewsAdapter.NewsFilter();
            return filter;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so the holder is used
         * only within this call. The row's time must be a decimal number of seconds, or
         * Long.parseLong throws.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final NewsItem item = items.get(position);
            final NewsItemHolder holder;
            convertView = inflater.inflate(R.layout.item_news, null);
            holder = new NewsItemHolder();



            holder.title=(TextView)convertView.findViewById(R.id.title);;
            holder.description=(TextView)convertView.findViewById(R.id.description);;
            holder.option=(ImageView)convertView.findViewById(R.id.option);;
            holder.albumArt=(ImageView)convertView.findViewById(R.id.album_art);;

            holder.title.setText(Html.fromHtml(item.title));

            holder.description.setText("By "+item.author+" "+item.size);

            holder.captionText=(TextView)convertView.findViewById(R.id.caption_text);
            holder.caption=(RelativeLayout)convertView.findViewById(R.id.caption);
            holder.time=(TextView)convertView.findViewById(R.id.time);

            holder.time.setText(formatTime(Long.parseLong(item.time)));

            // An image value containing "https" is loaded by Glide, center-cropped. Any other
            // value shows a coloured circle holding the title's first character.
            if (item.image.contains("https")){

                holder.caption.setVisibility(View.GONE);
                holder.albumArt.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(item.image)
                        .apply(RequestOptions.centerCropTransform())

                        .into(holder.albumArt);

            }else {
                holder.caption.setVisibility(View.VISIBLE);
                holder.albumArt.setVisibility(View.INVISIBLE);
                // Needs a non-empty title, since subSequence(0, 1) reads its first character.
                String alphabet =(String) item.title.subSequence(0, 1);
                applyRandomBackground(holder.captionText, holder.caption,alphabet);

            }
            // Tapping opens NewsActivity with the row's fields as extras. The image goes under two
            // keys, and item.size is sent as "newsId".
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context,NewsActivity.class);
                    i.putExtra("newsName", item.title);
                    i.putExtra("newsMsg", item.content);
                    i.putExtra("newsimgs", item.image);
                    i.putExtra("newsimg", item.image);
                    i.putExtra("newsatachment", item.link);
                    i.putExtra("username", item.author);
                    i.putExtra("newsId",item.size);
                    context.startActivity(i);
                }
            });
            holder.option.setVisibility(View.INVISIBLE);

            return convertView;
        }

        /**
         * Groups the row's child views found in getView.
         */
        public class NewsItemHolder
        {


            ImageView albumArt,option;
            RelativeLayout caption;
            TextView title,description,captionText,time;


        }
    }

}
