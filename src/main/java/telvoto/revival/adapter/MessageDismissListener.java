/*
 * Clears the highlight that MessageLongClickListener puts on both message layouts whenever its
 * popup closes, whether or not an item was picked.
 */
package telvoto.revival.adapter;

import android.widget.PopupMenu;

class MessageDismissListener implements PopupMenu.OnDismissListener {
    final MessageLongClickListener longClickListener;

    MessageDismissListener(MessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        // Colour 0 is fully transparent.
        longClickListener.rightLayout.setBackgroundColor(0);
        longClickListener.leftLayout.setBackgroundColor(0);
    }
}
