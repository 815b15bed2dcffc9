/*
 * Binds a list of users into UserHolder rows and routes each tap. A tap opens the chat screen when
 * the tapped user is stored in UserStore and is not the signed-in user. Every other tap, including
 * one on the signed-in user's own row, opens that user's profile screen. The signed-in id is read
 * from the "firm" shared preferences at tap time.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.ChatActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.UserItem;
import telvoto.revival.viewholder.UserHolder;

import java.io.Serializable;
import java.util.List;

public class UserListAdapter2 extends RecyclerView.Adapter<UserHolder> implements Serializable {
    /**
     * Filled in by onCreateViewHolder from the parent. Holders are always created before they are
     * bound, so click handlers built in onBindViewHolder see it set.
     */
    Context context;
    private List<UserItem> users;

    public UserListAdapter2(List<UserItem> users) {
        this.users = users;
    }

    @Override
    public void onBindViewHolder(@NonNull final UserHolder holder, int position) {
        // Captured per bind; rebinding a recycled holder replaces the click listener with one for
        // the new user.
        final String userId = users.get(position).userId;
        holder.bind(users.get(position));

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own-id check reads preferences on every tap, so a change of signed-in user
                // is picked up without rebinding.
                if (UserStore.existsUser(context, userId) && !userId.equals(context.getSharedPreferences("firm", Context.MODE_PRIVATE)
                        .getString("userid", ""))) {
                    Intent chatIntent = new Intent(context, ChatActivity.class);
                    chatIntent.putExtra("userid", userId);
                    context.startActivity(chatIntent);
                } else {
                    Intent profileIntent = new Intent(context, ProfileActivity.class);
                    profileIntent.putExtra("userid", userId);
                    context.startActivity(profileIntent);
                }
            }
        });
    }

    @NonNull
    @Override
    public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user, parent, false);
        // Refreshed on each holder creation from the RecyclerView's context, which is later used
        // to start activities.
        context = parent.getContext();
        return new UserHolder(view, view.getContext());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

}
