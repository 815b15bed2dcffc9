/*
 * Completion handler for the "Clear all Messages" request sent by MessageMenuItemListener. Once
 * the server confirms the removal, it deletes the matching local conversation and chat rows,
 * empties the adapter's list and removes the row highlight. It reaches the adapter and both
 * layouts through the listener chain it is given.
 */
package telvoto.revival.adapter;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import telvoto.revival.db.ChatDao;
import telvoto.revival.db.ChatThreadDao;

class MessageClearCallback implements DatabaseReference.CompletionListener {
    final MessageMenuItemListener menuItemListener;

    /**
     * firstId is the record endpoint on the current user's side and secondId the other party, in
     * the order the menu listener chose.
     */
    final String firstId;
    final String secondId;

    MessageClearCallback(MessageMenuItemListener menuItemListener, String firstId, String secondId) {
        this.menuItemListener = menuItemListener;
        this.firstId = firstId;
        this.secondId = secondId;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference ref) {

        // Local data is changed only after the server update succeeds. On error the failure is
        // only logged, and the list and local rows stay as they were.
        if (databaseError == null) {

            ChatThreadDao.deleteConversation(menuItemListener.longClickListener.adapter.context, firstId, secondId);

            ChatDao.deleteByUserId(menuItemListener.longClickListener.adapter.context, secondId);

            menuItemListener.longClickListener.adapter.messages.clear();

            menuItemListener.longClickListener.adapter.notifyDataSetChanged();

            // Colour 0 is fully transparent, which removes the highlight set on long press.
            menuItemListener.longClickListener.rightLayout.setBackgroundColor(0);
            menuItemListener.longClickListener.leftLayout.setBackgroundColor(0);

        } else {
            Log.d("ContentValues", "acceptRequest failed: " + databaseError.getMessage());
        }
    }
}
