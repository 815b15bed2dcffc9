/*
 * RecyclerView adapter for chat contacts. Each row is bound through ChatHolder.bind with the
 * contact's id, last message, time, seen and typing flags, name and avatar. A tap opens
 * ChatActivity for that contact. context is set only in onCreateViewHolder, so clicks rely on a
 * holder having been created first.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.ChatActivity;
import telvoto.revival.R;
import telvoto.revival.plans.ChatContact;
import telvoto.revival.viewholder.ChatHolder;

import java.io.Serializable;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<ChatHolder> implements Serializable {
    private List<ChatContact> users;
    View rootView;
    Context context;

    public UserListAdapter(List<ChatContact> users) {
        this.users = users;
    }

    @Override
    public void onBindViewHolder(final ChatHolder holder, int position) {

        holder.bind(users.get(position).userId, users.get(position).message, users.get(position).timestamp, users.get(position).seen, users.get(position).typing,
                users.get(position).name, users.get(position).avatar);

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ChatActivity.class);
                // getAdapterPosition is read at click time, so after list changes the contact
                // matches the row's current place, not its position at bind.
                intent.putExtra("userid", users.get(holder.getAdapterPosition()).userId);
                context.startActivity(intent);
            }
        });
    }


    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user, parent, false);

        // Stored for the click handlers; rootView likewise holds only the most recently inflated
        // row.
        context = parent.getContext();

        return new ChatHolder(rootView, rootView.getContext());
    }


    public void updateUsers(List<ChatContact> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

}
