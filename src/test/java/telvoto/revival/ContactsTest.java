/*
 * Registers two users, lets each open their circle so that the other becomes known on this device,
 * then opens Contacts from Home's second button. It checks the listed names and the search filter,
 * and that a tap opens a chat for another user or the profile for the signed-in user's own entry.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;

import org.junit.Test;

import standin.Store;
import telvoto.revival.db.UserStore;

/** Contacts, from Home's second button: the users the app knows (circle, chats), filtered by name; a row opens a chat or the profile. */
public class ContactsTest extends AppTestCase {

    /**
     * Lays the list out at a fixed size so rows are attached; i indexes the attached child views.
     */
    private static View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.user_name)).getText().toString();
    }

    @Test
    public void listsKnownUsersFiltersAndOpensChatOrProfile() {
        // bo registers first, then ada, who stays signed in. The follow is written directly into
        // the server's table.
        String bo = signIn("bo"), ada = signIn("ada");
        Store.insert("follows", "follower", ada, "followed", bo);
        // Ada, then Bo, open their circle on this phone: each makes the other known
        MyCircleTest.fromDrawer(this, R.id.mycircle, MyCircleActivity.class);
        // Opening the circle stores the other user locally; the wait lasts until bo is known.
        waitFor("Ada's circle", () -> UserStore.existsUser(app, bo));
        // Signs in as bo again, this time as an existing user.
        signIn("bo");
        MyCircleTest.fromDrawer(this, R.id.mycircle, MyCircleActivity.class);
        waitFor("Bo's circle", () -> UserStore.existsUser(app, ada));

        MainActivity main = launch(MainActivity.class);
        // Contacts is launched with the exact intent that Home's button started.
        StatusRows.home(main).getView().findViewById(R.id.fab2).performClick();
        ContactsActivity contacts = launch(ContactsActivity.class, nextStarted(main));

        RecyclerView list = contacts.findViewById(R.id.contacts_list);
        // Both users are listed, including bo, the signed-in user.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Set.of("ada", "bo"), Set.of(name(row(list, 0)), name(row(list, 1))));

        EditText search = contacts.findViewById(R.id.contacts_search);
        search.setText("ad");
        // The filter's result is waited for rather than checked at once after setText.
        waitFor("the filter", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("ada", name(row(list, 0)));
        row(list, 0).performClick();
        Intent chat = nextStarted(contacts);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Tapping another user opens a chat with that user's id.
        assertEquals(ada, chat.getStringExtra("userid"));

        search.setText("bo");
        // Checks the name as well as the count, so an old "ada" row cannot pass the wait.
        waitFor("the user's own entry", () -> list.getAdapter().getItemCount() == 1 && name(row(list, 0)).equals("bo"));
        row(list, 0).performClick();
        Intent profile = nextStarted(contacts);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping the signed-in user's own entry opens their profile instead of a chat.
        assertEquals(bo, profile.getStringExtra("userid"));
    }
}
