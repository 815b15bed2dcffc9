/*
 * Builds the options popup for one row. Which items appear depends on whether the signed-in user
 * wrote the status or has id "1". OptionsItemListener handles the chosen item through this
 * listener's fields.
 */
package telvoto.revival.adapter;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

class OptionsClickListener implements View.OnClickListener {
    final StatusAdapter2 adapter;
     final String currentUserId;
     final String statusUserId;
     final StatusAdapter2.StatusViewHolder holder;

    OptionsClickListener(StatusAdapter2 adapter,String currentUserId,String statusUserId,StatusAdapter2.StatusViewHolder holder){
        this.adapter = adapter;
        this.currentUserId = currentUserId;
        this.statusUserId = statusUserId;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // Create a PopupMenu
        PopupMenu popupMenu = new PopupMenu(adapter.context, view);
        // View Profile (id 1) is left out for one's own post.
        if (!currentUserId.equals(statusUserId)) {
            popupMenu.getMenu().add(Menu.NONE, 1, 1, "View Profile");
        }
        popupMenu.getMenu().add(Menu.NONE, 2, 2, "View Timeline");

        // Delete (id 3) shows for the author or for user id 1.
        if (currentUserId.equals(statusUserId) || currentUserId.equals("1")) {
            popupMenu.getMenu().add(Menu.NONE, 3, 3, "Delete Timeline");
        }

        if (currentUserId.equals("1")) {
            // Approve (id 4) needs user id 1 and an approved value of exactly "false"; a "0" value
            // does not show it.
            if (adapter.statuses.get(holder.getAdapterPosition()).approved.equals("false")) {
                popupMenu.getMenu().add(Menu.NONE, 4, 4, "Approve Timeline");
            }
        }

        popupMenu.setOnMenuItemClickListener(new OptionsItemListener(this));

        // Show the PopupMenu
        popupMenu.show();
    }
}
