/*
 * Lists news items in a ListView adapter, inflating one fresh row per position with title, author,
 * size and a formatted time, and opens NewsActivity with the item's fields on a tap. If an item's
 * image string contains "https", Glide loads that picture. Any other item gets a coloured circle
 * showing the title's first character, its colour picked at random from four drawables each time
 * the row is drawn. NewsFilter narrows items to those whose author contains the typed text,
 * ignoring case, with allItems holding the full list that setItems also replaces.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import telvoto.revival.NewsActivity;
import telvoto.revival.R;
import telvoto.revival.plans.NewsItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class NewsAdapter extends BaseAdapter implements Filterable {

    public ArrayList<NewsItem> items;
    // Every item, whatever a filter shows: each filter starts from it and an empty one restores it
    ArrayList<NewsItem> allItems;
    Context context;
    NewsFilter filter;

    public class NewsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // The text is upper-cased once here and again in the loop; for example, "smi" becomes
            // "SMI" and matches the author "Smith".
            CharSequence constraint = charSequence.toString().toUpperCase();
            if (constraint != null
                    && constraint.toString().length() > 0) {
                ArrayList<NewsItem> filterItems = new ArrayList<NewsItem>();
                for (int i = 0; i < allItems.size(); i++) {
                    NewsItem item = allItems.get(i);
                    if (allItems.get(i).author.toUpperCase()
                            .contains(constraint.toString().toUpperCase())) {
                        filterItems.add(item);
                    }
                }
                filterResults.count = filterItems.size();
                filterResults.values = filterItems;
            } else {
                synchronized (this) {
                    filterResults.count = allItems.size();
                    // An empty text hands back allItems itself, so the full list is shown again.
                    filterResults.values = allItems;
                }
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Runs on the UI thread; only the shown list changes, and the next filter still starts
            // from allItems.
            items = (ArrayList<NewsItem>) results.values;
            NewsAdapter.this.notifyDataSetChanged();
        }
    }

    public NewsAdapter(Context context, ArrayList<NewsItem> items) {
        ArrayList<String> cats = new ArrayList<String>();
        this.context = context;
        this.items = items;
        this.allItems = items;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    /**
     * The colour is picked anew on each call, so the same item can change colour whenever its row
     * is redrawn.
     */
    public void setCaption(TextView caption,RelativeLayout captionLayout, String text){
        caption.setText(text);

        Integer[] drawableArray = {
                R.drawable.circle,
                R.drawable.circle2,
                R.drawable.circle3,
                R.drawable.circle4
        };

        // nextInt(4) gives 0 to 3, one index per drawable, each equally likely.
        int randomNum = new Random().nextInt(drawableArray.length);
        int selectedDrawable = drawableArray[randomNum];
        captionLayout.setBackground(context.getDrawable(selectedDrawable));
    }

    /**
     * Takes seconds and multiplies by 1000 for Calendar, as in ForumCategoryAdapter; item.time
     * must therefore hold seconds.
     */
    public String formatDate(long timestamp){
    Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp*1000);
    String date = DateFormat.format("dd MMMM yyyy hh:mm a", cal).toString();
    return date;
    }

    public void setItems(ArrayList<NewsItem> items){
        this.items=items;
        this.allItems=items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {

        if (filter == null) {
            filter = new NewsFilter();
        }
        return filter;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public class NewsViewHolder {
        TextView title;
        TextView description;
        ImageView image;
        TextView caption;
        TextView time;
        RelativeLayout captionLayout;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final NewsItem item = items.get(position);
        View rowView;


        // A new row is inflated on every call, so the recycled view and the holder are not reused.
        rowView = inflater.inflate(R.layout.item_search, null);
        final NewsViewHolder holder = new NewsViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.description = (TextView) rowView.findViewById(R.id.description);
        holder.image = (ImageView) rowView.findViewById(R.id.album_art);
        holder.title.setText( Html.fromHtml(item.title));
        // size shows in the description and is also sent as newsId when the row is tapped.
        holder.description.setText("By "+   item.author +" "+item.size);


        holder.caption=(TextView)rowView.findViewById(R.id.caption_text);
        holder.captionLayout = rowView.findViewById(R.id.caption);
        holder.time= (TextView)rowView.findViewById(R.id.time);
        // item.time must parse as a long, or Long.parseLong throws NumberFormatException.
        holder.time.setText(formatDate(Long.parseLong(item.time)));

        // The test looks for "https" anywhere in the string, so a plain "http" address falls to
        // the caption branch.
        if(item.image.contains("https"))
        {
            holder.captionLayout.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            RequestManager requestManager= Glide.with(context);
            RequestBuilder<Drawable> requestBuilder=requestManager.load(item.image);
            requestBuilder.apply(RequestOptions.centerCropTransform());
            requestBuilder.into(holder.image);
        }
        else{
            holder.captionLayout.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, so the image keeps its space in the row while the caption
            // covers it.
            holder.image.setVisibility(View.INVISIBLE);
            // The title must be non-empty, or subSequence(0, 1) throws an
            // IndexOutOfBoundsException; for example, "Budget" shows "B".
            setCaption(holder.caption,holder.captionLayout,(String) item.title.subSequence( 0, 1 ));
        }


        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NewsActivity.class);
                intent.putExtra("newsName", item.title);
                intent.putExtra("newsMsg", item.content);
                // The same image string is sent under both "newsimgs" and "newsimg".
                intent.putExtra("newsimgs", item.image);
                intent.putExtra("newsimg", item.image);
                intent.putExtra("newsatachment",item.link);
                intent.putExtra("username", item.author);
                intent.putExtra("newsId", item.size);
                context.startActivity(intent);


            }
        });

        return rowView;
    }


}
