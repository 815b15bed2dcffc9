/*
 * Shows a scrollable feed of posts from the server's musics.php endpoint. It first fills the feed
 * from posts cached through PostDao, then replaces them with the network result. Worker threads do
 * the blocking POST and hand each reply line to the UI thread. There applyNewsResponse rebuilds
 * the feed and rewrites the cache, and appendNewsResponse adds a further page when scrolling
 * reaches the bottom. After a refresh the newsList field and the adapter share one list, so pages
 * appended later are also searched by the title filter behind the action-bar SearchView.
 */
package telvoto.revival.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import telvoto.revival.Change_PasswordActivity;
import telvoto.revival.NewsActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.SearchResultsActivity;
import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;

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

public class NewsFragment2 extends Fragment {

    private SharedPreferences prefs;
    /**
     * Posts from the latest full refresh. Once applyNewsResponse passes it to replaceItems it is
     * the adapter's own list, so pages appended to adapter.items later also land here.
     */
    ArrayList<NewsItem> newsList;
    /**
     * Posts read back from PostDao under the id "music". Only its emptiness is used, to choose
     * between inserting and updating cached posts.
     */
    ArrayList<NewsItem> cachedNews;
    NewsAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Static, so it holds the list view of whichever instance ran onCreateView last.
     */
    public static ListView newsListView;
    /**
     * Progress row shown below the list while a further page loads. It is inflated once in
     * onCreateView and reused for every page.
     */
    View loadingFooter;
    /**
     * Set and cleared on the UI thread. It is the only guard against starting a second page load
     * while the loading footer is shown.
     */
    boolean loadingMore;
    String username;
    TextView statusText;
    View rootView;
    /**
     * Cleared in onPause, onDestroy and onStop and set again in onResume. Posted network results are dropped or skip
     * adapter updates while this is false.
     */
    boolean active = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds NewsItem rows from its items list. Depending on the last call that set it, items is a
     * list filled from the cache, the fragment's newsList, or a filter result.
     */
    public class NewsAdapter extends BaseAdapter implements Filterable {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        NewsFilter filter;
        Context context;

        public NewsAdapter(Context context, ArrayList<NewsItem> items) {
            this.context = context;
            // Keeps the passed list object itself, so later adds by the caller show once
            // notifyDataSetChanged runs.
            this.items = items;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Swaps in the given list object without copying it and redraws.
         */
        public void replaceItems(ArrayList<NewsItem> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Filter getFilter() {
            if (filter == null) {
                filter = new NewsFilter();
            }
            return filter;
        }

        /**
         * Returns the position as an Integer, not the NewsItem; rows read their post straight from
         * items instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            NewsItem song = items.get(position);
            // A fresh row is inflated on every call and the passed view is not reused, so the
            // holder only groups this call's lookups.
            view = inflater.inflate(R.layout.item_news, null);
            final ViewHolder holder = new ViewHolder();

            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
            holder.optionView = (ImageView) view.findViewById(R.id.option);
            holder.albumArtView = (ImageView) view.findViewById(R.id.album_art);
            holder.titleView.setText(Html.fromHtml(song.title));
            holder.descriptionView.setText("By " + song.author + " " + song.size);
            holder.captionTextView = (TextView) view.findViewById(R.id.caption_text);
            holder.captionLayout = (RelativeLayout) view.findViewById(R.id.caption);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            // time holds whole seconds since the epoch as text; anything that is not a whole
            // number makes parseLong throw here.
            holder.timeView.setText(formatTime(Long.parseLong(song.time)));


            // Any image string containing "https" is loaded by Glide, center-cropped. Otherwise a
            // badge with the title's first character is shown on a random circle background.
            if (song.image.contains("https")) {
                holder.captionLayout.setVisibility(View.GONE);
                holder.albumArtView.setVisibility(View.VISIBLE);
                RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                        .load(song.image);
                requestBuilder.apply(RequestOptions.centerCropTransform());
                requestBuilder.into(holder.albumArtView);
            } else {
                holder.captionLayout.setVisibility(View.VISIBLE);
                holder.albumArtView.setVisibility(View.INVISIBLE);
                setRandomBackground(holder.captionTextView, holder.captionLayout,
                        (String) song.title.subSequence(0, 1));
            }


            holder.optionView.setVisibility(View.INVISIBLE);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Opens the detail screen. The image goes under two keys, the author travels
                    // as "username" and the size field as "newsId".
                    Intent intent = new Intent(context, NewsActivity.class);
                    intent.putExtra("newsName", song.title);
                    intent.putExtra("newsMsg", song.content);
                    intent.putExtra("newsimgs", song.image);
                    intent.putExtra("newsimg", song.image);
                    intent.putExtra("newsatachment", song.link);
                    intent.putExtra("username", song.author);
                    intent.putExtra("newsId", song.size);
                    context.startActivity(intent);
                }

            });


            return view;
        }


        /**
         * Filters by case-insensitive title match against newsList, every post loaded so far, not
         * against what the adapter currently shows.
         */
        private class NewsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Both sides are upper-cased, so the match ignores case: the query "rock" matches
                // a title "Rock Hits".
                String filterString = constraint.toString().toUpperCase();
                // An empty query keeps the current items unchanged.
                if (filterString == null || filterString.toString().length() <= 0) {
                    synchronized (this) {
                        results.count = items.size();
                        results.values = items;
                    }
                } else {
                    ArrayList<NewsItem> filteredItemList = new ArrayList<NewsItem>();
                    // This runs on the Filter's background thread; publishResults then runs on the
                    // UI thread.
                    for (int i = 0; i < newsList.size(); i++) {
                        NewsItem item = newsList.get(i);
                        if (newsList.get(i).title.toUpperCase()
                                .contains(constraint.toString().toUpperCase())) {
                            filteredItemList.add(item);
                        }
                    }
                    results.count = filteredItemList.size();
                    results.values = filteredItemList;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result becomes the adapter's list. After a non-empty query this is a new
                // list, no longer shared with newsList, until an empty query in onQueryTextChange
                // puts newsList back.
                items = (ArrayList<NewsItem>) results.values;
                notifyDataSetChanged();
            }


        }

        public class ViewHolder {
            TextView titleView;
            TextView descriptionView;
            ImageView optionView;
            ImageView albumArtView;
            TextView timeView;
            TextView captionTextView;
            RelativeLayout captionLayout;

        }
    }

