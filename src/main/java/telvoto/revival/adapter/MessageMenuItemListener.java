/*
 * Carries out the popup choice for a message row. Copy puts the text on the clipboard, delete
 * overwrites the message text in the realtime database, and clear removes the whole conversation
 * on the current user's side. Both database actions send one multi-path updateChildren call and
 * finish in MessageDeleteCallback or MessageClearCallback, which do the local work only on
 * success. Context, list, holder and record are all reached through the long-click listener that
 * created this object.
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

class MessageMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final MessageLongClickListener longClickListener;

    MessageMenuItemListener(MessageLongClickListener longClickListener) {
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

                // The copied text is looked up again by holder.getAdapterPosition() rather than
                // taken from the captured record, so it follows what the holder shows now.
                manager
                        .setPrimaryClip(ClipData.newPlainText("text",
                                longClickListener.adapter.messages.get(longClickListener.holder.getAdapterPosition()).message));

                Toast.makeText(longClickListener.adapter.context,
                        "Copied!", Toast.LENGTH_SHORT).show();

                longClickListener.rightLayout.setBackgroundColor(0);
                longClickListener.leftLayout.setBackgroundColor(0);

                return true;

            case 2:

                // first becomes the record endpoint on the current user's side and last becomes
                // the other party. A record sent by userId gives first = from and last = to; a
                // received one gives first = to and last = from.
                if (longClickListener.record.getFrom().equals(longClickListener.userId)) {

                    first = longClickListener.record.from;

                    last = longClickListener.record.to;

                } else {
                    first = longClickListener.record.to;

                    last = longClickListener.record.from;
                }

                //Do multiple path update

                Map<String, Object> childUpdates10 = new HashMap<>();

                // Only the sender also rewrites the other party's copy under Messages/last/first;
                // deleting a received message changes only this user's own tree.
                if (longClickListener.userId.equals(longClickListener.record.from)) {

                    // The Chat summary is rewritten only for the last row. For example, with 5
                    // messages and the holder at position 4, 5 - 1 == 4, so the summary text
                    // becomes "Message Deleted" as well.
                    if ((longClickListener.adapter.getItemCount() - 1) == longClickListener.holder.getAdapterPosition()) {

                        childUpdates10.put("Chat/" + last + "/"
                                + first + "/message", "Message Deleted");


                    }

                    // The text is set to the same marker that MessageAdapter checks, so once a row
                    // shows it, the row gets no long-press menu.
                    childUpdates10.put("Messages/" + last + "/"
                            + first + "/" + longClickListener.record.token + "/message", "*Message Deleted*");

                }

                if ((longClickListener.adapter.getItemCount() - 1) == longClickListener.holder.getAdapterPosition()) {

                    childUpdates10.put("Chat/" + first + "/"
                            + last + "/message", "Message Deleted");

                }

                childUpdates10.put("Messages/" + first + "/"
                        + last + "/" + longClickListener.record.token + "/message", "*Message Deleted*");

                // All paths go in one updateChildren call, so the marker and summary changes are
                // applied together.
                DatabaseReference myRef10 = FirebaseDatabase.getInstance().getReference();
                myRef10.updateChildren(childUpdates10, new MessageDeleteCallback(this));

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

                // A null value in updateChildren deletes that node, so both the summary and the
                // whole message history under first/last go; the other party's tree is left alone.
                childUpdates.put("Chat/" + first + "/"
                        + last, null);

                childUpdates.put("Messages/" + first + "/"
                        + last, null);

                // ServerValue.TIMESTAMP is replaced by the server's own time when the write is
                // applied.
                childUpdates.put("Users/" + longClickListener.userId + "/" + "online", ServerValue.TIMESTAMP);

                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                myRef.updateChildren(childUpdates,
                        new MessageClearCallback(this, first, last));
                return true;

            default:

                // Unknown ids only clear the highlight and report the click as not handled.
                longClickListener.rightLayout.setBackgroundColor(0);
                longClickListener.leftLayout.setBackgroundColor(0);

                return false;

        }
    }
}
