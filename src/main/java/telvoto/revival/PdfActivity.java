/*
 * Opens the file named by the "path" extra read-only with PdfRenderer and shows each page as an
 * image row in a ListView, rendering a page only when its row is drawn. The descriptor and
 * renderer live as long as the activity and are closed in onDestroy. If opening fails, the
 * activity shows a toast and finishes.
 */
package telvoto.revival;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows the downloaded document named by the "path" extra, one page image per row drawn with
 * PdfRenderer, titled by the "name" extra.
 */
public class PdfActivity extends AppCompatActivity {

    ParcelFileDescriptor descriptor;
    PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // Html.fromHtml decodes any markup or entities in the name before it becomes the title.
        setTitle(Html.fromHtml(getIntent().getStringExtra("name")));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView pages = (ListView) findViewById(R.id.pages);
        try {
            descriptor = ParcelFileDescriptor.open(new File(getIntent().getStringExtra("path")),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            pages.setAdapter(new PageAdapter());
        } catch (Exception e) {
            Toast.makeText(this, "This file cannot be opened", Toast.LENGTH_SHORT).show();
            // onDestroy still runs after this finish with renderer or descriptor possibly null,
            // which is why it checks both.
            finish();
        }
    }

    /**
     * Renders a page when its row is shown, as wide as the list, on a white background.
     */
    public class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when it is already an ImageView.
            ImageView pageView = view instanceof ImageView ? (ImageView) view : new ImageView(PdfActivity.this);
            pageView.setAdjustViewBounds(true);
            // The parent reports width 0 before its first layout; the screen width is used then.
            int width = parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels;
            // PdfRenderer allows only one open page at a time, so each page is closed right after
            // rendering and before the next getView opens another.
            PdfRenderer.Page page = renderer.openPage(position);
            // Height keeps the page's aspect ratio, multiplying before dividing to limit integer
            // truncation: width 1080 and a 612x792 page give 1080*792/612 = 1397.
            Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
            // Pages are rendered onto white because rendering does not paint a background itself.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            pageView.setImageBitmap(bitmap);
            return pageView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            if (renderer != null) {
                // The renderer is closed before the descriptor it reads from.
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
