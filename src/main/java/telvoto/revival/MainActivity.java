/*
 * Main screen activity. On creation it sends users with no stored username to the login screen,
 * reads the user's remote record and leaves for the ban screen if it is flagged, then builds the
 * tab pager, the navigation drawer and an in-app broadcast receiver, and subscribes to push topics
 * keyed by the user id. The user id is read from the "firm" preferences and used in the remote
 * paths, the drawer's intents and the topic names. Public static fields hold the media players,
 * the playback service and URIs taken from launch intents, so they outlive any single instance.
 * Touch down and up on the activity start and pause playback through the bound service.
 */
package telvoto.revival;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.ServerValue;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.Serializable;

import telvoto.revival.ui.main.SectionsPagerAdapter;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, Serializable {

    /**
     * Recreated and set to the music stream on each onCreate. Being static, a new MainActivity
     * replaces the previous pair.
     */
    public static MediaPlayer mediaPlayer, auxMediaPlayer;
    /**
     * Set by the update receiver to the upper-cased "audiouri" extra of a "playaudio" broadcast.
     */
    public static String audioUri;
    /**
     * Stays null until onServiceConnected assigns it, which is why onTouchEvent checks it before
     * each call.
     */
    public static MediaPlayService mediaPlayService;
    /**
     * Set true on connect and false on disconnect, and carried across recreation under the
     * "ServiceState" key.
     */
    public static boolean serviceBound = false;
    /**
     * intentUri holds data from an ACTION_VIEW intent (see extractViewUri); extraUri holds a "uri"
     * string extra and is reset by clearExtraUri.
     */
    public static Uri intentUri, extraUri;
    /**
     * Built in onCreate. Its only job is to capture the service from the binder and track the
     * bound flag.
     */
    public ServiceConnection serviceConnection = null;
    /**
     * Kept as a field so the copy button's listener, created before the dialog exists, can dismiss
     * it later.
     */
    AlertDialog copyDialog;
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;
    BroadcastReceiver updateReceiver;
    public Toolbar toolbar;
    Menu navigationMenu;
    NavigationView navigationView;
    String username;
    private DrawerLayout drawerLayout;
    /**
     * Both are fetched again in onResume. The editor is used by the logout fallback to wipe all
     * preferences.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Created in setupDrawerToggle during onCreate. onPostCreate and onConfigurationChanged call
     * it, so it must exist before they run.
     */
    private ActionBarDrawerToggle drawerToggle;

    // Apply custom Font to Menu Items
    private void applyCustomFont(MenuItem item) {
        // Loads the typeface from assets on every call, so each menu item gets its own Typeface
        // instance.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "font/AvenirLTStd_Medium.otf");
        SpannableString spannableString = new SpannableString(item.getTitle());
        // The span covers the whole title, from 0 to its length, and its inclusive flags let it
        // extend over text inserted at either end.
        spannableString.setSpan(new FontSpan("", myTypeface), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(spannableString);
    }

    // Setup Nav Drawer onCreate
    private void setupDrawerToggle() {
        // onCreate has already installed this toolbar; installing it again here is harmless and
        // sets it up for the toggle below.
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // Runs after onCreate sets "Firmrevival" on the toolbar, so the title actually shown is
        // the app_name resource.
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // Both the open and close accessibility descriptions use app_name. The override adds
        // nothing beyond the default behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // As a drawer listener, the toggle animates the toolbar's drawer icon as the drawer
        // slides.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    // Setup Nav Drawer Item Clicks
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.remove:
                startActivity(new Intent(this, ContentRemoval.class));
                break;

            case R.id.mycircle:
                Intent circleIntent = new Intent(this, MyCircleActivity.class);
                // The user id comes from preferences, with an empty string when none is stored.
                // The circle, minister and profile screens all receive it the same way.
                circleIntent.putExtra("userid", getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""));
                startActivity(circleIntent);
                break;

            case R.id.minister:
                Intent ministerIntent = new Intent(this, MinisterActivity.class);
                ministerIntent.putExtra("userid", getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""));
                startActivity(ministerIntent);
                break;

            case R.id.forum:
                startActivity(new Intent(this, ForumActivity.class));
                break;

            case R.id.notification:
                Intent notificationsIntent = new Intent(this, NotificationsActivity.class);
                startActivity(notificationsIntent);
                break;

            case R.id.profile:
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                profileIntent.putExtra("userid", getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""));
                startActivity(profileIntent);
                break;

            case R.id.update:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=telvoto.revival")));
                break;

            case R.id.recharge:
                Intent rechargeIntent = new Intent(this, RechargeActivity.class);
                startActivity(rechargeIntent);
                break;

            case R.id.donate:
                showDonateDialog();
                break;

            case R.id.send: // Send Revival App to Other Places
                try {
                    PackageManager pm = getPackageManager();
                    // Looks up this app's own installed package so its source file path can be
                    // shared.
                    ApplicationInfo ai = pm.getApplicationInfo("telvoto.revival", 0);
                    File srcFile = new File(ai.sourceDir);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // FileProvider throws if the file is not under a path configured for this
                    // authority. The catch below turns that, or any other failure, into a toast.
                    Uri data = FileProvider.getUriForFile(this, "telvoto.revival.fileprovider", srcFile);
                    // A wildcard type lets any app that accepts a stream appear in the chooser.
                    // The stream is the installed package, served by the app's FileProvider to
                    // the app the user picks.
                    String type = "*/*";
                    intent.setType(type);
                    intent.putExtra(Intent.EXTRA_STREAM, data);
                    // Without this grant the receiving app could not read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Send app using"));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Can't send this file", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.logout:
                final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Logout");
                builder.setMessage("Are you sure you want to logout and exit?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int event) {
                        // Records a server timestamp as the user's last "online" time before local
                        // data is removed.
                        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                        firebaseDatabase.getReference().child("Users").child(getSharedPreferences("firm", MODE_PRIVATE).getString("userid", ""))
                                .child("online").setValue(ServerValue.TIMESTAMP);

                        try {
                            String packageName = getApplicationContext().getPackageName();
                            Runtime runtime = Runtime.getRuntime();
                            // Tries to wipe all app data through the package manager command. If
                            // that throws, the fallback deletes the six named local databases and
                            // clears the "firm" preferences instead.
                            runtime.exec("pm clear " + packageName);
                        } catch (Exception e) {
                            deleteDatabase("Firm.revivaldb");
                            deleteDatabase("Firm.chatdb");
                            deleteDatabase("Firm.forumdb");
                            deleteDatabase("Firm.topicdb");
                            deleteDatabase("Firm.usersdb");
                            deleteDatabase("Firm.vipdb");
                            // commit writes synchronously, so preferences are empty before finish
                            // closes the activity.
                            prefsEditor.clear().commit();
                        }
                        // Runs on both paths, so the activity closes whether or not the wipe
                        // command threw.
                        finish();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int event) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;

        }
        // Returns true for any id, including ones that match no case, so the tapped item is always
        // shown as selected.
        return true;
    }

    // Define open drawer method
    public void openDrawer() {
        // START is the leading edge, which is the left in left-to-right layouts.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    // Donate Dialog
    public void showDonateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Inflated with no parent, because the dialog becomes its container through setView.
        final View dialogLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_copy, null);
        builder.setView(dialogLayout);

        TextView copy = dialogLayout.findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies a fixed text to the clipboard, then confirms with a toast.
                android.content.ClipData clip = android.content.ClipData.newPlainText("text", "0123456789");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Copied!", Toast.LENGTH_SHORT).show();
                copyDialog.dismiss();
            }
        });
        // Assigned before show, so copyDialog is set by the time the copy button can be tapped.
        copyDialog = builder.create();
        copyDialog.show();
    }

    // Check for VIEW Intent and extract uri
    public Uri extractViewUri(Intent intent) {
        // Returns the data URI only when the intent has both data and the ACTION_VIEW action. For
        // example, a SEND intent or a VIEW without data gives null.
        Uri data = intent.getData();
        if (data != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_VIEW)) {
                // Replaces the activity's intent with an empty one, so a later getIntent no longer
                // carries this URI and it is not handled twice.
                setIntent(new Intent());
                return data;
            }
        }
        return null;
    }

    // Clear extra uri
    public void clearExtraUri() {
        extraUri = null;
    }

    // Touch method to manage MediaPlay Service
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gives hold-to-play: pressing starts or resumes the service's playback and lifting pauses
        // it. Activity.onTouchEvent only sees touches that no child view consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mediaPlayService != null) {
                    mediaPlayService.startPlayback();
                    mediaPlayService.resumePlayback();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mediaPlayService != null) mediaPlayService.pausePlayback();
                break;
        }
        return super.onTouchEvent(event);
    }

    // Handle back button press
    @Override
    public void onBackPressed() {
        // Close nav drawer
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Finishes directly instead of calling super, so the activity closes the same way
            // whatever the back stack holds.
            finish();
        }
    }

    // Handle Configuration Changes for Nav Drawer
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's icon and sizing in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the first in its task, it finishes and returns before any
        // views, players or receivers are created.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Get Toolbar and Set than replace ActionBar with it
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Firmrevival");

        /****************************************************************************
         * Get Public USer Profile and naviagte to home activity if user is logged in
         */
        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The default "b" is one character long, so a missing username fails the length check
        // below and opens login. A stored one-character username is treated the same way.
        username = prefs.getString("username", "b");
        String userid = prefs.getString("userid", "b");
        if (username.length() < 2) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // finish only schedules closing, so the rest of onCreate still runs after the login
            // screen is started.
            finish();
        } else {
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            // A single read of the user's record, not a continuing listener, so a ban set later is
            // only seen on the next launch.
            firebaseDatabase.getReference().child("Users").child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild("banned")) {
                        // The value's string form is compared, so both a boolean true and the
                        // string "true" send the user to the ban screen.
                        String banned = dataSnapshot.child("banned").getValue().toString();
                        if (banned.equals("true")) {
                            Intent intent = new Intent(MainActivity.this, BannedActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Initialise Sound Media Players
         */
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        auxMediaPlayer = new MediaPlayer();
        auxMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        /**
         *   Bind Media Play Service
         */
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                MediaPlayService.LocalBinder mediaPlayBinder = (MediaPlayService.LocalBinder) binder;
                mediaPlayService = mediaPlayBinder.getService();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        /**
         * Initialize the view pager and sections paager adapter of viewpager
         */
        pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Scrollable mode lets tabs keep their natural width and scroll rather than squeeze to
        // fit.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        /**************************************************************************************
         *  Set up Navigation Drawer, Set all menu items typeface (Font) to AVENIR and add
         *  drawer listener for click items
         */
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the fav item as checked when the drawer is first shown.
        navigationView.setCheckedItem(R.id.fav);

        setupDrawerToggle();

        /**********************************************************************
         *  Extract Intent Uri if any
         */
        if (getIntent().getStringExtra("uri") != null) {
            extraUri = Uri.parse(getIntent().getStringExtra("uri"));
            tabLayout.getTabAt(4).select();
        } else {
            intentUri = extractViewUri(getIntent());
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast must carry a "type" extra, because equals is called on it directly.
                // Only "playaudio" triggers any action.
                if (intent.getStringExtra("type").equals("playaudio")) {
                    audioUri = intent.getStringExtra("audiouri").toUpperCase();
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    // Builds a VIEW intent for the app folder on external storage with a wildcard
                    // type, so any handler that accepts such a URI can be offered.
                    Uri vUri = Uri.parse(Environment.getExternalStorageDirectory() + "/Firmrevival");
                    viewIntent.setDataAndType(vUri, "*/*");
                    startActivity(viewIntent);
                }
            }
        };
        // Not exported, so only broadcasts sent from within this app reach the receiver.
        ContextCompat.registerReceiver(this, updateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Topic names append the user id. For a user id of 42 they are "Notifications42" and
        // "Follow42", alongside the shared "default" topic.
        FirebaseMessaging.getInstance().subscribeToTopic("Notifications" + userid);
        FirebaseMessaging.getInstance().subscribeToTopic("default");
        FirebaseMessaging.getInstance().subscribeToTopic("Follow" + userid);

        navigationMenu = navigationView.getMenu();

        // Walks the top-level items and restyles each one's submenu items first, then the item
        // itself. Items without a submenu only get the second step.
        for (int i = 0; i < navigationMenu.size(); i++) {
            MenuItem mi = navigationMenu.getItem(i);

            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyCustomFont(subMenuItem);
                }
            }
            applyCustomFont(mi);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes this app's notification with that id, if one is posted.
        notificationManager.cancel(999999999);
    }

    // Handle special key event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to onBackPressed, which closes an open drawer first. Returning false
        // passes the event on without marking it handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    // Handle Intent other than nota-driven action of app starting
    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent. Only intentUri is refreshed here;
        // a "uri" extra is handled in onCreate alone.
        intentUri = extractViewUri(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon after state restore, so it matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag saved in onSaveInstanceState. Without this it would keep the static
        // value from before recreation.
        serviceBound = savedInstanceState.getBoolean("ServiceState");
    }

    @Override
    public void onResume() {
        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Defaults to an empty string here, unlike the "b" used in onCreate, because this value is
        // not checked for login.
        username = prefs.getString("username", "");
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // Stamps the user's "online" time on every resume, before calling through to super.
        firebaseDatabase.getReference().child("Users").child(prefs.getString("userid", "")).child("online").setValue(ServerValue.TIMESTAMP);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(outState);
    }


    /**
     * A non-static inner class, so each span holds a reference to the activity.
     */
    @SuppressLint("ParcelCreator")
    public class FontSpan extends TypefaceSpan {
        /**
         * Applied to both drawing and measuring, so text width matches what is drawn.
         */
        private final Typeface typeface;


        public FontSpan(String family, Typeface typeface) {
            super(family);
            this.typeface = typeface;
        }

        private void applyTypeface(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            // Style bits of the paint's current typeface, with 0 (normal) when it has none.
            int oldStyle = old == null ? 0 : old.getStyle();
            // Keeps the styles the paint asked for that the new typeface lacks. For example, old
            // BOLD_ITALIC (3) with a BOLD typeface (1) gives 3 & ~1 = 2, so only italic is faked.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // A negative horizontal skew slants the glyphs to the right, imitating italic.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Drawing and measuring use the same typeface, so text is laid out at the width it is
            // drawn.
            applyTypeface(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }
    }

}
