/*
 * Lets a user pay for a TV decoder subscription in two server round trips: a smart card check,
 * then the payment. The provider and plan spinners are filled from TrechDao. Typing a card number
 * of the provider's length, or pressing the validate button, runs validateSmartCard on a worker
 * thread. A successful reply fills in the card holder's name and phone number and swaps the
 * validate button for the pay button. The pay button checks the form and runs submitSubscription
 * on another worker thread. Both network methods read credentials from the "firm" preferences,
 * dismiss the shared progressDialog that the UI handlers open, and post their results back to the
 * UI thread.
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
import android.text.Editable;
import android.text.TextWatcher;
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

import com.google.android.material.snackbar.Snackbar;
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

/**
 * Every view is looked up through rootView, and prefs is also set in onCreateView, so every method
 * here assumes onCreateView has run first.
 */
public class TvSubscriptionFragment extends Fragment {

    View rootView;
    private SharedPreferences prefs;
    /**
     * Only one of these is visible at a time: validate until a card check succeeds, then pay until
     * the provider or the card number changes.
     */
    Button payButton,validateButton;
    /**
     * Kept as a field so the Runnable posted from validateSmartCard can read it; each validation
     * call overwrites it with the last line of its reply.
     */
    String responseBody = "";
    /**
     * Opened on the UI thread just before a worker thread starts, then dismissed by the network
     * method on that thread; each new request replaces the reference.
     */
    ProgressDialog progressDialog;
    private Spinner providerSpinner,planSpinner;

    /**
     * Runs on the UI thread with a reply already known to contain "success". The reply must parse
     * as a JSON object with string fields fullname and cnumber; otherwise the form is left as it
     * was and a retry message is shown.
     */
    private void showCardDetails(String response, String service){
        try {
            JSONObject  details = new JSONObject(response);
            String fullname = details.getString("fullname");
            String cnumber = details.getString("cnumber");
            EditText edtxt = (EditText)rootView.findViewById(R.id.editText2);
            edtxt.setText(fullname);
            EditText edtxt2 = (EditText)rootView.findViewById(R.id.editText3);
            edtxt2.setText(cnumber);
            // Showing pay and hiding validate is the only step that enables payment.
            payButton.setVisibility(View.VISIBLE);
            validateButton.setVisibility(View.INVISIBLE);
            Snackbar.make(rootView, "Card Validated!", Snackbar.LENGTH_LONG).show();
        }catch (Exception e){
            Snackbar.make(rootView, "Could not validate decoder. Please try again", Snackbar.LENGTH_LONG).show();
        }
    }  public void submitSubscription() {

        // Runs on the worker thread started by the pay button, so views are changed only inside
        // runOnUiThread. Only the final line of the server's reply is kept in lastLine and
        // inspected.
        String lastLine = "";
        try {
            // Whole seconds since the epoch, stored as a double. For example, 1234567890123 ms
            // becomes 1234567890, which String.valueOf writes as "1.23456789E9". Two submissions
            // in the same second get the same value.
            double transactionId = (double) (System.currentTimeMillis() / 1000L);
            providerSpinner = (Spinner) rootView.findViewById(R.id.spinner);
            planSpinner = (Spinner) rootView.findViewById(R.id.spinner2);



            String username = prefs.getString("username", "");
            String token = prefs.getString("token", "");
            String size = planSpinner.getSelectedItem().toString();
            // Plan entries have the form "size - amount", so an entry such as "Basic - 1500"
            // yields "Basic" as the size used in the lookup below.
            String[] parts = size.split(" - ");
            // The lookup result is sent in its toString form with square brackets removed, so a
            // result printing as [42] goes out as 42.
            String plan = TrechDao.findPlansBySizeAndService(getActivity(), parts[0].toString(), providerSpinner.getSelectedItem().toString()).toString();
            final EditText edtxt1 = (EditText) rootView.findViewById(R.id.editText);
            final String iuc = edtxt1.getText().toString();
            final EditText edtxt2 = (EditText) rootView.findViewById(R.id.editText2);
            final String fullname = edtxt2.getText().toString();
            final EditText edtxt3 = (EditText) rootView.findViewById(R.id.editText3);
            final String cnumber = edtxt3.getText().toString();
            // The same seven fields are sent twice: in this form-encoded POST body and in the
            // query string built below.
            String data = URLEncoder.encode("username", "UTF-8") + "=" +
                    URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("plan", "UTF-8") + "=" +
                    URLEncoder.encode(plan.replace("[", "").replace("]", ""), "UTF-8");
            data += "&" + URLEncoder.encode("iuc", "UTF-8") + "=" +
                    URLEncoder.encode(iuc, "UTF-8");
            data += "&" + URLEncoder.encode("fullname", "UTF-8") + "=" +
                    URLEncoder.encode(fullname, "UTF-8");
            data += "&" + URLEncoder.encode("cnumber", "UTF-8") + "=" +
                    URLEncoder.encode(cnumber, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" +
                    URLEncoder.encode(token, "UTF-8");
            data += "&" + URLEncoder.encode("transaction_id", "UTF-8") + "=" +
                    URLEncoder.encode(String.valueOf(transactionId), "UTF-8");
            String link = "https://tv-provider.example/APIV2/tv.php?username=" + URLEncoder.encode(username, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&fullname=" + URLEncoder.encode(fullname, "UTF-8")
                    + "&cnumber=" + URLEncoder.encode(cnumber, "UTF-8")
                    + "&iuc=" + URLEncoder.encode(iuc, "UTF-8")
                    + "&plan=" + URLEncoder.encode(plan.replace("[", "").replace("]", ""), "UTF-8")
                    + "&transaction_id=" + URLEncoder.encode(String.valueOf(transactionId), "UTF-8");

            URL url = new URL(link);
            URLConnection conn = url.openConnection();
            // For an HTTP URL, enabling output turns the request into a POST that carries data as
            // its body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // The request completes here. An error status makes getInputStream throw, which lands
            // in the catch block and is reported as a network problem.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                lastLine = line.toString();
            }
            // Any last line containing "success" counts as success. Any other reply must be JSON
            // with a description field, or the resulting exception sends it to the catch block.
            if (lastLine.contains("success")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Subscription successful", Toast.LENGTH_SHORT).show();
                        // Clears the card number, name and phone fields so the same card is not
                        // paid for again by accident.
                        edtxt1.setText("");
                        edtxt3.setText("");
                        edtxt2.setText("");
                    }
                });

            } else {
                JSONObject json = new JSONObject(lastLine.toString());
                String message = json.getString("description");

                showAlert(message);
            }
            progressDialog.dismiss();


