/*
 * Shows notification items in a RecyclerView, one row per item, and gives each row a tap menu.
 * onCreateViewHolder inflates the row and records the parent's Context, which the click handlers
 * later use for preferences, activities and the database. Binding reads the item at the holder's
 * current index. A tap builds a PopupMenu whose options depend on whether the item's sender is the
 * stored user id; the chosen option either opens another screen with that sender's id or deletes
 * through NotificationDao and then edits the list. The list given to the constructor is kept by
 * reference, so removals here also change the caller's list.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.ChatActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.db.NotificationDao;
import telvoto.revival.plans.NotificationItem;
import telvoto.revival.viewholder.MemberHolder;

import java.io.Serializable;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<MemberHolder> implements Serializable {

    /**
     * Set from the parent in onCreateViewHolder; the click handlers below rely on it being set
     * there before any row is bound.
     */
    Context context;
    /**
     * Kept by reference. The "Delete" and "Delete All" menu options shrink it in place.
     */
    private List<NotificationItem> contacts;

    public ContactAdapter(List<NotificationItem> contacts) {

        this.contacts = contacts;

    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to parent itself; passing parent
        // still lets the layout's params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user, parent, false);
        context = parent.getContext();
        String userid = context.getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("userid", "");
        return new MemberHolder(view, view.getContext());
    }

    @Override
    public void onBindViewHolder(final MemberHolder holder, int position) {

        // Data is read through holder.getAdapterPosition(), and so are the click handlers, so they use the holder's
        // index at the time of the click.
        holder.bind(contacts.get(holder.getAdapterPosition()).froms,
                contacts.get(holder.getAdapterPosition()).fullname,
                contacts.get(holder.getAdapterPosition()).message);

        holder.getItemView()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopupMenu popup = new PopupMenu(context, v);

                        // The sender is compared with userid from the "firm" preferences, with an
                        // empty string if none is stored. When the item came from that user, only
                        // the two delete options are offered.
                        if (!(contacts.get(holder.getAdapterPosition()).froms).equals(context
                                .getSharedPreferences("firm", Context.MODE_PRIVATE)
                                .getString("userid", ""))) {

                            // Each id doubles as the sort order and as the switch key in
                            // onMenuItemClick, so changing an id means changing its case as well.
                            popup.getMenu().add(Menu.NONE, 1, 1, "Open Chat");

                            popup.getMenu().add(Menu.NONE, 2, 2, "View Profile");
                        }

                        popup.getMenu().add(Menu.NONE, 3, 3, "Delete");

                        popup.getMenu().add(Menu.NONE, 4, 4, "Delete All");

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {

                                    case 1:

                                        Intent chatIntent = new Intent(context, ChatActivity.class);
                                        chatIntent.putExtra("userid", contacts.get(holder.getAdapterPosition()).froms);
                                        context.startActivity(chatIntent);
                                        return true;

                                    case 2:

                                        Intent intent = new Intent(context, ProfileActivity.class);
                                        intent.putExtra("userid", contacts.get(holder.getAdapterPosition()).froms);
                                        context.startActivity(intent);
                                        return true;

                                    case 3:

                                        // The stored row is removed by the item's id before the
                                        // in-memory entry at the holder's current position, so
                                        // storage and list lose the same item.
                                        NotificationDao.deleteById(context, contacts.get(holder.getAdapterPosition()).id);
                                        contacts.remove(holder.getAdapterPosition());
                                        // Rebinding every row also refreshes the remaining
                                        // holders' positions for the shortened list.
                                        notifyDataSetChanged();

                                        return true;

                                    case 4:

                                        // The database delete runs before the list is cleared, so
                                        // the screen empties only after the stored rows are gone.
                                        NotificationDao.deleteAll(context);
                                        contacts.clear();
                                        notifyDataSetChanged();

                                        return true;

                                    default:
                                        // Unknown ids are reported as not handled.
                                        return false;
                                }
                            }
                        });
                        popup.show();
                    }
                });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }
}
