/*
 * Builds one full-size picture page per uploaded status, loading each URL with Glide and driving
 * the hosting story player through the Host callbacks. The host's flipping is paused while a
 * picture loads. It resumes when the picture is ready, and the player skips to the next status
 * when the load fails. A tap also skips to the next status. A long press opens a menu whose one
 * item saves the picture as a JPEG under the external storage directory. The save first writes the
 * drawn bitmap and then overwrites the same file with a fresh Picasso download.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import telvoto.revival.R;
import telvoto.revival.plans.UploadFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The context passed in must implement Host, because every page casts it to Host and the cast
 * throws otherwise.
 */
public class StatusPictureAdapter extends BaseAdapter {

    /**
     * Used for the popup, the toasts, the Glide request and all Host callbacks.
     */
    private Context context;

    /**
     * Kept by reference, so the page count and the picture for each position come straight from
     * the caller's list.
     */
    private List<UploadFile> statuses;
    private List<Object> viewed;

    // The story player hosting the pictures: ShowOtherStatusActivity or ShowMyStatusActivity.
    public interface Host {
        void showNextStatus();

        void startStatusFlipping();

        void stopStatusFlipping();
    }

    public StatusPictureAdapter(Context context, List<UploadFile> statuses) {
        this.context = context;
        this.statuses = statuses;
    }

    /**
     * The menu has only item id 1, so any other id returns false and leaves the event unhandled.
     */
    private void showSaveMenu(View v, final ImageView imageView, final String imageUrl) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenu().add(Menu.NONE, 1, 1, "Save Image");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    // Both the direct save and the Picasso download use this one millisecond
                    // timestamp, so they target the same IMAGE-<millis>.jpg file.
                    String name = String.valueOf(System.currentTimeMillis());
                    try {
                        // If the view's drawable is not a BitmapDrawable, the cast in saveImage
                        // throws before its own try. That exception is swallowed here, and the
                        // download below still runs.
                        saveImage(name, imageView);
                    } catch (Exception e) {

                    }
                    // Downloads the image again and writes it over the file saved above
                    Picasso.get().load(imageUrl).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Same directory as saveImage, created on demand, so the downloaded
                            // copy lands on the file written just before.
                            final File imageDir = new File(Environment.getExternalStorageDirectory(), "Firmrevival/images");
                            if (!imageDir.exists()) {
                                imageDir.mkdirs();
                            }
                            final File imageFile = new File(imageDir, "IMAGE-" + name + ".jpg");
                            try {
                                // Removes the copy saveImage wrote, so the full-quality download
                                // replaces it.
                                if (imageFile.exists()) {
                                    try {
                                        imageFile.delete();
                                    } catch (Exception e) {
                                    }
                                }
                                imageFile.createNewFile();
                                FileOutputStream fos = new FileOutputStream(imageFile);
                                // Quality 100 is the JPEG maximum; the stream is closed only when
                                // compress returns without throwing.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.close();
                                // The toast appears only after a successful download and write;
                                // any failure in this path ends silently.
                                Toast.makeText(context, "Saved!", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable drawable) {

                        }
                    });
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Writes only when the file is absent, so an existing IMAGE-<timestamp>.jpg is never
     * overwritten here. Only failures after the drawable cast show the error toast.
     */
    public void saveImage(String timestamp, ImageView imageView) {
        final File imageDir = new File(Environment.getExternalStorageDirectory(), "Firmrevival/images");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        final File imageFile = new File(imageDir, "IMAGE-" + timestamp + ".jpg");
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        Bitmap bmp = drawable.getBitmap();

        try {
            if (!imageFile.exists()) {
                imageFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(imageFile);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Could not save image..", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getCount() {
        return statuses.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position returns a null item and id 0, so callers can only reach statuses through
        // the list given to the constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new page is inflated on every call and convertView is ignored, so each position always
        // gets fresh views and listeners.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_status_text, parent, false);

        final ImageView picture = view.findViewById(R.id.img_status_picture);
        RelativeLayout textContainer = view.findViewById(R.id.layout_item_status_text);

        TextView textView = view.findViewById(R.id.tv_text_item_status);
        final UploadFile status = statuses.get(position);
        if (viewed != null) {
            Log.i("MYTAG", "viewed : " + viewed.size());
        }

        picture.setVisibility(View.VISIBLE);

        ((Host) context).stopStatusFlipping();
        // Flipping is stopped before the request starts, so the player cannot advance while the
        // picture is still loading.
        RequestBuilder<Drawable> requestBuilder = Glide.with(context.getApplicationContext())
                .load(status.getUrl());
        requestBuilder.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                ((Host) context).showNextStatus();
                // Returning false lets Glide carry on with its normal failure handling after the
                // player has moved on.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                ((Host) context).startStatusFlipping();
                // Returning false lets Glide still set the drawable on the ImageView after
                // flipping restarts.
                return false;
            }
        });

        requestBuilder.into(picture);

        picture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveMenu(v, picture, status.getUrl());
                // Returning true consumes the long press, so its release is no tap to the next picture.
                return true;
            }
        });

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Host) context).showNextStatus();
            }
        });

        return view;
    }
}
