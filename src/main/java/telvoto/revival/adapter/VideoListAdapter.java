/*
 * Lists picked video files, each row showing name, path and a small thumbnail, and filters them by
 * name. The static sharedItems holds the full list, while items holds the rows currently shown. A
 * filter run replaces items with its matches, and a delete removes the entry from both lists. A
 * tap forwards the row position to the registered listener. A long press opens a dialog for
 * sending the video through a share chooser or deleting it through the content resolver.
 */
package telvoto.revival.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.R;
import telvoto.revival.plans.PickedFile;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> implements Filterable {
    /**
     * The rows on screen; publishResults swaps in the filter's result list.
     */
    ArrayList<PickedFile> items;
    Context context;
    /**
     * Built lazily by getFilter and reused for every filter call.
     */
    VideoFilter filter;
    public OnItemClickListener listener;
    /**
     * The latest dialog opened by showVideoDialog; the send and delete handlers dismiss this one.
     */
    AlertDialog dialog;
    /**
     * Static and set by each constructor call, so the last adapter built owns the full list. Until
     * a filter runs it is the same list object as items.
     */
    public static ArrayList<PickedFile> sharedItems;

    private class VideoFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults f = new FilterResults();
            // Matching is a case-insensitive substring test. For example, the constraint "cat"
            // becomes "CAT" and matches a file named "MyCat.mp4".
            CharSequence con = constraint.toString().toUpperCase();
            // An empty constraint restores the whole list.
            if (con == null || con.toString().length() <= 0) {
                synchronized (this) {
                    f.count = sharedItems.size();
                    f.values = sharedItems;
                }
            } else {
                ArrayList filterItems = new ArrayList();
                for (int i = 0; i < sharedItems.size(); i++) {
                    PickedFile item = sharedItems.get(i);
                    if (sharedItems.get(i).name.toUpperCase()
                            .contains(con.toString().toUpperCase())) {
                        filterItems.add(item);
                    }
                }

                f.count = filterItems.size();
                f.values = filterItems;
            }
            return f;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults finalResults) {
            // After an empty constraint, items becomes the sharedItems object itself, so both
            // fields again hold one list.
            items = (ArrayList<PickedFile>) finalResults.values;
            notifyDataSetChanged();
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageView thumbnailView;

        public VideoViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            descriptionView = v.findViewById(R.id.description);
            thumbnailView = v.findViewById(R.id.videoview);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the holder's current adapter position, so the listener sees the row's
                    // position at tap time rather than at bind time.
                    listener.onItemClick(getAdapterPosition(), v);
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The name, URI and position all come from the row's current position in the
                    // shown list.
                    showVideoDialog(context, items.get(getAdapterPosition()).name,
                            items.get(getAdapterPosition()).thumbnailUri, getAdapterPosition());
                    return true;
                }
            });
        }
    }

    /**
     * The send and delete handlers close over uri and position as they were when the dialog
     * opened.
     */
    public void showVideoDialog(final Context context, final String title, final Uri uri, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_video, null);
        builder.setView(view);

        TextView title_view = view.findViewById(R.id.title);
        TextView send_view = view.findViewById(R.id.send);
        TextView delete_view = view.findViewById(R.id.delete);

        title_view.setText(title);
        send_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("video/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser title is "Send " followed by the file name, for example "Send
                // clip.mp4".
                context.startActivity(Intent.createChooser(sendIntent, "Send "+title));
                dialog.dismiss();
            }
        });

        delete_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The content-resolver delete runs first. When it throws, the catch shows the
                    // message and both lists stay unchanged.
                    context.getContentResolver().delete(uri, null, null);
                    Toast.makeText(context, "File deleted!", Toast.LENGTH_SHORT).show();
                    // The entry leaves the shown list and, when a filter shows a part of it, the
                    // full list too.
                    sharedItems.remove(items.remove(position));
                    notifyDataSetChanged();
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(context, "Permission Denied"+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Stores the caller's list without copying it and publishes it as sharedItems for the filter.
     */
    public VideoListAdapter(Context context, ArrayList<PickedFile> items) {
        this.context = context;
        this.items = items;
        sharedItems = items;
    }

    @Override
    public void onBindViewHolder(VideoViewHolder videoViewHolder, int position) {
        videoViewHolder.titleView.setText(items.get(position).getName());
        videoViewHolder.descriptionView.setText(items.get(position).getPath());

        try {
            // The thumbnail is built from the URI's path on every bind. Any exception hides the
            // image view for that row.
            final File file = new File(items.get(position).uri.getPath());
            videoViewHolder.thumbnailView.setImageBitmap(createThumbnail(file.getPath()));
            videoViewHolder.thumbnailView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            videoViewHolder.thumbnailView.setVisibility(View.GONE);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.video_list, viewGroup, false);

        VideoViewHolder vidViewHolder = new VideoViewHolder(view);
        return vidViewHolder;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public Bitmap createThumbnail(String filePath) {
        // MICRO_KIND asks for the smallest thumbnail size; ThumbnailUtils returns null when no
        // frame can be read.
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new VideoFilter();
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        // Counts the shown rows, so a narrowing filter shrinks the list on screen.
        return items.size();
    }
}
