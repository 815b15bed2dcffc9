/*
 * Dispatches the popup choice by item id. Ids 1 and 2 start activities straight away. Ids 3 and 4
 * start worker threads because deleteStatus and approveStatus do blocking network I/O.
 */
package telvoto.revival.adapter;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import telvoto.revival.ProfileActivity;
import telvoto.revival.StatusActivity;

class OptionsItemListener implements PopupMenu.OnMenuItemClickListener {
   final OptionsClickListener clickListener;

    OptionsItemListener(OptionsClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                // Handle "View Profile" action
                Intent intent = new Intent(clickListener.adapter.context, ProfileActivity.class);
                intent.putExtra("userid", clickListener.statusUserId);
                clickListener.adapter.context.startActivity(intent);
                return true;
            }
            case 2: {
                Intent intent = new Intent(clickListener.adapter.context, StatusActivity.class);
                // The row's UploadJob itself goes in as the list extra, read by adapter position
                // at tap time.
                intent.putExtra("list", clickListener.adapter.statuses.get(clickListener.holder.getAdapterPosition()));

                // start intent
                clickListener.adapter.context.startActivity(intent);
                return true;
            }
            case 3: {
                // Handle "Delete Timeline" action on a background thread
                new Thread(new DeleteTaskRunnable(this)).start();
                return true;
            }
            case 4: {
                // Handle "Approve Timeline" action on a background thread
                new Thread(new ApproveTaskRunnable(this)).start();
                return true;
            }
            default:
                // Returning false leaves an unknown id unhandled by this listener.
                return false;
        }
    }
}
