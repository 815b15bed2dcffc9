package telvoto.revival.adapter;

import telvoto.revival.StatusActivity;

class LikeTask implements Runnable {
	final LikeClickListener listener;

	LikeTask(LikeClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.adapter.updateLikes(StatusActivity.statusData.tid,
				listener.holder.likesView,
				Integer.parseInt(listener.comment.liked),
				Integer.parseInt(listener.comment.likes),
				listener.comment.topicId,
				listener.comment.date);
	}
}