            wr.close();
            reader.close();
            return;
        } catch (Exception e) {
            // Every exception, parse errors included, ends up here. If a network is active it is
            // reported as a timeout. When the user left the screen while the request ran, the
            // fragment has no activity, and nothing is left to show the reply in.
            if (getActivity() == null) {
                return;
            }
            // Tells "no active network" apart from every other failure; both branches end with the
            // progress dialog gone and an alert shown.
            if (!isNetworkAvailable()) {
                showAlert("Network connection error");
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                showAlert("Network Connection Timeout");
            }

        }
    }

    /**
     * Returns true only when an active network exists and reports connected. It needs an attached
     * activity, which is why both catch blocks check getActivity first.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkCheck = cm.getActiveNetworkInfo();
        if (activeNetworkCheck != null && activeNetworkCheck.isConnected()) {
            return true;

        }
        return false;
    }

    /**
     * Can be called from worker threads because it posts to the UI thread. The dialog can't be
     * cancelled with back or an outside tap; its OK button only closes it.
     */
    public void showAlert(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    /**
     * Runs on a worker thread. It sends the stored email, a token, the provider name and the card
     * number, both as a query string and as a POST body. A last line containing "success" goes to
     * showCardDetails on the UI thread; any other reply must be JSON with a description, which is
     * shown in an alert.
     */
    public void validateSmartCard(final String iuc, final String service) {

        // Falls back to an empty string when no email is stored, and the request is still sent.
        String email = prefs.getString("email", "");
        String token = "YOUR_API_TOKEN";

        try {
            String data = URLEncoder.encode("email", "UTF-8") + "="
                    + URLEncoder.encode(email, "UTF-8");

            data += "&" + URLEncoder.encode("token", "UTF-8") + "="
                    + URLEncoder.encode(token, "UTF-8");

            data += "&" + URLEncoder.encode("service", "UTF-8") + "="
                    + URLEncoder.encode(service, "UTF-8");

            data += "&" + URLEncoder.encode("iuc", "UTF-8") + "="
                    + URLEncoder.encode(iuc, "UTF-8");

            String link = "https://www.billing-api.example/API/tv_check.php?email=" + URLEncoder.encode(email, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&iuc=" + URLEncoder.encode(iuc, "UTF-8")
                    + "&service=" + URLEncoder.encode(service, "UTF-8");
            URL url = new URL(link);

            // Send POST data request

            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response, keeping only the last line
            while ((line = reader.readLine()) != null) {
                // Only the last line survives the loop, so a reply spread over several lines is
                // judged by its final line alone.
                responseBody = line.toString();
            }

            if (responseBody.toString().contains("success")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showCardDetails(responseBody.toString(),service);

                    }
                });
                // The dialog is dismissed here on the worker thread, possibly before the posted
                // showCardDetails has run.
                progressDialog.dismiss();
            }
            else {
                // A reply that is not JSON, or has no description, throws here and is reported as
                // a timeout by the catch block.
                JSONObject json = new JSONObject(responseBody.toString());
                String message = json.getString("description");

                showAlert(message);
                progressDialog.dismiss();
            }
            wr.close();
            reader.close();
            return;

        } catch (Exception ex) {
            // Also reached when the user left the screen while the check ran: the fragment then
            // has no activity, and nothing is left to show the reply in.
            if(getActivity() == null){
                return;
            }
            if(! isNetworkAvailable()){
                showAlert("Network connection error, Please try again");
                progressDialog.dismiss();
            }else{
                progressDialog.dismiss();
                showAlert("Network Connection Timeout, Please try again");
                ex.printStackTrace();
            }
        }

    }
public TvSubscriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tv, container, false);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        payButton = (Button)rootView.findViewById(R.id.button5);
        validateButton = (Button)rootView.findViewById(R.id.button4);
        // The "firm" preferences supply username, token, email and userid to the network code and
        // to the online marker below.
        prefs = getActivity().getSharedPreferences("firm",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String fireBaseNumber = prefs.getString("number", " ");

        // Each time the view is created, the database server writes its own current timestamp to
        // Users/<userid>/online.
        FirebaseDatabase.getInstance().getReference().
                child("Users").child(prefs.getString("userid", "")).child("online").setValue(ServerValue.TIMESTAMP);
        EditText iucEdit = (EditText) rootView.findViewById(R.id.editText);
         providerSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        planSpinner = (Spinner) rootView.findViewById(R.id.spinner2);
        // Fills the provider spinner with the stored services for the "tv" category.
        List<String> categories = TrechDao.findServicesByName(getActivity(),"tv");
        // If no TV services are stored, the provider spinner keeps its "Select" entries from the
        // layout.
        if(!categories.isEmpty()){
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, categories);
            providerSpinner.setAdapter(dataAdapter);
        }



        // A spinner also reports its first selection once it is laid out, so this runs when the
        // screen opens as well as on each change of provider.
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> plans = TrechDao.findSizeAmountByService(getActivity(), providerSpinner.getSelectedItem().toString());
                // With no plans for the provider, the plan spinner keeps whatever entries it had
                // before.
                if(! plans.isEmpty()){
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, plans);

                    planSpinner.setAdapter(dataAdapter);
                }

                // A new provider invalidates any earlier card check, so the pay button is hidden
                // and the fetched name and phone fields are cleared.
                payButton.setVisibility(View.INVISIBLE);
                validateButton.setVisibility(View.VISIBLE);
                EditText edtxt = (EditText)rootView.findViewById(R.id.editText2);
                edtxt.setText("");

                EditText edtxt2 = (EditText)rootView.findViewById(R.id.editText3);
                edtxt2.setText("");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        EditText edtxt = (EditText)rootView.findViewById(R.id.editText);
        edtxt.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            // Runs on every edit of the card number field, on the UI thread.
            public void onTextChanged(final CharSequence s, int start, int before, int count){
                providerSpinner = (Spinner) rootView.findViewById(R.id.spinner);
                final String provider = providerSpinner.getSelectedItem().toString();
                // Validate automatically once the smart card number has the provider's length
                if ((s.length() == 11 && provider.equalsIgnoreCase("startimes")) || (s.length() == 10 && provider.equalsIgnoreCase("dstv")) || (s.length() == 10 && provider.equalsIgnoreCase("gotv"))) {
                    // A placeholder selection stops the check with a toast instead of starting a
                    // request.
                    if(providerSpinner.getSelectedItem().toString().contains("Choose")){

                        Toast.makeText(getActivity(), "Please select Decoder", Toast.LENGTH_SHORT).show();
                    }
                    else if(planSpinner.getSelectedItem().toString().contains("Choose")){

                        Toast.makeText(getActivity(), "Please a choose plan", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        progressDialog = ProgressDialog.show(getActivity(), "", "Validating....", true);
                        new Thread(new Runnable() {
                            public void run() {

                                // The text and provider are captured when the thread is created,
                                // so later edits do not change this request.
                                validateSmartCard(s.toString(), provider);

                            }
                        }).start();
                    }
                }
                else {

                    // Any length other than the trigger length undoes a previous validation.
                    payButton.setVisibility(View.INVISIBLE);
                    validateButton.setVisibility(View.VISIBLE);
                    EditText edtxt = (EditText)rootView.findViewById(R.id.editText2);
                    edtxt.setText("");

                    EditText edtxt2 = (EditText)rootView.findViewById(R.id.editText3);
                    edtxt2.setText("");
                }
            }
        });




        // The checks run in order, and the first one that fails shows its toast and stops. The
        // form needs a real provider and plan, a card number of at least 5 characters, and a name
        // and phone of at least 2 characters each. For example, card number "1234" stops at the
        // card number check.
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                providerSpinner = (Spinner) rootView.findViewById(R.id.spinner);
                planSpinner = (Spinner) rootView.findViewById(R.id.spinner2);
                final String provider = providerSpinner.getSelectedItem().toString();
                final String plan = planSpinner.getSelectedItem().toString();


                final String iuc = ((EditText) rootView.findViewById(R.id.editText)).getText().toString();
                final String fullname = ((EditText) rootView.findViewById(R.id.editText2)).getText().toString();
                final String cnumber = ((EditText) rootView.findViewById(R.id.editText3)).getText().toString();
                if(provider.contains("Select")){
                    Toast.makeText(getActivity(), "Please select Decoder", Toast.LENGTH_SHORT).show();
                }
                else if(plan.contains("Select")){
                    Toast.makeText(getActivity(), "Please select a plan", Toast.LENGTH_SHORT).show();
                }
                else if(iuc.length() < 5){
                    Toast.makeText(getActivity(), "Invalid Smart Card Number.", Toast.LENGTH_SHORT).show();
                }
                else if(fullname.length() < 2){
                    Toast.makeText(getActivity(), "Invalid Card Name!.", Toast.LENGTH_SHORT).show();
                }
                else if(cnumber.length() < 2){
                    Toast.makeText(getActivity(), "Invalid Card Phone Number!.", Toast.LENGTH_SHORT).show();
                }
                else {
                    progressDialog = ProgressDialog.show(getActivity(), "", "Initiating Transaction....", true);
                    new Thread(new Runnable() {
                        public void run() {

                            submitSubscription();

                        }
                    }).start();

                }
            }
        });
        // Same check as the automatic one, but with no card length requirement; the card number is
        // read when the worker thread runs, not at the click.
        validateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                providerSpinner = (Spinner) rootView.findViewById(R.id.spinner);
                final String provider = providerSpinner.getSelectedItem().toString();

                if(providerSpinner.getSelectedItem().toString().contains("Select")){
                    Toast.makeText(getActivity(), "Please select Decoder", Toast.LENGTH_SHORT).show();
                }
                else if(planSpinner.getSelectedItem().toString().contains("Select")){
                    Toast.makeText(getActivity(), "Please a choose plan", Toast.LENGTH_SHORT).show();
                }
                else{
                    progressDialog = ProgressDialog.show(getActivity(), "", "Validating....", true);
                    new Thread(new Runnable() {
                        public void run() {

                            EditText edtxt1 = (EditText)rootView.findViewById(R.id.editText);

                            validateSmartCard(edtxt1.getText().toString().toString(), provider);

                        }
                    }).start();
                }
            }
        });


        return rootView;
    }
}
