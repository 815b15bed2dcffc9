/*
 * Binds a member row: name and status text straight from the arguments, and an avatar that Glide
 * loads from a URL built from the member id.
 */
package telvoto.revival.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.R;

import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;

import java.io.Serializable;

public class MemberHolder extends RecyclerView.ViewHolder implements Serializable {

    private Context context;
    private View rootView;

    public MemberHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
    }

    public View getItemView() {
        return rootView;
    }

    public void bind(String id, String member_name, String member_status) {
        TextView MemberName = (TextView) rootView.findViewById(R.id.user_name);
        TextView MemberStatus = (TextView) rootView.findViewById(R.id.user_status);
        CircleImageView MemberImage = rootView.findViewById(R.id.user_image);
        MemberName.setText(member_name);
        MemberStatus.setText(member_status);
        // The avatar address depends only on id, the same pattern used by ChatHolder and
        // ContactHolder, and the id string is concatenated unchanged.
        Glide.with(context).load("https://church-media.example/gospel/avatar/profile"+ id +".png")
                .into(MemberImage);
    }
}
