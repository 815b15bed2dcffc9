/*
 * Binds user records into ContactHolder rows of a RecyclerView and routes a tap to ChatActivity or
 * ProfileActivity. Chat opens only when UserStore reports the tapped id as known and the id is not
 * the signed-in "userid" stored in the "firm" preferences. Every other tap, including one on the
 * user's own row, opens the profile. UserFilter narrows users to those whose fullname contains the
 * typed text, ignoring case, while allUsers keeps the full list.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.ChatActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.QuadRecord;
import telvoto.revival.viewholder.ContactHolder;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter2 extends RecyclerView.Adapter<ContactHolder> implements Filterable {

    private List<QuadRecord> users;

    private List<QuadRecord> allUsers;
    UserFilter filter;
    /**
     * Set in onCreateViewHolder from the parent, so it is null until the first row is created;
     * click handlers read it only after that.
     */
    Context context;

    public UserAdapter2(List<QuadRecord> users) {
        this.users = users;
        allUsers = users;
    }

    @Override
    public void onBindViewHolder(ContactHolder holder,final int position)
    {
        // The record's id, not its name, is what both activities receive as "userid".
        final String username=users.get(position).id;
        holder.bind(users.get(position));
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both conditions must hold for chat; an id missing from UserStore, or the user's
                // own id, leads to the profile instead.
                if(UserStore.existsUser(context,username) && !username.equals(context.getSharedPreferences("firm",Context.MODE_PRIVATE).getString("userid",""))){
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("userid",username);
                    context.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("userid", username);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user, parent, false);
        // The parent's context is stored here for use by the click handlers bound later.
        context= parent.getContext();
        return new ContactHolder(itemView, itemView.getContext());
    }

    @Override
    public Filter getFilter() {
        // One filter is made on first use and reused for every later call.
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter;
    }
    @Override
    public int getItemCount() {
        return users.size();
    }


    private class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            CharSequence constraint = charSequence.toString().toUpperCase();
            if (constraint != null
                    && constraint.toString().length() > 0) {
                    List<QuadRecord> filterItems = new ArrayList<>();
                for (int i = 0; i < allUsers.size(); i++) {
                    QuadRecord user = allUsers.get(i);
                    // The match is a case-insensitive substring test on fullname; for example,
                    // "li" becomes "LI" and matches "Alice".
                    if (allUsers.get(i).fullname.toUpperCase()
                            .contains(constraint.toString().toUpperCase())) {
                        filterItems.add(user);
                    }
                }
                filterResults.count = filterItems.size();
                filterResults.values = filterItems;
            } else {
                synchronized (this) {
                    filterResults.count = allUsers.size();
                    // An empty text returns allUsers itself, which restores the full list.
                    filterResults.values = allUsers;
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults result) {
            // Runs on the UI thread; only users is replaced, so allUsers stays the base for the
            // next filter.
            users = (ArrayList<QuadRecord>) result.values;
            UserAdapter2.this.notifyDataSetChanged();
        }
    }
}