    /**
     * Converts seconds to milliseconds before formatting, so 86400 becomes 86,400,000 ms, one day
     * after the epoch, shown as day, month name, year and 12-hour time.
     */
    private String formatTime(long time) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time * 1000);
        String date = DateFormat.format("dd MMMM yyyy hh:mm a", calendar).toString();
        return date;
    }


    /**
     * Runs on the UI thread for one reply line. It starts a new newsList, stops the spinner and
     * parses a JSON array of posts with eight string fields each. A post missing a field is
     * skipped and the raw reply is put in statusText. A line that is not a JSON array leaves
     * newsList empty.
     */
    private ArrayList<NewsItem> applyNewsResponse(String result) {
        // A new list is made, so the adapter keeps its previous list object until replaceItems at
        // the end swaps this one in.
        newsList = new ArrayList<>();

        swipeRefresh.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);


        try {

            JSONArray data = new JSONArray(result);
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jr = data.getJSONObject(i);
                    String id = jr.getString("id");
                    String title = jr.getString("title");
                    String link = jr.getString("link");
                    String author = jr.getString("author");
                    String content = jr.getString("content");
                    String time = jr.getString("time");
                    String image = jr.getString("image");
                    String size = jr.getString("size");

                    NewsItem item = new NewsItem(id, title, link, author, content, time, image, size);
                    newsList.add(item);
                    // Adds each post to whatever list the adapter shows now, so rows appear while
                    // parsing; the final replaceItems then switches to newsList.
                    if (active) {
                        adapter.items.add(item);
                        adapter.notifyDataSetChanged();
                    }
                    // cache the post: insert while nothing was cached, otherwise overwrite slot i
                    if (cachedNews.isEmpty()) {
                        // Inserted copies get the id "music", the key that onCreateView and the
                        // reload below read posts by; the server id is not stored.
                        NewsItem m = new NewsItem("music", title, link, author, content, time, image, size);
                        PostDao.insertPost(getActivity(), m);

                    } else {
                        // Passes this post and its position i in the reply to PostDao for the
                        // update.
                        PostDao.updatePost(getActivity(), item, i);

                    }
                } catch (Exception e) {
                    statusText.setText(result);
                }
            }
            // Reloaded so that once anything is cached, the next refresh takes the update branch.
            cachedNews = PostDao.loadPostsById(getActivity(), "music", 10);
            if (!newsList.isEmpty() && active) {

                // Hands newsList itself to the adapter; from here on the two are one list.
                adapter.replaceItems(newsList);
            }


        } catch (Exception e) {
            statusText.setText(result);
        }
        return newsList;
    }


    /**
     * Runs on the UI thread for one line of a further page. It clears loadingMore so a later
     * scroll can ask for the next page. It parses posts as applyNewsResponse does but leaves the
     * cache alone, and adds them after the rows already shown.
     */
    private ArrayList<NewsItem> appendNewsResponse(String result) {
        // this page's posts only: the newsList field keeps every loaded post for search
        ArrayList<NewsItem> newsList = new ArrayList<>();

        statusText.setVisibility(View.INVISIBLE);
        // Removes the footer only while the fragment is active; the else branch below also removes
        // it when the page brought nothing.
        if (loadingMore && active) {
            newsListView.removeFooterView(loadingFooter);
        }

        loadingMore = false;

        try {

            JSONArray data = new JSONArray(result);
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jr = data.getJSONObject(i);
                    String id = jr.getString("id");
                    String title = jr.getString("title");
                    String link = jr.getString("link");
                    String author = jr.getString("author");
                    String content = jr.getString("content");
                    String time = jr.getString("time");
                    String image = jr.getString("image");
                    String size = jr.getString("size");

                    NewsItem item = new NewsItem(id, title, link, author, content, time, image, size);
                    newsList.add(item);
                    if (active) {
                        adapter.items.add(item);
                    }
                } catch (Exception e) {
                    statusText.setText(result);
                }
            }

            // An empty page, or one arriving while inactive, gets no redraw, only the footer
            // removal. With no new rows the next bottom scroll asks for the same offset again.
            if (!newsList.isEmpty() && active) {
                adapter.notifyDataSetChanged();
            } else {
                newsListView.removeFooterView(loadingFooter);
            }


        } catch (Exception e) {
            statusText.setText(result);
        }
        return newsList;
    }

    /**
     * Blocking POST of the form body id=<id>&session=… to musics.php under the R.string.url base,
     * so it must run off the UI thread. Each reply line is posted to the UI thread on its own, so
     * a reply must hold its whole JSON array on one line. A full refresh passes id "0".
     */
    private void fetchNews(final String username, final String id) {
        try {
            String file = "/musics.php";

            String data = URLEncoder.encode("id", "UTF-8") + "="
                    + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "="
                    + URLEncoder.encode("787898", "UTF-8");

            URL url = new URL(getActivity().getResources().getString(R.string.url) + file);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null) {

                String finalLine = line;
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // When the fragment is no longer active, the line is dropped and the list
                        // and cache stay as they were.
                        if (active) {
                            applyNewsResponse(finalLine.toString());
                        }
                    }
                };

                getActivity().runOnUiThread(myRunnable);
            }
            wr.close();
            rd.close();


        } catch (Exception e) {
            // Any failure, including an unreachable server, only stops the spinner; nothing is
            // shown to the user.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }


    /**
     * Sends the same request as fetchNews, but id carries the list's total item count as the
     * offset of the next page, and replies go to appendNewsResponse.
     */
    private void fetchMoreNews(final String username, final String id) {
        try {
            String file = "/musics.php";

            String data = URLEncoder.encode("id", "UTF-8") + "="
                    + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "="
                    + URLEncoder.encode("787898", "UTF-8");

            URL url = new URL(getActivity().getResources().getString(R.string.url) + file);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null) {

                String finalLine = line;
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (active) {
                            appendNewsResponse(finalLine.toString());
                        } else {
                            loadingMore = false;
                            newsListView.removeFooterView(loadingFooter);
                        }
                    }
                };

                getActivity().runOnUiThread(myRunnable);
            }
            wr.close();
            rd.close();


        } catch (Exception e) {
            // Clearing the flag and removing the footer must happen on the UI thread, so they are
            // posted to the list view; scrolling can then try again after a failure.
            newsListView.post(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    newsListView.removeFooterView(loadingFooter);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;

    }

    @Override
    public void onPause() {
        super.onPause();

        active = false;
    }


    /**
     * Shows the text in the badge on one of four circle drawables chosen by nextInt(4), whose
     * bound must match the array length. A new pick is made on every bind, so a row may change
     * colour when redrawn.
     */
    public void setRandomBackground(TextView captionTextView, RelativeLayout captionLayout,
                                    String name) {


        captionTextView.setText(name);

        Integer[] drawables = {R.drawable.circle, R.drawable.circle2, R.drawable.circle3, R.drawable.circle4};
        Random random = new Random();
        captionLayout.setBackground(getActivity().getDrawable(drawables[random.nextInt(4)]));
    }


    /**
     * True when the system reports an active, connected network. It goes through getActivity, so
     * it only works while the fragment is attached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Queries are ignored until a network refresh has filled newsList, so posts shown
                // only from the cache cannot be searched.
                if (newsList.isEmpty()) {
                    return true;
                }

                if (query.length() > 0) {
                    adapter.getFilter().filter(query);
                } else {
                    // An empty query puts newsList back as the adapter's list, undoing any filter.
                    adapter.replaceItems(newsList);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query != null) {
                    adapter.getFilter().filter(query);
                    // Submitting also opens SearchResultsActivity, passing the query under the
                    // "username" extra.
                    Intent in = new Intent(getActivity(), SearchResultsActivity.class);
                    in.putExtra("username", query);
                    getActivity().startActivity(in);

                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the list with an empty adapter and shows cached posts at once. It then starts the
        // first network load and wires up swipe-refresh and bottom-of-list paging.
        rootView = inflater.inflate(
                R.layout.content_main, container, false);
        setHasOptionsMenu(true);
        newsList = new ArrayList<>();
        final ImageView optionView = (ImageView) rootView.findViewById(R.id.play_pause);
        // Used only by applyNewsResponse, to choose whether the first refresh inserts or updates
        // cached posts.
        cachedNews = PostDao.loadPostsById(getActivity(), "music", 10);
        statusText = rootView.findViewById(R.id.textView6);
        TextView titleView = rootView.findViewById(R.id.title);
        ImageView albumArtView = rootView.findViewById(R.id.album_art);
        TextView descriptionView = rootView.findViewById(R.id.artist);
        RelativeLayout footerView = rootView.findViewById(R.id.footer);
        adapter = new NewsAdapter(getActivity(), new ArrayList<>());
        newsListView = (ListView) rootView.findViewById(R.id.listView);
        newsListView.setAdapter(adapter);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadingFooter = layoutInflater.inflate(R.layout.progress, null, false);

        swipeRefresh = rootView.findViewById(R.id.swipe);

        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);
        prefs.edit();

        username = prefs.getString("username", "");

        // Cached posts fill the list before the network answers; the spinner is shown only when
        // nothing was cached.
        ArrayList<NewsItem> items = PostDao.loadPostsById(getActivity(), "music", 20);

        if (!items.isEmpty()) {
            adapter.replaceItems(items);
            swipeRefresh.setRefreshing(false);
            statusText.setVisibility(View.GONE);
        }

        // Without a network no request is made, and statusText is shown only when the cache was
        // empty too.
        if (isNetworkAvailable()) {
            if (items.isEmpty()) {
                swipeRefresh.setRefreshing(true);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchNews(username, "0");
                }
            }).start();
        } else {
            // no connection

            if (items.isEmpty()) {
                statusText.setVisibility(View.VISIBLE);
            }
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull without a network just stops the spinner; otherwise the whole feed is
                // reloaded from offset "0".
                if (!isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchNews(username, "0");
                        }
                    }).start();
                }
            }
        });

        // scroll listener
        newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Example: with 30 rows, firstVisibleItem 22 and visibleItemCount 8 give 30, equal to
            // the total. The adapter holds more than 29 posts, so the next page is asked for with
            // id "30". A first page under 30 posts never starts paging.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, final int totalItemCount) {
                // what is the bottom item that is visible
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // is the bottom item visible & not loading more already ? Load
                // more !
                if ((lastInScreen == totalItemCount)
                        && adapter.items.size() > 29 && !loadingMore && isNetworkAvailable()) {


                    // The flag is set and the footer added on the UI thread before the worker
                    // starts, so a quick second scroll event starts no second load and the footer
                    // is already there when appendNewsResponse removes it.
                    loadingMore = true;
                    newsListView.addFooterView(loadingFooter);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchMoreNews(username,
                                    String.valueOf(totalItemCount));
                        }
                    }).start();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        active = false;
    }


    /**
     * The visit item opens a fixed web address in a browser, admin opens ProfileActivity for user
     * id "1", and the password item opens Change_PasswordActivity. Any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {


            case R.id.action_visit:

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example"));
                getActivity().startActivity(intent);
                break;

            case R.id.admin:

                Intent outIntent = new Intent(getActivity(), ProfileActivity.class);
                outIntent.putExtra("userid", "1");
                getActivity().startActivity(outIntent);
                break;

            case R.id.action_password:
                Intent in = new Intent(getActivity(), Change_PasswordActivity.class);
                getActivity().startActivity(in);
                break;


            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

        active = false;
    }
}
