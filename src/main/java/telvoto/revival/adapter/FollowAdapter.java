/*
 * Shows a list of records as rows with a follow button; pressing it removes the row at once and
 * then posts the follow to the server on a background thread. followUser sends a form-encoded POST
 * to the follow endpoint built from the url string resource. If the last line of the reply
 * contains "success", it subscribes this device to a topic for the followed user and queues a
 * Firebase Cloud Messaging push to that user's notification topic. When the list has become empty
 * it also broadcasts an "update" intent. Any other reply, or any exception, ends in followFailed,
 * which shows a toast on the UI thread.
 */
package telvoto.revival.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import telvoto.revival.R;
import telvoto.revival.plans.PartialRecord;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowViewHolder> {
    private Context context;
    /**
     * Backs the rows and is the caller's own list (assigned, not copied), so removals made by the
     * click handler also show in the caller's list.
     */
    private ArrayList<PartialRecord> items;

    public FollowAdapter(Context context, ArrayList<PartialRecord> list) {
        this.context = context;
        items=list;
        ArrayList<String> selectedItems = new ArrayList<String>();
    }

    public class FollowViewHolder extends RecyclerView.ViewHolder {
        TextView fullName;
        TextView status;
        Button followButton;
        ImageView avatar;

        public FollowViewHolder(View view) {
            super(view);
            avatar= view.findViewById(R.id.img_item_gallery);
            fullName = view.findViewById(R.id.fullname);
            followButton = view.findViewById(R.id.follow);
            status = view.findViewById(R.id.status);
        }
    }

    /**
     * Does blocking network I/O, so the click handler runs it on a new Thread. data is the
     * adapter's list after the row was removed and is used only to see whether it is now empty.
     * otherId is the removed row's name, and myName and myId come from the "firm" preferences,
     * empty if unset.
     */
    public void followUser(final ArrayList<PartialRecord> data, final String myName,final String myId, final String otherId){



        try {
            // Construct data
            String params = URLEncoder.encode("otherid", "UTF-8") + "=" + URLEncoder.encode(otherId, "UTF-8");
            params += "&" + URLEncoder.encode("myid", "UTF-8") + "=" + URLEncoder.encode(myId, "UTF-8");
            params += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");


            // Send data
            URL url = new URL(context.getResources().getString(R.string.url)+"/follow.php");
            // setDoOutput(true) makes the request a POST once the output stream is written, and
            // the encoded params become its body.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write( params );
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String response = "";
            // Each pass overwrites response, so only the reply's last line is kept; for a reply
            // "ok" then "success", response ends as "success", while a "success" on an earlier
            // line is lost.
            while ((line = rd.readLine()) != null) {
                response = line;
            }

            // A contains check, not equals, so any last line that holds the word counts as
            // success.
            if(response.contains("success")) {

                // The subscription is to "Follow"+otherId, while the push below targets
                // "Notifications"+otherId, which is a different topic.
                FirebaseMessaging.getInstance().subscribeToTopic("Follow" + otherId);
                // Both listeners below are empty, so whether the push is sent or fails has no
                // effect on this method or the UI.
                RequestQueue myRequestQueue = Volley.newRequestQueue(context);
                String url2 = "https://fcm.googleapis.com/fcm/send";

                JSONObject json2 = new JSONObject();
                try {
                    // The fields go under "data" and not "notification", so click_action and
                    // from_user_id reach the receiver as plain data keys.
                    json2.put("to", "/topics/Notifications" + otherId);
                    json2.put("priority", "high");

                    JSONObject notification = new JSONObject();
                    notification.put("title", myName);
                    notification.put("body", "Followed you...");
                    notification.put("icon", "default");
                    notification.put("from_user_id", myId);
                    notification.put("click_action", "telvoto.revival.FOLLOW_TARGET_NOTIFICATION");

                    json2.put("data", notification);

                    JsonObjectRequest blockedVolleyRequest2 = new JsonObjectRequest(url2, json2, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse (VolleyError error){
                        }
                    })
                    {
                        @Override
                        public Map<String, String> getHeaders () {
                            Map<String, String> params = new HashMap<>();
                            params.put("content-type", "application/json");
                            params.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                            return params;
                        }
                    };
                    myRequestQueue.add( blockedVolleyRequest2 );
                } catch (Exception e){}

                // Only the follow that empties the list sends the broadcast, with type
                // "newfollow", to whatever receiver listens for "update".
                if(data.isEmpty()){
                    Intent intent= new Intent("update");
                    intent.putExtra("type","newfollow");
                    context.sendBroadcast(intent);
                }
            }
            else {
                // A reply whose last line lacks "success" is treated the same as a thrown
                // exception.
                followFailed();
            }

        }
        catch (Exception e){
            followFailed();
        }
    }

    // The user is already gone from the list, so a follow that did not go through is told
    private void followFailed() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // followFailed is reached from the worker thread, so the toast is posted through
                // the Activity's UI thread; context must be an Activity or the cast throws
                // ClassCastException.
                Toast.makeText(context, "Could not follow. Try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow, parent, false);
        return new FollowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FollowViewHolder holder,final int position) {


        // Every row shows the bundled logo as its avatar, center-cropped, not a per-user image.
        RequestManager requestManager= Glide.with(context);
        RequestBuilder<Drawable> requestBuilder=requestManager.load(R.drawable.logo);
        requestBuilder.apply(new RequestOptions().centerCrop());
        requestBuilder.into(holder.avatar);
        // amount fills the name line and plan fills the status line.
        holder.fullName.setText(items.get(holder.getAdapterPosition()).amount);
        holder.status.setText(items.get(holder.getAdapterPosition()).plan);

        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // name is read before the removal, because afterwards the same position points at
                // the next row, or past the end for the last row.
                final String name= items.get(holder.getAdapterPosition()).name;
                // The row goes before the request is sent, so a failed follow leaves it gone and
                // only the toast reports it; notifyDataSetChanged rebinds every row so positions
                // match the shortened list.
                items.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
                new Thread (new Runnable () {
                    @Override
                    public void run() {
                        // items is passed after the removal so followUser sees the new size, and
                        // name is passed as the id of the user to follow.
                        followUser(items,context.getSharedPreferences("firm",Context.MODE_PRIVATE).getString("fullname",""),context.getSharedPreferences("firm",Context.MODE_PRIVATE).getString("userid",""),name);
                    }
                }).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
