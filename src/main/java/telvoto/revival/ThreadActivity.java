/*
 * Shows one discussion thread: a header built from intent extras (title, message, author, optional
 * image, like count, date), a paged list of comments fetched from the server, a like toggle and a
 * reply box that can carry an attached image and a quote. Network work in fetchComments,
 * fetchMoreComments, toggleLike and postComment runs on plain background threads, and each view
 * change is posted back with runOnUiThread. The fields replyCount, likeCount, liked, offset and
 * selectedImage carry state between those threads and the UI. The first page sets replyCount, and
 * loadMoreComments compares it with the adapter's row count to decide whether another page is
 * fetched or the reload button is hidden.
 */
package telvoto.revival;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;

import telvoto.revival.adapter.CommentsAdapter;
import telvoto.revival.plans.Comment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Static, so it holds the list of whichever instance last ran onCreate; postComment scrolls it
     * after adding a row.
     */
    public static ExpandableHeightListView listView;
    ProgressBar progressBar;
    Button reloadButton;
    CommentsAdapter adapter;
    /**
     * Total reply count as the server sends it in each comment row; it stays empty until a page
     * has been parsed.
     */
    String replyCount = "";
    /**
     * Number of comments already shown, sent to the server as "id"; it is "0" for the first page
     * and is set to the adapter count before each later page.
     */
    String offset = "0";
    TextView commentCountView,timeView,quoteView,likesView;
    /**
     * Like total and like state for the thread header, where 1 or more means liked; taken from the
     * intent, then overwritten by each parsed comment row and by toggleLike.
     */
    int likeCount,liked;
    ImageView sendButton,imageView;
    EditText captionpostEditText,captionQuoteTextView;
    private SharedPreferences prefs;
    /**
     * Bitmap chosen in onActivityResult; it is encoded when a post is sent and cleared once the
     * new row has been added.
     */
    private Bitmap selectedImage;
    /**
     * Request code shared by pickImage and onActivityResult so that only the picker's result is
     * handled there.
     */
    private int pickImageRequest = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // AppCompat throws when the theme already supplies an action bar; the error is swallowed
        // so the toolbar still works as a plain view.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ignored) {

        }
        Bundle bundle = new Bundle();
        ActionBar ab = getSupportActionBar();
        if(ab!= null){
            ab.setDisplayHomeAsUpEnabled(true);
        }
        EditText et_contact_no = findViewById(R.id.editText13);

        // Holds the "email" and "fullname" values that the requests and new comment rows read.
        prefs = getSharedPreferences("firm", Context.MODE_PRIVATE);
        prefs.edit();

        ImageView newsImageView = (ImageView)findViewById(R.id.news_image);

        TextView textView = (TextView)findViewById(R.id.news_summary);

        titleView = (TextView)findViewById(R.id.toolbar_title);

        TextView usernameView = (TextView)findViewById(R.id.textView39);

        commentCountView = (TextView)findViewById(R.id.comment);

        timeView = (TextView)findViewById(R.id.time);

        sendButton = (ImageView)findViewById(R.id.sendpost);

        captionpostEditText = (EditText) findViewById(R.id.captionpost);

        captionQuoteTextView = (EditText)findViewById(R.id.captionquote);

        imageView = (ImageView)findViewById(R.id.imagepost);

        likesView = (TextView)findViewById(R.id.likes);

        quoteView = (TextView)findViewById(R.id.quote);


      imageView.setOnClickListener(v -> pickImage());

        this.setTitle(Html.fromHtml(getIntent().getStringExtra("newsName")));
        toolbar.setTitle(Html.fromHtml(getIntent().getStringExtra("newsName")));

        // Html.fromHtml folds raw newlines into spaces, so they are turned into <br/> tags first,
        // and the "<br />" spelling is normalised too; for example "a\nb" is shown on two lines.
        textView.setText(Html.fromHtml((getIntent().getStringExtra("newsMsg").replace("\n","<br/>").replace("<br />","<br/>"))));

        titleView.setText(Html.fromHtml(getIntent().getStringExtra("newsName")));

        usernameView.setText(getIntent().getStringExtra("username"));



        // The span covers the whole summary, from 0 to its length, and INCLUSIVE_INCLUSIVE keeps
        // it over the text's edges.
        Typeface font = Typeface.createFromAsset(getAssets(), "font/AvenirLTStd_Medium.otf");
        SpannableString s = new SpannableString(textView.getText());
        s.setSpan(new CustomTypefaceSpan("", font), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(s);
        textView.setTextIsSelectable(true);
        // after setTextIsSelectable, which sets its own movement method: links open on a tap
        textView.setMovementMethod(LinkMovementMethod.getInstance());





        progressBar = (ProgressBar)findViewById(R.id.progress);
        reloadButton = (Button)findViewById(R.id.reload);
        // The underline flag is ORed into the existing flags so the flags already set stay in
        // place.
        titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A "newsimg" value longer than five characters is loaded as an image; shorter values such
        // as an empty string hide the image view.
        if(getIntent().getStringExtra("newsimg").length()>5){
            try {
                Glide.with(this).load(getIntent().getStringExtra("newsimg")).into(newsImageView);
                newsImageView.setVisibility(View.VISIBLE);
            } catch (Exception ignored){
            }
        }else{
            newsImageView.setVisibility(View.GONE);
        }

        // The "likes" and "liked" extras are decimal strings, and Integer.parseInt throws
        // NumberFormatException on anything else.
        likeCount = Integer.parseInt(getIntent().getStringExtra("likes"));
        liked = Integer.parseInt(getIntent().getStringExtra("liked"));


        likesView.setText(likeCount+" Likes");
        // "date" is in seconds since the epoch; formatDate converts it to milliseconds.
        timeView.setText(formatDate(Long.parseLong(getIntent().getStringExtra("date"))));


        // A liked value below 1 shows the notification_bg colour and 1 or more shows colorPrimary;
        // applyComments, appendComments and toggleLike use the same rule.
        if(liked <1){
            likesView.setTextColor(getResources().getColor(R.color.notification_bg));
        }else{
            likesView.setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        // toggleLike opens a connection, so it runs off the UI thread; liked and likeCount are
        // read when the tap happens.
        likesView.setOnClickListener(v -> new Thread(new Runnable() {
            public void run() {
                toggleLike(prefs.getString("email",""),getIntent().getStringExtra("newsId"), likesView,liked,likeCount);


            }
        }).start());

        reloadButton.setOnClickListener(v -> loadMoreComments());

        sendButton.setOnClickListener(v -> {
            String contents = ((EditText)findViewById(R.id.captionpost)).getText().toString();
            String quoted = ((EditText)findViewById(R.id.captionquote)).getText().toString();
            // When the "[quoted]" marker is still in the post, it is removed and the quote block
            // is put in front; a quote "[quote]ann=|>hi[/quote]" and a post "[quoted]\n\nok"
            // become "[quote]ann=|>hi[/quote]\n\nok".
            if(contents.contains("[quoted]"))
                contents = quoted + contents.replace("[quoted]","");

                 // The length test runs after the quote is merged in, so a quote with little typed
                 // text still passes the five-character minimum.
                 if(contents.length() < 5) {
                Toast.makeText(ThreadActivity.this, "Post must be least 5 characters", Toast.LENGTH_SHORT).show();
            }else{
                // Copied into a local that is never reassigned so the anonymous Runnable can
                // capture it.
                String content = contents;
                new Thread(new Runnable() {
                    public void run() {
                        // The image is encoded here on the worker thread; encodeImage returns an
                        // empty string when no picture was chosen.
                        postComment(content,getIntent().getStringExtra("newsId"),encodeImage(selectedImage));
                    }
                }).start();
            }

        });



        // The adapter starts empty, and the first page fills it through updateComments in
        // applyComments.
        adapter = new CommentsAdapter(this,new ArrayList<Comment>());
        listView = (ExpandableHeightListView)findViewById(R.id.listview);
        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View footerView = inflater.inflate(R.layout.progress, null, false);

        // The first page is fetched only with a connected network; otherwise the spinner is hidden
        // and the list stays empty.
        if(isNetworkAvailable()){
            new Thread(new Runnable() {
                public void run() {
                    fetchComments(getIntent().getStringExtra("newsId"),offset);
                }
            }).start();
        }else{
            progressBar.setVisibility(View.GONE);
        }

        // Builds the quote as "[quote]" + author + "=|>" + message + "[/quote]" from the thread's
        // own extras.
        quoteView.setOnClickListener(v -> setQuote("[quote]"+getIntent().getStringExtra("username")+"=|>"+getIntent().getStringExtra("newsMsg")+"[/quote]"));
    }
    /**
     * Opens a chooser for any image type; the picked URI comes back through onActivityResult with
     * pickImageRequest.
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
        // Other request codes, a cancelled pick and a result without a URI are all ignored.
        if (requestCode == pickImageRequest && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            Uri filePath = data.getData();
            try {
                // The full bitmap is kept for encoding while the preview is set from the URI; if
                // loading fails the trace is printed and selectedImage keeps its previous value.
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                imageView.setImageURI(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Forces the given Typeface for both drawing and measuring, so line breaking matches what is
     * drawn; the family name passed to the superclass plays no part here because both update
     * methods are overridden.
     */
    @SuppressLint("ParcelCreator")
    public class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface typeface;

        public CustomTypefaceSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint drawState) {
            applyCustomTypeFace(drawState, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, typeface);
        }

        // Fakes bold or italic when the new typeface lacks a style the old one had.
        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            // Style bits the old paint had but the new typeface lacks; an old BOLD_ITALIC (3) with
            // a NORMAL typeface (0) gives 3, so text is fake-bolded and skewed by -0.25, while
            // bold over bold gives 0.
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


    /**
     * Fetches the next page only while the server reports more replies than are shown; with
     * replyCount "25" and 10 rows, offset becomes "10", and with 25 rows both the spinner and the
     * reload button are hidden.
     */
    public void loadMoreComments(){
        if(Integer.parseInt(replyCount) > adapter.getCount()){
            if(isNetworkAvailable()){
                progressBar.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                // Set on the UI thread before the worker starts, so the thread reads the row count
                // taken at the moment of the tap.
                offset = String.valueOf(adapter.getCount());
                new Thread(new Runnable() {
                    public void run() {
                        fetchMoreComments(getIntent().getStringExtra("newsId"), offset);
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

    /**
     * Sends tid, offset, email and session as a form-encoded POST to comments.php and passes each
     * response line to applyComments on the UI thread, so every line must be a complete JSON
     * array. Any failure only hides the spinner.
     */
    private void fetchComments(String tid,String offset) {
        try{
            // URLEncoder makes each name and value safe for a form body; for example "a b&c"
            // becomes "a+b%26c".
            String data = URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(offset, "UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("email",""), "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8");

            String text;
            // The base address comes from the url string resource, so every endpoint here moves
            // with that one value.
            URL url = new URL(getResources().getString(R.string.url) + "/comments.php");
            URLConnection conn = url.openConnection();
            // setDoOutput makes the connection send the body, which turns the HTTP request into a
            // POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while((text = reader.readLine()) != null){
                final CharSequence part = text;
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyComments(part.toString());

                    }
                });
            }
            wr.close();
            reader.close();
        }catch(Exception ex){
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Same request as fetchComments, but the lines go to appendComments so the rows are added
     * below the existing ones. A failure also shows the reload button so the user can try again.
     */
    private void fetchMoreComments(String tid,String offset) {
        try{
            String data = URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(offset, "UTF-8");
            data += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("email",""), "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8");

            String text;
            URL url = new URL(getResources().getString(R.string.url) + "/comments.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while((text = reader.readLine()) != null){
                final CharSequence part = text;
                runOnUiThread(new Runnable() {
                    public void run() {
                        appendComments(part.toString());

                    }
                });
            }
            wr.close();
            reader.close();
        }catch(Exception ex){
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }



    /**
     * Parses one JSON array of comment objects; an element that lacks any of the read keys, or has
     * non-numeric like fields, is skipped by the inner catch. replyCount, likeCount and liked are
     * overwritten by every element, so the last one parsed sets the header.
     */
    private ArrayList<Comment> applyComments(String result){
        ArrayList<Comment> comments = new ArrayList<>();
        progressBar.setVisibility(View.GONE);

        try {
            JSONArray json = new JSONArray(result);
            for(int i=0; i<json.length(); i++){
                try{
                    JSONObject e = json.getJSONObject(i);
                    String resultId = e.getString("id");
                    String date = e.getString("date");
                    String content = e.getString("content");
                    String attachment = e.getString("attachment");
                    String likes = e.getString("likes");
                    replyCount = e.getString("replies");
                    String authorname = e.getString("author");
                    likeCount = Integer.parseInt(e.getString("alllikes"));
                    liked = Integer.parseInt(e.getString("tliked"));
                    String userHasLiked = e.getString("bliked");
                    comments.add(new Comment(resultId,date,content,attachment,likes,replyCount,authorname,userHasLiked));

                }catch(Exception ignored){

                }
            }

            // The adapter is replaced only when at least one row parsed, so an empty page leaves
            // the current rows in place.
            if(!comments.isEmpty()){
                adapter.updateComments(comments);
            }
            // If no element ever set replyCount, parseInt throws here and the outer catch skips
            // the rest of the header updates.
            if((Integer.parseInt(replyCount) > adapter.getCount())){
                reloadButton.setVisibility(View.VISIBLE);

            }else{
                reloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            commentCountView.setText("#Comments ("+replyCount+")");

            if(liked <1){
                likesView.setTextColor(getResources().getColor(R.color.notification_bg));
            }else{
                likesView.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            likesView.setText(likeCount+" likes");


        } catch(Exception ex){

        }
        return comments;
    }

    /**
     * Reads the same fields as applyComments, but adds each row straight to adapter.comments and
     * refreshes the list once after the loop instead of replacing it.
     */
    private ArrayList<Comment> appendComments(String result){
        ArrayList<Comment> comments = new ArrayList<>();
        progressBar.setVisibility(View.GONE);

        try {
            JSONArray json = new JSONArray(result);
            for(int i=0; i<json.length(); i++){
                try{
                    JSONObject e = json.getJSONObject(i);
                    String resultId = e.getString("id");
                    String date = e.getString("date");
                    String content = e.getString("content");
                    String attachment = e.getString("attachment");
                    String likes = e.getString("likes");
                    replyCount = e.getString("replies");
                    String authorname = e.getString("author");
                    likeCount = Integer.parseInt(e.getString("alllikes"));
                    liked = Integer.parseInt(e.getString("tliked"));
                    String userHasLiked = e.getString("bliked");

                    Comment comment = new Comment(resultId,date,content,attachment,likes,replyCount,authorname,userHasLiked);
                    adapter.comments.add(comment);

                }catch(Exception ignored){

                }
            }

                adapter.notifyDataSetChanged();

            if((Integer.parseInt(replyCount) > adapter.getCount())){
                reloadButton.setVisibility(View.VISIBLE);

            }else{
                reloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            commentCountView.setText("#Comments ("+replyCount+")");

            if(liked <1){
                likesView.setTextColor(getResources().getColor(R.color.notification_bg));
            }else{
                likesView.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            likesView.setText(likeCount+" likes");


        } catch(Exception ex){

        }
        return comments;
    }

    /**
     * Runs on a worker thread. It updates the count and colour first from the values passed in,
     * then sends email and tid to like1.php and discards the reply. For example wasLiked 1 with 7
     * likes shows "6 likes" in notification_bg. A failed request is ignored and the new state
     * stays on screen.
     */
    public void toggleLike(String email, String tid, final TextView textView,int wasLiked,int oldLikeCount) {
        if(wasLiked > 0){
            likeCount = oldLikeCount - 1;
            runOnUiThread(new Runnable() {
                public void run() {
                    textView.setText(likeCount+" likes");
                    textView.setTextColor(getResources().getColor(R.color.notification_bg));
                    liked = 0;



                }
            });
        }else{
            likeCount = oldLikeCount + 1;
            runOnUiThread(new Runnable() {
                public void run() {
                    textView.setText(likeCount+" likes");
                    textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    liked = 1;
                }
            });
        }
        try{
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(email, "UTF-8");
            data += "&" + URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            String text;
            URL url = new URL(getResources().getString(R.string.url) + "/like1.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while((text = reader.readLine()) != null){
                text.toString();
            }
            wr.close();
            reader.close();
        }catch(Exception ignored){
        }
    }

    /**
     * Adds the new comment to the list at once, then uploads it. pcount is the row count plus one,
     * used as the row's id and scroll position: with 4 rows the id is "5" and the selection index
     * is 4.
     */
    public void postComment(String content,String tid,String encodeImage) {
        String text = "";
        final int pcount= (adapter.getCount() + 1);
        runOnUiThread(new Runnable() {
            public void run() {
                ((EditText)findViewById(R.id.captionpost)).setText("");
                ((EditText)findViewById(R.id.captionquote)).setText("");
                imageView.setImageDrawable( getResources().getDrawable( android.R.drawable.ic_menu_camera));
                // The date is in seconds like the server rows, the attachment field holds the
                // base64 image, the like count starts at "0" and the author comes from the stored
                // fullname.
                Comment comment = new Comment(String.valueOf(pcount),String.valueOf(System.currentTimeMillis()/1000),content,encodeImage,"0",replyCount,prefs.getString("fullname",""),"0");
                adapter.comments.add(comment);
                adapter.notifyDataSetChanged();
                listView.setSelection(pcount-1);
                // Clearing is safe at this point because the click handler already encoded the
                // image before this method ran.
                selectedImage = null;


            }
        });
        try{
            String data = URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(prefs.getString("email",""), "UTF-8");
            data += "&" + URLEncoder.encode("content", "UTF-8") + "=" + URLEncoder.encode(content, "UTF-8");
            data += "&" + URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(tid, "UTF-8");
            data += "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(encodeImage, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("API_KEY_PLACEHOLDER", "UTF-8");


            String text2;
            URL url = new URL(getResources().getString(R.string.url) + "/postcomment.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Only the last response line is kept in text.
            while((text2 = reader.readLine()) != null){
                text = text2.toString();

            }
            // A reply without "true" is treated as a failure; it is parsed as a JSON object with
            // "message", and a parse error falls into the catch, which shows the same toast. The
            // row already added stays in the list in both cases.
            if(!text.contains("true")){
                JSONObject json = new JSONObject(text.toString());
                String status = json.getString("message");
                runOnUiThread(() -> Toast.makeText(this, "Could not upload your post. Try again", Toast.LENGTH_LONG).show());
            }

            wr.close();
            reader.close();
        }catch(Exception ex){
            runOnUiThread(() -> Toast.makeText(this, "Could not upload your post. Try again", Toast.LENGTH_LONG).show());
        }
    }
    /**
     * Seconds are multiplied by 1000 for Calendar; the pattern gives a two-digit day, the full
     * month name, a four-digit year and 12-hour time with an AM/PM marker.
     */
    private String formatDate(long seconds) {
        Calendar time = Calendar.getInstance(Locale.ENGLISH);
        time.setTimeInMillis(seconds * 1000);
        String date = android.text.format.DateFormat.format("dd MMMM yyyy hh:mm a", time).toString();
        return date;
    }
    /**
     * Compresses the bitmap as JPEG at quality 40 in memory and returns it as Base64 in DEFAULT
     * mode, which inserts line breaks; a null bitmap gives an empty string.
     */
    public String encodeImage(Bitmap bm) {
        if(bm != null){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPurgeable = true;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] b = baos.toByteArray();
            String encImage = Base64.encodeToString(b, Base64.DEFAULT);

            return encImage;
        }else{
            return "";
        }
    }
    /**
     * Puts the "[quoted]" marker and placeholder text in the post field and the quote block in the
     * second field; the send handler swaps the marker for that block.
     */
    public void setQuote(String quote){
        captionpostEditText.setText("[quoted]"+"\n\nWrite Text");
        captionQuoteTextView.setText(quote);
    }
    /**
     * Returns true only when an active network exists and reports that it is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // if connected with internet
            return true;
        }
        return false;
    }
    /**
     * The back key finishes the activity directly; every key, back included, gets false as the
     * return value.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
        }
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    /**
     * The up arrow enabled in onCreate finishes this activity; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())

        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }





}
