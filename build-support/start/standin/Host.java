package standin;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

/**
 * What the Android host does when the app's process starts and Robolectric does not: it runs the manifest's content
 * providers (FirebaseInitProvider starts FirebaseApp from the placeholder options; PicassoProvider gives Picasso its
 * context). It also empties the stand-ins, so each run starts from nothing.
 */
public final class Host {
    private Host() {}

    public static void start(Application app) {
        FirebaseDatabase.reset();
        ((Runnable) System.getProperties().get("standin.reset")).run();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }
}
