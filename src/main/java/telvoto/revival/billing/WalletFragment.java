/*
 * Tops up a wallet through the payment SDK. The pay image accepts a whole-number amount from 100
 * to 10,000 and adds a 2% charge. It then opens the SDK's payment screen with the username and
 * email from the "firm" preferences. When that screen closes, onActivityResult reads the SDK's
 * response from the "precious" extra and shows its status as a toast. Statuses whose message
 * contains "success" also clear the amount field.
 */
package telvoto.revival.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import telvoto.revival.R;

import com.bradarix.monnify.sdk.Monnify;
import com.bradarix.monnify.sdk.MonnifyTransactionResponse;
import com.bradarix.monnify.sdk.data.model.TransactionDetails;
import com.bradarix.monnify.sdk.service.ApplicationMode;

import java.math.BigDecimal;

public class WalletFragment extends Fragment {
    View rootView;
    ImageView payButton;
    EditText amountInput;
    private SharedPreferences prefs;
    /**
     * Sets the SDK's key, contract code and live mode before each payment, then builds a
     * transaction in NGN. new BigDecimal(double) takes the double's exact binary value, so a total
     * of 510.0 is passed as 510.
     */
    public void startPayment(double amount,String name, String email) {
        Monnify monnify = Monnify.Companion.getInstance();
        monnify.setApiKey("YOUR_MONNIFY_API_KEY");
        monnify.setContractCode("YOUR_MONNIFY_CONTRACT_CODE");
        monnify.setApplicationMode(ApplicationMode.LIVE);
        TransactionDetails build = new TransactionDetails.Builder()
                .amount(new BigDecimal(amount))
                .currencyCode("NGN")
                .customerName(name)
                .customerEmail(email)
                .paymentReference(name+(System.currentTimeMillis() / 1000L))
                .paymentDescription("App Payment")
                .build();
        // The payment screen is started with request code 7 and told to return its response under
        // the extra key "precious", which onActivityResult reads back.
        monnify.initializePayment(getActivity(), build, 7, "precious");
    }public WalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);



        // Check if data is null
        if (data == null) {
            return;
        }

        MonnifyTransactionResponse response = data.getParcelableExtra("precious");
        if (response == null) {
            return;
        }

        String message;

        // Determine the transaction status and set the message accordingly
        switch (response.getStatus()) {
            case PENDING:
                message = "Transaction pending";
                break;
            case PAID:
                message = "Payment successful";
                break;
            case OVERPAID:
                message = "Payment successfully received";
                break;
            case PARTIALLY_PAID:
                message = "Payment was successful";
                break;
            case FAILED:
                message = "Transaction failed";
                break;
            case PAYMENT_GATEWAY_ERROR:
                message = "Payment gateway error. Try again later";
                break;
            default:
                message = "Cancelled";
                break;
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // Clears the field only for PAID, OVERPAID and PARTIALLY_PAID, the three messages that
        // contain lower-case "success".
        if(message.contains("success")){
            amountInput.setText("");
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_wallet, container, false);
        amountInput = (EditText)rootView.findViewById(R.id.edtxt);
        payButton = (ImageView)rootView.findViewById(R.id.pay);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        prefs = getActivity().getSharedPreferences("firm",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String amount = amountInput.getText().toString();
                if(amount.isEmpty()){

                    Toast.makeText(getActivity(), "Minimum amount is #100", Toast.LENGTH_SHORT).show();
                }
                else if(Integer.valueOf(amount)<100){

                    Toast.makeText(getActivity(), "Minimum amount is #100", Toast.LENGTH_SHORT).show();
                }
                else if(Integer.valueOf(amount)>10000){
                    Toast.makeText(getActivity(), "Maximum amount is #10,000 per transaction", Toast.LENGTH_SHORT).show();
                }
                else{
                    double v = Double.valueOf(amount);
                    // The 2% charge is added on top of the entered amount, so 1000 becomes 1020.0
                    // before it is passed to startPayment.
                    double charge = v *0.02;
                    double finalTotal = v + charge;

                    startPayment(finalTotal,prefs.getString("username", ""),prefs.getString("email", ""));
                }
            }
        });
        return rootView;
    }


}
