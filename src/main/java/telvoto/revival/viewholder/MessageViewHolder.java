package telvoto.revival.viewholder;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * Row view for one chat message: the right bubble for a sent message, the left bubble for a
 * received one, and under the last row the seen state of the conversation.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private View rootView;
    private boolean last;

    public MessageViewHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
    }

    private String formatTime(String timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(Long.parseLong(timestamp));
        return DateFormat.format("dd/MM/yy hh:mm a", cal).toString();
    }

    /**
     * The last message of the conversation. If the user sent it, shows whether the other party
     * has seen the chat (their Chat summary's "seen" is "0" until they open it); if the user
     * received it, marks the user's own summary as seen. The seen state shows only while the row
     * is still the last one when the answer comes.
     */
    public void bindLastMessage(final String userId, final String otherId, String senderId) {
        final TextView seenText = rootView.findViewById(R.id.message_seen);
        seenText.setVisibility(View.GONE);
        last = true;

        if (senderId.equals(userId)) {
            FirebaseDatabase.getInstance().getReference()
                    .child("Chat")
                    .child(otherId)
                    .child(userId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (last && snapshot.hasChild("seen")) {
                                seenText.setText(snapshot.child("seen").getValue().toString().equals("0") ? "Delivered" : "Seen");
                                seenText.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
        } else {
            FirebaseDatabase.getInstance().getReference()
                    .child("Chat")
                    .child(userId)
                    .child(otherId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.hasChild("seen") && snapshot.child("seen").getValue().toString().equals("0")) {
                                snapshot.getRef().child("seen").setValue(String.valueOf(System.currentTimeMillis()));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
        }
    }

    public void clearLastMessage() {
        last = false;
        rootView.findViewById(R.id.message_seen).setVisibility(View.GONE);
    }

    public void bindSentMessage(String userId, String text, String timestamp, String type) {
        RelativeLayout right = rootView.findViewById(R.id.message_relative_right);
        RelativeLayout left = rootView.findViewById(R.id.message_relative_left);
        right.setVisibility(View.VISIBLE);
        left.setVisibility(View.GONE);

        ((TextView) rootView.findViewById(R.id.message_text_right)).setText(text);
        ((TextView) rootView.findViewById(R.id.message_time_right)).setText(formatTime(timestamp));
    }

    public void bindReceivedMessage(String senderId, String text, String timestamp, String type) {
        RelativeLayout right = rootView.findViewById(R.id.message_relative_right);
        RelativeLayout left = rootView.findViewById(R.id.message_relative_left);
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.GONE);

        ((TextView) rootView.findViewById(R.id.message_text_left)).setText(text);
        ((TextView) rootView.findViewById(R.id.message_time_left)).setText(formatTime(timestamp));
    }
}
