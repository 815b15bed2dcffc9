/*
 * Tests the one-to-one chat screen against the app's Firebase database and the test server. The
 * first test sends a prefilled message and checks both users' message copies, the chat summaries,
 * the list, the local cache and the push notice. The second seeds a message received from another
 * user, answers it, then uses the long-press menu to copy, delete for both users, and clear the
 * user's own side. The helpers firebase, shownTexts, longPress and choose read the database and
 * drive the list as the app would.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import telvoto.revival.db.ChatThreadDao;
import telvoto.revival.plans.FullRecord;

/** One-to-one chat: sending writes both users' copies and pushes a notice; the long-press menu copies, deletes, clears. */
public class ChatTest extends AppTestCase {

    /** The value at a path of the Firebase stand-in, read as the app reads it. */
    static Object firebase(String path) {
        // A one-element array so the anonymous listener can write the result. "unset" remains if
        // no callback runs, which differs from the null an absent path gives.
        Object[] value = {"unset"};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the main looper so the single-value callback is delivered before the value is read.
        idle();
        return value[0];
    }

    /**
     * Lays the list out so that rows are bound, then labels each row by which bubble is visible
     * (the right one for sent messages, the left one for received).
     */
    private static List<String> shownTexts(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.messages_list);
        // A measure spec of 0 is UNSPECIFIED. The 4000 px-tall layout leaves room to attach every
        // row of these short conversations.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            boolean sent = h.itemView.findViewById(R.id.message_relative_right).getVisibility() == android.view.View.VISIBLE;
            texts.add((sent ? "me: " : "them: ") + ((TextView) h.itemView.findViewById(sent ? R.id.message_text_right : R.id.message_text_left)).getText());
        }
        return texts;
    }

    @Test
    public void sendingWritesBothUsersCopiesListsCachesAndPushes() {
        // ann is user 1 here; the chat is opened with user 2.
        signIn("ann");
        // As Home's ads banner opens it: the other user and a prefilled text
        Intent intent = new Intent(app, ChatActivity.class).putExtra("userid", "2").putExtra("post", "How can i place ads?");
        ChatActivity chat = launch(ChatActivity.class, intent);
        assertEquals("How can i place ads?", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());

        chat.findViewById(R.id.message_send).performClick();
        idle();

        // The sender's copy at Messages/1/2 holds exactly one child, keyed by the generated
        // message key.
        Map<?, ?> mine = (Map<?, ?>) firebase("Messages/1/2");
        assertEquals(1, mine.size());
        String key = (String) mine.keySet().iterator().next();
        Map<?, ?> message = (Map<?, ?>) mine.get(key);
        assertEquals("How can i place ads?", message.get("message"));
        assertEquals("text", message.get("type"));
        assertEquals("1", message.get("from"));
        assertEquals("2", message.get("to"));
        // The recipient's copy is the same message under the same key.
        assertEquals(message, ((Map<?, ?>) firebase("Messages/2/1")).get(key));
        assertEquals("How can i place ads?", firebase("Chat/1/2/message"));
        // The recipient's summary starts as "0", which the row view shows as "Delivered" until
        // they open the chat.
        assertEquals("0", firebase("Chat/2/1/seen"));
        assertEquals("", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());

        assertEquals(List.of("me: How can i place ads?"), shownTexts(chat));
        List<FullRecord> cached = ChatThreadDao.loadMessages(app, "1", "2");
        assertEquals(1, cached.size());
        // The cached row's token is the Firebase message key.
        assertEquals(key, cached.get(0).token);

        // The notice goes out over the network on a worker thread, hence the wait.
        waitFor("the FCM notice", () -> !Store.table("fcm").isEmpty());
        Map<String, String> push = Store.table("fcm").get(0);
        // Notices are addressed to a per-recipient topic: user 2 gets Notifications2.
        assertEquals("/topics/Notifications2", push.get("to"));
        assertEquals("telvoto.revival.CHAT_TARGET_NOTIFICATION", push.get("data.click_action"));
        assertEquals(key, push.get("data.ikey"));
        assertEquals("1", push.get("data.from_user_id"));
    }

    /**
     * shownTexts lays out the list first; without that, findViewHolderForAdapterPosition could
     * return null.
     */
    private PopupMenu longPress(ChatActivity chat, int position, int bubble) {
        RecyclerView list = chat.findViewById(R.id.messages_list);
        shownTexts(chat);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(bubble).performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Menu ids 1, 2 and 3 are copy, delete and clear all. The listener is called directly, and
     * idle then delivers the resulting database callbacks.
     */
    private static void choose(PopupMenu popup, int item) {
        Menu menu = popup.getMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
        idle();
    }

    @Test
    public void longPressCopiesDeletesForBothAndClearsAll() {
        signIn("ann");
        // The other user's app wrote a message to us, and we answered
        Map<String, Object> received = new HashMap<>();
        // Written into both users' copies and summaries, as the other user's app would write them.
        received.put("message", "Hello Ann");
        received.put("type", "text");
        received.put("from", "9");
        received.put("to", "1");
        received.put("timestamp", "1700000000000");
        Map<String, Object> updates = new HashMap<>();
        updates.put("Messages/1/9/k1", received);
        updates.put("Messages/9/1/k1", received);
        updates.put("Chat/1/9/message", "Hello Ann");
        updates.put("Chat/9/1/message", "Hello Ann");
        FirebaseDatabase.getInstance().getReference().updateChildren(updates, null);

        ChatActivity chat = launch(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("userid", "9"));
        ((EditText) chat.findViewById(R.id.message_input)).setText("Hi there");
        chat.findViewById(R.id.message_send).performClick();
        // Waiting for the answer's notice means the send has finished.
        waitFor("the message's notice", () -> !Store.table("fcm").isEmpty());
        // The received message is listed first, then the reply.
        assertEquals(List.of("them: Hello Ann", "me: Hi there"), shownTexts(chat));

        // Copy the received message
        choose(longPress(chat, 0, R.id.message_relative_left), 1);
        // Copy puts the text of the pressed bubble on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());

        // Delete my last message: gone for both users, summaries say so
        String mine = ChatThreadDao.loadMessages(app, "1", "9").get(1).token;
        // The local cache holds the received message at index 0 and the reply at index 1, so mine
        // is the reply's key.
        choose(longPress(chat, 1, R.id.message_relative_right), 2);
        assertEquals("Deleted!", ShadowToast.getTextOfLatestToast());
        // Deleting rewrites the message body in place in both copies. The summaries get a similar
        // marker without asterisks.
        assertEquals("*Message Deleted*", firebase("Messages/1/9/" + mine + "/message"));
        assertEquals("*Message Deleted*", firebase("Messages/9/1/" + mine + "/message"));
        assertEquals("Message Deleted", firebase("Chat/1/9/message"));
        assertEquals("Message Deleted", firebase("Chat/9/1/message"));
        assertEquals(List.of("them: Hello Ann", "me: *Message Deleted*"), shownTexts(chat));

        // Clear all: my side of the conversation goes, the other user's stays
        choose(longPress(chat, 0, R.id.message_relative_left), 3);
        // Clearing removes the user's whole thread and summary, so both paths read back as null.
        assertNull(firebase("Messages/1/9"));
        assertNull(firebase("Chat/1/9"));
        // The other user's copy still holds both messages.
        assertEquals(2, ((Map<?, ?>) firebase("Messages/9/1")).size());
        assertTrue(ChatThreadDao.loadMessages(app, "1", "9").isEmpty());
        assertTrue(shownTexts(chat).isEmpty());
    }
}
