/*
 * Lists forum posts in a ListView adapter, inflating a fresh row for each position and opening
 * ThreadActivity with the post's fields when a row is tapped. Rows read from items, which
 * ForumFilter replaces with the posts whose username contains the typed text, ignoring case, while
 * allItems keeps the full list. setItems points both at the same new list, so any filter in force
 * is dropped.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import telvoto.revival.R;
import telvoto.revival.ThreadActivity;
import telvoto.revival.plans.ForumPost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ForumCategoryAdapter extends BaseAdapter implements Filterable {

    public ArrayList<ForumPost> items;
    // Every item, whatever a filter shows: each filter starts from it and an empty one restores it
    ArrayList<ForumPost> allItems;
    Context context;
    ForumFilter filter;

    public ForumCategoryAdapter(Context context, ArrayList<ForumPost> items) {
        ArrayList<String> cats = new ArrayList<String>();
        this.context = context;
        this.items = items;
        this.allItems = items;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * timestamp is in seconds and is turned into milliseconds; for example, 0 gives "01 January
     * 1970 12:00 AM" on an English device set to UTC, and other zones shift the hour.
     */
    private String formatDate(long timestamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp*1000);
        String date = DateFormat.format("dd MMMM yyyy hh:mm a", cal).toString();
        return date;
    }

    /**
     * Replaces the full and the shown list together, so the rows show the whole new list whatever
     * filter was typed before.
     */
    public void setItems(ArrayList<ForumPost> items){
        this.items=items;
        this.allItems=items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the shown list, which after filtering may be shorter than allItems.
        return items.size();
    }


    @Override
    public Filter getFilter() {

        // One filter is made on first use and reused for every later call.
        if (filter == null) {
            filter = new ForumCategoryAdapter.ForumFilter();
        }
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public class ForumViewHolder {
        TextView title;
        TextView description;
        TextView meta;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ForumPost post = items.get(position);
        View rowView;


        // A new row is inflated on every call and the recycled view passed in is not used, so the
        // holder lives only for this call.
        rowView = inflater.inflate(R.layout.item_forumcat, null);
        final ForumViewHolder holder = new ForumViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.description = (TextView) rowView.findViewById(R.id.description);
        holder.meta = (TextView) rowView.findViewById(R.id.other);

        // The title is parsed as HTML, so tags and entities in it are rendered rather than shown
        // as text.
        holder.title.setText( Html.fromHtml(post.title));
        holder.description.setText("Created by "+   post.username);
        // post.date must be a whole number of seconds, or Long.parseLong throws
        // NumberFormatException.
        holder.meta.setText(post.likes+" likes   "+formatDate(Long.parseLong(post.date)));





        // The tapped post's fields go to ThreadActivity as extras under fixed keys that the
        // activity reads back.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ThreadActivity.class);
                intent.putExtra("newsName", post.title);
                intent.putExtra("newsMsg", post.message);
                intent.putExtra("newsimgs", post.images);
                intent.putExtra("newsimg", post.image);
                intent.putExtra("fid", post.forumId);
                intent.putExtra("username", post.username);
                intent.putExtra("newsId", post.id);
                intent.putExtra("likes", post.likes);
                intent.putExtra("liked", post.liked);
                intent.putExtra("date", post.date);
                context.startActivity(intent);
            }
        });

        return rowView;
    }



    private class ForumFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            constraint = constraint.toString().toUpperCase();
            if (constraint != null
                    && constraint.toString().length() > 0) {
                ArrayList<ForumPost> filterItems = new ArrayList<ForumPost>();
                for (int i = 0; i < allItems.size(); i++) {
                    ForumPost post = allItems.get(i);
                    if (allItems.get(i).username.toUpperCase()
                            .contains(constraint.toString().toUpperCase())) {
                        filterItems.add(post);
                    }
                }
                filterResults.count = filterItems.size();
                filterResults.values = filterItems;
            } else {
                synchronized (this) {
                    filterResults.count = allItems.size();
                    filterResults.values = allItems;
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Runs on the UI thread after filtering; items becomes the new match list or allItems,
            // and allItems itself is never changed here.
            items = (ArrayList<ForumPost>) results.values;
            ForumCategoryAdapter.this.notifyDataSetChanged();
        }
    }
}
