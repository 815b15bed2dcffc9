/*
 * Lists up to 1000 users from UserStore and narrows them as text is typed in the search box.
 * UserAdapter2 holds the users and does the matching through its own Filter; this activity only
 * forwards each text change to it.
 */
package telvoto.revival;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.adapter.UserAdapter2;
import telvoto.revival.db.UserStore;

/**
 * The users the app knows (UserStore), filtered by name as the user types; a row opens a chat
 * with a known user or the profile.
 */
public class ContactsActivity extends AppCompatActivity {

    UserAdapter2 adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.contacts_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Users are read once, capped at 1000. Users added later appear only when the screen is
        // created again.
        adapter = new UserAdapter2(UserStore.getUsers(this, 1000));
        recyclerView.setAdapter(adapter);

        EditText searchBox = (EditText) findViewById(R.id.contacts_search);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Gets the whole current text on every keystroke, so each filter run sees the full
                // query, not just the changed characters.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
