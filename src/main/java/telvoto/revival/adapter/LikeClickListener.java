/*
 * Handles a like button by starting a new thread on each tap, which keeps the network work off the
 * UI thread.
 */
package telvoto.revival.adapter;

import android.view.View;

import telvoto.revival.plans.Comment;

// Serves both like buttons: a comment's (CommentsAdapter, LikeTask) and a status's (StatusAdapter2, LikeTaskRunnable).
class LikeClickListener implements android.view.View.OnClickListener {
	final CommentsAdapter adapter;
	final CommentsAdapter.CommentViewHolder holder;
	final Comment comment;
	final StatusAdapter2 statusAdapter;
	final StatusAdapter2.StatusViewHolder statusHolder;

	/**
	 * Each constructor fills one set of fields and sets the other to null; onClick picks the task
	 * by whether statusAdapter is null.
	 */
	LikeClickListener(CommentsAdapter adapter,
					  CommentsAdapter.CommentViewHolder holder, Comment comment) {
		this.adapter = adapter;
		this.holder = holder;
		this.comment = comment;
		this.statusAdapter = null;
		this.statusHolder = null;
	}

	LikeClickListener(StatusAdapter2 adapter, StatusAdapter2.StatusViewHolder holder) {
		this.adapter = null;
		this.holder = null;
		this.comment = null;
		this.statusAdapter = adapter;
		this.statusHolder = holder;
	}

	@Override
	public void onClick(View v) {
		if (statusAdapter != null) {
			new Thread(new LikeTaskRunnable(this)).start();
		} else {
			new Thread(new LikeTask(this)).start();
		}
	}
}
