/*
 * Lets the user buy airtime for a phone number. onCreateView builds the form from the
 * fragment_airtime layout, prefills the number from the "firm" preferences and wires the button.
 * The button's handler checks the network, amount and number, shows a progress dialog and runs
 * sendAirtime on a new thread. sendAirtime sends the stored username and token with the form
 * values to the airtime endpoint. It reports the reply through a toast or through the alert built
 * by showMessage. rootView and prefs are set in onCreateView and the dialog field in the click
 * handler, so both must run before sendAirtime.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import telvoto.revival.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AirtimeFragment extends Fragment {
    View rootView;
    private Spinner networkSpinner;
    private Spinner amountSpinner;
    private SharedPreferences prefs;
    /**
     * Opened by the button handler and dismissed by sendAirtime on each path except the one where
     * the fragment no longer has an activity.
     */
    ProgressDialog dialog;

    public AirtimeFragment() {
    }

    /**
     * Does blocking network I/O, so it runs on the worker thread started by the button handler,
     * since Android rejects network calls on the main thread. It reads the widgets and preferences
     * again instead of taking them as arguments, which is why rootView and prefs must already be
     * set.
     */
    public void sendAirtime() {
        networkSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        amountSpinner = (Spinner) rootView.findViewById(R.id.spinner2);

        // Username and token come from the "firm" preferences; when they are missing, empty
        // strings are sent.
        final String phone = prefs.getString("username", "");
        final String pass = prefs.getString("token", "");
        String response = "";
        final String network = networkSpinner.getSelectedItem().toString();
        final String amount = amountSpinner.getSelectedItem().toString();
        final EditText numberField = rootView.findViewById(R.id.editText);
        final String number = numberField.getText().toString();

        try {
            // Integer division yields whole seconds before the widening to double, so 12345678 ms
            // becomes 12345.0 and the transaction id is sent as "12345.0".
            double timestamp = System.currentTimeMillis() / 1000;
            // The same six fields go out twice: as this form-encoded body and again as the query
            // string of the URL built below.
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(phone, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(number, "UTF-8");
            data += "&" + URLEncoder.encode("network", "UTF-8") + "=" + URLEncoder.encode(network, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(pass, "UTF-8");
            data += "&" + URLEncoder.encode("transaction_id", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(timestamp), "UTF-8");


            BufferedReader reader = null;
            // Send data
            URL url = new URL("https://easymobile.com.ng/APIV2/airtime.php?username=" + URLEncoder.encode(phone, "UTF-8") +
                    "&token=" + URLEncoder.encode(pass, "UTF-8") + "&number=" + URLEncoder.encode(number, "UTF-8") +
                    "&amount=" + URLEncoder.encode(amount, "UTF-8") + "&network=" +
                    URLEncoder.encode(network, "UTF-8") + "&transaction_id=" + URLEncoder.encode(String.valueOf(timestamp), "UTF-8"));
            URLConnection conn = url.openConnection();
            // setDoOutput makes the connection send the body as an HTTP POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response, keeping the last line
            while ((line = reader.readLine()) != null) {
                response = line.toString();
             }

            // A plain substring test: any final line that contains "success", JSON or not, counts
            // as accepted.
            if (response.contains("success")) {

                // Toasts and the EditText belong to the UI thread, so the success feedback is
                // posted there; clearing the number makes the next purchase start from an empty
                // field.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(), "Transaction Initiated", Toast.LENGTH_SHORT).show();
                        numberField.setText("");
                    }
                });
            } else {
                // Any other reply must be a JSON object with a "description" string. If it isn't,
                // a JSONException jumps to the catch block, which reports a connection timeout
                // while the device is online.
                JSONObject jObject = new JSONObject(response.toString());

                String error = jObject.getString("description");

                showMessage(error);
            }
            dialog.dismiss();

            wr.close();
            reader.close();

        } catch (Exception ex) {

            // Also reached when the user left the screen while the request ran: the fragment then
            // has no activity, and nothing is left to show the reply in.
            if (getActivity() == null) {
                return;
            }
            // The offline check only picks which of two messages to show; every exception thrown
            // in the try block ends here, not only network ones.
            if (!isOnline()) {
                showMessage("Network connection error");
                dialog.dismiss();
            } else {
                dialog.dismiss();
                showMessage("Network Connection Timeout");
                ex.printStackTrace();
            }
        }

    }


    // connectivity check

    public boolean isOnline() {
        // Needs an attached activity. Returns true only when an active network exists and reports
        // connected, and false when there is none.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void showMessage(final String msg) {
        // Posted to the UI thread because callers run on the worker thread; getActivity() is used
        // both here and inside the runnable, so an attached activity is needed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Back presses and outside taps do not dismiss it, so the user must press OK; the
                // empty listener is enough because AlertDialog buttons dismiss the dialog
                // themselves.
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_airtime, container, false);

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs.edit();

        // The default of one space has length 1, so the field stays empty unless the stored number
        // is longer than two characters.
        String phon = prefs.getString("number", " ");
        final EditText numberField = rootView.findViewById(R.id.editText);
        if (phon.length() > 2) numberField.setText(phon);

        networkSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        amountSpinner = (Spinner) rootView.findViewById(R.id.spinner2);

        Button button = rootView.findViewById(R.id.button4);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                networkSpinner = (Spinner) rootView.findViewById(R.id.spinner);
                amountSpinner = (Spinner) rootView.findViewById(R.id.spinner2);
                String network = networkSpinner.getSelectedItem().toString();
                String amount = amountSpinner.getSelectedItem().toString();
                EditText numberInput = rootView.findViewById(R.id.editText);

                String number = numberInput.getText().toString();

                // Spinner entries containing "Select" act as placeholders. The checks run in
                // order, so only the first problem is reported.
                if (network.contains("Select")) {

                    Toast.makeText(getActivity(), "Please select Network", Toast.LENGTH_SHORT).show();

                } else if (amount.contains("Select")) {

                    Toast.makeText(getActivity(), "Please select amount", Toast.LENGTH_SHORT).show();


                } else if (number.length() != 11) {

                    // Reached when the entry is not exactly 11 characters long; the characters
                    // themselves are not checked, so a 10-character entry is rejected and any
                    // 11-character one passes.
                    Toast.makeText(getActivity(), "Number must be 11 digits", Toast.LENGTH_SHORT).show();

                } else {
                    // The true flag makes the dialog indeterminate; it stays up until sendAirtime
                    // dismisses it.
                    dialog = ProgressDialog.show(getActivity(), "", "Initiating Transaction....",
                            true);
                    // Each valid press starts its own thread, so the UI stays responsive while the
                    // request runs.
                    Thread timer = new Thread() {
                        public void run() {
                            sendAirtime();
                        }
                    };
                    timer.start();
                }

            }
        });

        return rootView;
    }


}
