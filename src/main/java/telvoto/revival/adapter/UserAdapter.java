/*
 * Binds QuadRecord users to rows showing name, status and a round avatar. The avatar URL is built
 * from the user id. Picasso first tries its cache only, and on failure fetches from the network
 * with the user drawable as placeholder and error image. Tapping the avatar opens
 * FullScreenActivity on that URL. Tapping the row opens a chat if the user is in UserStore and is
 * not the signed-in user, and the profile otherwise.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import telvoto.revival.ChatActivity;
import telvoto.revival.FullScreenActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.QuadRecord;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {

	ArrayList<QuadRecord> users;
	/**
	 * Static, shared by all instances and replaced on each construction.
	 */
	private static LayoutInflater inflater;
	Context context;
	private SharedPreferences prefs;

	public UserAdapter(Context context, ArrayList<QuadRecord> users) {
		this.context = context;
		this.users = users;
		prefs = context.getSharedPreferences("firm", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void updateUsers(ArrayList<QuadRecord> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	public class UserViewHolder {
		TextView nameView, statusView;
		CircleImageView imageView;
	}

	@Override
	public int getCount() {
		return users.size();
	}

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
		final UserViewHolder holder = new UserViewHolder();
		View view;
		final QuadRecord reg = users.get(position);
		view = inflater.inflate(R.layout.user, null);
		holder.nameView = view.findViewById(R.id.user_name);
		holder.statusView = view.findViewById(R.id.user_status);
		holder.imageView = view.findViewById(R.id.user_image);

		final String name = reg.fullname;
		final String status = reg.status;
		final String userId = reg.id;
		// One image per user id: id 42 gives a name ending in profile42.png.
		final String image = "https://avatars.example/gospel/avatar/profile"
				+ userId + ".png";

		holder.nameView.setText(name);
		holder.statusView.setText(status);

		// The 50 dp target is converted to pixels using the screen density, so at a density of 2
		// the image is resized to 100 by 100 px before center-cropping. NetworkPolicy.OFFLINE
		// limits this first try to cached copies.
		Picasso.get().load(image)
				.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()),
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()))
				.centerCrop()
				.networkPolicy(NetworkPolicy.OFFLINE)
				.placeholder(R.drawable.user)
				.into(holder.imageView, new Callback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(Exception e) {
						// Uses the same size and crop, but may now use the network; if this also
						// fails the user drawable is shown.
						Picasso.get().load(image)
								.resize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()),
										(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()))
								.centerCrop()
								.placeholder(R.drawable.user)
								.error(R.drawable.user)
								.into(holder.imageView);
					}
				});

		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FullScreenActivity.class);
				intent.putExtra("imageUrl", image);
				context.startActivity(intent);
			}
		});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Chat needs both a stored user and someone other than the current user, whose id
				// is read from the firm preferences. If either check fails, including a tap on
				// one's own row, the profile opens.
				if (UserStore.existsUser(context, userId) && !userId.equals(context.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", ""))) {
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("userid", userId);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("userid", userId);
					context.startActivity(intent);
				}

			}
		});

		return view;
	}

}
