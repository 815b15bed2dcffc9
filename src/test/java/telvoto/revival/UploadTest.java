/*
 * Tests uploading from My files under Robolectric. The EnqueuedWork shadow collects the intents
 * the app enqueues in its static WORK list, and the tests run each one themselves on a freshly
 * created FileUploadService. They then read notification 1 (progress, then completion) and
 * notification 2 (failure, with Retry and Cancel actions), and check Store's files table and
 * stored bytes. Because WORK is static and runEnqueuedUpload always takes its newest entry, noWork
 * empties it before each test.
 */
package telvoto.revival;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.Store;

/** Uploading a file from My files: progress and success notices, the file in My files; a failure's Retry and Cancel. */
@Config(shadows = EnqueuedWork.class)
public class UploadTest extends AppTestCase {

    @Before
    public void noWork() {
        // Without this, intents left over from an earlier test would be run here, and the final
        // check that nothing is queued after Cancel could fail.
        EnqueuedWork.WORK.clear();
    }

    private Notification posted(int id) {
        // Robolectric's NotificationManager shadow keeps posted notifications by id and gives null
        // when none with that id is showing, which is how the tests see that a notice was
        // cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Runs the upload the app enqueued last, as the system runs a JobIntentService's work. */
    private static void runEnqueuedUpload() {
        // Removing the newest intent shrinks the list on each run, so later assertions see only
        // new work; with nothing enqueued, index -1 throws. Calling onHandleWork directly runs the
        // upload on the test thread instead of a worker.
        Intent work = EnqueuedWork.WORK.remove(EnqueuedWork.WORK.size() - 1);
        Robolectric.buildService(FileUploadService.class).create().get().onHandleWork(work);
    }

    /** My files (as the drawer opens it), its fab, and the file picked in UploadActivity. */
    private UploadActivity pickFromMyFiles(Uri picked) {
        MinisterActivity files = launch(MinisterActivity.class, new Intent(app, MinisterActivity.class).putExtra("userid", "1"));
        files.findViewById(R.id.fab).performClick();
        // The fab must start UploadActivity, and the assertion that follows checks exactly that.
        Intent open = nextStarted(files);
        assertEquals(UploadActivity.class.getName(), open.getComponent().getClassName());
        UploadActivity upload = launch(UploadActivity.class, open);
        upload.findViewById(R.id.pick).performClick();
        // Pick starts a content picker for a result; the test answers RESULT_OK with the Uri as
        // data, as a document picker would.
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return upload;
    }

    @Test
    public void pickedFileIsUploadedWithProgressAndListedInMyFiles() {
        signIn("ann");
        byte[] sermon = new byte[300_000];
        // Values cycle through all 256 byte values, so truncation or reordering anywhere in the
        // 300,000 bytes shows in assertArrayEquals.
        for (int i = 0; i < sermon.length; i++) sermon[i] = (byte) i;
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/sermon.mp3");
        // The content resolver will now hand these bytes to whoever opens the picked Uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(sermon));
        UploadActivity upload = pickFromMyFiles(picked);
        // The status shows the file name from the Uri's last path segment.
        assertEquals("Uploading sermon.mp3", ((TextView) upload.findViewById(R.id.status)).getText().toString());

        runEnqueuedUpload();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 100, until notification 1 appears, so the
        // progress notice is caught before idle() runs the rest and it turns into the completion
        // notice; a maximum of 100 means progress is shown in percent.
        for (int task = 0; posted(1) == null && task < 100; task++) main.runOneTask();
        Notification progress = posted(1);
        assertEquals("Uploading", title(progress));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        idle();
        Notification done = posted(1);
        assertEquals("Upload complete", title(done));
        // Tapping the completion notice leads back to UploadActivity.
        assertEquals(UploadActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals("1", Store.find("files", "name", "sermon.mp3").get("userid"));
        // Uploaded bytes are kept under the "gospel/files/" prefix plus the file name.
        assertArrayEquals(sermon, Store.FILES.get("gospel/files/sermon.mp3"));
        MinisterActivity files = launch(MinisterActivity.class, new Intent(app, MinisterActivity.class).putExtra("userid", "1"));
        ListView list = files.findViewById(R.id.listView);
        // My files loads its list asynchronously, so the test polls until the single row arrives.
        waitFor("the upload in My files", () -> list.getAdapter().getCount() == 1);
        assertEquals("sermon.mp3", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void failedUploadOffersRetryOfTheSameFileAndCancel() throws Exception {
        signIn("ann");
        File hymn = new File(app.getCacheDir(), "hymn.mp3");
        // The file does not exist at pick time, so reading it fails and the failure path runs.
        pickFromMyFiles(Uri.fromFile(hymn)); // not there (yet)
        runEnqueuedUpload();
        idle();
        Notification failed = posted(2);
        assertEquals("Upload failed", title(failed));
        // Failure uses id 2 and leaves no progress notice under id 1.
        assertNull(posted(1));
        assertEquals("Retry", failed.actions[0].title.toString());
        assertEquals("Cancel", failed.actions[1].title.toString());
        // A failed upload records no file row.
        assertTrue(Store.table("files").isEmpty());

        // Retry once the file is there: the same file is enqueued again and uploaded
        Files.write(hymn.toPath(), new byte[] {1, 2, 3});
        // actions[0] is Retry; sending its PendingIntent does what a tap would.
        failed.actions[0].actionIntent.send();
        idle();
        // Retry removes the failure notice as well as enqueuing the work again.
        assertNull(posted(2));
        // The re-enqueued intent carries the same absolute path under "mFilePath", so the retried
        // upload reads the file written just above.
        assertEquals(hymn.getAbsolutePath(), EnqueuedWork.WORK.get(EnqueuedWork.WORK.size() - 1).getStringExtra("mFilePath"));
        runEnqueuedUpload();
        idle();
        assertEquals("Upload complete", title(posted(1)));
        assertArrayEquals(new byte[] {1, 2, 3}, Store.FILES.get("gospel/files/hymn.mp3"));

        // Without a user the server refuses; Retry offers this other file; Cancel clears the notice, enqueuing nothing
        prefs().edit().remove("userid").commit();
        File psalm = new File(app.getCacheDir(), "psalm.mp3");
        Files.write(psalm.toPath(), new byte[] {4});
        // Enqueued directly, skipping the picker, so this failure comes from the missing user and
        // not from the file.
        FileUploadService.enqueue(app, new Intent(app, FileUploadService.class).putExtra("mFilePath", psalm.getAbsolutePath()));
        runEnqueuedUpload();
        idle();
        posted(2).actions[0].actionIntent.send();
        idle();
        // Retry carries psalm's path and not the hymn path retried earlier, so each failure builds
        // its Retry from its own upload.
        assertEquals(psalm.getAbsolutePath(), EnqueuedWork.WORK.get(EnqueuedWork.WORK.size() - 1).getStringExtra("mFilePath"));
        runEnqueuedUpload();
        idle();
        // Still with no user, the retried upload fails again and posts a new id-2 notice.
        failed = posted(2);
        assertEquals("Upload failed", title(failed));
        failed.actions[1].actionIntent.send();
        idle();
        assertNull(posted(2));
        // Every enqueued intent has been consumed by runEnqueuedUpload, so an empty list proves
        // Cancel enqueued nothing.
        assertTrue(EnqueuedWork.WORK.isEmpty());
    }
}
