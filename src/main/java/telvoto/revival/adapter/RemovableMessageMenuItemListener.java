/*
 * Carries out the popup choice for a left-hand message row. Copy places the text on the clipboard.
 * Delete replaces the message text with a deletion marker in the realtime database, and clear
 * removes the conversation under the current user's side. Each database action is one multi-path
 * updateChildren call ending in RemovableMessageDeleteCallback or RemovableMessageClearCallback,
 * which change the list only after the server succeeds. The delete callback also removes the row
 * from the list.
 */
package telvoto.revival.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

class RemovableMessageMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final RemovableMessageLongClickListener longClickListener;

    RemovableMessageMenuItemListener(RemovableMessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String first;
        String last;

        switch (item.getItemId()) {
            case 1:

                ClipboardManager manager =
                        (ClipboardManager) longClickListener.adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);

                // The copied text is looked up by holder.getAdapterPosition() rather than taken from
                // the captured record.
                manager
                        .setPrimaryClip(ClipData.newPlainText("text",
                                longClickListener.adapter.messages.get(longClickListener.holder.getAdapterPosition()).message));

                Toast.makeText(longClickListener.adapter.context,
                        "Copied!", Toast.LENGTH_SHORT).show();

                longClickListener.rightLayout.setBackgroundColor(0);
                longClickListener.leftLayout.setBackgroundColor(0);

                return true;

            case 2:

                // Orders the pair so first is the record endpoint on the current user's side. If
                // userId sent the record, first = from and last = to; otherwise first = to and
                // last = from.
                if (longClickListener.record.getFrom().equals(longClickListener.userId)) {

                    first = longClickListener.record.from;

                    last = longClickListener.record.to;

                } else {
                    first = longClickListener.record.to;

                    last = longClickListener.record.from;
                }

                //Do multiple path update

                Map<String, Object> childUpdates10 = new HashMap<>();

                // When the current user is the sender, the other party's copy under
                // Messages/last/first is marked as well; for a received message only the user's
                // own copy changes.
                if (longClickListener.userId.equals(longClickListener.record.from)) {

                    // The Chat summary changes only when this is the last row. For example, 3
                    // messages with the holder at position 2 gives 3 - 1 == 2, so the summary
                    // becomes "Message Deleted".
                    if ((longClickListener.adapter.getItemCount() - 1) == longClickListener.holder.getAdapterPosition()) {

                        childUpdates10.put("Chat/" + last + "/"
                                + first + "/message", "Message Deleted");


                    }

                    // The marker is the text MessageAdapter checks to withhold the long-press menu
                    // on later binds.
                    childUpdates10.put("Messages/" + last + "/"
                            + first + "/" + longClickListener.record.token + "/message", "*Message Deleted*");

                }

                if ((longClickListener.adapter.getItemCount() - 1) == longClickListener.holder.getAdapterPosition()) {

                    childUpdates10.put("Chat/" + first + "/"
                            + last + "/message", "Message Deleted");

                }

                childUpdates10.put("Messages/" + first + "/"
                        + last + "/" + longClickListener.record.token + "/message", "*Message Deleted*");

                // Every path is sent in one updateChildren call, so the summary and marker writes
                // are applied together.
                DatabaseReference myRef10 = FirebaseDatabase.getInstance().getReference();
                myRef10.updateChildren(childUpdates10, new RemovableMessageDeleteCallback(this));

                return true;

            case 3:

                if (longClickListener.record.getFrom().equals(longClickListener.userId)) {

                    first = longClickListener.record.from;

                    last = longClickListener.record.to;

                } else {
                    first = longClickListener.record.to;

                    last = longClickListener.record.from;
                }

                //Do multiple path update

                Map<String, Object> childUpdates = new HashMap<>();

                // null in updateChildren deletes the node, so the summary and message history
                // under first/last are removed; the other party's tree is left alone.
                childUpdates.put("Chat/" + first + "/"
                        + last, null);

                childUpdates.put("Messages/" + first + "/"
                        + last, null);

                // ServerValue.TIMESTAMP is resolved by the server to its own time at write.
                childUpdates.put("Users/" + longClickListener.userId + "/" + "online", ServerValue.TIMESTAMP);

                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                myRef.updateChildren(childUpdates,
                        new RemovableMessageClearCallback(this, first, last));
                return true;

            default:
                // Any other id only removes the shading and reports the click as not handled.
                longClickListener.rightLayout.setBackgroundColor(0);
                longClickListener.leftLayout.setBackgroundColor(0);

                return false;

        }
    }
}
