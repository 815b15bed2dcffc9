/*
 * Shows one news post passed in through Intent extras (title, HTML body, poster image and an
 * optional attachment), plus a list of related posts by the same author. The attachment button
 * moves through download, play/pause or open states: startDownload hands the work to
 * DownloadService, and downloadReceiver turns its progress broadcasts into button text and click
 * actions. MP3 playback shares mediaPlayer, the paused flag and seekBar with progressHandler,
 * which refreshes the time labels every second until onDestroy. Related posts are first read from
 * PostDao, then refreshed by fetchRelated on a background thread, which feeds each response line
 * to parseNews on the UI thread and into NewsAdapter.
 */
package telvoto.revival;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;
import telvoto.revival.utils.DownloadProgress;
import telvoto.revival.utils.DownloadService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.io.BufferedReader;
import java.io.File;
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

public class NewsActivity extends AppCompatActivity {
    /**
     * Four background drawables for the letter caption shown when a post has no web image;
     * setCaption picks one at random for each row.
     */
    private static final Integer[] CAPTION_BACKGROUNDS = {R.drawable.circle, R.drawable.circle2, R.drawable.circle3, R.drawable.circle4};
    /**
     * Static, so it holds whichever list view the most recently created NewsActivity assigned in
     * onCreate.
     */
    public static ExpandableHeightListView listView;
    NewsAdapter adapter;
    Button downloadButton;
    ProgressBar downloadProgress;
    /**
     * Set only when the "newsatachment" extra is longer than five characters; stays null
     * otherwise, and onCreate skips all attachment handling in that case.
     */
    String attachmentUrl;
    private TextView titleView;
    private TextView durationView;
    private TextView timeView;
    private Toolbar toolbar;
    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    ProgressBar loadingProgress;
    /**
     * Becomes true on the first pause and is never reset, so the click handlers tell a first play
     * from a resume by this flag together with mediaPlayer.isPlaying().
     */
    boolean paused = false;
    /**
     * Self-rescheduling ticker: once something sends message 0, each message refreshes the time
     * labels and seek bar, then posts another message 1000 ms later, so it runs until onDestroy
     * removes message 0.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
            });
            sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Reacts to broadcasts from the download flow; the intent's "download" extra carries a
     * DownloadProgress, and the "uri" extra names the saved file used for playback.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_failed")) {
                downloadButton.setText("Failed! Retry");
                downloadButton.setEnabled(true);
            } else if (intent.getAction().equals("message_progress")) {
                // Every progress broadcast first sets the "complete" text, but for any value below
                // 100 the else branch further down replaces it with the megabyte counter, so only
                // the final broadcast leaves that text showing.
                downloadButton.setEnabled(true);
                downloadProgress.setVisibility(View.VISIBLE);
                DownloadProgress download = intent.getParcelableExtra("download");
                if (attachmentUrl.contains("mp3"))
                    downloadButton.setText("File Download Complete. Play");
                else
                    downloadButton.setText("File Download Complete. Open");

                {
                    downloadProgress.setProgress(download.getProgress());
                    // At 100 percent the bar is hidden and the button gets a new click action that
                    // plays MP3 attachments or opens other attachments in PdfActivity.
                    if (download.getProgress() == 100) {
                        downloadProgress.setVisibility(View.GONE);

                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (attachmentUrl.contains("mp3")) {
                                    try {
                                        // Three-way toggle: paused and idle resumes; playing (or
                                        // paused but still playing) pauses; never started sets the
                                        // data source, prepares, starts, begins the one-second
                                        // ticker and shows the seek bar.
                                        if (paused && !mediaPlayer.isPlaying()) {
                                            mediaPlayer.start();
                                            // Changing button text to pause
                                            downloadButton.setText("Pause");
                                        } else if (paused || mediaPlayer.isPlaying()) {
                                            paused = true;
                                            mediaPlayer.pause();
                                            downloadButton.setText("Resume");
                                        } else if (!paused && !mediaPlayer.isPlaying()) {
                                            // Captured from the broadcast intent, so the path is
                                            // whatever the download flow sent with the completion
                                            // message.
                                            // a player that played to the end is reset before its source is set again
                                            mediaPlayer.reset();
                                            mediaPlayer.setDataSource(intent.getStringExtra("uri"));
                                            mediaPlayer.prepare();
                                            mediaPlayer.start();
                                            // Changing button text to pause
                                            progressHandler.sendEmptyMessage(0);
                                            downloadButton.setText("Pause");
                                            seekBar.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(NewsActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    String fileSavePAth = Environment.getExternalStorageDirectory() + (attachmentUrl.contains("pdf") ? "/Firmrevival/documents" : "/Firmrevival/media");
                                    File direct = new File(fileSavePAth);
                                    String music = attachmentUrl;
                                    // Because the substring starts at the last "/" itself, the
                                    // name keeps its leading slash, e.g. an attachment ending in
                                    // "/notes.pdf" gives "/notes.pdf", which File still resolves
                                    // as a child of the documents folder.
                                    File file = new File(direct, music.substring(music.lastIndexOf("/") + 0));
                                    Intent intent = new Intent(NewsActivity.this, PdfActivity.class);
                                    intent.putExtra("path", String.valueOf(file));
                                    intent.putExtra("name", getIntent().getStringExtra("newsName"));
                                    startActivity(intent);
                                }
                            }
                        });

                    } else {
                        // Shows the running sizes reported by DownloadProgress, e.g. "Downloaded
                        // (3/10) MB", and disables the button so it cannot be pressed
                        // mid-download.
                        downloadButton.setText(String.format("Downloaded (%d/%d) MB", download.getCurrentFileSize(), download.getTotalFileSize()));
                        downloadButton.setEnabled(false);
                    }
                }
            }
        }

    };

    /**
     * Both arguments are milliseconds; e.g. 30000 of 120000 shows "00:30" and "02:00", and the
     * ratio 0.25 times 100 sets the seek bar (max 100) to 25. A zero duration makes the ratio NaN
     * or infinite before intValue.
     */
    private void updateProgress(int currentDuration, int duration) {
        timeView.setText(DateUtils.formatElapsedTime(currentDuration / 1000));
        durationView.setText(DateUtils.formatElapsedTime(duration / 1000));

        // Updating progress bar
        Float value = Float.valueOf(currentDuration) / Float.valueOf(duration);
        Float value2 = value * 100;
        seekBar.setProgress(value2.intValue());

    }

