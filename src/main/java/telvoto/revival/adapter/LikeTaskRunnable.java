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
        this.likeClickListener.adapter.toggleLike(likeClickListener.adapter.context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid",""), this.likeClickListener.adapter.statuses.get(this.likeClickListener.holder.j()).filePath, this.likeClickListener.holder.likesText, Integer.parseInt(this.likeClickListener.adapter.statuses.get(this.likeClickListener.holder.j()).amount),
                Integer.parseInt(this.likeClickListener.adapter.statuses.get(this.likeClickListener.holder.j()).note),
                this.likeClickListener.adapter.statuses.get(this.likeClickListener.holder.j()).name, likeClickListener.adapter.context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid",""),this.likeClickListener.holder.j());
    }
}
