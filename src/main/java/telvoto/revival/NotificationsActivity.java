/*
 * Shows the user's stored notifications in a RecyclerView and clears the system notification tray
 * whenever the screen comes to the front. onCreate sets up the list with an empty adapter, and
 * each onResume reloads notifications from NotificationDao and swaps in a new ContactAdapter, so
 * the list reflects storage as of the last resume.
 */
package telvoto.revival;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.adapter.ContactAdapter;
import telvoto.revival.db.NotificationDao;
import telvoto.revival.plans.NotificationItem;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {
    String userId;
    RecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Replaced with a new list from NotificationDao on every resume, not filled in place.
     */
    List<NotificationItem> notifications=new ArrayList<>();

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_notification);
        new Bundle();
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        SharedPreferences preferences = getSharedPreferences("firm", MODE_PRIVATE);
        // An empty string is stored when no user id has been saved; onResume reads the value
        // again, so a change made elsewhere is picked up on return.
        userId=preferences.getString("userid", "");
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.f_request_recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The empty list keeps the RecyclerView valid until onResume supplies real data.
        adapter = new ContactAdapter(notifications);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes directly and the method returns false for every key code.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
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
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("firm", MODE_PRIVATE);
        userId=preferences.getString("userid", "");
        // Clearing empties the list still held by the previous adapter before the reference is
        // pointed at the freshly loaded list.
        notifications.clear();
        notifications= NotificationDao.loadNotifications(this);
        adapter = new ContactAdapter(notifications);
        recyclerView.setAdapter(adapter);

        FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("online").setValue(ServerValue.TIMESTAMP);
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE) ;
        // Cancels the notification with that specific id, then every notification this app has
        // posted, so the tray is empty while the screen is open.
        manager.cancel(999999999);
        manager.cancelAll();
    }
}
