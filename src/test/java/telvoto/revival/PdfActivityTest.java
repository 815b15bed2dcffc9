package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * PdfActivity as NewsActivity opens it ("path", "name"). Page rendering is not tested: under Robolectric both
 * android.graphics.pdf.PdfRenderer and PdfDocument need the platform's native PDF library (PdfRenderer's constructor
 * fails on any file), so only the title and the unreadable-document path run here.
 */
public class PdfActivityTest extends AppTestCase {

    @Test
    public void aDocumentThatCannotBeReadClosesWithAMessageUnderItsTitle() {
        File gone = new File(Environment.getExternalStorageDirectory(), "Firmrevival/documents/deleted.pdf");
        PdfActivity pdf = launch(PdfActivity.class, new Intent(app, PdfActivity.class)
                .putExtra("path", gone.getPath()).putExtra("name", "Church <b>notes</b>"));
        assertEquals("Church notes", pdf.getTitle().toString());
        assertEquals("This file cannot be opened", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
    }
}
