package telvoto.revival.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import telvoto.revival.R;
import telvoto.revival.plans.FullRecord;
import telvoto.revival.viewholder.MessageViewHolder;

import java.util.List;

/**
 * Binds each FullRecord to the message layout. Records whose getFrom() equals the stored user id
 * are drawn as sent and the rest as received.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    public List<FullRecord> messages;
    Context context;
    View itemView;

    public MessageAdapter(List<FullRecord> messages) {
        this.messages = messages;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.message, parent, false);
        context = parent.getContext();
        return new MessageViewHolder(itemView, itemView.getContext());
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {

        // Reads the current user's id from the "firm" preferences on every bind. An empty string
        // means no id is stored, so no record matches it and every row is drawn as received.
        final String userid = context.getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("userid", "");

        final RelativeLayout menuRelativeRight =
                holder.itemView.findViewById(R.id.message_relative_right);

        final RelativeLayout menuRelativeLeft =
                holder.itemView.findViewById(R.id.message_relative_left);

        // Both positions come from holder.getAdapterPosition() and not from the position argument,
        // so the record, the size check and the listeners all follow the holder's own index.
        final FullRecord record = messages.get(holder.getAdapterPosition());

        // Deleted messages get no context menu
        if (!record.getMessage().equals("*Message Deleted*")) {

            // The right bubble gets the plain menu. Its delete only shows a toast and leaves the
            // list alone.
            menuRelativeRight.setOnLongClickListener(new MessageLongClickListener(this, menuRelativeRight, menuRelativeLeft, holder, record, userid));

            // The left bubble gets the removable variant. Its delete also drops the row from the
            // list on success.
            menuRelativeLeft.setOnLongClickListener(new RemovableMessageLongClickListener(this, menuRelativeRight, menuRelativeLeft, holder, record, userid));

        } else {

            // A recycled row must not keep the menu of the message it showed before
            menuRelativeRight.setOnLongClickListener(null);
            menuRelativeLeft.setOnLongClickListener(null);
        }

        FullRecord fullRecord = messages.get(holder.getAdapterPosition());

        // Only the final row gets last-message details. Every other row is cleared, so a recycled
        // holder never keeps stale last-message state.
        if (messages.size() - 1 == holder.getAdapterPosition()) {

            if (fullRecord.getFrom().equals(userid)) {

                holder.bindLastMessage(userid, fullRecord.getTo(), fullRecord.getFrom());
            } else {

                holder.bindLastMessage(userid, fullRecord.getFrom(), fullRecord.getFrom());
            }

        } else {

            holder.clearLastMessage();

        }

        if (fullRecord.getFrom().equals(userid)) {

            holder.bindSentMessage(userid, fullRecord.getMessage(), fullRecord.getTimestamp(), fullRecord.getType());

        } else {

            holder.bindReceivedMessage(fullRecord.getFrom(), fullRecord.getMessage(), fullRecord.getTimestamp(), fullRecord.getType());
        }

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
