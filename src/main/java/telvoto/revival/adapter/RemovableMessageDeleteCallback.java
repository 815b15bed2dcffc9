package telvoto.revival.adapter;

import android.util.Log;
import android.widget.Toast;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/**
 * Runs after a single-message delete. On success it also removes the row from the in-memory list.
 */
class RemovableMessageDeleteCallback implements DatabaseReference.CompletionListener {
    final RemovableMessageMenuItemListener menuItemListener;
    final int position;

    RemovableMessageDeleteCallback(RemovableMessageMenuItemListener menuItemListener) {
        this.menuItemListener = menuItemListener;
        this.position = menuItemListener.longClickListener.holder.getAdapterPosition();
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference ref10) {

        if (databaseError == null) {

            Toast.makeText(menuItemListener.longClickListener.adapter.context,
                    "Deleted!", Toast.LENGTH_SHORT).show();

            menuItemListener.longClickListener.rightLayout.setBackgroundColor(0);
            menuItemListener.longClickListener.leftLayout.setBackgroundColor(0);

            // The index was read when the delete was chosen: by the time the callback fires the
            // list may have been refreshed, and the holder may have no position.
            menuItemListener.longClickListener.adapter.messages.remove(position);
            menuItemListener.longClickListener.adapter.notifyDataSetChanged();

        } else {
            // Failures are only logged, and the highlight stays.
            Log.d("ContentValues", "acceptRequest failed: " + databaseError.getMessage());
        }
    }
}
