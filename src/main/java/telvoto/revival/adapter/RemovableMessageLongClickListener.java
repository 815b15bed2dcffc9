/*
 * Long-press handler that MessageAdapter attaches to the left-hand layout (message_relative_left)
 * of each row not marked deleted. It shades both layouts and opens a three-item popup. Dismissal
 * goes to RemovableMessageDismissListener and clicks go to RemovableMessageMenuItemListener, both
 * of which reach the adapter, holder and record through this object's fields.
 */
package telvoto.revival.adapter;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import telvoto.revival.R;
import telvoto.revival.plans.FullRecord;
import telvoto.revival.viewholder.MessageViewHolder;

class RemovableMessageLongClickListener implements View.OnLongClickListener {
    final MessageAdapter adapter;
    final RelativeLayout rightLayout;
    final RelativeLayout leftLayout;
    final MessageViewHolder holder;
    /**
     * The record as bound; the delete and clear actions use it for ids and the token, while copy
     * reads the list again by position.
     */
    final FullRecord record;
    final String userId;

    RemovableMessageLongClickListener(MessageAdapter adapter, RelativeLayout rightLayout, RelativeLayout leftLayout, MessageViewHolder holder, FullRecord record, String userId) {
        this.adapter = adapter;
        this.rightLayout = rightLayout;
        this.leftLayout = leftLayout;
        this.holder = holder;
        this.record = record;
        this.userId = userId;
    }

    @Override
    public boolean onLongClick(View view) {

        // Shading both layouts marks the whole row as selected while the menu is open.
        rightLayout.setBackgroundColor(
                adapter.context.getResources().getColor(R.color.colorAsh));

        leftLayout.setBackgroundColor(
                adapter.context.getResources().getColor(R.color.colorAsh));

        PopupMenu popup = new PopupMenu(adapter.context, view);

        popup.getMenu().add(Menu.NONE, 1, 1, "Copy this Message");

        popup.getMenu().add(Menu.NONE, 2, 2, "Delete this Message");

        popup.getMenu().add(Menu.NONE, 3, 3, "Clear all Messages");

        popup.setOnDismissListener(
                new RemovableMessageDismissListener(this));

        popup.setOnMenuItemClickListener(
                new RemovableMessageMenuItemListener(this));

        popup.show();
        // Returning false leaves the long press unconsumed, so the view system may still run its
        // own long-click handling.
        return false;
    }
}
