package telvoto.revival;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import telvoto.revival.db.UserStore;
import telvoto.revival.plans.QuadRecord;

/** Contacts, from Home's second button: the users the app knows, filtered by name; a row opens a chat or the profile. */
public class ContactsTest extends AppTestCase {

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
        signIn("1", "ada");
        // known from the circle and chats
        UserStore.insertUser(app, new QuadRecord("1", "Ada Lee", "", "Ada here"));
        UserStore.insertUser(app, new QuadRecord("2", "Bo Chu", "", "Bo here"));
        UserStore.insertUser(app, new QuadRecord("3", "Cy Bond", "", "Cy here"));

        MainActivity main = launch(MainActivity.class);
        StatusRows.home(main).getView().findViewById(R.id.fab2).performClick();
        ContactsActivity contacts = launch(ContactsActivity.class, nextStarted(main));

        RecyclerView list = contacts.findViewById(R.id.contacts_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Bo here", ((TextView) row(list, 1).findViewById(R.id.user_status)).getText().toString());

        ((EditText) contacts.findViewById(R.id.contacts_search)).setText("bo");
        waitFor("the filter", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Bo Chu", name(row(list, 0)));
        assertEquals("Cy Bond", name(row(list, 1)));

        row(list, 0).performClick();
        Intent chat = nextStarted(contacts);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("userid"));

        ((EditText) contacts.findViewById(R.id.contacts_search)).setText("");
        waitFor("all again", () -> list.getAdapter().getItemCount() == 3);
        row(list, 0).performClick(); // the user's own entry
        Intent profile = nextStarted(contacts);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra("userid"));
    }
}
