/*
 * Shows image paths as Glide thumbnails and lets the user pick up to ten of them for
 * ShareStatusActivity. Each pick is recorded twice, in this adapter's selected list and in the
 * activity's selectedImages, as a LabeledCount of path, adapter position and the thumbnail as
 * Base64 PNG. A second tap on a picked image removes it from both lists at the same index. Binding
 * shows the check box only for positions found in selected, matched on its count field.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import telvoto.revival.R;
import telvoto.revival.ShareStatusActivity;
import telvoto.revival.plans.LabeledCount;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {
    private Context context;
    private ArrayList<String> paths;
    /**
     * Kept in the same order as the activity's selectedImages, so one index finds the matching
     * entry in both.
     */
    public ArrayList<LabeledCount> selected;

    /**
     * The activity is kept as context and cast back to ShareStatusActivity in the click handler to
     * reach its selectedImages.
     */
    public GalleryAdapter(ShareStatusActivity share, ArrayList<String> paths) {
        this.context = share;
        this.paths = paths;
        selected = new ArrayList<>();
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        CheckBox checkBox;

        public GalleryViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img_item_gallery);
            checkBox = view.findViewById(R.id.checkbox);
        }
    }
    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new GalleryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder,final int position) {


        RequestManager requestManager= Glide.with(context);

        RequestBuilder<Drawable> requestBuilder=requestManager.load(paths.get(position));
        requestBuilder.apply(new RequestOptions().centerCrop());
        requestBuilder.into(holder.image);


        holder.checkBox.setChecked(false);

        boolean exists =false;

        // The scan compares count with the adapter position, so a pick is tied to its position in
        // paths, not to the path string.
        for (int i = 0; i < selected.size();i++) {
            if(holder.getAdapterPosition() == selected.get(i).count)
            {
                exists=true;
                break;
            }
        }

        if(exists){
            holder.checkBox.setChecked(true);
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        else{
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Encodes what the ImageView currently shows, the center-cropped thumbnail, not
                // the file at the path; this happens even when the pick is then refused.
                holder.image.setDrawingCacheEnabled(true);
                holder.image.buildDrawingCache();
                Bitmap thumbnail = holder.image.getDrawingCache();


                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bs);
                // Base64.DEFAULT wraps the text with line breaks, so whatever reads imageData must
                // accept wrapped Base64.
                String imageData =  Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT);

                // The limit stops only a new pick: a picked image can always be taken off
                if(selected.size() <10 || holder.checkBox.isChecked()) {

                    boolean exists =false;
                    int index =0;
                    // Looks up the position again to learn its index in selected, which is needed
                    // for removal.
                    for (int i = 0; i < selected.size();i++) {
                        if(holder.getAdapterPosition() == selected.get(i).count)
                        {
                            exists=true;
                            index =i;
                            break;
                        }
                    }

                    if(exists){
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        // Both lists are cut at the same index, which matches only because every
                        // add below appends to both in the same order.
                        selected.remove(index);
                        ((ShareStatusActivity)context).selectedImages.remove(index);

                    }

                    else {
                        holder.checkBox.setChecked(true);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        ((ShareStatusActivity)context).selectedImages.add(new LabeledCount(paths.get(holder.getAdapterPosition()), holder.getAdapterPosition(),imageData));
                        // The same path, position and data are stored in both lists as separate
                        // LabeledCount objects.
                        selected.add(new LabeledCount(paths.get(holder.getAdapterPosition()), holder.getAdapterPosition(),imageData));
                    }
                }
                else{
                    // Reached only when ten are already picked and the tapped image is unchecked;
                    // for example, with ten picked, an eleventh is refused, while tapping a
                    // checked one unpicks it above.
                    Toast.makeText(context,"Maximum of 10 images allowed",Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
