/*
 * Completion handler for the "Clear all Messages" request sent by
 * RemovableMessageMenuItemListener. After a successful server update, it removes the local
 * conversation and chat rows for the pair, empties the adapter's message list, redraws it and
 * clears the highlight on both layouts.
 */
package telvoto.revival.adapter;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import telvoto.revival.db.ChatDao;
import telvoto.revival.db.ChatThreadDao;

class RemovableMessageClearCallback implements DatabaseReference.CompletionListener {
    final RemovableMessageMenuItemListener menuItemListener;

    /**
     * firstId is the current user's side of the conversation and secondId the other party, in the
     * order the menu listener worked out from the record.
     */
    final String firstId;
    final String secondId;

    RemovableMessageClearCallback(RemovableMessageMenuItemListener menuItemListener, String firstId, String secondId) {
        this.menuItemListener = menuItemListener;
        this.firstId = firstId;
        this.secondId = secondId;
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference ref) {

        // The local thread and chat rows are deleted only once the server confirms the removal. A
        // failed update is only logged, and the screen and local data stay unchanged.
        if (databaseError == null) {

            ChatThreadDao.deleteConversation(menuItemListener.longClickListener.adapter.context, firstId, secondId);

            ChatDao.deleteByUserId(menuItemListener.longClickListener.adapter.context, secondId);

            menuItemListener.longClickListener.adapter.messages.clear();

            menuItemListener.longClickListener.adapter.notifyDataSetChanged();
            // Colour 0 is fully transparent, which removes the long-press shading.
            menuItemListener.longClickListener.rightLayout.setBackgroundColor(0);
            menuItemListener.longClickListener.leftLayout.setBackgroundColor(0);

        } else {
            Log.d("ContentValues", "acceptRequest failed: " + databaseError.getMessage());
        }
    }
}
