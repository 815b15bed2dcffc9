/*
 * A fragment screen for buying a data plan. The user picks a network and a plan from two spinners
 * and enters a phone number, and the purchase is sent as an HTTP request. onCreateView builds the
 * screen, fills the number saved in preferences and records an online timestamp in Firebase. It
 * also refills the plan spinner from TrechDao each time the network changes, and checks the inputs
 * on the button click. Valid input shows a progress dialog and starts submitTransaction on a new
 * thread. That thread sends the request, reads the reply and posts a toast or an error dialog back
 * to the UI thread.
 */
package telvoto.revival.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import telvoto.revival.R;
import telvoto.revival.plans.TrechDao;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class DataFragment extends Fragment {
    private Spinner spinnerNetwork, spinnerPlan;
    private SharedPreferences prefs;
    /**
     * Created on the UI thread by the click handler and dismissed by submitTransaction from its
     * worker thread, so it must be shown before that thread starts.
     */
    ProgressDialog progressDialog;
    /**
     * Set in onCreateView; the click handler and submitTransaction find their views through it.
     */
    View rootView;

    /**
     * Runs on the worker thread started by the button, so every toast and dialog it raises goes
     * through runOnUiThread.
     */
    public void submitTransaction() {
        spinnerNetwork = rootView.findViewById(R.id.spinner);
        spinnerPlan = rootView.findViewById(R.id.spinner2);
        double timestamp;
        // Both values come from the "firm" preferences loaded in onCreateView.
        String user = prefs.getString("username", "");
        String pass = prefs.getString("token", "");
        String plan = spinnerPlan.getSelectedItem().toString();
        String[] parts = plan.split(" - ");
        final List planCodes;
        String service = spinnerNetwork.getSelectedItem().toString();
        // parts[0] is the plan text before the first " - ". If the label has no separator, the whole
        // label is used.
        planCodes = TrechDao.findPlansBySizeAndService(getActivity(), parts[0].toString(), service);
        EditText number = rootView.findViewById(R.id.editText);
        String number1 = number.getText().toString();
        try {
            // Seconds since epoch, used as the transaction id
            timestamp = System.currentTimeMillis()/1000L;
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(user , "UTF-8");
            // The matched plan codes are sent as the list's text without brackets, so a list
            // printed as [X] becomes X and two matches give X, Y.
            data += "&" + URLEncoder.encode("plan", "UTF-8") + "=" + URLEncoder.encode(planCodes.toString().replace("[","").replace("]", ""), "UTF-8");
            data += "&" + URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(number1, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(pass, "UTF-8");
            data += "&" + URLEncoder.encode("transaction_id", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(timestamp), "UTF-8");

            // The same encoded parameters go into the query string here and are also written as
            // the request body below.
            URL url = new URL("https://api.vtu.example/APIV2/data.php?" + data);

            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            wr.write( data );
            wr.flush();
            // Reading the input stream sends the request and waits for the reply; connection or
            // read failures throw and land in the catch block.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line, writeLine = "";
            // Each line overwrites the previous one, so only the reply's last line is checked.
            while((line = rd.readLine()) != null){
                writeLine = line.toString();
            }
            // A last line containing "success" counts as success. Any other reply must be a JSON
            // object with a description field. If it is not, the exception goes to the catch block
            // and shows a network message instead.
            if(writeLine.contains("success")) {
                getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Transaction Initiated", Toast.LENGTH_SHORT).show();
                    // Clears the number field after a successful submission.
                    number.setText("");
                }
            });
            } else {
                JSONObject json = new JSONObject(writeLine.toString());
                String desc = json.getString("description");
                showError(desc);
            }

            progressDialog.dismiss();
            wr.close();
            rd.close();

        } catch (Exception e) {
            // Also reached when the user left the screen while the request ran: the fragment then
            // has no activity, and nothing is left to show the reply in.
            if (getActivity() == null) {
                return;
            }
            // A missing connection gets its own message. Every other failure, including a reply
            // that is not valid JSON, is reported as a timeout.
            if (!isNetworkAvailable()) {
                showError("Network connection error");
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                showError("Network Connection Timeout");
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; it needs an attached
     * activity to reach the system service.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Callable from any thread; the dialog cannot be cancelled with back, only closed with OK.
     */
    public void showError(final String message) {
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setCancelable(false).setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // Nothing else to do here, because the positive button already closes
                            // the dialog.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_data, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // The default is a single space, so the length check below leaves the field empty when no
        // number, or one of two characters or fewer, is stored.
        String numbers = prefs.getString("number", " ");
        EditText number = rootView.findViewById(R.id.editText);

        if (numbers.length() > 2) {
            number.setText(numbers);
        }
        spinnerNetwork = rootView.findViewById(R.id.spinner);
        spinnerPlan = rootView.findViewById(R.id.spinner2);
        // Writes the server's timestamp under Users, the stored userid and online, each time this
        // view is created.
        FirebaseDatabase.getInstance().getReference()
                .child("Users").child(prefs.getString("userid", ""))
                .child("online").setValue(ServerValue.TIMESTAMP);


        spinnerNetwork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Each network selection reloads the plans for that service. An empty result keeps
                // whatever adapter the plan spinner already had.
                List  plans = TrechDao.findSizeAmountByService(getActivity(),spinnerNetwork.getSelectedItem().toString());
                if(!plans.isEmpty()) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            R.layout.support_simple_spinner_dropdown_item, plans);
                        spinnerPlan.setAdapter(adapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button button = rootView.findViewById(R.id.button4);


        // Checks run in order: network, then plan, then number length. A spinner label containing
        // "Select" is treated as no choice.
        button.setOnClickListener(v -> {
            spinnerNetwork = rootView.findViewById(R.id.spinner);
            spinnerPlan = rootView.findViewById(R.id.spinner2);

            final String service = spinnerNetwork.getSelectedItem().toString();
            final String plan = spinnerPlan.getSelectedItem().toString();

            EditText number1 = rootView.findViewById(R.id.editText);
            String numberText = number1.getText().toString();
            if (service.contains("Select")) {
                Toast.makeText(getActivity(), "Please select Network", Toast.LENGTH_SHORT).show();
            } else if (plan.contains("Select")) {
                Toast.makeText(getActivity(), "Please select a plan", Toast.LENGTH_SHORT).show();
            }  else if (numberText.length() != 11) {
                Toast.makeText(getActivity(), "Number must be 11 digits", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = ProgressDialog.show(getActivity(), "", "Initiating Transaction....", true);
                // The request goes to a separate thread because Android forbids network I/O on the
                // main thread.
                new Thread(new Runnable() {
                    public void run() {
                        submitTransaction();
                    }
                }).start();
            }
        });




        return rootView;
    }
}
