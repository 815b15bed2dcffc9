/*
 * Binds a user row from a UserItem: name, status and denomination text, an online dot shown only
 * when the item's timestamp is under a minute old, and an avatar. Unlike ContactHolder, the avatar
 * URL comes from the item itself. The value "default" switches to the bundled icon with no click
 * action. Any other URL loads cache-first through Picasso, retries with the network on failure,
 * and opens FullScreenActivity when tapped.
 */
package telvoto.revival.viewholder;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.FullScreenActivity;
import telvoto.revival.R;
import telvoto.revival.plans.UserItem;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class UserHolder extends RecyclerView.ViewHolder implements Serializable {

    private Context context;
    private View rootView;

    public UserHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
    }

    /**
     * Compares the millisecond stamp with the current clock: true only when now minus stamp is
     * under 60,000, which includes stamps in the future. Example: a stamp 30,000 ms old gives
     * true, and one 61,000 ms old gives false.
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
    public void bind(UserItem item) {
        TextView userName = (TextView) rootView.findViewById(R.id.user_name);
        TextView userStatus = (TextView) rootView.findViewById(R.id.user_status);
        TextView userDenomination = (TextView) rootView.findViewById(R.id.user_denomination);
        CircleImageView userImage = rootView.findViewById(R.id.user_image);
        ImageView userOnline = rootView.findViewById(R.id.user_online);

        String name = item.name;
        String status = item.status;
        String imageUrl = item.imageUrl;
        String denomination = item.denomination;
        String timestamp = item.timestamp;

        // A null timestamp hides the online dot. A non-null value that is not numeric throws.
        if (timestamp != null && isRecent(Long.parseLong(timestamp)))
            userOnline.setVisibility(View.VISIBLE);
        else
            userOnline.setVisibility(View.INVISIBLE);
        userName.setText(name);
        userStatus.setText(status);
        userDenomination.setText(denomination);

        // Set on every bind, so the denomination shows even in a view that was hidden earlier.
        userDenomination.setVisibility(View.VISIBLE);

        // imageUrl must be non-null. The literal "default" means no picture, so a pending load is
        // cancelled, the bundled icon is set and the click-to-fullscreen listener is removed.
        if (!imageUrl.equals("default")) {
            RequestCreator imageLoader = Picasso
                    .get()
                    .load(imageUrl);
            // The target is 50 dp in pixels for the current display, for example 150 px at density
            // 3.0, decoded to that size and center-cropped to fill the circle.
            imageLoader.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
            imageLoader.centerCrop();
            imageLoader.networkPolicy(NetworkPolicy.OFFLINE);
            imageLoader.placeholder(R.drawable.user);

            // OFFLINE limits this attempt to Picasso's caches; on a miss onError builds the same
            // request without that policy, so the network may be used, and adds the user icon as
            // its error image.
            imageLoader.into(userImage, new Callback() {
                @Override
                public void onError(Exception e) {
                    RequestCreator imageLoader = Picasso
                            .get()
                            .load(imageUrl);
                    imageLoader.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                    imageLoader.centerCrop();
                    imageLoader.placeholder(R.drawable.user);
                    imageLoader.error(R.drawable.user);
                    imageLoader.into(userImage);
                }

                @Override
                public void onSuccess() {

                }

            });
            // The URL captured from this bind is passed to FullScreenActivity under the extra key
            // "imageUrl".
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(context, FullScreenActivity.class);
                    i.putExtra("imageUrl", imageUrl);
                    context.startActivity(i);
                }
            });
        } else {
            Picasso.get().cancelRequest(userImage);
            userImage.setImageResource(R.drawable.user);
            userImage.setOnClickListener(null);
            userImage.setClickable(false);
        }
    }
}
