/*
 * Shows a feed of status posts (UploadJob items) in a RecyclerView and performs the network
 * actions behind each row. onBindViewHolder fills a row from statuses and wires click listeners
 * that open other activities or hand work to OptionsClickListener and LikeClickListener. On the
 * follow row it also registers a broadcast receiver and starts fetchFollowers on a worker thread.
 * approveStatus, deleteStatus and toggleLike run on worker threads, POST form data to the server
 * named by R.string.url, then post UI changes back through MainActivity.runOnUiThread and announce
 * them with an "update" broadcast. The static followers list, the receiver field and statuses are
 * the state these paths share.
 */
package telvoto.revival.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import telvoto.revival.ChatActivity;
import telvoto.revival.MainActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.ShowMyStatusActivity;
import telvoto.revival.ShowOtherStatusActivity;
import telvoto.revival.StatusActivity;
import telvoto.revival.db.StatusDao;
import telvoto.revival.db.TimelineStore;
import telvoto.revival.plans.PartialRecord;
import telvoto.revival.plans.UploadJob;

import com.devlomi.circularstatusview.CircularStatusView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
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

public class StatusAdapter2 extends RecyclerView.Adapter<StatusAdapter2.StatusViewHolder> {

    /**
     * Null until the follow row is first bound; unregisterFollowReceiver resets it.
     */
    private BroadcastReceiver followReceiver;
    /**
     * Last line of the newest followers response. It is kept across calls, so a response with no
     * lines leaves the previous value in place, which is then parsed again.
     */
    String lastResponse = "";
    /**
     * Static, so every adapter instance shares it and it outlives any one adapter; parseFollowers
     * replaces it as a whole rather than editing it.
     */
    public static ArrayList<PartialRecord> followers = new ArrayList<>();

