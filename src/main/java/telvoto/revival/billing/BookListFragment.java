/*
 * Shows books from the server's books.php endpoint, backed by a PostDao cache kept under the
 * "book" key. onCreateView fills the adapter from the cache and, if online, starts a worker thread
 * running fetchBooks at offset 0. Each reply line goes to the UI thread and to parseAndShowBooks,
 * which replaces the list and refreshes the cache. Pull-to-refresh repeats that fetch, and
 * reaching the end of a list of 30 or more items runs fetchMoreBooks, whose page parseMoreBooks
 * appends. The visible flag, set by lifecycle callbacks, decides whether late replies touch the
 * views, and the title filter searches the books field.
 */
package telvoto.revival.billing;

import android.app.Activity;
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

public class BookListFragment extends Fragment {

    View rootView;
    public static ListView listView;
    /**
     * Latest full list built by parseAndShowBooks and the list the title filter searches. It stays
     * empty until the first fetch succeeds, because onCreateView shows the cache through a
     * separate local list.
     */
    ArrayList<NewsItem> books;
    /**
     * Up to 10 cached "book" posts. When this is empty the next parse inserts every item;
     * otherwise each item goes to updatePost with its position.
     */
    ArrayList<NewsItem> cachedBooks;
    TextView statusText;
    View footerView;
    String username;
    private SharedPreferences prefs;

    BookAdapter adapter;
    /**
     * Pull-to-refresh container; its spinner is stopped by parseAndShowBooks or by the fetch
     * failure path.
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * Runs on the UI thread for one reply line, which must be a whole JSON array of objects with
     * eight string fields. It resets books and stops the refresh spinner before parsing, so even
     * an unreadable reply ends the refresh.
     */
    private ArrayList<NewsItem> parseAndShowBooks(String response) {

        books = new ArrayList<NewsItem>();

        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.INVISIBLE);

        try {
            JSONArray fulldata = new JSONArray(response);

            for (int i = 0; i < fulldata.length(); ++i) {
               try {
                JSONObject jObject = fulldata.getJSONObject(i);

                String id = (jObject.getString("id")); //post ID
                String title = jObject.getString("title");
                String link = jObject.getString("link");
                String author = jObject.getString("author");
                String content = jObject.getString("content");
                String time = jObject.getString("time");
                String image = jObject.getString("image");
                String size = jObject.getString("size");

                NewsItem newsItem = new NewsItem(id, title, link, author, content, time, image, size);
                books.add(newsItem);
                // While visible, each item is also appended to whatever list the adapter holds at
                // that moment (at first the cached list) and the view is refreshed per item. The
                // setItems call after the loop then swaps in the fresh list.
                if (visible)  adapter.items.add(newsItem);
                if (visible) adapter.notifyDataSetChanged();

                // The cache is filled once. With an empty cache every item is inserted with "book"
                // in place of its id, so loadPostsById with that key finds it; otherwise the item
                // and its index i go to updatePost.
                if (cachedBooks.isEmpty())
                    PostDao.insertPost(getActivity(), new NewsItem("book", title, link, author, content, time, image, size));
                else
                   PostDao.updatePost(getActivity(), newsItem, i); //update cache

               } catch (Exception e) {
                   // A malformed element is skipped and the raw reply goes to the status text; the
                   // remaining elements are still read.
                   statusText.setText(response);}
            }
            // Reloaded so that the next reply finds the cache non-empty and updates rows instead
            // of inserting them.
            cachedBooks = PostDao.loadPostsById(getActivity(), "book", 10);

            if (!books.isEmpty() && visible) {
                // Hands the adapter this same list object, so later page appends through
                // adapter.items also grow the books field. Search then covers loaded pages until a
                // filter result replaces the adapter's list.
                adapter.setItems(books);
            }

        } catch (Exception e) {
            statusText.setText(response);
        }

