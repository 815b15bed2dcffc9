/*
 * Binds a contact row from a QuadRecord: the full name, the status, and an avatar whose URL is
 * built from the record's id, with the denomination view hidden. The avatar is first read from
 * Picasso's caches only and requested again with the default policy if that fails. Tapping the
 * avatar opens FullScreenActivity with the URL.
 */
package telvoto.revival.viewholder;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.FullScreenActivity;
import telvoto.revival.R;
import telvoto.revival.plans.QuadRecord;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;

public class ContactHolder extends RecyclerView.ViewHolder implements Serializable {

    private Context context;
    private View rootView;

    public ContactHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
    }

    public View getItemView() {
        return rootView;
    }
    /**
     * There is no "default" image case here, so every contact gets the id-based URL and a click
     * listener.
     */
    public void bind(QuadRecord item) {
        TextView userName = (TextView) rootView.findViewById(R.id.user_name);
        TextView userStatus = (TextView) rootView.findViewById(R.id.user_status);
        TextView userDenomination = (TextView) rootView.findViewById(R.id.user_denomination);
        CircleImageView userImage = rootView.findViewById(R.id.user_image);

        String name = item.fullname;
        String imageUrl = "https://church-media.example/gospel/avatar/profile"+ item.id +".png";
        String status = item.status;

        userName.setText(name);
        userStatus.setText(status);

        // Set on every bind, so a recycled row never shows a denomination.
        userDenomination.setVisibility(View.GONE);

        RequestCreator imageLoader = Picasso
                .get()
                .load(imageUrl);
        imageLoader.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
        imageLoader.centerCrop();
        imageLoader.networkPolicy(NetworkPolicy.OFFLINE);
        imageLoader.placeholder(R.drawable.user);

        // On a cache miss, onError repeats the load at the same 50 dp size with the network
        // allowed, using the user icon as both placeholder and error image.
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
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(context, FullScreenActivity.class);
                // The URL built for this bind travels under the extra key "imageUrl".
                i.putExtra("imageUrl", imageUrl);
                context.startActivity(i);
            }
        });
    }
}
