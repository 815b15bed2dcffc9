package telvoto.revival.adapter;

import android.view.View;

class LikeClickListener implements View.OnClickListener {
    final StatusAdapter2 adapter;
    final StatusAdapter2.StatusViewHolder holder;

    LikeClickListener(StatusAdapter2 adapter,StatusAdapter2.StatusViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        new Thread(new LikeTaskRunnable(this)).start();
    }
}