        return books;

    }

    /**
     * Handles one reply line of a next-page request on the UI thread. It removes the loading
     * footer, clears loadingMore so another page may be requested, and appends each parsed item to
     * the adapter.
     */
    private ArrayList<NewsItem> parseMoreBooks(String response) {

        // this page's books only: the books field keeps every loaded book for search
        ArrayList<NewsItem> books = new ArrayList<NewsItem>();

        statusText.setVisibility(View.INVISIBLE);
        if (loadingMore && visible) listView.removeFooterView(footerView);
        loadingMore = false;
        try {

            JSONArray fulldata = new JSONArray(response);

            for (int i = 0; i < fulldata.length(); ++i) {
                try {
                JSONObject jObject = fulldata.getJSONObject(i);

                String id = (jObject.getString("id")); //post ID
                String title = jObject.getString("title");
                String link = jObject.getString("link");
                String author = jObject.getString("author");
                String content = jObject.getString("content");
                String time = jObject.getString("time");
                String image = jObject.getString("image");
                String size = jObject.getString("size");

                NewsItem newsItem = new NewsItem(id, title, link, author, content, time, image, size);
                books.add(newsItem);
                    if (visible) adapter.items.add(newsItem);
                } catch (Exception e) {
                    statusText.setText(response);

                }
            }

            // An empty page or a hidden fragment leaves nothing to show, so the footer is removed;
            // removeFooterView just returns false if the footer is already gone.
            if (!books.isEmpty() && visible) adapter.notifyDataSetChanged();
            else listView.removeFooterView(footerView);


        } catch (Exception e) {
            statusText.setText(response);
        }

        return books;

    }

    /**
     * Takes Unix seconds and multiplies them to milliseconds, so a time of 60 becomes 60000 ms. It
     * formats them in the device time zone as a two-digit day, full month name, four-digit year
     * and 12-hour time with am/pm.
     */
    private String formatDate(long timestamp) {

        Calendar cf = Calendar.getInstance(Locale.ENGLISH);
        cf.setTimeInMillis(timestamp * 1000);

        String date = DateFormat.format("dd MMMM yyyy hh:mm a", cf).toString();

        return date;
    }

    /**
     * Runs on a worker thread. It POSTs the offset as id, the stored userid and a fixed session
     * value to R.string.url plus "/books.php".
     */
    private void fetchBooks(String name, String offset) {

        try {
            String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(offset, "UTF-8");
            data += "&" + URLEncoder.encode("userid", "UTF-8") + "="
                    + URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "="
                    + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");


            BufferedReader reader = null;
            // Send data
            URL url = new URL(getActivity().getResources().getString(R.string.url) + "/books.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Parse each response line on the UI thread
                final String finalLine = line;
                // Each reply line is parsed separately, so the server must send the whole JSON
                // array on one line; a second line would rebuild the list again. The visible check
                // runs when the runnable runs, not when the line arrives.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            parseAndShowBooks(finalLine.toString());
                           }
                    }
                });

            }


            wr.close();
            reader.close();

        } catch (Exception ex) {
           // Any failure only stops the spinner, with no message shown. A detached fragment, where
           // getActivity() is null, also lands here. The call is posted through the view so it
           // runs on the UI thread.
           refreshLayout.post(new Runnable() {
               @Override
               public void run() {
                   refreshLayout.setRefreshing(false);
               }
           });
        }
    }


    /**
     * Sends the same request as fetchBooks, with the offset taken from the list's row count. The
     * reply handler, the hidden case and the failure path each clear loadingMore and remove the
     * footer, so onScroll can ask for a page again.
     */
    private void fetchMoreBooks(String name, String offset) {

        try {
            String data = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(offset, "UTF-8");
            data += "&" + URLEncoder.encode("userid", "UTF-8") + "="
                    + URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "="
                    + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            BufferedReader reader = null;
            // Send data
            URL url = new URL(getActivity().getResources().getString(R.string.url) + "/books.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Parse each response line on the UI thread
                final String finalLine = line;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            parseMoreBooks(finalLine.toString());
                         } else {
                            // Hidden fragment: the page is dropped, but the flag and footer are
                            // still reset so that scrolling can request the page later.
                            loadingMore = false;
                            listView.removeFooterView(footerView);
                         }
                    }
                });

            }


            wr.close();
            reader.close();

        } catch (Exception ex) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    loadingMore=false;
                    listView.removeFooterView(footerView);
                }
            });
        }
    }

    /**
     * True from the moment onScroll requests a page until its reply or failure is handled. It
     * keeps onScroll, which fires repeatedly at the end of the list, from starting overlapping
     * requests.
     */
    boolean loadingMore;

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }

    /**
     * Guards against replies that arrive after the user left: onResume sets it, onStop and
     * onDestroy clear it, and the parse paths skip adapter updates while it is false. It starts
     * true because the first fetch begins in onCreateView, before onResume.
     */
    boolean visible = true;

    public void bindCaption(TextView txt, RelativeLayout caption, String capChar) {
        txt.setText(capChar);
         // nextInt(4) returns 0 to 3, one index per drawable, so adding a background also means
         // raising that bound.
         Integer[] backgrounds = new Integer[]{R.drawable.circle, R.drawable.circle2, R.drawable.circle3, R.drawable.circle4};
        Random rand = new Random();
        int index = rand.nextInt(4);
        caption.setBackground(getActivity().getDrawable(backgrounds[index]));
    }

    // connectivity check

    public boolean isOnline() {
        // Needs an attached activity. It is checked before each fetch, so an offline device keeps
        // showing the cache instead of a spinner.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public BookListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.main, menu);

        // Retrieve the SearchView
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting both filters the list and opens SearchResultsActivity, passing the
                // query under the "username" extra.
                if (query != null) {

                    adapter.getFilter().filter(query);

                    Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                    intent.putExtra("username", query);
                    getActivity().startActivity(intent);

                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Before the first successful fetch books is empty, so typing does nothing. An
                // emptied query restores the full books list instead of filtering.
                if (!books.isEmpty()) {

                    if (query.length() > 0) {

                        adapter.getFilter().filter(query);}

                    else {
                        adapter.setItems(books);
                    }
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_main, container, false);

        setHasOptionsMenu(true);

        books = new ArrayList<>();

        // Only 10 cached rows are kept for the insert-or-update choice, while 20 are loaded below
        // for display.
        cachedBooks = PostDao.loadPostsById(getActivity(), "book", 10);
        statusText = (TextView) rootView.findViewById(R.id.textView6);
        adapter = new BookAdapter(getActivity(), new ArrayList<NewsItem>());
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated once; it is added to or removed from the list as pages load.
        footerView = inf.inflate(R.layout.progress, null, false);

        refreshLayout = rootView.findViewById(R.id.swipe);

        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        username = prefs.getString("username", "");

        // This local list shadows the field. The cache is shown through it and the books field
        // stays empty, so search stays off until fresh data arrives.
        final ArrayList<NewsItem> books = PostDao.loadPostsById(getActivity(), "book", 20);
        if (!books.isEmpty()) {
            adapter.setItems(books);
            refreshLayout.setRefreshing(false);
            statusText.setVisibility(View.GONE);}

        // Offline with no cache, the status text is the only feedback. Online, the spinner shows
        // only when there is no cached list to look at.
        if (isOnline()) {
            if (books.isEmpty())   refreshLayout.setRefreshing(true);

            Thread timer = new Thread() {
                public void run() {
                    fetchBooks(username, "0");
                }
            };
            timer.start();

        } else if (books.isEmpty() ) statusText.setVisibility(View.VISIBLE);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline refreshes only stop the spinner; online ones fetch offset 0 again and
                // replace the list.
                if (!isOnline()) {
                    refreshLayout.setRefreshing(false);

                } else {
                    Thread timer = new Thread() {
                        public void run() {
                            fetchBooks(username, "0");
                        }
                    };
                    timer.start();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Fires on every scroll, which is why loadingMore blocks repeat requests. For example,
            // 25 first visible plus 5 visible equals a total of 30, so the end is reached, and
            // with at least 30 adapter items the page at offset 30 is requested. A list that never
            // reaches 30 items never pages.
            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
                // load the next page once the end of the list is reached
                boolean loadMore =
                        firstVisibleItem + visibleItemCount == totalItemCount;

                if (loadMore && adapter.items.size() > 29 && !loadingMore && isOnline()) {

                    loadingMore = true;
                    // The footer shows progress until parseMoreBooks, the hidden case or the
                    // failure path removes it.
                    listView.addFooterView(footerView);

                    Thread timer = new Thread() {
                        public void run() {
                            fetchMoreBooks(username, String.valueOf(totalItemCount));
                        }
                    };
                    timer.start();

                }
            }
        });


        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        visible = false;

    }

    /**
     * Adapter over the items list, which setItems and the filter replace and the parse methods
     * grow. getCount always follows whichever list is current.
     */
    public class BookAdapter extends BaseAdapter implements Filterable {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        Context context;
        private ItemFilter filter;


        public void setItems(ArrayList<NewsItem> items) {

            this.items = items;
            notifyDataSetChanged();
        }

        public BookAdapter(Context context, ArrayList<NewsItem> items) {
            super();
            this.context = context;
            this.items = items;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            TextView caption_text;
            TextView time;
            TextView title;
            TextView description;
            ImageView albumArt;
            RelativeLayout caption;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // Retrieve item
            final NewsItem new1 = items.get(position);

            View v = inflater.inflate(R.layout.item_search, null);
            final ViewHolder holder = new ViewHolder();

            holder.title = (TextView) v.findViewById(R.id.title);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.albumArt = (ImageView) v.findViewById(R.id.album_art);
            holder.title.setText(Html.fromHtml(new1.title));
            holder.description.setText("By " + new1.author + " " + new1.size);
            holder.caption_text = (TextView) v.findViewById(R.id.caption_text);
            holder.caption = (RelativeLayout) v.findViewById(R.id.caption);
            holder.time = (TextView) v.findViewById(R.id.time);

            // The time field must hold whole Unix seconds as digits; parseLong throws on anything
            // else.
            holder.time.setText(formatDate(Long.parseLong(new1.time)));

            // An image value containing "https" is loaded with Glide and centre-cropped. Otherwise
            // a circle showing the title's first character is displayed, which needs a non-empty
            // title.
            if (new1.image.contains("https")) {
                holder.caption.setVisibility(View.GONE);
                holder.albumArt.setVisibility(View.VISIBLE);

                RequestBuilder<Drawable> builder = Glide.with(context).load(new1.image);
                builder.apply(RequestOptions.centerCropTransform());
                builder.into(holder.albumArt);
            } else {
                holder.caption.setVisibility(View.VISIBLE);
                holder.albumArt.setVisibility(View.INVISIBLE);

                String alphas = (String) new1.title.subSequence(0, 1);
                bindCaption(holder.caption_text, holder.caption, alphas);
            }

            // Tapping the row opens NewsActivity with the item's fields as extras. Both image keys
            // carry the same value, and "newsId" carries the size field.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {

                    Intent intent = new Intent(context, NewsActivity.class);
                    intent.putExtra("newsName", new1.title);
                    intent.putExtra("newsMsg", new1.content);
                    intent.putExtra("newsimgs", new1.image);
                    intent.putExtra("newsimg", new1.image);
                    intent.putExtra("newsatachment", new1.link);
                    intent.putExtra("username", new1.author);
                    intent.putExtra("newsId", new1.size);
                    context.startActivity(intent);
                }
            });

            return v;
        }

        /**
         * Created on first use and then reused for every query.
         */
        public Filter getFilter() {

            if (filter == null)
                filter = new ItemFilter();
            return filter;

        }

        private class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                constraint = constraint.toString().toUpperCase();
                if (constraint != null && constraint.toString().length() > 0) {
                    ArrayList<NewsItem> listConstraints = new ArrayList();
                    for (int i = 0; i < books.size(); i++) {
                        NewsItem item = books.get(i);

                        if (books.get(i).title.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            listConstraints.add(item);
                        }

                    }
                    filterResults.count = listConstraints.size();
                    filterResults.values = listConstraints;

                } else {
                    synchronized (this) {

                        filterResults.count = items.size();
                        filterResults.values = items;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the adapter's list with the result list.
                items = (ArrayList) results.values;
                notifyDataSetChanged();
            }

        }

    }






    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The visit item opens the site in a browser, admin opens ProfileActivity for user id "1",
        // and the password item opens Change_PasswordActivity; any other item goes to the default
        // handler.
        super.onOptionsItemSelected(item);
         // Handle presses on the action bar items
        switch (item.getItemId()) {

            case R
                    .id
                    .action_visit :

                Intent intent5 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://revival.example"));
                getActivity().startActivity(intent5);
                break;

            case R
                    .id
                    .admin :

                Intent intent4 = new Intent(getActivity(), ProfileActivity.class);
                intent4.putExtra("userid", "1");
                getActivity().startActivity(intent4);
                break;

            case R
                    .id
                    .action_password :

                getActivity().startActivity(new Intent(getActivity(), Change_PasswordActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
