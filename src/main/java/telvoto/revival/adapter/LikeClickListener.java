package telvoto.revival.adapter;

import android.view.View;

import telvoto.revival.plans.Comment;

class LikeClickListener implements android.view.View.OnClickListener {
	final CommentsAdapter adapter;
	final CommentsAdapter.CommentViewHolder holder;
	final Comment comment;

	LikeClickListener(CommentsAdapter adapter,
					  CommentsAdapter.CommentViewHolder holder, Comment comment) {
		this.adapter = adapter;
		this.holder = holder;
		this.comment = comment;
	}

	@Override
	public void onClick(View v) {
		new Thread(new LikeTask(this)).start();
	}
}
