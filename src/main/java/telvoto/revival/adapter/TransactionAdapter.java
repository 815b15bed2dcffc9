/*
 * Supplies rows for a ListView-style widget from Transaction objects, showing bill name, amount,
 * status and a time. getView inflates a row, fills it from the transaction at that position, and
 * passes the stored date (seconds since the epoch) through formatTime to get a relative or dated
 * label. updateTransactions swaps in a new list and asks attached views to redraw.
 */
package telvoto.revival.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import telvoto.revival.R;
import telvoto.revival.plans.Transaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TransactionAdapter extends BaseAdapter {

    /**
     * Public and replaced wholesale by updateTransactions; getCount, getItem and getView all read
     * whichever list is current.
     */
    public ArrayList<Transaction> transactions;
    Context context;
    private SharedPreferences preferences;

    public TransactionAdapter(Context context, ArrayList<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    public void updateTransactions(ArrayList<Transaction> transactions) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the first index holding an equal item, so it matches position unless an equal
        // item sits earlier. For example, the same object at 0 and 2 gives id 0 for position 2.
        return transactions.indexOf(getItem(position));
    }

    /**
     * Turns an epoch-millisecond time into text by its age: under a minute gives "just now", under
     * an hour whole minutes, under a day whole hours, and anything older dd/MM/yy.
     */
    private String formatTime(long time) {

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        String date = DateFormat.format("dd/MM/yy", calendar).toString();

        long difference = System.currentTimeMillis() - time;

        // A time in the future gives a negative difference, so it also reads "just now".
        if (difference < 1000 * 60) {
            return "just now";
        } else if (difference < 1000 * 60 * 60) {
            // Integer division truncates: 119,000 ms gives 1 and "1 min ago", while 120,000 ms
            // gives "2 mins ago".
            long minutes = difference / (60 * 1000);

            if (minutes < 2) {
                return minutes + " min ago";
            } else {
                return minutes + " mins ago";
            }

        } else if (difference < 1000 * 60 * 60 * 24) {
            // For example, 19,800,000 ms (5.5 hours) truncates to 5, shown as "5 hrs ago".
            long hours = difference / (60 * 60 * 1000);

            if (hours < 2) {
                return hours + " hr ago";
            } else {
                return hours + " hrs ago";
            }

        }

        return date;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = new ViewHolder();
        Transaction transaction = transactions.get(position);

        view = inflater.inflate(R.layout.item_my_transaction, null);
        viewHolder.billName = (TextView) view.findViewById(R.id.billName);
        viewHolder.amount = (TextView) view.findViewById(R.id.amount);
        viewHolder.date = (TextView) view.findViewById(R.id.date);
        viewHolder.status = (TextView) view.findViewById(R.id.status);

        preferences = context.getSharedPreferences("firm", Context.MODE_PRIVATE);
        preferences.edit();

        viewHolder.billName.setText(transaction.billName);
        viewHolder.amount.setText("₦" + transaction.amount);
        viewHolder.status.setText(transaction.status);

        // An empty date leaves the date view as the layout sets it. Otherwise the text must parse
        // as a long or Long.parseLong throws NumberFormatException, and the seconds are scaled to
        // milliseconds before formatting.
        if (!transaction.date.isEmpty()) {
            viewHolder.date.setText(formatTime(Long.parseLong(transaction.date) * 1000));
        }
        return view;
    }

    /**
     * Holds the four text views found in the row layout during a single getView call.
     */
    public class ViewHolder {
        TextView billName;
        TextView amount;
        TextView date;
        TextView status;

    }

}
