/*
 * Binds Comment objects to list rows, splitting quoted replies, showing an image from a URL or
 * Base64 text, and wiring the quote and like taps. A like tap goes through LikeClickListener and
 * LikeTask to updateLikes on a worker thread. updateLikes shows an optimistic count, posts the
 * like to the server, then sets the count from the server's JSON and may send a push through
 * sendLikeNotification. The host must be a ThreadActivity or a StatusActivity, because postRef and
 * setQuote read from or call into one of the two. The user id and full name come from the firm
 * preferences.
 */
package telvoto.revival.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import telvoto.revival.R;
import telvoto.revival.StatusActivity;
import telvoto.revival.ThreadActivity;
import telvoto.revival.plans.Comment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {

	public ArrayList<Comment> comments;
	/**
	 * Static, so every instance shares it; each constructor call replaces it with an inflater from
	 * its own context.
	 */
	private static LayoutInflater inflater;
	Context context;
	private SharedPreferences prefs;

	public CommentsAdapter(Context context, ArrayList<Comment> comments) {
		this.context = context;
		this.comments = comments;
		prefs = context.getSharedPreferences("firm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public class CommentViewHolder {
		TextView titleView, summaryView, contentView, likesView, timeView, quoteView;
		ImageView imageView;
	}

	/**
	 * Takes a timestamp in seconds. 86400 becomes 86,400,000 ms, one day after the epoch, and is
	 * shown with a two-digit day, the full month name and 12-hour time.
	 */
	private String formatDate(long timestamp) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(timestamp * 1000L);
		String datetime = DateFormat.format("dd MMMM yyyy hh:mm a", cal)
				.toString();
		return datetime;
	}

	/**
	 * Does blocking network I/O, so it must run off the UI thread; each view change is posted back
	 * with runOnUiThread. A liked value above 0 means the user had already liked, so the count
	 * drops by one (5 becomes 4) in the unliked color. Otherwise it rises by one in the liked
	 * color. tid is the post reference and topicId is the comment id.
	 */
	public void updateLikes(final String tid, final TextView likesView,
			int liked, final int likeCount, final String topicId, final String date) {
		if (liked > 0) {
			final int likesCount = likeCount - 1;
			((Activity) (context)).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					likesView.setText(likesCount + " likes");
					likesView.setTextColor(context.getResources().getColor(
							R.color.notification_bg));
				}
			});
		} else {
			final int likesCount = likeCount + 1;
			((Activity) (context)).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					likesView.setText(likesCount + " likes");
					likesView.setTextColor(context.getResources().getColor(
							R.color.colorPrimary));
				}
			});
		}

		// The form body holds three URL-encoded fields, userid, tid and date, and is sent to
		// like.php as a POST because output is enabled on the connection.
		try {
			String data = URLEncoder.encode("userid", "UTF-8") + "="
					+ URLEncoder.encode(prefs.getString("userid", ""), "UTF-8");
			data += "&" + URLEncoder.encode("tid", "UTF-8") + "="
					+ URLEncoder.encode(tid, "UTF-8");
			data += "&" + URLEncoder.encode("date", "UTF-8") + "="
					+ URLEncoder.encode(date, "UTF-8");
			String link = context.getResources().getString(R.string.url)
					+ "/like.php";

			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(data);
			wr.flush();

			String response = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Keep the last line of the server response
				response = line;
			}
			// A response containing liked means the like now stands: a notification is sent and
			// the count is set from the JSON count field in the liked color. Any other response
			// sets the count in the unliked color. If the last line is not JSON with a count
			// field, the exception is swallowed and the optimistic text stays.
			if (response.contains("liked")) {
				sendLikeNotification(tid, topicId);
				final String responseCopy = response;
				((Activity) (context)).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(responseCopy);
							String count = obj.getString("count");

							likesView.setText(count + " likes");
							likesView.setTextColor(context.getResources()
									.getColor(R.color.colorPrimary));
						} catch (Exception e) {
						}
					}
				});
			} else {
				final String responseCopy = response;
				((Activity) (context)).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(responseCopy);
							String count = obj.getString("count");

							likesView.setText(count + " likes");
							likesView.setTextColor(context.getResources()
									.getColor(R.color.notification_bg));
						} catch (Exception e) {
						}
					}
				});
			}

			wr.close();
			reader.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Queues a JSON push request to Firebase Cloud Messaging, addressed to the topic Notifications
	 * followed by topicId. The sender's full name is the title and link travels as newslink. Each
	 * call makes a new RequestQueue, and both the response and any error are ignored.
	 */
	public void sendLikeNotification(String link, String topicId) {
		final RequestQueue queue = Volley.newRequestQueue(context);

		JSONObject obj = new JSONObject();
		try {

			obj.put("to", "/topics/Notifications"+topicId);

			JSONObject infoJson = new JSONObject();

			infoJson.put("title", context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("fullname", ""));
			infoJson.put("priority", "high");
			infoJson.put("body", "Liked your comment...");
			infoJson.put("icon", "default");
			infoJson.put("from_user_id", prefs.getString("userid", ""));
			infoJson.put("click_action", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION");
			infoJson.put("newslink", link);

			obj.put("data", infoJson);

			///Create json object request and pass it to queue
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					"https://fcm.googleapis.com/fcm/send", obj, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}) {

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<>();
					headers.put("content-type", "application/json");
					String key = "key=YOUR_FCM_SERVER_KEY";
					headers.put("authorization", key);
					return headers;
				}
			};

			queue.add(jsonObjectRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// The post or thread the comments belong to, and the quote box, are the host's: a status or a forum thread.
	String postRef() {
		if (context instanceof ThreadActivity)
			return ((ThreadActivity) context).getIntent().getStringExtra("newsId");
		return StatusActivity.statusData.ref;
	}

	/**
	 * Passes the quote text to whichever of the two host activities holds this adapter; any other
	 * context type fails the cast.
	 */
	void setQuote(String quote) {
		if (context instanceof ThreadActivity)
			((ThreadActivity) context).setQuote(quote);
		else
			((StatusActivity) context).setQuote(quote);
	}

	public void updateComments(ArrayList<Comment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	/**
	 * Returns the position itself, not the Comment.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is not reused, so the holder is never
		// stored on the view.
		final CommentViewHolder holder = new CommentViewHolder();
		View view;
		final Comment reg = comments.get(position);
		view = inflater.inflate(R.layout.item_comments, null);
		holder.titleView = (TextView) view.findViewById(R.id.title);
		holder.summaryView = (TextView) view.findViewById(R.id.summary);
		holder.timeView = (TextView) view.findViewById(R.id.time);
		holder.likesView = (TextView) view.findViewById(R.id.likes);
		holder.quoteView = (TextView) view.findViewById(R.id.quote);
		holder.contentView = (TextView) view.findViewById(R.id.content);
		holder.imageView = (ImageView) view.findViewById(R.id.imageView);

		holder.titleView.setText(reg.title);
		holder.contentView.setTextIsSelectable(true);

		if (reg.image.length() > 8) {
			if (reg.image.contains("https://")) {
				Glide.with(context).load(reg.image).into(holder.imageView);
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				try {
					byte[] bytes = Base64.decode(reg.image, Base64.DEFAULT);
					holder.imageView.setImageBitmap(BitmapFactory
							.decodeByteArray(bytes, 0, bytes.length));
					holder.imageView.setVisibility(View.VISIBLE);
				} catch (Exception e1) {
				}
			}
		}

		final Comment comment = comments.get(position);

		// Quoted content has the form [quote]A=|>B[/quote]C, where A is the quoted comment's
		// title, B its text and C the reply. For [quote]Ann=|>hi[/quote]thanks, the summary shows
		// thanks and the content view shows Ann, a line break, then hi. A quote tap then builds
		// [quote]title=|>thanks[/quote], in the same form.
		if (comment.content.contains("[quote]")) {
			try {
				String quoteStuff = "n" + reg.content.trim();
				String[] splitFirst = quoteStuff.split("\\[quote\\]");
				String quoteFirst = splitFirst[1];
				String[] splitSecond = quoteFirst.split("=\\|>");
				String theToQuote = splitSecond[0];
				String quoteSecond = splitSecond[1];
				// If nothing follows [/quote], split drops the trailing empty piece and reading
				// splitfourth[1] throws. The catch then shows the text from [/quote] onward.
				String[] splitfourth = quoteSecond.split("\\[\\/quote\\]");
				String theReply = splitfourth[0];
				String theQuote = splitfourth[1];

				holder.summaryView.setText(Html.fromHtml(theQuote));
				holder.contentView.setText(Html.fromHtml(theToQuote + "<br>"
						+ theReply));
				holder.contentView.setVisibility(View.VISIBLE);

				holder.quoteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setQuote("[quote]"
								+ reg.title + "=|>" + theQuote + "[/quote]");
					}
				});
			} catch (Exception e1) {
				// Without a closing tag the whole comment is shown
				holder.summaryView.setText(Html.fromHtml(comment.content
						.substring(Math.max(0, comment.content.indexOf("[/quote]")))));
			}

		} else {
			holder.summaryView.setText(comment.content);

			holder.contentView.setVisibility(View.GONE);

			holder.quoteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setQuote("[quote]"
							+ comment.title + "=|>" + comment.content
							+ "[/quote]");
				}
			});
		}

		holder.likesView.setText(comment.likes + " Likes");

		// comment.date must be numeric seconds; a value that is not numeric throws out of getView.
		holder.timeView.setText(formatDate(Long.parseLong(comment.date)));

		// Any 0 in the liked string gives the unliked color. This matches updateLikes, where a
		// liked value of 0 is the not-yet-liked case.
		if (comment.liked.contains("0"))
			holder.likesView.setTextColor(context.getResources().getColor(
					R.color.notification_bg));
		else
			holder.likesView.setTextColor(context.getResources().getColor(
					R.color.colorPrimary));

		if (!comments.isEmpty()) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		// The listener keeps this holder and comment so the worker thread can update this row's
		// likes view.
		holder.likesView.setOnClickListener(new LikeClickListener(this, holder, comment));

		return view;
	}

}
