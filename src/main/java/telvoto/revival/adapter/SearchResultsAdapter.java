/*
 * Binds PartialRecord search results to rows. Each row shows amount as its text and loads plan
 * through Glide as a center-cropped avatar. Tapping a row opens SearchResultsActivity with amount
 * passed as the username extra. updateResults swaps the whole list and redraws it.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import telvoto.revival.R;
import telvoto.revival.SearchResultsActivity;
import telvoto.revival.plans.PartialRecord;

import java.util.ArrayList;

public class SearchResultsAdapter extends BaseAdapter {

    ArrayList<PartialRecord> results;
    /**
     * Static and replaced by each new adapter's constructor, so all instances share the last
     * inflater made.
     */
    private static LayoutInflater inflater;
    Context context;

    public SearchResultsAdapter(Context context, ArrayList<PartialRecord> results) {
        this.context = context;
        this.results = results;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateResults(ArrayList<PartialRecord> results) {
        this.results = results;
        notifyDataSetChanged();
    }

    public class SearchViewHolder {
        TextView nameView;
        ImageView avatarView;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchViewHolder holder = new SearchViewHolder();
        View view;
        final PartialRecord reg = results.get(position);
        // Inflates a new row on each call; convertView is not reused.
        view = inflater.inflate(R.layout.item_buzz, null);
        holder.nameView = (TextView) view.findViewById(R.id.name);
        holder.avatarView = (ImageView) view.findViewById(R.id.avatar);

        holder.nameView.setText(reg.amount);

        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(reg.plan);

        requestBuilder.apply(RequestOptions.centerCropTransform());
        requestBuilder.into(holder.avatarView);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        SearchResultsActivity.class);
                // The value passed on is the tapped result's amount text, captured for each row
                // when it was built.
                intent.putExtra("username", reg.amount);
                context.startActivity(intent);
            }
        });

        return view;
    }

}
