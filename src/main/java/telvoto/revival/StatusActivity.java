/*
 * Shows one status post, passed in the launching Intent as an UploadJob, with its image banner, an
 * optional embedded video, its caption, its like count and a paged list of comments, and lets the
 * user like it, comment on it and attach a picture to a comment. Each server call is a blocking
 * URLConnection POST made on a fresh background thread, and its result goes back to the UI thread
 * through runOnUiThread. Comment fetches feed replaceComments (first page or refresh) or
 * appendComments (next page); both rewrite the shared replyCount, totalLikes and userLiked fields
 * that reloadComments and the header labels read. After a like or comment request succeeds, an
 * "update" broadcast with type "status" is sent, and the receiver registered in onCreate turns it
 * into a new fetch from offset 0. Likes and successful comments also push a Firebase Cloud
 * Messaging message to the post owner's topic.
 */
package telvoto.revival;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import telvoto.revival.adapter.CommentsAdapter;
import telvoto.revival.plans.Comment;
import telvoto.revival.plans.UploadFile;
import telvoto.revival.plans.UploadJob;

import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusActivity extends AppCompatActivity {
    /**
     * Signed-in user's id, read from the "firm" preferences in onCreate and sent as the liker id
     * and as from_user_id in pushes.
     */
    String userId;

    TextView timeView;

    /**
     * Both counters are overwritten by every parsed comment entry, so the values in the last entry
     * of a response decide the likes label.
     */
    int totalLikes;
    int userLiked;

    /**
     * Offset sent as "id" to comments.php. It starts at "0", and reloadComments sets it to the
     * number of comments already in the adapter.
     */
    String loadedCount = "0";
    /**
     * Total comment count as text from the server. It stays "" until an entry has been parsed, and
     * Integer.parseInt("") throws, so an empty first response leaves the header and likes label as
     * onCreate set them.
     */
    String replyCount = "";
    /**
     * Request code that onActivityResult matches against, to recognise the image picker's result.
     */
    private int pickImageRequest = 1;

    /**
     * Picked image for the next comment. It is encoded when sending and set back to null once the
     * comment is shown locally, so the following comment carries no image unless a new one is
     * picked.
     */
    private Bitmap selectedBitmap;
    ImageView sendView;
    ImageView imagePreview;
    EditText captionInput;

    EditText quoteInput;

    CardView newsCard;
    Button reloadButton;
   /**
    * These statics are assigned in onCreate and again in onResume from statusData. Being static,
    * they hold the values of whichever instance assigned them last.
    */
   public static ExpandableHeightListView commentList;
    CommentsAdapter commentAdapter;
   public static String profileUserId;
   public static String  statusId;
   public static UploadJob statusData;
   ArrayList<UploadFile> banners;
    private ViewPager bannerPager;
    private ImagePagerAdapter bannerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;

   TextView titleView;
    private SharedPreferences prefs;
   TextView likesView;

    TextView commentHeader;

    ProgressBar progressBar;
    /**
     * Set true in onCreate, onResume and the update receiver, and false on pause, stop, destroy
     * and any back or up navigation.
     */
    public static boolean activityVisible;

    String fullName;
    private BroadcastReceiver updateReceiver;

    /**
     * Only page selection matters here: it redraws the dots with the new page highlighted.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            updateDots(i);
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * banners must already be assigned, because the adapter keeps that list reference. Disabling
     * save-from-parent stops the pager from taking part in the parent's saved-state restore.
     */
    private void setupBanner() {
        bannerAdapter = new ImagePagerAdapter(banners);
        bannerPager.setSaveFromParentEnabled(false);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.addOnPageChangeListener(pageListener);
    }


    /**
     * Rebuilds one bullet TextView per banner item on every call rather than recolouring the
     * existing ones. currentPage must be below the item count; the guard below only covers an
     * empty banner list.
     */
    private void updateDots(int currentPage) {
        dots = new TextView[bannerAdapter.items.size()];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(StatusActivity.this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(55);
            dots[i].setTextColor(getResources().getColor(R.color.colorGray));
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.colorPrimaryDark));
    }


    /**
     * Parses one JSON array of comments. Each object supplies its own fields plus the shared
     * totals (replies, alllikes, tliked). An entry that is missing a key or holds a non-numeric
     * count is skipped by the inner catch, and the rest of the array is still read.
     */
    private ArrayList<Comment> replaceComments(String data) {
        ArrayList<Comment> commentArray = new ArrayList<Comment>();
        progressBar.setVisibility(View.GONE);

        try {
            final JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    final JSONObject b = jsonArray.getJSONObject(i);
                    String uid = b.getString("uid");
                    String date = b.getString("date");
                    String content = b.getString("content");
                    String attachment = b.getString("attachment");
                    // Every entry repeats the thread total, so assigning it inside the loop leaves
                    // the last entry's value.
                    replyCount = b.getString("replies");
                    String author = b.getString("author");

                    totalLikes = Integer.parseInt(b.getString("alllikes"));
                    userLiked = Integer.parseInt(b.getString("tliked"));
                    String userHasLiked = b.getString("bliked");
                    // The per-comment like fields come from "blikes" and "bliked" here, while
                    // appendComments reads "likes".
                    String likes = b.getString("blikes");
                    Comment comment = new Comment(uid, date, content, attachment, likes, replyCount, author, userHasLiked);
                    commentArray.add(comment);
                } catch (Exception jsonerror) {

                }
            }
            // An empty array leaves the adapter untouched, so an empty response never clears the
            // comments already shown.
            if (!commentArray.isEmpty()) {
                commentAdapter.updateComments(commentArray);
            }
         // Example: replyCount "25" with 10 rows loaded gives 25 > 10, so the load-more button
         // appears; with 25 rows loaded it is hidden.
         if(Integer.parseInt(replyCount) > commentAdapter.getCount()){
            // more comments remain on the server
             reloadButton.setVisibility(View.VISIBLE);
         }else{
             reloadButton.setVisibility(View.GONE);
             progressBar.setVisibility(View.GONE);

         }
            commentHeader.setText("#Comments" + " (" + replyCount + ")");
            // tliked below 1 means the current user has not liked the post, so the label takes the
            // neutral colour; otherwise it takes the primary colour.
            if(userLiked < 1){
                likesView.setTextColor(getResources().getColor(R.color.notification_bg));

            }else{
                likesView.setTextColor(getResources().getColor(R.color.colorPrimary));

            }
            likesView.setText(totalLikes + " likes");

        } catch (Exception error) {

        }

        return commentArray;
    }


    /**
     * Same parsing as replaceComments, except that each comment is added straight into the
     * adapter's comments list after the rows already there, and its like count is read from
     * "likes".
     */
    private ArrayList<Comment> appendComments(String data) {
        ArrayList<Comment> commentArray = new ArrayList<Comment>();
        progressBar.setVisibility(View.GONE);

        try {
            final JSONArray jsonArray = new JSONArray(data);

            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    final JSONObject b = jsonArray.getJSONObject(i);
                    String uid = b.getString("uid");
                    String date = b.getString("date");
                    String content = b.getString("content");
                    String attachment = b.getString("attachment");
                    String likes = b.getString("likes");
                     replyCount = b.getString("replies");
                    String author = b.getString("author");
                    totalLikes = Integer.parseInt(b.getString("alllikes"));
                    userLiked = Integer.parseInt(b.getString("tliked"));

                    String userHasLiked = b.getString("bliked");

                    Comment comment = new Comment(uid, date, content, attachment, likes, replyCount, author, userHasLiked);
                    commentAdapter.comments.add(comment);
                } catch (Exception jsonerror) {

                }
            }
            // A single notify after the loop refreshes the list once for the whole page.
            commentAdapter.notifyDataSetChanged();

            if(Integer.parseInt(replyCount) > commentAdapter.getCount()){
                // more comments remain on the server
                reloadButton.setVisibility(View.VISIBLE);
            }else{
                reloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

            }
            commentHeader.setText("#Comments" + " (" + replyCount + ")");
            if(userLiked < 1){
                likesView.setTextColor(getResources().getColor(R.color.notification_bg));

            }else{
                likesView.setTextColor(getResources().getColor(R.color.colorPrimary));

            }
            likesView.setText(totalLikes + " likes");

        } catch (Exception error) {

        }

        return commentArray;
    }

    /**
     * Must run off the main thread because the URLConnection calls block. Every line of the
     * response goes to replaceComments on its own, so the server's JSON array is expected to
     * arrive on one line.
     */
    private void fetchComments(String tid, String offset) {
        // Send data
        String then4;
        try {
            // Defined URL  where to send data
            String then1 = URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            String then2 = then1 + "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(offset, "UTF-8");
            String then3 = then2 + "&" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
             then4 = then3 + "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SERVER_KEY", "UTF-8");

            // The base address comes from the url string resource, so every endpoint in this
            // activity shares it.
            URL url = new URL(getResources().getString(R.string.url) + "/comments.php");
            URLConnection conn = url.openConnection();
            // setDoOutput(true) makes the connection send a body, which turns the request into a
            // POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(then4);
            wr.flush();
            // Get the server response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // A final copy is needed because the anonymous Runnable runs later on the UI
                // thread, after line has moved on.
                final String response = line;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        replaceComments(response.toString());
                    }
                });
            }
            wr.close();
            reader.close();
        } catch (Exception error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                }
            });
        }
    }


    /**
     * Same request as fetchComments, but the result is appended. On failure the reload button is
     * shown again so the user can retry from the same offset.
     */
    private void fetchMoreComments(String tid, String offset) {
        // Send data
        String then4;
        try {
            // Defined URL  where to send data
            String then1 = URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            String then2 = then1 + "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(offset, "UTF-8");
            String then3 = then2 + "&" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
            then4 = then3 + "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SERVER_KEY", "UTF-8");

            URL url = new URL(getResources().getString(R.string.url) + "/comments.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(then4);
            wr.flush();
            // Get the server response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                final String response = line;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendComments(response.toString());
                    }
                });
            }
            wr.close();
            reader.close();
        } catch (Exception error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                    reloadButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * The chooser's result arrives in onActivityResult under pickImageRequest.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a Uri are ignored, and any
        // earlier selection is kept.
        if (requestCode == pickImageRequest && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri picUri = data.getData();
            try {
                // The full-size bitmap is kept for upload, while the preview loads straight from
                // the Uri.
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), picUri);
                imagePreview.setImageURI(picUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }





    @Override
    public void onBackPressed() {


        super.onBackPressed();



        // Cleared after super.onBackPressed, so the flag is false once the activity starts
        // finishing.
        activityVisible = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        TextView postView;

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setTitle("");

        // Everything below dereferences statusData, so the activity depends on a "list" extra
        // being present in its Intent.
        statusData = (UploadJob) getIntent().getSerializableExtra("list");

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.action_bar, null);
        titleView = (TextView) mCustomView.findViewById(R.id.title_view);

        mActionBar.setCustomView(mCustomView);
        ArrayList bookmarkList = new ArrayList<>();
        // Both preference handles point at the same "firm" file; prefs is kept for later reads of
        // userid and fullname.
        SharedPreferences preferences = getSharedPreferences("firm", MODE_PRIVATE);
        userId = preferences.getString("userid", "");
        fullName = preferences.getString("fullname", "");
        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        prefs.edit();
        commentHeader = (TextView) findViewById(R.id.comment);
        timeView = (TextView) findViewById(R.id.time);
        sendView = (ImageView) findViewById(R.id.sendpost);
        captionInput = (EditText) findViewById(R.id.captionpost);
        quoteInput = (EditText) findViewById(R.id.captionquote);
        imagePreview = (ImageView) findViewById(R.id.imagepost);
        likesView = (TextView) findViewById(R.id.likes);
        postView = (TextView) findViewById(R.id.quote);
        newsCard = (CardView) findViewById(R.id.cardView);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        reloadButton = (Button) findViewById(R.id.reload);
        WebView player = (WebView) findViewById(R.id.youtube);



        // JavaScript is enabled so the embedded iframe player can run inside the WebView.
        player.getSettings().setJavaScriptEnabled(true);
        player.setWebChromeClient(new WebChromeClient());
        // An empty youtube field keeps the player hidden. htmlEncode escapes quotes and angle
        // brackets so the value cannot break out of the src attribute.
        if(!statusData.youtube.isEmpty()){
            player.setVisibility(View.VISIBLE);
            String html = "<iframe width=\"100%\" height=\"100%\" src=\"" + TextUtils.htmlEncode(statusData.youtube) + "\" frameborder=\"0\" allowfullscreen></iframe>";
            player.loadData(html, "text/html", "utf-8");
                }

        // Header and like state come from the passed object until the first comment fetch replaces
        // them with server totals.
        commentHeader.setText("#Comments (" + statusData.commentCount + ")");
        // A liked value of "0" means not liked and selects the neutral colour; any other value
        // selects the primary colour.
        if(statusData.liked.equals("0") ){
            likesView.setTextColor(getResources().getColor(R.color.notification_bg));

        }else{
            likesView.setTextColor(getResources().getColor(R.color.colorPrimary));

        }
        String likes =   statusData.likeCount;
        likesView.setText(likes + " likes");


        Calendar callen =   Calendar.getInstance(Locale.ENGLISH);
        // createdAt is in seconds; the 1000L factor converts it to milliseconds in long
        // arithmetic, e.g. 60 becomes 60000.
        callen.setTimeInMillis(statusData.createdAt * 1000L);
        long timeStamp = callen.getTimeInMillis();
        String date = DateFormat.format("M/dd/yyyy", callen).toString();


        // With minute resolution, the label reads like "5 minutes ago" and never counts in
        // seconds.
        CharSequence timeDiff = DateUtils.getRelativeTimeSpanString(timeStamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        timeView.setText(timeDiff);
        // An empty link, or any link shorter than 8 characters, hides the news card.
        if(statusData.url.length() < 8){
            newsCard.setVisibility(View.GONE);

        }


        // The adapter starts empty and is filled only by the comment fetches.
        ArrayList<Comment> commentsList = new ArrayList<>();
        commentAdapter = new CommentsAdapter(StatusActivity.this, commentsList);
        commentList = (ExpandableHeightListView) findViewById(R.id.listview);
        commentList.setAdapter(commentAdapter);


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         inflater.inflate(R.layout.progress, null, false);

        // When no network is connected, the spinner is hidden and no fetch is started.
        boolean status = isOnline();
        if (status) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchComments(statusData.ref, loadedCount);

                }
            });

            thread.start();

        }else{
            progressBar.setVisibility(View.GONE);
        }

        // The receiver is registered here and unregistered in onDestroy. It picks up the
        // broadcasts sent by toggleLike and postComment.
        IntentFilter filter = new IntentFilter();
        filter.addAction("update");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newsType = intent.getStringExtra("type");
                if("status".equals(newsType)){
                    activityVisible = true;

                    // the request must not run on the main thread
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Fetching from "0" makes replaceComments reload the first page and
                            // refresh the totals after a like or a new comment.
                            fetchComments(statusData.ref, "0");

                        }
                    });

                    thread.start();

                }
            }
        };
        this.registerReceiver(updateReceiver, filter);


        // Set only after the receiver is registered, but before the banner setup below, which
        // reads banners.
        statusId = statusData.ref;
        profileUserId = statusData.userId;
        banners =  statusData.files;
        activityVisible = true;


        dotsLayout = findViewById(R.id.layoutDots);
        bannerPager = findViewById(R.id.view_pager_banner);

        // image banner with page dots
        setupBanner();
        // Sets the same adapter instance again; updateDots(0) then draws the bullets with the
        // first image highlighted.
        bannerPager.setAdapter(bannerAdapter);
        updateDots(0);
        refreshUi();




        titleView.setText(statusData.fullname);

        TextView news_summary = findViewById(R.id.news_summary);
        String caption = statusData.caption;
        // Plain newlines become "<br/>" and "<br />" is normalised before Html.fromHtml, so line
        // breaks survive HTML parsing.
        news_summary.setText(Html.fromHtml(caption.replace("\n", "<br/>").replace("<br />", "<br/>")));
        news_summary.setTextIsSelectable(true);
        // after setTextIsSelectable, which sets its own movement method: links open on a tap
        news_summary.setMovementMethod(LinkMovementMethod.getInstance());

        // Opens the poster's profile, passing the owner id and this status's ref under "where".
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


              Intent  intent = new Intent(StatusActivity.this, ProfileActivity.class);
                intent.putExtra("userid", profileUserId);
                intent.putExtra("where", statusId);
                startActivity(intent);
            }
        });


        imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               pickImage();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadComments();
            }
        });

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the views by id again instead of using captionInput and quoteInput; they
                // are the same layout views.
                EditText etxt = (EditText) findViewById(R.id.captionpost);
                String postText = etxt.getText().toString();

                EditText etxtq = (EditText) findViewById(R.id.captionquote);
                String quotedText = etxtq.getText().toString();
                sendView.clearFocus();


                // Merges a quote set by setQuote. Example: quote "Nice" and text "[quoted] agreed"
                // give "Nice agreed". The merged text is checked for length below.
                if(postText.contains("[quoted]")){
                    postText = quotedText + postText.replace("[quoted]", "");
                }
                // Example: quote "Hi" and text "[quoted]ok" merge to "Hiok", which has 4
                // characters and is rejected.
                if(postText.length() < 5) {

                    Toast.makeText(StatusActivity.this, "Post must be least 5 characters", Toast.LENGTH_SHORT).show();
                }else {
                    // Final copy so the background Runnable can capture the merged text.
                    final String fileText = postText;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                      // Compression and Base64 run on the worker thread; with no picked image the
                      // result is "", so the image field is sent empty.
                      String encodedImage = encodeBitmap(selectedBitmap);

                            postComment(fileText,  statusData.ref, encodedImage );


                        }
                    });

                    thread.start();
                }

            }
        });



        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread thread_ = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Like state and count are read from statusData at click time and parsed
                        // to ints for the optimistic update.
                        toggleLike(userId, statusData.ref, likesView, Integer.parseInt(statusData.liked), Integer.parseInt(statusData.likeCount));

                    }
                });

                thread_.start();
            }
        });

    }


    @Override
    protected void onDestroy() {

        activityVisible = false;
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key. Back closes the activity here; other keys are not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityVisible = false;
            finish();



        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            activityVisible = false;
            finish(); // close this activity and return to the previous activity (if there is any)
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        super.onPause();



    }

    @Override
    protected void onResume() {

        // The owner id is also assigned to profileUserId, then reduced to its digits, e.g. "ab12"
        // becomes "12". An id with no digits makes parseInt throw.
        String  returnString = profileUserId = statusData.userId;
        returnString = returnString.replaceAll("[^0-9]", "");
        int id = Integer.parseInt(returnString);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is the numeric id plus 6, e.g. 12 cancels notification
        // 18.
        notificationManager.cancel(id + 6);

        ArrayList<String> emailList = new ArrayList<>();
        // Rebinds the same adapter and redraws the dots on every resume, so the first image is
        // highlighted again.
        banners =  statusData.files;
        activityVisible = true;
        bannerPager.setAdapter(bannerAdapter);
        updateDots(0);
        refreshUi();


        statusId = statusData.ref;
        profileUserId = statusData.userId;

        // Writes the server timestamp under Users/<userid>/online in the Firebase Realtime
        // Database each time the screen resumes.
        FirebaseDatabase.getInstance().getReference().child("Users").child(prefs.getString("userid", "")).child("online").setValue(com.google.firebase.database.ServerValue.TIMESTAMP);
        super.onResume();
    }


    @Override
    protected void onStop() {
        activityVisible = false;
        super.onStop();
    }

    /**
     * Returns "" for a null bitmap. Otherwise it returns the JPEG bytes of the bitmap as Base64
     * text.
     */
    public String encodeBitmap(Bitmap bitmap) {

        String temp = "";
        if (bitmap != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;

            options.inPurgeable = true; // inPurgeable is used to free up memory while required


            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // Compresses the full bitmap as JPEG at quality 40 to keep the upload small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bao);
            byte[] ba = bao.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output; URLEncoder encodes them in the
            // request body.
            temp = Base64.encodeToString(ba, Base64.DEFAULT);

        }
        return temp;
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, which counts as offline.
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Updates the label optimistically before the request: meLike above 0 means already liked, so
     * allLike 7 shows 6; otherwise it shows 8. The server's count then replaces that guess.
     */
    public void toggleLike(final String likerId, final String tid, final TextView likeView, final int meLike, final int allLike) {


        if (meLike > 0) {
            final int newLike = allLike - 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    likeView.setText(newLike + " likes");
                    likeView.setTextColor(getResources().getColor(R.color.notification_bg));


                }
            });

        } else {
            final int newLike = allLike + 1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    likeView.setText(newLike + " likes");
                    likeView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            });

        }

        // Send data
        try {
            // Defined URL  where to send data
            String then1 = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(likerId, "UTF-8");

            String then4 = then1 + "&" + URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");



            // Posts userid and tid to like1.php, which toggles the like for this post.
            URL url = new URL(getResources().getString(R.string.url) + "/like1.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(then4);

            wr.flush();



            // Get the server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = null;

            // Read Server Response
            String jsonSt = "";
            while ((line = reader.readLine()) != null) {
                // keep the last line of the response

                jsonSt = line.toString();


            }
            final String json = jsonSt;
            // A last response line without "liked" is taken as an unlike. Both branches parse the
            // same line as JSON and show its "count" field; a parse failure keeps the optimistic
            // label.
            if (!json.contains("liked")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data_count = new JSONObject(json);
                            String newLike = data_count.getString("count");
                            likeView.setText(newLike + " likes");
                            likeView.setTextColor(getResources().getColor(R.color.notification_bg));

                        } catch (Exception error) {


                        }
                    }
                });

            } else {

                // Only a like, not an unlike, sends the owner a push. The field userId is passed
                // as the sender.
                sendLikeNotification(tid, userId);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data_count = new JSONObject(json);
                            String newLike = data_count.getString("count");

                            likeView.setText(newLike + " likes");
                            likeView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } catch (Exception error) {


                        }

                    }
                });
            }
            // The broadcast reaches this activity's receiver, which refetches comments and totals
            // from offset 0.
            Intent intent = new Intent("update");
            intent.putExtra("type", "status");
            sendBroadcast(intent);
            wr.close();
            reader.close();
        } catch (Exception error) {

        }
    }



    /**
     * Starts a next-page fetch only while the server total is above the loaded count. It runs on
     * the UI thread when the reload button is tapped.
     */
    public void reloadComments() {
        if(Integer.parseInt(replyCount) > commentAdapter.getCount()){
            // more comments remain on the server
            boolean status = isOnline();
            if (status) {
                progressBar.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                // Example: 20 rows loaded gives offset "20", so comments.php is asked for the rows
                // after them.
                loadedCount =  String.valueOf(commentAdapter.getCount());

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMoreComments(statusData.ref, loadedCount);

                    }
                });

                thread.start();

            }else{
                progressBar.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        }else{
            reloadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }



    }

    /**
     * Shows the comment in the list at once, then posts it to postcomment.php. If the upload
     * fails, the local row stays and a toast is shown.
     */
    public void postComment(final String data,  final String tid,  final String attach) {

        // Send data

        String then7 = "";

        // The temporary id is the next row number, e.g. 9 rows give "10". It also serves as the
        // 1-based position to scroll to.
        final String id = String.valueOf(commentAdapter.getCount() +1);


            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    EditText mEdit = (EditText) findViewById(R.id.captionpost);
                    mEdit.setText("");

                    EditText quoteEdit = (EditText) findViewById(R.id.captionquote);
                    quoteEdit.setText("");

                    imagePreview.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));

                    // The local comment uses the current time in seconds, zero likes, the saved
                    // full name and a not-liked flag, and carries the current replyCount.
                    Comment comment = new Comment(id, String.valueOf(System.currentTimeMillis() / 1000L), data, attach, "0", replyCount, prefs.getString("fullname", ""), "0");


                    // Added directly to the adapter's list on the UI thread, so the row shows
                    // before the server responds.
                    commentAdapter.comments.add(comment);
                    commentAdapter.notifyDataSetChanged();
                    commentList.setSelection(Integer.parseInt(id)-1);
                    // Clearing the bitmap after queueing the Runnable means an image picked before
                    // it runs is also discarded.
                    selectedBitmap = null;

                }
            });

        try {
            String then1 = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
            String then2 = then1 + "&" + URLEncoder.encode("content", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
            String then3 = then2 + "&" + URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            // attach is the Base64 image text, or "" when no image was picked.
            String then5 = then3 + "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(attach, "UTF-8");

            then7 = then5 + "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_SERVER_KEY", "UTF-8");


            URL url = new URL(getResources().getString(R.string.url) + "/postcomment.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(then7);

            wr.flush();



            // Get the server response

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = null;

            // Read Server Response
            String json = "";
            while ((line = reader.readLine()) != null) {
                // keep the last line of the response

                json = line.toString();

            }

            // Success is detected only by "true" appearing in the last response line. Any other
            // reply is parsed as JSON; if it is not JSON, the outer catch shows the same toast.
            if (!json.contains("true")) {
                JSONObject data_count = new JSONObject(json.toString());

                // The server's message is read, but the toast always shows the generic text.
                final String error = data_count.getString("message");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(StatusActivity.this, "Could not upload your post. Try again", Toast.LENGTH_LONG).show();
                    }
                });


            } else {
                // Triggers the receiver's refetch, which replaces the temporary row with server
                // data.
                Intent intent = new Intent("update");
                intent.putExtra("type", "status");
                sendBroadcast(intent);

                // A new Volley queue is created for each successful post.
                RequestQueue queue =  Volley.newRequestQueue(this);
                JSONObject mainObj = new JSONObject();

                        try {
                    // Each post owner has their own topic, formed from the prefix plus their user
                    // id.
                    mainObj.put("to", "/topics/Notifications" + statusData.userId);
                    JSONObject notObj = new JSONObject();
                    notObj.put("priority", "high");
                    notObj.put("title", fullName);
                    notObj.put("body", "Commented on your status...");
                    notObj.put("icon", "default");
                    notObj.put("from_user_id", userId);
                    notObj.put("click_action", "telvoto.revival.STATUS_TARGET_NOTIFICATION");
                    notObj.put("newslink", statusData.ref);



                    // Sent as a data payload, so the receiving app builds its own notification
                    // from these fields.
                    mainObj.put("data", notObj);
                            JsonObjectRequest request = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", mainObj, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {


                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            }){

                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String,String> header = new HashMap<>();
                                    header.put("content-type", "application/json");
                                    header.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                                    return header;
                                }

                            };

                    queue.add(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }

            wr.close();
            reader.close();
        } catch (Exception error) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(StatusActivity.this, "Could not upload your post. Try again", Toast.LENGTH_LONG).show();
                }
            });
        }

    }




    /**
     * Sends the like push to the post owner's topic. Title, sender, body and the tid link are
     * taken at call time, and this push uses the timeline click action instead of the status one
     * used for comments.
     */
    public void sendLikeNotification(final String tid, String userId){

        RequestQueue queue =  Volley.newRequestQueue(this);
        JSONObject mainObj = new JSONObject();

        try {
            mainObj.put("to", "/topics/Notifications" + statusData.userId);
            JSONObject notObj = new JSONObject();
            // Reads the full name afresh from the "firm" preferences instead of using the fullName
            // field.
            SharedPreferences preferences = getSharedPreferences("firm", MODE_PRIVATE);
            notObj.put("title", preferences.getString("fullname", ""));
            notObj.put("priority", "high");
            notObj.put("body", "Liked your story...");
            notObj.put("icon", "default");
            notObj.put("from_user_id", userId);
            notObj.put("click_action", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION");
            notObj.put("newslink", tid);


            mainObj.put("data", notObj);
            JsonObjectRequest request = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", mainObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }){

                @Override
                public Map<String, String> getHeaders() {
                    Map<String,String> header = new HashMap<>();
                    header.put("content-type", "application/json");
                    header.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                    return header;
                }

            };

            queue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


 /**
  * Puts the "[quoted]" marker and a prompt into the caption and the quote text into its own field.
  * The send handler later swaps the marker for this quote.
  */
 public void setQuote(String quote){
  captionInput.setText("[quoted]\n\n" + "Write Text");
  quoteInput.setText(quote);

 }

    private void refreshUi() {

    }


    /**
     * Page views are inflated per position and removed when the pager drops them. Each page's
     * image is loaded asynchronously by Glide from the item's url.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        public ArrayList<UploadFile> items;

        public ImagePagerAdapter(ArrayList<UploadFile> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page's key object is its own inflated view, so identity comparison is enough.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Looks up the inflater each time a page is built; the container is not used as the
            // parent at inflation, and the view is added to it below.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.status_image, container, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.news_image);

            Glide.with(StatusActivity.this).load(items.get(position).url).into(imageView);

            container.addView(view);
            // When the second page is built, the dots are redrawn with the first image
            // highlighted.
            if(position == 1){
                updateDots(0);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned as the page's key.
            container.removeView((View) object);

        }

    }
}
