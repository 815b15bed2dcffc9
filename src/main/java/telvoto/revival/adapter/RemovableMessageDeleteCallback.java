/*
 * Completion handler for a single-message delete started by RemovableMessageMenuItemListener. On
 * success it shows a toast, clears the row highlight and removes the deleted message from the
 * adapter's list before redrawing, so the row disappears from the screen.
 */
package telvoto.revival.adapter;

import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import telvoto.revival.plans.FullRecord;

import java.util.List;

class RemovableMessageDeleteCallback implements DatabaseReference.CompletionListener {
    final RemovableMessageMenuItemListener menuItemListener;

    RemovableMessageDeleteCallback(RemovableMessageMenuItemListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference ref) {

        if (databaseError == null) {

            Toast.makeText(menuItemListener.longClickListener.adapter.context,
                    "Deleted!", Toast.LENGTH_SHORT).show();

            menuItemListener.longClickListener.rightLayout.setBackgroundColor(0);
            menuItemListener.longClickListener.leftLayout.setBackgroundColor(0);

            // The row is found by the deleted message's key: by the time the callback fires the
            // list may have been refreshed or shortened, and the holder rebound to another row.
            List<FullRecord> messages = menuItemListener.longClickListener.adapter.messages;
            // Only the first row whose token matches is removed. If none matches, nothing is
            // removed but the list is still redrawn.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).token.equals(menuItemListener.longClickListener.record.token)) {
                    messages.remove(i);
                    break;
                }
            }
            // A full redraw is used because the removed index is not kept after the loop.
            menuItemListener.longClickListener.adapter.notifyDataSetChanged();

        } else {
            // A failed update is only logged; the row stays and no toast is shown.
            Log.d("ContentValues", "acceptRequest failed: " + databaseError.getMessage());
        }
    }
}
