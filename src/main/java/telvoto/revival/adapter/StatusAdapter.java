/*
 * Binds a list of UploadJob timeline entries to RecyclerView rows hosted by a ProfileActivity, and
 * wires each row's taps to navigation, a popup menu, liking and deleting. onBindViewHolder looks
 * up the entry at the holder's adapter position. It fills in the text, the avatar or cover image
 * and an optional embedded video, then attaches the listeners. The deleteStatus and toggleLike
 * network calls run on plain threads started by those listeners, and they post UI work back
 * through the activity's runOnUiThread. The statuses list is shared state: toggleLike replaces the
 * entry at a position with a new UploadJob and calls notifyDataSetChanged, so later binds show the
 * new like state.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.ChatActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.ShowOtherStatusActivity;
import telvoto.revival.StatusActivity;
import telvoto.revival.db.StatusDao;
import telvoto.revival.db.TimelineStore;
import telvoto.revival.plans.UploadJob;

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
import com.devlomi.circularstatusview.CircularStatusView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {

    /**
     * Always the ProfileActivity passed to the constructor; listeners cast it back to call finish,
     * runOnUiThread and read its where field.
     */
    Context context;
    /**
     * The constructor stores the caller's list itself rather than a copy, so replacements made by
     * toggleLike are visible to the caller and the reverse.
     */
    public List<UploadJob> statuses;

    public StatusAdapter(ProfileActivity context, List<UploadJob> statusList) {
        this.context = context;
        this.statuses = statusList;
    }

    @NonNull
    @Override
    public StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself; the
        // parent is passed only so the layout params are resolved.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status, parent, false);
        StatusViewHolder statusViewHolder = new StatusViewHolder(itemView);
        return statusViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {
        // Viewer id from the "firm" preferences, or an empty string when it has never been stored.
        String userid = context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "");
        // Holds the entry owner's user id; it is compared with the viewer id for menu rights and
        // used to build the cover and profile image paths.
        String name = statuses.get(holder.getAdapterPosition()).userId;
        holder.circularStatus.setPortionsCount(statuses.get(holder.getAdapterPosition()).count);
        // createdAt is in seconds since the epoch; formatTime scales it to milliseconds.
        long createdAt = statuses.get(holder.getAdapterPosition()).createdAt;
        holder.caption.setText(statuses.get(holder.getAdapterPosition()).caption);

        String toDate = formatTime(createdAt);
        holder.date.setText(toDate);
        // The else branch must hide the WebView because rows are recycled: without it, a reused
        // holder would keep showing the previous entry's video.
        if (!statuses.get(holder.getAdapterPosition()).youtube.isEmpty()) {
            holder.webView.setVisibility(View.VISIBLE);
            // htmlEncode escapes quotes and angle brackets, so the stored value cannot end the src
            // attribute early. The iframe fills the WebView at 100% in both dimensions.
            String html = "<iframe width=\"100%\" height=\"100%\" src=\"" + TextUtils.htmlEncode(statuses.get(holder.getAdapterPosition()).youtube) + "\" frameborder=\"0\" allowfullscreen></iframe>";
            holder.webView.loadData(html, "text/html", "utf-8");
        } else {
            holder.webView.setVisibility(View.GONE);
        }

        // The caption, the surrounding layout and the date share one action: close this profile
        // and open StatusActivity with the whole UploadJob as the "list" extra. Each listener
        // reads getAdapterPosition at click time rather than capturing position, so a moved or
        // recycled holder acts on its current entry.
        holder.caption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfileActivity) context).finish();
                Intent intent = new Intent(context, StatusActivity.class);
                intent.putExtra("list", statuses.get(holder.getAdapterPosition()));
                context.startActivity(intent);
            }
        });
        holder.otherStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfileActivity) context).finish();
                Intent intent = new Intent(context, StatusActivity.class);
                intent.putExtra("list", statuses.get(holder.getAdapterPosition()));
                context.startActivity(intent);
            }
        });
        holder.date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProfileActivity) context).finish();
                Intent intent = new Intent(context, StatusActivity.class);
                intent.putExtra("list", statuses.get(holder.getAdapterPosition()));
                context.startActivity(intent);
            }
        });
        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other users open a chat, the own entry opens the profile
                if (!statuses.get(holder.getAdapterPosition()).userId.equals(context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", ""))) {
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("userid", statuses.get(holder.getAdapterPosition()).userId);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("userid", statuses.get(holder.getAdapterPosition()).userId);
                    context.startActivity(intent);
                }
            }
        });

        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every tap. Item 1 appears only while the activity's where
                // field is null. Item 2 appears when the viewer owns the entry or the viewer id is
                // "1".
                PopupMenu popupMenu = new PopupMenu(context, v);
                if (((ProfileActivity) context).where == null) {
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, "View Timeline");
                }
                if (userid.equals(name) || userid.equals("1")) {
                    popupMenu.getMenu().add(Menu.NONE, 2, 2, "Delete Timeline");
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                ((ProfileActivity) context).finish();
                                Intent intent = new Intent(context, StatusActivity.class);
                                intent.putExtra("list", statuses.get(holder.getAdapterPosition()));
                                context.startActivity(intent);
                                return true;
                            case 2:
                                if (userid.equals(name)) {
                                    // deleteStatus does blocking network I/O, which Android
                                    // rejects on the main thread, so it runs on a new thread; the
                                    // entry's ref is read when that thread runs.
                                    Thread thread = new Thread(new Runnable() {
                                        public void run() {
                                            deleteStatus(statuses.get(holder.getAdapterPosition()).ref);
                                        }
                                    });
                                    thread.start();
                                }
                                return true;
                            default:
                                return false;
                        }

                    }
                });
                popupMenu.show();

            }
        });

        // A url longer than 8 characters is treated as a real image address. Anything shorter,
        // such as an empty string of length 0, falls back to the owner's avatar image built from
        // userId.
        if (statuses.get(holder.getAdapterPosition()).url.length() > 8) {
            Glide.with(context).load(statuses.get(holder.getAdapterPosition()).url).into(holder.thumbnail);
        } else {
            Glide.with(context).load("https://app.example/gospel/avatar/profile" + statuses.get(holder.getAdapterPosition()).userId + ".png").into(holder.thumbnail);
        }

        // For cover and profile upload entries with a thumbnail longer than 8 characters, this
        // load replaces the one above on the same ImageView. Glide cancels the earlier request for
        // a target when a new one starts. The current-time signature gives every bind a new cache
        // key and skipMemoryCache is set, so the freshly uploaded image is fetched rather than a
        // stale cached copy.
        if (statuses.get(holder.getAdapterPosition()).thumbnail.length() > 8 && statuses.get(holder.getAdapterPosition()).caption.contains("uploaded a new cover")) {
            RequestOptions requestOptions = new RequestOptions()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);
            RequestBuilder<Drawable> request = Glide.with(context)
                    .load("https://app.example/gospel/avatar/cover" + name + ".png");

            request.apply(requestOptions);
            request.into(holder.thumbnail);
        } else if (statuses.get(holder.getAdapterPosition()).thumbnail.length() > 8 && statuses.get(holder.getAdapterPosition()).caption.contains("uploaded a new profile")) {
            RequestOptions requestOptions = new RequestOptions()
                    .signature(new ObjectKey(System.currentTimeMillis()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true);
            RequestBuilder<Drawable> request = Glide.with(context)
                    .load("https://app.example/gospel/avatar/profile" + name + ".png");

            request.apply(requestOptions);
            request.into(holder.thumbnail);
        }
        // Counts are stored as strings and shown as they are; toggleLike later rewrites this text
        // in its own "N likes" form.
        holder.username.setText(statuses.get(holder.getAdapterPosition()).fullname);
        holder.comments.setText(statuses.get(holder.getAdapterPosition()).commentCount + " Comments");
        holder.likes.setText(statuses.get(holder.getAdapterPosition()).likeCount + " Likes");

        // liked holds "0" or "1" as written by toggleLike; any value containing "0" gets the
        // not-liked colour.
        if (statuses.get(holder.getAdapterPosition()).liked.contains("0")) {
            holder.likes.setTextColor(context.getResources().getColor(R.color.notification_bg));
        } else {
            holder.likes.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        holder.likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsing and the network round trip both run off the main thread. The arguments,
                // in order, are the viewer id, the entry ref, the likes view, the current liked
                // flag and count, the owner id (used as the notification topic suffix), the viewer
                // id again (sent as from_user_id) and the position at click time.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        String sid = context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "");
                        String tid = statuses.get(holder.getAdapterPosition()).ref;
                        int isliked = Integer.parseInt(statuses.get(holder.getAdapterPosition()).liked);
                        int likecount = Integer.parseInt(statuses.get(holder.getAdapterPosition()).likeCount);
                        toggleLike(sid, tid, holder.likes, isliked, likecount, statuses.get(holder.getAdapterPosition()).userId, context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", ""), holder.getAdapterPosition());
                    }
                });
                thread.start();
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Media entries, meaning a thumbnail longer than 8 characters and a caption
                // without "uploaded a new", open ShowOtherStatusActivity with the entry's files.
                // Every other entry, including avatar and cover updates, opens the owner's
                // profile.
                if (statuses.get(holder.getAdapterPosition()).thumbnail.length() > 8 && !statuses.get(holder.getAdapterPosition()).caption.contains("uploaded a new")) {
                    Intent intent = new Intent(context, ShowOtherStatusActivity.class);
                    intent.putExtra("list", statuses.get(holder.getAdapterPosition()).getFiles());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("userid", name);
                    context.startActivity(intent);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    /**
     * Looks the row's views up once per inflated layout, so binding does not repeat findViewById
     * for every entry.
     */
    public class StatusViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView thumbnail;
        private CircularStatusView circularStatus;
        private TextView username;
        private TextView date;
        /**
         * Package-private, unlike the other fields, and passed to toggleLike so its background
         * thread can hand the view to UI-thread runnables.
         */
        TextView likes;
        private TextView comments;
        private RelativeLayout otherStatusLayout;
        private TextView caption;
        private WebView webView;

        private ImageView optionButton;

        public StatusViewHolder(@NonNull View itemView) {
            super(itemView);

            thumbnail = (CircleImageView) itemView.findViewById(R.id.thumbnail_status);
            circularStatus = (CircularStatusView) itemView.findViewById(R.id.circular_status_counts);
            username = (TextView) itemView.findViewById(R.id.username_status);
            date = (TextView) itemView.findViewById(R.id.date_status);
            likes = (TextView) itemView.findViewById(R.id.like_status);
            comments = (TextView) itemView.findViewById(R.id.comments_status);
            otherStatusLayout = (RelativeLayout) itemView.findViewById(R.id.layout_other_status);
            Button sendButton = (Button) itemView.findViewById(R.id.comment_send);
            RelativeLayout commentLayout = (RelativeLayout) itemView.findViewById(R.id.comment_relative);
            EditText messageBox = (EditText) itemView.findViewById(R.id.comment_message);
            caption = (TextView) itemView.findViewById(R.id.caption_status);
            webView = (WebView) itemView.findViewById(R.id.youtube);
            optionButton = (ImageView) itemView.findViewById(R.id.option);

            // The embedded iframe player needs JavaScript. A WebChromeClient handles page requests
            // such as fullscreen, which a WebView with no chrome client ignores.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
        }
    }

    /**
     * Takes a timestamp in seconds. Under a minute it returns "just now", under an hour whole
     * minutes, and under a day whole hours; otherwise it keeps the dd/MM/yy date. For example,
     * 5,400 s ago gives diffMills 5,400,000, which fails the one-hour test but passes the one-day
     * test; diffHrs is 1, so the result is "1 hr ago". A timestamp in the future gives a negative
     * difference and also returns "just now".
     */
    private String formatTime(long t) {
        String toDate;
        // The locale affects only formatting; the date is still computed in the device's default
        // time zone.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(t * 1000L);
        String date = DateFormat.format("dd/MM/yy", calendar).toString();
        toDate = date;
        long currentTimeMillis = System.currentTimeMillis();
        long diffMills = currentTimeMillis - (t * 1000L);
        // Integer division truncates, so 119 s gives diffMins 1 and reads "1 min ago".
        long diffMins = diffMills / 60000;
        long diffHrs = diffMills / 3600000;

        if (diffMills < 60000) {
            toDate = "just now";
        } else if (diffMills < 3600000) {
            if (diffMins < 2) {
                toDate = diffMins + " min ago";
            } else {
                toDate = diffMins + " mins ago";
            }
        } else if (diffMills < 86400000) {
            if (diffHrs < 2) {
                toDate = diffHrs + " hr ago";
            } else {
                toDate = diffHrs + " hrs ago";
            }
        }
        return toDate;
    }

    /**
     * Posts the ref and key as a form-encoded body to the configured base url plus /delete.php,
     * then waits for and discards the whole response. It blocks, so callers must run it off the
     * main thread. If any step throws, the catch skips everything after it, so local rows are
     * removed only after the server response has been read.
     */
    public void deleteStatus(final String id) {
        try {
            // Both names and values are URL-encoded as UTF-8, so a ref containing & or = cannot
            // break the form body.
            String data = URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            BufferedReader reader = null;

            // Send data
            URL url = new URL(context.getResources().getString(R.string.url) + "/delete.php");
            URLConnection conn = url.openConnection();
            // Enabling output turns the HTTP connection into a POST carrying the body written
            // below.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            // Write data
            wr.write(data);
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Read Server Response
            while (reader.readLine() != null) {
            }

            ((ProfileActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // The "update" broadcast with type "status" tells receivers elsewhere in the
                    // app to refresh. The local TimelineStore and StatusDao rows with this ref are
                    // then removed on the UI thread.
                    Intent intent = new Intent("update");
                    intent.putExtra("type", "status");
                    context.sendBroadcast(intent);
                    Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
                    TimelineStore.deleteTimelineByRef(context, id);
                    StatusDao.deleteByRef(context, id);

                }
            });

            wr.close();
            reader.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Updates the UI optimistically first, then lets the server's answer set the final state. With
     * isLiked 1 and likeCount 5, the row shows "4 likes" at once and the entry's liked becomes
     * "0". If the server's last line does not contain "liked", its JSON count is shown and liked
     * stays "0". If it does contain "liked", a notification is sent and liked becomes "1" with the
     * server count. Runs on the caller's background thread.
     */
    public void toggleLike(String userid, final String refid, final TextView like, int isLiked, final int likeCount, final String username, final String userId, final int position) {
        if (isLiked > 0) {
            ((ProfileActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    int count = likeCount - 1;
                    like.setText(count + " likes");
                    // The entry is replaced by a new UploadJob that copies every field except
                    // liked and likeCount. notifyDataSetChanged then rebinds all rows from the
                    // updated list.
                    statuses.set(position, new UploadJob(statuses.get(position).userId, statuses.get(position).count, statuses.get(position).ref, statuses.get(position).url, statuses.get(position).caption, statuses.get(position).thumbnail, statuses.get(position).createdAt, statuses.get(position).fullname, statuses.get(position).youtube, statuses.get(position).approved, "0", String.valueOf(Integer.parseInt(statuses.get(position).likeCount) - 1), statuses.get(position).commentCount, statuses.get(position).files));
                    notifyDataSetChanged();
                    like.setTextColor(context.getResources().getColor(R.color.notification_bg));
                }
            });
        } else {
            ((ProfileActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    int count = likeCount + 1;
                    like.setText(count + " likes");
                    statuses.set(position, new UploadJob(statuses.get(position).userId, statuses.get(position).count, statuses.get(position).ref, statuses.get(position).url, statuses.get(position).caption, statuses.get(position).thumbnail, statuses.get(position).createdAt, statuses.get(position).fullname, statuses.get(position).youtube, statuses.get(position).approved, "1", String.valueOf(Integer.parseInt(statuses.get(position).likeCount) + 1), statuses.get(position).commentCount, statuses.get(position).files));
                    notifyDataSetChanged();
                    like.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }
            });

        }
        try {
            // The body carries only the viewer id and the entry ref; the server decides whether
            // this request likes or unlikes.
            String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userid, "UTF-8");
            data += "&" + URLEncoder.encode("tid", "UTF-8") + "=" + URLEncoder.encode(refid, "UTF-8");

            String text = "";
            BufferedReader reader = null;

            // Send data
            URL url = new URL(context.getResources().getString(R.string.url) + "/like1.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            // Write data
            wr.write(data);
            wr.flush();

            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response, keeping the last line
            while ((line = reader.readLine()) != null) {
                text = line;
            }

            if (!text.contains("liked")) {
                final String finalText = text;
                ((ProfileActivity) context).runOnUiThread(new Runnable() {
                    public void run() {

                        try {
                            // The response must be JSON with a "count" field. If parsing fails,
                            // the catch leaves the optimistic values from the first step in place.
                            JSONObject object = new JSONObject(finalText);
                            String count = object.getString("count");
                            like.setText(count + " likes");
                            statuses.set(position, new UploadJob(statuses.get(position).userId, statuses.get(position).count, statuses.get(position).ref, statuses.get(position).url, statuses.get(position).caption, statuses.get(position).thumbnail, statuses.get(position).createdAt, statuses.get(position).fullname, statuses.get(position).youtube, statuses.get(position).approved, "0", count, statuses.get(position).commentCount, statuses.get(position).files));
                            notifyDataSetChanged();
                            like.setTextColor(context.getResources().getColor(R.color.notification_bg));

                        } catch (Exception e) {

                        }
                    }
                });

            } else {
                // Sent only on a like, before the UI update is posted. Volley delivers the request
                // on its own threads, so calling it from this background thread is fine.
                sendLikeNotification(refid, username, userId);
                final String finalText1 = text;
                ((ProfileActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(finalText1);
                            String count = object.getString("count");
                            like.setText(count + " likes");
                            statuses.set(position, new UploadJob(statuses.get(position).userId, statuses.get(position).count, statuses.get(position).ref, statuses.get(position).url, statuses.get(position).caption, statuses.get(position).thumbnail, statuses.get(position).createdAt, statuses.get(position).fullname, statuses.get(position).youtube, statuses.get(position).approved, "1", count, statuses.get(position).commentCount, statuses.get(position).files));
                            notifyDataSetChanged();
                            like.setTextColor(context.getResources().getColor(R.color.colorPrimary));

                        } catch (Exception e) {

                        }
                    }
                });


            }

            wr.close();
            reader.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a Firebase Cloud Messaging message addressed to the topic "Notifications" plus the
     * owner id. Its data payload has the viewer's stored fullname as title, a fixed body, the
     * timeline click_action and the entry ref as newslink. Each call creates its own Volley
     * RequestQueue, and both the response and any error are ignored.
     */
    public void sendLikeNotification(String newslink, String username, String userId) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        JSONObject mainObj = new JSONObject();
        try {
            // Appending the owner id makes each user's device subscribe to its own topic name
            // rather than a shared one.
            mainObj.put("to", "/topics/" + "Notifications" + username);
            JSONObject notObj = new JSONObject();
            notObj.put("title", context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("fullname", ""));
            notObj.put("priority", "high");
            notObj.put("body", "Liked your story...");
            notObj.put("icon", "default");
            notObj.put("from_user_id", userId);
            notObj.put("click_action", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION");
            notObj.put("newslink", newslink);
            mainObj.put("data", notObj);

            JsonObjectRequest request = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", mainObj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> header = new HashMap<>();
                    header.put("content-type", "application/json");
                    header.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                    return header;
                }
            };
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
