/*
 * Completion handler for a single-message delete started by MessageMenuItemListener; on success it
 * shows a toast and clears the row highlight.
 */
package telvoto.revival.adapter;

import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

class MessageDeleteCallback implements DatabaseReference.CompletionListener {
    final MessageMenuItemListener menuItemListener;

    MessageDeleteCallback(MessageMenuItemListener menuItemListener) {
        this.menuItemListener = menuItemListener;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference ref) {

        // It leaves the adapter's list untouched, so the row keeps its old text until the list
        // changes. RemovableMessageDeleteCallback, by contrast, drops the row.
        if (databaseError == null) {

            Toast.makeText(menuItemListener.longClickListener.adapter.context,
                    "Deleted!", Toast.LENGTH_SHORT).show();

            menuItemListener.longClickListener.rightLayout.setBackgroundColor(0);
            menuItemListener.longClickListener.leftLayout.setBackgroundColor(0);

        } else {
            // Failures are only logged and no toast is shown.
            Log.d("ContentValues", "acceptRequest failed: " + databaseError.getMessage());
        }
    }
}
