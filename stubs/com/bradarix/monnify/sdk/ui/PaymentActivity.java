// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bradarix.monnify.sdk.Ids;
import com.bradarix.monnify.sdk.Layouts;
import com.bradarix.monnify.sdk.Monnify;
import com.bradarix.monnify.sdk.MonnifyTransactionResponse;
import com.bradarix.monnify.sdk.customview.SubActionBar;
import com.bradarix.monnify.sdk.data.model.PaymentMethod;
import com.bradarix.monnify.sdk.data.model.PaymentStatus;
import com.bradarix.monnify.sdk.data.model.TransactionDetails;
import com.bradarix.monnify.sdk.m.PaymentMethodAdapter;
import com.bradarix.monnify.sdk.network.model.response.TransactionResult;

import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Payment screen: merchant and customer in the SubActionBar, the amount, and the payment methods.
 * Whatever is picked, or on back, it finishes with RESULT_OK and the current
 * MonnifyTransactionResponse under the caller's result key.
 */
public class PaymentActivity extends AppCompatActivity implements Navigator, LocalMerchantKeyProvider, CommonUiFunctions {

    public static final String EXTRA_DETAILS = "monnify_transaction_details";
    public static final String EXTRA_RESULT_KEY = "monnify_result_key";

    private String resultKey;
    private PaymentViewModel viewModel;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.monnify_activity_payment);
        TransactionDetails details = (TransactionDetails) getIntent().getSerializableExtra(EXTRA_DETAILS);
        resultKey = getIntent().getStringExtra(EXTRA_RESULT_KEY);

        SubActionBar subActionBar = findViewById(Ids.monnifySubActionBar);
        subActionBar.setMerchantName(getApplicationInfo().loadLabel(getPackageManager()).toString());
        subActionBar.setEmail(details.getCustomerEmail());
        TextView amountText = findViewById(Ids.monnifyAmountTextView);
        amountText.setText(details.getCurrencyCode() + " " + details.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());

        final PaymentMethodAdapter adapter = new PaymentMethodAdapter(this, Arrays.asList(PaymentMethod.values()));
        ListView methodsList = findViewById(Ids.paymentMethodsListView);
        methodsList.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(PaymentViewModel.class);
        viewModel.getErrors().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String error) {
                showError(error);
            }
        });
        viewModel.init(getIntent().getExtras(), this, this, this);

        methodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                viewModel.pay(adapter.getItem(position));
            }
        });
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    private void finishWithStatus() {
        Intent data = new Intent();
        data.putExtra(resultKey, Monnify.Companion.getInstance().getPaymentStatus());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSuccess(String reference) {
        finishWithStatus();
    }

    @Override
    public void onFailure(String reference) {
        finishWithStatus();
    }

    @Override
    public void onCancel() {
        Monnify monnify = Monnify.Companion.getInstance();
        MonnifyTransactionResponse previous = monnify.getPaymentStatus();
        monnify.setPaymentStatus(MonnifyTransactionResponse.Companion.fromTransaction(previous,
                new TransactionResult(previous != null ? previous.getPaymentReference() : null, PaymentStatus.CANCELLED)));
        finishWithStatus();
    }

    @Override
    public void onRedirect(String url) {
    }

    @Override
    public void onSubmit(String cardNumber) {
    }

    @Override
    public void onClose() {
        onCancel();
    }

    @Override
    public void onUrlLoaded(String url) {
    }

    @Override
    public void onMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(PaymentStatus paymentStatus) {
        finishWithStatus();
    }

    @Override
    public String getContractCode() {
        return Monnify.Companion.getInstance().getContractCode();
    }

    @Override
    public String getApiKey() {
        return Monnify.Companion.getInstance().getApiKey();
    }

    @Override
    public void showLoading(int message) {
        progressDialog = ProgressDialog.show(this, "", getString(message), true);
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
