/*
 * Worker-thread job behind a tap on the likes text: it gathers the row's state and the signed-in
 * user's id and hands them to StatusAdapter2.toggleLike, which updates the screen and calls the
 * server.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.widget.TextView;

class LikeTaskRunnable implements Runnable {
    final LikeClickListener likeClickListener;

    LikeTaskRunnable(LikeClickListener likeClickListener){
        this.likeClickListener = likeClickListener;
    }

    @Override
    public void run() {
        // The stored userid is read twice, once as toggleLike's user_id and once as its
        // currentUserId. liked and likeCount must hold integer strings or parseInt throws on this
        // thread. Every lookup uses the holder's position at the moment run executes.
        this.likeClickListener.statusAdapter.toggleLike(likeClickListener.statusAdapter.context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid",""), this.likeClickListener.statusAdapter.statuses.get(this.likeClickListener.statusHolder.getAdapterPosition()).ref, this.likeClickListener.statusHolder.likesText, Integer.parseInt(this.likeClickListener.statusAdapter.statuses.get(this.likeClickListener.statusHolder.getAdapterPosition()).liked),
                Integer.parseInt(this.likeClickListener.statusAdapter.statuses.get(this.likeClickListener.statusHolder.getAdapterPosition()).likeCount),
                this.likeClickListener.statusAdapter.statuses.get(this.likeClickListener.statusHolder.getAdapterPosition()).userId, likeClickListener.statusAdapter.context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid",""),this.likeClickListener.statusHolder.getAdapterPosition());
    }
}