    /**
     * Expects a JSON array of objects with app_user_id, first and last name, and profile_status.
     * An element missing a field is skipped on its own, while input that is not an array leaves
     * followers untouched. Example: two elements, one lacking profile_status, give a one-entry
     * list.
     */
    private void parseFollowers(String followresponse) {
        try {
            // Parsed into a new list on this worker thread: the list on screen is never changed here,
            // it is replaced once the parse is done
            ArrayList<PartialRecord> parsed = new ArrayList<>();

            JSONArray jsonArray = new JSONArray(followresponse);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String user_id = jsonObj.getString("app_user_id");
                    String username = jsonObj.getString("app_user_firstname") + " " + jsonObj.getString("app_user_lastname");
                    String status = jsonObj.getString("profile_status");

                    PartialRecord follower = new PartialRecord(user_id, username, status);
                    parsed.add(follower);

                }catch (Exception e){}
            }
            followers = parsed;
            // Only a non-empty result is announced; the myfollow broadcast makes the receiver
            // rebind the follow row. An empty array still replaces the list but sends nothing.
            if (!followers.isEmpty()){
                Intent intent = new Intent("update");
                intent.putExtra("type", "myfollow");
                context.sendBroadcast(intent);
            }

        }catch (Exception e){}

    }

    /**
     * Blocking POST of the stored userid and the key to newfollow.php, so it must run off the UI
     * thread. A reply of "empty" skips parsing, and any I/O failure is dropped without retry.
     */
    private void fetchFollowers() {
        try {
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid",""), "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_SERVER_KEY", "UTF-8");

            URL url = new URL(context.getString(R.string.url)+ "/newfollow.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write( data );
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response, keeping the last line
            while((line = reader.readLine()) != null)
            {
                lastResponse = line.toString();

            }

            if (!lastResponse.equals("empty")) {
                parseFollowers(lastResponse.toString());
            }

            wr.close();
            reader.close();
        } catch (final Exception e) {
        }
    }
    /**
     * Holds the row's views, looked up once per inflated item; likesText is package-visible
     * because LikeTaskRunnable passes it to toggleLike.
     */
    public class StatusViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameText;
        private TextView dateText;
        private TextView capionText;
        private ImageView avatar;
        private CircularStatusView statusCounts;
        private ImageView typeIcon;
        private TextView commentsText;
        private WebView youtubeView;
        private RelativeLayout otherStatusLayout;
        TextView likesText;
        private LinearLayout followContainer;
        private RecyclerView followList;
        private ImageView optionsButton;


        public StatusViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.thumbnail_status);
            statusCounts = itemView.findViewById(R.id.circular_status_counts);
            usernameText = itemView.findViewById(R.id.username_status);
            dateText = itemView.findViewById(R.id.date_status);
            likesText = itemView.findViewById(R.id.like_status);
            typeIcon = itemView.findViewById(R.id.type);
            commentsText = itemView.findViewById(R.id.comments_status);
            otherStatusLayout = itemView.findViewById(R.id.layout_other_status);

            final Button commentPost = itemView.findViewById(R.id.comment_send);
            final RelativeLayout commnetRelative = itemView.findViewById(R.id.comment_relative);
            final EditText commnetEditText = itemView.findViewById(R.id.comment_message);

            capionText = itemView.findViewById(R.id.caption_status);
            youtubeView = itemView.findViewById(R.id.youtube);
            optionsButton = itemView.findViewById(R.id.option);
            followList = itemView.findViewById(R.id.follow);
            followContainer = itemView.findViewById(R.id.followerscontent);

            // JavaScript is enabled for the iframe page that onBindViewHolder loads into this
            // view.
            youtubeView.getSettings().setJavaScriptEnabled(true);
            youtubeView.setWebChromeClient(new WebChromeClient() {
            });
        }
    }
    /**
     * Blocking POST of the status ref and the key to approve.php, called from
     * ApproveTaskRunnable's thread. The reply body is read and discarded. Once it ends, the UI
     * thread sends an update broadcast of type status and shows a toast. Any exception, including
     * a context that is not a MainActivity, ends the call silently with no toast.
     */
    public void approveStatus(String filePath) {

        try {
            String data = URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(filePath, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_SERVER_KEY", "UTF-8");

            URL url = new URL(context.getResources().getString(R.string.url) + "/approve.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write( data );
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response
            while((line = reader.readLine()) != null)
            {
            }
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("update");
                    intent.putExtra("type", "status");
                    context.sendBroadcast(intent);
                    Toast.makeText(context, "Approved", Toast.LENGTH_SHORT).show();
                }
            });
            wr.close();
            reader.close();
        } catch (final Exception e) {
        }

    }

    /**
     * Same request as approveStatus, against delete.php. After the reply is read, the UI thread
     * announces the change and removes the status with this ref from TimelineStore and StatusDao.
     * The local copies are therefore removed only when the server call did not throw.
     */
    public void deleteStatus(String filePath) {

        try {
            String data = URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(filePath, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_SERVER_KEY", "UTF-8");

            URL url = new URL(context.getResources().getString(R.string.url) + "/delete.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write( data );
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response
            while((line = reader.readLine()) != null)
            {
            }
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("update");
                    intent.putExtra("type", "status");
                    context.sendBroadcast(intent);
                    Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
                    TimelineStore.deleteTimelineByRef(context, filePath);
                    StatusDao.deleteByRef(context, filePath);
                }
            });
            wr.close();
            reader.close();
        } catch (final Exception e) {
        }

    }
    /**
     * Runs on LikeTaskRunnable's thread. It first flips the row on the UI thread based on the
     * liked flag it was given, then POSTs userid and tid to like1.php and lets the reply's count
     * and liked state overwrite that guess. Example: liked 1 and likescount 5 show 4 likes at
     * once, with liked stored as 0; a reply line containing liked with count 6 then shows 6 likes
     * and stores liked 1. The cast of context to MainActivity here sits outside the try, so the
     * adapter must be built with that activity.
     */
    public void toggleLike(String user_id, String filePath, TextView likesText, int liked, int likescount, String statusUserId, String currentUserId, final int pos) {
        if (liked > 0) {

            final int finallikescount = likescount - 1;
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    likesText.setText(finallikescount + " likes");
                    // The UploadJob is rebuilt rather than changed, with liked set to 0 and the
                    // stored likeCount minus one; notifyDataSetChanged then rebinds every row from
                    // statuses.
                    statuses.set(pos, new UploadJob(statuses.get(pos).userId, statuses.get(pos).count, statuses.get(pos).ref, statuses.get(pos).url, statuses.get(pos).caption, statuses.get(pos).thumbnail, statuses.get(pos).createdAt, statuses.get(pos).fullname,statuses.get(pos).youtube ,statuses.get(pos).approved, "0",String.valueOf(Integer.parseInt(statuses.get(pos).likeCount) - 1), statuses.get(pos).commentCount, statuses.get(pos).files));
                    notifyDataSetChanged();
                    likesText.setTextColor(context.getResources().getColor(R.color.notification_bg));
                }
            });
        } else {

            // Example: liked 0 and likescount 3 show 4 likes, and the rebuilt entry stores liked
            // 1.
            final int finallikescount = likescount + 1;
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    likesText.setText(finallikescount + " likes");
                    statuses.set(pos, new UploadJob(statuses.get(pos).userId, statuses.get(pos).count, statuses.get(pos).ref, statuses.get(pos).url, statuses.get(pos).caption, statuses.get(pos).thumbnail, statuses.get(pos).createdAt, statuses.get(pos).fullname,statuses.get(pos).youtube ,statuses.get(pos).approved, "1",String.valueOf(Integer.parseInt(statuses.get(pos).likeCount) + 1), statuses.get(pos).commentCount, statuses.get(pos).files));
                    notifyDataSetChanged();
                    likesText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        try {
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(user_id, "UTF-8");
            data += "&" + URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(filePath, "UTF-8");

            URL url = new URL(context.getResources().getString(R.string.url) + "/like1.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write( data );
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            String resp = "";

            // Read Server Response, keeping the last line
            while((line = reader.readLine()) != null)
            {
                resp = line.toString();

            }
            // The last reply line decides the outcome. Without the word liked it is taken as an
            // unlike; with it, the status author is also sent a notification. In both branches the
            // line must parse as a JSON object with a count field, or the optimistic state set
            // above stays.
            if (!resp.contains("liked")) {
                final String responseCopy = resp; // Create a copy of the 'response' variable

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(responseCopy); // Use the copy of 'response'
                            String count = object.getString("count");
                            likesText.setText(count + " likes");
                            statuses.set(pos, new UploadJob(statuses.get(pos).userId, statuses.get(pos).count, statuses.get(pos).ref, statuses.get(pos).url, statuses.get(pos).caption, statuses.get(pos).thumbnail, statuses.get(pos).createdAt, statuses.get(pos).fullname,statuses.get(pos).youtube ,statuses.get(pos).approved, "0",count, statuses.get(pos).commentCount, statuses.get(pos).files));
                            notifyDataSetChanged();
                            likesText.setTextColor(context.getResources().getColor(R.color.notification_bg));
                        }catch (Exception e){
                        }

                    }
                });
            } else {
                // Sent from this worker thread before the UI update is posted.
                sendLikeNotification(filePath, statusUserId, currentUserId);
                final String responseCopy = resp; // Create a copy of the 'response' variable

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(responseCopy); // Use the copy of 'response'
                            String count = object.getString("count");
                            likesText.setText(count + " likes");
                            statuses.set(pos, new UploadJob(statuses.get(pos).userId, statuses.get(pos).count, statuses.get(pos).ref, statuses.get(pos).url, statuses.get(pos).caption, statuses.get(pos).thumbnail, statuses.get(pos).createdAt, statuses.get(pos).fullname,statuses.get(pos).youtube,statuses.get(pos).approved, "1",count, statuses.get(pos).commentCount, statuses.get(pos).files));
                            notifyDataSetChanged();
                            likesText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        }catch (Exception e){}

                    }
                });
            }
            wr.close();
            reader.close();
        } catch (final Exception e) {
        }

    }

    /**
     * Queues a data message through Firebase Cloud Messaging to the topic Notifications plus the
     * author's id. The liker's stored fullname is the title and the status ref is the newslink. A
     * new Volley queue is made per call, and both success and error responses are ignored.
     */
    public void sendLikeNotification(String filePath, String statusUserId, String currentUserId) {
        RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject obj = new JSONObject();
        try {

            obj.put("to", "/topics/Notifications" + statusUserId);
            JSONObject dataobj = new JSONObject();
            dataobj.put("title", context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("fullname",""));
            dataobj.put("priority", "high");
            dataobj.put("body", "Liked your story...");
            dataobj.put("icon", "default");
            dataobj.put("from_user_id", currentUserId);
            dataobj.put("click_action", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION");
            dataobj.put("newslink", filePath);
            obj.put("data", dataobj);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                // Volley asks for these headers when it sends; every request carries the JSON
                // content type and the server-key authorization.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    String authHeader =  "key=YOUR_FCM_SERVER_KEY";
                    headers.put("content-type", "application/json");
                    headers.put("authorization", authHeader);

                    return headers;
                }
            };
            queue.add(jsonObjReq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for preferences, resources, broadcasts and activity starts; the worker paths cast it to
     * MainActivity.
     */
    Context context;
    /**
     * Public and mutable: toggleLike replaces entries in place, and every bind and click reads it
     * by adapter position.
     */
    public ArrayList<UploadJob> statuses;
    public StatusAdapter2(Context context, ArrayList<UploadJob> statuses) {
        this.context = context;
        this.statuses = statuses;
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_status, parent, false);

        return new StatusViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StatusViewHolder holder, final int position) {
        // Every lookup below uses holder.getAdapterPosition() rather than position. The click
        // listeners read it again at tap time, so they follow the item after inserts or removals.
        // The firm preferences file's userid key gives the signed-in user's id, or an empty string
        // if unset.
        String currentUserId = context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid","");
        final String statusUserId = statuses.get(holder.getAdapterPosition()).userId;

        holder.statusCounts.setPortionsCount(statuses.get(holder.getAdapterPosition()).count);
        final long timestamp = statuses.get(holder.getAdapterPosition()).createdAt;
        holder.capionText.setText(statuses.get(holder.getAdapterPosition()).caption);

        // The followers strip belongs to the third item (the last when there are fewer), whichever
        // holder binds it; its fetch and receiver are set up the first time that item is bound
        boolean followItem = holder.getAdapterPosition() == Math.min(2, statuses.size() - 1);
        // Other rows hide the strip, which matters because holders are recycled between positions.
        // Example: with 2 statuses the strip is on index 1; with 10 it is on index 2.
        holder.followContainer.setVisibility(followItem ? View.VISIBLE : View.GONE);
        if (followItem) {
            holder.followList.setHasFixedSize(true);

            holder.followList.setLayoutManager(
                    new GridLayoutManager(context, 1, LinearLayout.HORIZONTAL, false));
            // With no followers yet, no adapter is set; the myfollow broadcast rebinds this row
            // once the fetch fills the list.
            if (!followers.isEmpty()) {
                holder.followList.setAdapter(new FollowAdapter(context, followers));
            }
        }
        // Registering only while followReceiver is null keeps one receiver per adapter, however
        // often the row rebinds.
        if (followItem && followReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("update");

            followReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The same update action also carries the status broadcasts from approveStatus
                    // and deleteStatus, which this receiver ignores.
                    if ("myfollow".equals(intent.getStringExtra("type"))) {
                        if (!followers.isEmpty()) {
                            // The index is recomputed when the broadcast arrives, so it targets
                            // the follow row for the current list size.
                            notifyItemChanged(Math.min(2, statuses.size() - 1));
                        }
                    }else if ("newfollow".equals(intent.getStringExtra("type"))) {
                        // newfollow triggers a fresh fetch on its own thread, since fetchFollowers
                        // blocks on the network.
                        new Thread(new Runnable() {
                            public void run() {
                                fetchFollowers();
                            }
                        }).start();
                    }

                }
            };
            context.registerReceiver(followReceiver, filter);

            // Started once the receiver listens, so a quick answer's broadcast is not missed
            new Thread(new Runnable() {
                public void run() {
                    fetchFollowers();
                }
            }).start();
        }
        // createdAt is in seconds; formatTime scales it to milliseconds.
        String time = formatTime(timestamp);

        holder.dateText.setText(time);
        // approved may arrive as true or as 1, so both are checked; any other value, including
        // false, gets the people icon.
        if (statuses.get(holder.getAdapterPosition()).approved.equals("true") || statuses.get(holder.getAdapterPosition()).approved.equals("1")) {
            // Set the image resource to the person icon
            holder.typeIcon.setImageResource(R.drawable.ic_person_black_24dp);
        } else {
            // Set the image resource to the people icon
            holder.typeIcon.setImageResource(R.drawable.ic_baseline_people_24);
        }

        // An empty youtube field hides the WebView, so a recycled holder does not keep showing
        // another row's video.
        if (!statuses.get(holder.getAdapterPosition()).youtube.isEmpty()) {
            holder.youtubeView.setVisibility(View.VISIBLE);
            // The URL is HTML-escaped so that quotes in it cannot end the src attribute early.
            String iframe = "<iframe width=\"100%\" height=\"100%\" src=\"" + TextUtils.htmlEncode(statuses.get(holder.getAdapterPosition()).youtube) +
                    "\" frameborder=\"0\" allowfullscreen></iframe>";
            holder.youtubeView.loadData(iframe, "text/html", "utf-8");
        } else {
            holder.youtubeView.setVisibility(View.GONE);
        }
        // The caption, the other-status area and the date each open StatusActivity with the row's
        // UploadJob as the list extra.
        holder.capionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(context, StatusActivity.class);
                intent.putExtra("list", statuses.get(holder.getAdapterPosition()));

                // start intent
                context.startActivity(intent);

            }
        });


            holder.otherStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, StatusActivity.class);
                    intent.putExtra("list", statuses.get(holder.getAdapterPosition()));

                    // start intent
                    context.startActivity(intent);
                }
            });

            holder.dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, StatusActivity.class);
                    intent.putExtra("list", statuses.get(holder.getAdapterPosition()));

                    // start intent
                    context.startActivity(intent);
                }
            });

            holder.usernameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Another user's name opens the chat, the own name opens the profile
                    if (!statuses.get(holder.getAdapterPosition()).userId.equals(context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", ""))) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("userid", statuses.get(holder.getAdapterPosition()).userId);
                        context.startActivity(intent);
                    }else {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("userid", statuses.get(holder.getAdapterPosition()).userId);
                        context.startActivity(intent);
                    }
                }
            });

            // Both ids are captured at bind time; OptionsClickListener rereads the row by position
            // only for the approved check and the actions.
            holder.optionsButton.setOnClickListener(new OptionsClickListener(this,currentUserId,statusUserId,holder));





        // A url longer than 8 characters is loaded as it is; anything shorter falls back to the
        // profile image named by the user id.
        if (statuses.get(holder.getAdapterPosition()).url.length() > 8) {
            Glide.with(context)
                    .load(statuses.get(holder.getAdapterPosition()).url)
                    .into( holder.avatar);
        } else {
            Glide.with(context)
                    .load("https://media.example/gospel/avatar/profile" + statuses.get(holder.getAdapterPosition()).userId + ".png")
                    .into( holder.avatar);
        }

        // Posts whose caption reports a new cover or profile picture replace that avatar load with
        // the matching picture for the user. The current-time signature gives each bind a new
        // cache key, and the memory cache is skipped, so a changed picture is fetched again
        // instead of reused.
        if (statuses.get(holder.getAdapterPosition()).thumbnail.length() > 8 && statuses.get(holder.getAdapterPosition()).caption.contains("uploaded a new cover") )  {
            RequestOptions options = new RequestOptions()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            RequestBuilder<Drawable> imageRequest = Glide.with(context)
                    .load("https://media.example/gospel/avatar/cover" + statuses.get(holder.getAdapterPosition()).userId + ".png");
            imageRequest.apply(options);
            imageRequest.into(holder.avatar);
        }else if (statuses.get(holder.getAdapterPosition()).thumbnail.length() > 8 && statuses.get(holder.getAdapterPosition()).caption.contains("uploaded a new profile") )  {
            RequestOptions options = new RequestOptions()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);

            RequestBuilder<Drawable> imageRequest = Glide.with(context)
                    .load("https://media.example/gospel/avatar/profile" + statuses.get(holder.getAdapterPosition()).userId + ".png");
            imageRequest.apply(options);
            imageRequest.into(holder.avatar);
        }

        holder.usernameText.setText(statuses.get(holder.getAdapterPosition()).fullname);
        holder.commentsText.setText(statuses.get(holder.getAdapterPosition()).commentCount + " Comments");
        holder.likesText.setText(statuses.get(holder.getAdapterPosition()).likeCount + " Likes");
        // Any liked value containing 0 is shown in the unliked color; anything else gets
        // colorPrimary.
        if (statuses.get(holder.getAdapterPosition()).liked.contains("0")) {
            holder.likesText.setTextColor(context.getResources().getColor(R.color.notification_bg));
        }
        else {
            holder.likesText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        // The listener carries this adapter and holder, which LikeTaskRunnable reads as
        // statusAdapter and statusHolder.
        holder.likesText.setOnClickListener(new LikeClickListener(this, holder));

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A thumbnail longer than 8 characters on a post that is not a picture-upload
                // notice opens the story viewer with the post's files; anything else opens the
                // author's profile.
                if (statuses.get(holder.getAdapterPosition()).thumbnail.length() > 8 && !statuses.get(holder.getAdapterPosition()).caption.contains("uploaded a new") ) {
                    // The signed-in user's own pictures play in ShowMyStatusActivity, another user's in ShowOtherStatusActivity
                    Intent intent = new Intent(context, statusUserId.equals(currentUserId) ? ShowMyStatusActivity.class : ShowOtherStatusActivity.class);
                    intent.putExtra("list", statuses.get(holder.getAdapterPosition()).getFiles());
                    context.startActivity(intent);
                }else {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("userid", statusUserId);
                    context.startActivity(intent);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    // Called when the list's view is destroyed: the followers receiver the bind registered goes with it
    public void unregisterFollowReceiver() {
        // Clearing the field lets the next bind of the follow row register a new receiver and
        // start another fetch.
        if (followReceiver != null) {
            context.unregisterReceiver(followReceiver);
            followReceiver = null;
        }
    }

    /**
     * Turns a timestamp in seconds into a relative label by comparing it with the device clock.
     * Examples: 90 seconds ago gives 1 min ago, 3 hours gives 3 hrs ago, 30 hours gives yesterday,
     * and 8 days gives the dd/MM/yy date. A future timestamp makes diff negative and so gives just
     * now.
     */
    private String formatTime(long timestamp) {
        Calendar smsTime = Calendar.getInstance(Locale.ENGLISH);
        smsTime.setTimeInMillis(timestamp * 1000L);
        String date = DateFormat.format("dd/MM/yy", smsTime).toString();
        long now = System.currentTimeMillis();

        final long diff = now - (timestamp * 1000L);
        if (diff < MINUTE_MILLIS) {
            // If less than a minute ago
            return "just now";
        } else if (diff < 60 * MINUTE_MILLIS) {
            // If less than an hour ago, show in minutes
            long mins = diff / MINUTE_MILLIS;
            if (mins < 2) {
                return mins + " min ago";
            }
            return mins + " mins ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            // If less than a day ago, show in hours
            long hrs = diff / HOUR_MILLIS;
            if (hrs < 2) {
                return hrs + " hr ago";
            }else{
                return hrs + " hrs ago";
            }
        } else if (diff < 7 * DAY_MILLIS) {
            // If less than a week ago, show in days
            long days = diff / DAY_MILLIS;
            if (days < 2) {
                // days can only be 1 here, because anything under a day was handled above.
                return "yesterday";
            } else {
            return days + " days ago";
            }
        } else {
            // If a week or more ago, show date
            return date;
        }
    }
    /**
     * Spans used by formatTime, all in milliseconds; DAY_MILLIS works out to 86,400,000.
     */
    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
}
