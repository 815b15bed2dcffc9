/*
 * Binds one chat-list row: the last message or a state label, a relative time, bold text for
 * unseen messages, and the contact's name and picture. bind fills the views at once from its
 * arguments. It then asks Firebase Realtime Database once for the user's node. That answer upserts
 * the name into UserStore and, if the row still shows the same id, refreshes the name, the online
 * dot and the avatar. boundId is the shared state that lets the late answer notice a row recycled
 * for another chat.
 */
package telvoto.revival.viewholder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.FullScreenActivity;
import telvoto.revival.R;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.QuadRecord;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class ChatHolder extends RecyclerView.ViewHolder implements Serializable {

    private Context context;
    private View rootView;
    /**
     * Id passed to the latest bind; the database callback compares its own id with this one to
     * skip view writes after the row is rebound.
     */
    private String boundId;

    public ChatHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
    }

    /**
     * Turns an epoch-millisecond stamp into a label by its age: under a minute gives "just now",
     * under an hour whole minutes, under a day whole hours, and anything older the dd/MM/yy date.
     * A future stamp gives a negative difference and so "just now". Example: 150,000 ms old gives
     * 150000/60000 = 2, so "2 mins ago"; 5,400,000 ms old gives 1 hour, so "1 hr ago".
     */
    private String formatTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        String date = DateFormat.format("dd/MM/yy", cal).toString();

        // Calculate difference
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return "just now";
        } else if (diff < DateUtils.HOUR_IN_MILLIS) {
            long mins = diff/DateUtils.MINUTE_IN_MILLIS;
            boolean min = false;
            // mins is floored by the division, so ages from 60 to 119 seconds all give 1 and take
            // the singular unit.
            if (mins < 2)
                min = true;
            return mins + ((min) ? " min" : " mins") +" ago";
        } else if (diff < DateUtils.DAY_IN_MILLIS) {
            long hrs = diff/DateUtils.HOUR_IN_MILLIS;
            boolean hr = false;
            if (hrs < 2)
                hr = true;
            return hrs + ((hr) ? " hr" : " hrs") +" ago";
        }

        // standard date
        return date;
    }

    /**
     * True only when the stamp is less than 60,000 ms old, or in the future; it drives the online
     * dot, so a user counts as online only if their online stamp was refreshed within the last
     * minute.
     */
    private boolean isRecent(long timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        String date = DateFormat.format("dd/MM/yy", cal).toString();

        // Calculate difference
        long now = System.currentTimeMillis();
        long diff = now - timestamp;

        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return true;
        } else
            return false;
    }

    public View getItemView() {
        return rootView;
    }

    /**
     * stamp must parse as a long when non-empty, or Long.parseLong throws NumberFormatException.
     */
    public void bind(String id, String text, String stamp, String seen, String state, String cName, String cImage) {
        TextView contributorName = (TextView) rootView.findViewById(R.id.user_name);

        TextView messageText = (TextView) rootView.findViewById(R.id.user_status);

        TextView timestamp = (TextView) rootView.findViewById(R.id.user_timestamp);

        CircleImageView contributorImage = rootView.findViewById(R.id.user_image);

        ImageView online = rootView.findViewById(R.id.user_online);

        boundId = id;
        // The state checks run in order on substrings, so a value such as "12" shows "Typing...",
        // and a null state or one without 1, 2 or 3 falls back to the message text.
        if (state != null && state.contains("1"))
            messageText.setText("Typing...");
        else if (state != null && state.contains("2"))
            messageText.setText("Deleting...");
        else if (state != null && state.contains("3"))
            messageText.setText("Thinking...");
        else
            messageText.setText(text);

        timestamp.setVisibility(View.VISIBLE);
        // With a null or empty stamp the text is not set here, so the view keeps whatever it
        // showed before.
        if (stamp != null && !stamp.isEmpty())
            timestamp.setText(formatTimestamp(Long.parseLong(stamp)));

        // The value "0" (unseen) marks the row bold. Both branches set the typeface so a reused row
        // never keeps bold from an earlier item.
        if (seen != null && seen.equals("0")) {
            messageText.setTypeface(null, Typeface.BOLD);
            timestamp.setTypeface(null, Typeface.BOLD);
        } else {
            messageText.setTypeface(null, Typeface.NORMAL);
            timestamp.setTypeface(null, Typeface.NORMAL);
        }


        // cName and cImage are dereferenced without a null check, so callers must pass non-null
        // strings. An empty name (a user not stored yet) is filled in by the listener below.
        contributorName.setText(cName);

        if (!cImage.equals("default")) {
            RequestCreator imageLoader = Picasso
                    .get()
                    .load(cImage);
            // OFFLINE makes the first attempt read only from Picasso's caches; a cache miss lands
            // in onError, which repeats the request with the default policy so the network may be
            // used.
            imageLoader.networkPolicy(NetworkPolicy.OFFLINE);
            // 50 dp is converted to pixels for the display density, for example 100 px at density
            // 2.0, so the bitmap is decoded near the view's size before centerCrop.
            imageLoader.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
            imageLoader.centerCrop();
            imageLoader.placeholder(R.drawable.user);

            imageLoader.into(contributorImage, new Callback() {
                @Override
                public void onError(Exception e) {
                    RequestCreator imageLoader = Picasso
                            .get()
                            .load(cImage);
                    imageLoader.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    imageLoader.centerCrop();
                    imageLoader.placeholder(R.drawable.user);
                    imageLoader.error(R.drawable.user);
                    imageLoader.into(contributorImage);
                }

                @Override
                public void onSuccess() {

                }

            });

            contributorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(context, FullScreenActivity.class);
                    i.putExtra("imageUrl", cImage);
                    context.startActivity(i);
                }
            });

        } else {
            // Cancelling keeps a pending Picasso load from an earlier bind of this reused view
            // from later replacing the default icon.
            Picasso.get().cancelRequest(contributorImage);
            contributorImage.setImageResource(R.drawable.user);
            contributorImage.setOnClickListener(null);
            contributorImage.setClickable(false);
        }
        // A single-value listener answers once and is then removed. Its callback writes to the
        // views captured here only while this row is still bound to the same id.
        FirebaseDatabase.getInstance().getReference()
                .child("Users")
                .child(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.d("CA/ChatHolder", "userListener failed: " + error.getMessage());
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.hasChild("name")) {
                            String str_name = snapshot.child("name").getValue().toString();
                            try {
                                // The name is written to the local store as an insert or an update
                                // keyed by id, with the avatar URL derived from the id and an
                                // empty last field; any exception from the store is discarded so
                                // the row still updates.
                                if (UserStore.existsUser(context, id)) {
                                    UserStore.updateUser(context, new QuadRecord(id, str_name, "https://church-media.example/gospel/avatar/profile"+ id +".png", ""), id);
                                } else {
                                    UserStore.insertUser(context, new QuadRecord(id, str_name, "https://church-media.example/gospel/avatar/profile"+ id +".png", ""));
                                }
                            } catch (Exception ignored) {}
                            if (id.equals(boundId))
                                contributorName.setText(str_name);
                        }

                        // Every step below touches views, so a row already rebound to another id
                        // stops here, although the store has been updated.
                        if (!id.equals(boundId))
                            return;

                        if (snapshot.hasChild("online")) {
                            String str_online = snapshot.child("online").getValue().toString();
                            // The online child must hold a numeric millisecond stamp; without that
                            // child the dot keeps its previous visibility.
                            if (isRecent(Long.parseLong(str_online)))
                                online.setVisibility(View.VISIBLE);
                            else
                                online.setVisibility(View.INVISIBLE);
                        }

                        // Glide loads the id-based avatar URL into the same view, which can
                        // replace the image set by the Picasso request above.
                        Glide.with(context).load("https://church-media.example/gospel/avatar/profile"+ id +".png")
                                .into(contributorImage);
                    }
                });
    }

}
