/*
 * Worker-thread step for a comment like: parses liked and likes as integers and passes them, with
 * the host's post reference, to updateLikes.
 */
package telvoto.revival.adapter;

class LikeTask implements Runnable {
	final LikeClickListener listener;

	LikeTask(LikeClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.adapter.updateLikes(listener.adapter.postRef(),
				listener.holder.likesView,
				Integer.parseInt(listener.comment.liked),
				Integer.parseInt(listener.comment.likes),
				listener.comment.id,
				listener.comment.date);
	}
}
