/*
 * Lists the user's transactions from the billing server in a pull-to-refresh list. onCreateView
 * starts a worker thread that posts the stored username and token. Each reply line is then parsed
 * on the UI thread by parseTransactions and handed to the TransactionAdapter. Each time the view
 * is created, it also writes a server timestamp to the user's online field in the Firebase
 * Realtime Database.
 */
package telvoto.revival.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import telvoto.revival.R;
import telvoto.revival.adapter.TransactionAdapter;
import telvoto.revival.plans.Transaction;

import com.google.firebase.database.ServerValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionFragment extends Fragment {

    SwipeRefreshLayout swipeRefresh;
    TransactionAdapter adapter;
    View rootView;
    private SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the UI thread for one reply line: it stops the spinner, then reads a JSON array of
     * objects with five string fields each. An object missing a field is skipped without notice
     * and the rest are kept. A line that is not a JSON array returns an empty list and leaves the
     * adapter as it was.
     */
    private ArrayList<Transaction> parseTransactions(String result) {
        ArrayList<Transaction> transactions = new ArrayList<Transaction>();

        swipeRefresh.setRefreshing(false);

        try {
            JSONArray data = new JSONArray(result);

            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject jr = data.getJSONObject(i);
                    String id = jr.getString("id");
                    String services = jr.getString("services");
                    String amount = jr.getString("amount");
                    String time = jr.getString("time");
                    String status = jr.getString("status");

                    // The constructor takes status before time, the reverse of the order the
                    // fields are read above.
                    Transaction tra = new Transaction(id, services, amount, status,
                            time);
                    transactions.add(tra);
                    // Each transaction goes straight into the adapter's own list as well as into
                    // the list passed to updateTransactions below.
                    adapter.transactions.add(tra);
                } catch (Exception e) {
                }
            }

            if (!transactions.isEmpty()) {
                adapter.updateTransactions(transactions);
            }


        } catch (Exception e) {
        }
        return transactions;
    }


    /**
     * Blocking POST of the username and token from the "firm" preferences to the billing
     * transactions endpoint, so it must run off the UI thread. A missing preference is sent as the
     * text "null". Each reply line is posted to the UI thread on its own.
     */
    private void fetchTransactions() {
        try {

            String username = prefs.getString("username", "null");
            String token = prefs.getString("token", "null");

            String data = URLEncoder.encode("username", "UTF-8") + "="
                    + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "="
                    + URLEncoder.encode(token, "UTF-8");

            URL url = new URL("https://billing.example/APIV2/" + "transactions.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            String line;
            while ((line = rd.readLine()) != null) {

                String finalLine = line;
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        parseTransactions(finalLine);
                    }
                };

                getActivity().runOnUiThread(myRunnable);
            }
            wr.close();
            rd.close();


        } catch (Exception e) {
            // On failure only the spinner stops. Nothing tells the user the request failed. When the
            // user left the screen while the request ran, the fragment has no activity to post to.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });


        }
    }

    /**
     * True when the system reports an active, connected network; it needs an attached activity.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_my_transaction, container, false);
        // Must be loaded before the fetch thread starts, because fetchTransactions reads the
        // username and token from it.
        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);
        prefs.edit();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        ListView transactionListView = rootView.findViewById(R.id.listView);
        adapter = new TransactionAdapter(getActivity(), new ArrayList<Transaction>());
        transactionListView.setAdapter(adapter);

        // Without a network nothing is requested, and the list stays empty until a refresh
        // succeeds.
        if (isNetworkAvailable()) {
            swipeRefresh.setRefreshing(true);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    fetchTransactions();

                }
            }).start();
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isNetworkAvailable()) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    // Shows the spinner for this pull; parseTransactions or the failure path in
                    // fetchTransactions stops it.
                    swipeRefresh.setRefreshing(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchTransactions();
                        }
                    }).start();

                }
            }
        });
        // mark this user as online
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("Users").child(prefs.getString("userid", "")).child("online").setValue(ServerValue.TIMESTAMP);
        return rootView;
    }

}