    /**
     * Registers downloadReceiver for the "message_progress" and "message_failed" actions, so the
     * receiver is active from onCreate onward.
     */
    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter("message_progress");
        filter.addAction("message_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);

    }

    /**
     * Takes a Unix time in seconds (it multiplies by 1000 to get milliseconds) and formats it like
     * "05 March 2020 03:07 PM" using an English-locale calendar.
     */
    private String formatDate(long seconds) {
        Calendar cal1 = Calendar.getInstance(Locale.ENGLISH);
        cal1.setTimeInMillis(seconds * 1000L);
        String date = DateFormat.format("dd MMMM yyyy hh:mm a", cal1).toString();
        return date;
    }

    /**
     * Expects a JSON array of objects with string fields id, title, link, author, content, time,
     * image and size; an element missing any of them throws inside the inner try and is skipped.
     * The spinner is hidden first, so it disappears even when nothing parses.
     */
    private ArrayList<NewsItem> parseNews(String response) {

        ArrayList<NewsItem> items = new ArrayList<>();
        loadingProgress.setVisibility(View.GONE);
        try {

            JSONArray jArray = new JSONArray(response);

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject news = jArray.getJSONObject(i);
                    String id = news.getString("id");
                    String title = news.getString("title");
                    String attachment = news.getString("link");
                    String name = news.getString("author");
                    String detail = news.getString("content");
                    String time = news.getString("time");
                    String image = news.getString("image");
                    String size = news.getString("size");

                    NewsItem item = new NewsItem(id, title, attachment, name, detail, time, image, size);
                    items.add(item);

                    // Each parsed item is also appended to the adapter's current list and redrawn
                    // right away; after the loop, updateItems swaps the adapter to the new list,
                    // so the rows end up being exactly this response's items.
                    adapter.items.add(item);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

            }
            // An empty or unparsable response leaves the adapter's current list (for example, the
            // cached PostDao results) unchanged.
            if (!items.isEmpty()) {
                adapter.updateItems(items);
            }


        } catch (Exception e) {

        }
        return items;
    }

    /**
     * Blocking network call that must run off the main thread; onCreate starts it on a new Thread.
     * It POSTs a form-encoded title, id and session to the related.php endpoint under the
     * R.string.url base.
     */
    private void fetchRelated(String title, String catId) {

        try {
            String data = "";
            data += URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(catId, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");
            URLConnection serverConnection = new URL(this.getResources().getString(R.string.url) + "/related.php").openConnection();
            serverConnection.setDoOutput(true);
            OutputStreamWriter postWriter = new OutputStreamWriter(serverConnection.getOutputStream());
            postWriter.write(data);
            postWriter.flush();

            BufferedReader feedback = new BufferedReader(new InputStreamReader(serverConnection.getInputStream()));

            String line;
            // Every response line goes to parseNews separately, so each line must be a complete
            // JSON array on its own; a multi-line array would fail parsing line by line and add
            // nothing.
            while ((line = feedback.readLine()) != null) {
                {
                    // send response back to the ui thread
                    final String finalrespose = line;

                    // parseNews touches views and the adapter, so it is posted to the UI thread
                    // rather than called from this worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseNews(finalrespose.toString());

                        }
                    });
                }
            }
            postWriter.close();
            feedback.close();

        } catch (Exception e) {

            // Any failure (encoding, connection or read) only hides the loading spinner; no error
            // is shown and the list keeps what it had.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingProgress.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * nextInt(CAPTION_BACKGROUNDS.length) gives 0 to 3, so each call picks one of the four circle
     * drawables independently, and rows with the same letter can get different colours.
     */
    public void setCaption(TextView caption, RelativeLayout layout, String listTitles) {
        Random generator = new Random();
        int rnd = generator.nextInt(CAPTION_BACKGROUNDS.length);
        caption.setText(listTitles);
        layout.setBackground(getDrawable(CAPTION_BACKGROUNDS[rnd]));
    }

    /**
     * Backs the related-posts list; items is replaced wholesale by updateItems and by the filter,
     * never copied.
     */
    public class NewsAdapter extends BaseAdapter implements Filterable {
        public class ViewHolder {
            TextView titleView;
            TextView descriptionView;
            TextView timeView;
            TextView captionText;
            ImageView imageView;
            RelativeLayout captionLayout;
        }

        Context context;
        ArrayList<NewsItem> items;
        NewsFilter filter;

        public NewsAdapter(Context context,
                           ArrayList<NewsItem> items) {
            this.context = context;
            this.items = items;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Stores the given list reference itself, so later changes to that list by the caller show
         * up in the adapter.
         */
        public void updateItems(ArrayList<NewsItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new NewsFilter();
            }
            return filter;
        }

        /**
         * Returns the position as an Integer rather than the NewsItem; getView reads from items
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call and the recycled view argument is ignored, so the
         * ViewHolder only groups this row's lookups.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final NewsItem item = items.get(position);

            View rowView = inflater.inflate(R.layout.item_search, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.title);
            viewHolder.descriptionView = (TextView) rowView
                    .findViewById(R.id.description);
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.album_art);
            viewHolder.titleView.setText(Html.fromHtml(item.title));
            viewHolder.descriptionView
                    .setText("By " + item.author + " " + item.size);
            viewHolder.captionText = (TextView) rowView.findViewById(R.id.caption_text);
            viewHolder.captionLayout = (RelativeLayout) rowView.findViewById(R.id.caption);
            viewHolder.timeView = (TextView) rowView.findViewById(R.id.time);
            // The item's time string must be a whole number of seconds; Long.parseLong throws on
            // anything else.
            viewHolder.timeView.setText(formatDate(Long.parseLong(item.time)));
            // A web image is used only when the image string contains "https"; otherwise the row
            // shows a random coloured circle with the first character of the title.
            if((item.image).contains("https")){
                viewHolder.captionLayout.setVisibility(View.GONE);
                viewHolder.imageView.setVisibility(View.VISIBLE);
                RequestBuilder<Drawable> requestBuilder=Glide.with(context).load(item.image);
                requestBuilder.apply(RequestOptions.centerCropTransform());
                requestBuilder.into(viewHolder.imageView);


            } else {
                viewHolder.captionLayout.setVisibility(View.VISIBLE);
                viewHolder.imageView.setVisibility(View.INVISIBLE);
                setCaption(viewHolder.captionText, viewHolder.captionLayout, (String) (item.title).subSequence(0, 1));

            }
            // Tapping a row opens a new NewsActivity for that post and finishes this one. Note the
            // extra mapping: "newsId" gets the item's size, which the new screen shows on the
            // download button, and "newsimg" and "newsimgs" both get the image.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent divInt = new Intent(context, NewsActivity.class);
                    divInt.putExtra("newsName", item.title);
                    divInt.putExtra("newsMsg", item.content);
                    divInt.putExtra("newsimgs", item.image);
                    divInt.putExtra("newsimg", item.image);
                    divInt.putExtra("newsatachment", item.link);
                    divInt.putExtra("username", item.author);
                    divInt.putExtra("newsId", item.size);
                    context.startActivity(divInt);
                    NewsActivity.this.finish();
                }
            });
            return rowView;
        }

        /**
         * Matches a case-insensitive substring of each item's author against the query; both sides
         * are upper-cased before contains.
         */
        private class NewsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Create a FilterResults object
                FilterResults results = new FilterResults();

                // If the constraint (search string/pattern) is null
                CharSequence query = constraint.toString().toUpperCase();
                // or its length is 0, i.e., its empty
                if (query == null || query.toString().length() <= 0) {
                    // Set the Original returned values and count
                    synchronized (this) {
                        results.count = items.size();
                        results.values = items;
                    }
                } else {
                    ArrayList<NewsItem> filterResultsData = new ArrayList<>();

                    // Else, it must have something to filter against Apply the filter
                    for (int i = 0; i < items.size(); i++) {

                        NewsItem data = items.get(i);

                        if (items.get(i).author
                                .toUpperCase().contains(query.toString().toUpperCase())) {
                            filterResultsData.add(data);
                        }

                    }


                    // Set the filtered values and count
                    results.count = filterResultsData.size();
                    results.values = filterResultsData;
                }


                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces items with the result list, so a later filter searches only within what
                // this one kept.
                items = (ArrayList<NewsItem>) results.values;
                notifyDataSetChanged();
            }

        }


    }

    /**
     * Only delegates; the back key is also handled in onKeyDown, which finishes the activity
     * directly.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ignored) {
        }
        // Builds a Bundle and discards it; nothing reads it.
        new Bundle();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        EditText editText = (EditText) findViewById(R.id.editText13);
        downloadButton = (Button) findViewById(R.id.download);
        timeView = (TextView) findViewById(R.id.time);
        durationView = (TextView) findViewById(R.id.duration);

        mediaPlayer= new MediaPlayer();
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp.isPlaying()) {
                    downloadButton.setText("Pause");
                } else {
                    downloadButton.setText("Play");
                }
                return false;
            }
        });

        // The attachment extra must be non-null; strings of five characters or fewer are treated
        // as "no attachment" and the button is hidden. The button label shows the "newsId" extra,
        // which the list click fills with the post's size.
        if (getIntent().getStringExtra("newsatachment").length() > 5) {
            attachmentUrl = getIntent().getStringExtra("newsatachment");

            downloadButton.setText("Download ("+getIntent().getStringExtra("newsId")+")");
        } else {
            downloadButton.setVisibility(View.GONE);
        }

        // Registered before downloadProgress and seekBar are assigned further down; the receiver
        // only reads them when a broadcast arrives after onCreate.
        registerDownloadReceiver();

        if (attachmentUrl != null) {
        String fileSavePAth ="";
        // Any URL containing "pdf" is looked for in the documents folder; everything else, MP3
        // included, in the media folder.
        boolean foundPdf = (attachmentUrl).contains("pdf");
        if(foundPdf){
            fileSavePAth = Environment.getExternalStorageDirectory() + "/Firmrevival/documents";
        } else {
            fileSavePAth = Environment.getExternalStorageDirectory() + "/Firmrevival/media";
        }
         File direct = new File(fileSavePAth);
        String url = attachmentUrl;
        final File file = new File(direct, url.substring(url.lastIndexOf("/") + 0));

            // An already-saved file skips the download: MP3s get the play/pause toggle and other
            // files open in PdfActivity; if the file is absent the button starts DownloadService
            // instead.
            if (file.exists()) {
            if (attachmentUrl.contains("mp3")) {
                downloadButton.setText("Play");
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            // Same three-way toggle as in downloadReceiver, but the data source
                            // here is the file found on disk.
                            if (paused && !mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                                // Changing button text to pause
                                downloadButton.setText("Pause");
                            } else if (paused || mediaPlayer.isPlaying()) {
                                paused = true;
                                mediaPlayer.pause();

                                downloadButton.setText("Resume");
                            } else if (!paused && !mediaPlayer.isPlaying()) {
                                // a player that played to the end is reset before its source is set again
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource("" + file);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                                // Changing button text to pause
                                progressHandler.sendEmptyMessage(0);
                                downloadButton.setText("Pause");
                                seekBar.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // playback failed: download the file again
                            downloadButton.setText("Download ("+getIntent().getStringExtra("newsId")+")");
                            // If playback throws, the file is treated as bad and is downloaded
                            // again through startDownload; progress then arrives through
                            // downloadReceiver.
                            String music = attachmentUrl;
                            String fileName = music.substring(music.lastIndexOf("/") + 0);
                            startDownload(music, fileName);


                        }


                    }
                });
            } else {
                downloadButton.setText("Open");

                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        Intent intent = new Intent(NewsActivity.this, PdfActivity.class);
                        intent.putExtra("path", String.valueOf(file));
                        intent.putExtra("name", getIntent().getStringExtra("newsName"));
                        startActivity(intent);

                    }
                });
            }


        } else { // go ahead and download
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String music = attachmentUrl;
                        String fileName = music.substring(music.lastIndexOf("/") + 0);
                        startDownload(music, fileName);
                    }
                });

            }
        }

        ImageView posterTV = (ImageView) findViewById(R.id.news_image);
        EditText eText = (EditText) findViewById(R.id.editText13);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        downloadProgress = (ProgressBar) findViewById(R.id.progress2);
        super.setTitle(Html.fromHtml(getIntent().getStringExtra("newsName")));
        toolbar.setTitle(Html.fromHtml(getIntent().getStringExtra("newsName")));
        TextView detailTV = (TextView) findViewById(R.id.news_summary);
        // Plain newlines are turned into "<br/>" before HTML parsing, so line breaks in the post
        // survive Html.fromHtml instead of being collapsed.
        detailTV.setText(Html.fromHtml(getIntent().getStringExtra("newsMsg").replace("\n", "<br/>").replace("<br />","<br/>")));
        titleView.setText(Html.fromHtml(getIntent().getStringExtra("newsName")));
        Typeface externalFont = Typeface.createFromAsset(getAssets(), "font/AvenirLTStd_Medium.otf");
        // The rendered body is wrapped in a SpannableString with its spans, links included, and
        // gets the custom font span below on top.
        SpannableString spannableString = new SpannableString(detailTV.getText());
        // Applies the Avenir asset font over the whole body; SPAN_INCLUSIVE_INCLUSIVE keeps text
        // inserted at either edge inside the span.
        spannableString.setSpan(new CustomTypefaceSpan("", externalFont),
                0,
                spannableString.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        detailTV.setText(spannableString);
        detailTV.setTextIsSelectable(true);
        // Set after setTextIsSelectable, which puts its own movement method in place: the links
        // open on a tap and the text stays selectable.
        detailTV.setMovementMethod(LinkMovementMethod.getInstance());
        loadingProgress = findViewById(R.id.progress);


        titleView.setPaintFlags(titleView.getPaintFlags() | Paint
                .UNDERLINE_TEXT_FLAG);
        // The poster is loaded only when the "newsimg" extra is longer than five characters; any
        // exception from the loader chain is swallowed, leaving the image view as laid out.
        if (getIntent().getStringExtra("newsimg").length() > 5) {
            try {
              Glide.with(this).load(getIntent().getStringExtra("newsimg")).into(posterTV);
            } catch (Exception e) {

            }

        } else {
            posterTV.setVisibility(View.GONE);
        }
        SharedPreferences preferences = getSharedPreferences("firm", MODE_PRIVATE);
        // Falls back to "1" when no user id is stored.
        String userId = preferences.getString("userid", "1");
        FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("online").setValue(ServerValue.TIMESTAMP);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent();
                // Shares only a text message built from the raw attachment extra, not the file
                // itself.
                String url = "Download this file " + getIntent().getStringExtra("newsatachment");
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, url);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, "Share on"));
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seek);
        // Max 100 matches updateProgress, which writes a percentage into the bar.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; e.g. progress 25 with a 120000 ms duration seeks to 30000
                // ms. Updates from updateProgress arrive with fromUser false and are ignored.
                if (fromUser) {
                    double value = progress;
                    value = value / 100;
                    value = value * mediaPlayer.getDuration();
                    mediaPlayer.seekTo((int) value);
                }
            }
        });

        // Starts empty; cached posts by the same author from PostDao replace the list at once, and
        // fetchRelated may replace it again when the network answers.
        adapter = new NewsAdapter(this, new ArrayList<NewsItem>());
        listView = (ExpandableHeightListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View footerView = inflater.inflate(R.layout.progress, null, false);
        ArrayList<NewsItem> loadedNews = PostDao.searchPostsByAuthor(this, getIntent().getStringExtra("username"));

        if (!loadedNews.isEmpty()) {
            adapter.updateItems(loadedNews);
            loadingProgress.setVisibility(View.GONE);
        }

        // The "username" extra is sent as the title field with id "0"; offline, the spinner is
        // hidden and only cached results remain.
        if (isOnline()) {
            new Thread(new Runnable() {
                public void run() {
                    fetchRelated(getIntent().getStringExtra("username"), "0");
                }
            }).start();
        } else {
            loadingProgress.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {

        // Stopping the player and dropping message 0 ends the one-second ticker, which would
        // otherwise keep reading mediaPlayer after the activity is gone; the player is then released.
        mediaPlayer.stop();
        mediaPlayer.release();
        progressHandler.removeMessages(0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Lets a TypefaceSpan carry an actual Typeface loaded from assets instead of a font family
     * name; the family string passed to super is not used for drawing.
     */
    @SuppressLint("ParcelCreator")
    public class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface typeface;

        public CustomTypefaceSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }

        /**
         * Fakes any style the old typeface had that the new one lacks; e.g. old BOLD_ITALIC (3)
         * with a NORMAL (0) font gives fake = 3, so fake bold and a -0.25 skew are both applied.
         */
        private void applyTypeface(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, and the method returns false for every key, so other keys
        // are reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the URL, a file name (with its leading slash) and the post title to DownloadService;
     * progress comes back through downloadReceiver.
     */
    private void startDownload(String url, String fileName) {
        Intent i = new Intent(this, DownloadService.class);
        i.putExtra("url", url);
        i.putExtra("filename", fileName);

        i.putExtra("musicname", getIntent().getStringExtra("newsName"));
        startService(i);
    }
}
