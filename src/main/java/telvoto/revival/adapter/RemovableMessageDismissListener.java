/*
 * Clears the shading that RemovableMessageLongClickListener puts on both layouts whenever its
 * popup closes, whether by picking an item or by dismissing it.
 */
package telvoto.revival.adapter;

import android.widget.PopupMenu;

class RemovableMessageDismissListener implements PopupMenu.OnDismissListener {
    final RemovableMessageLongClickListener longClickListener;

    RemovableMessageDismissListener(RemovableMessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        // Colour 0 is fully transparent.
        longClickListener.rightLayout.setBackgroundColor(0);
        longClickListener.leftLayout.setBackgroundColor(0);
    }
}
