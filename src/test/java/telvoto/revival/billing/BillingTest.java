/*
 * Tests the recharge screen. RechargeActivity is opened through MainActivity's drawer, and its
 * ViewPager is switched to reach each tab's fragment. The tests then drive the form widgets and
 * check toasts, alert messages and the parameters each request carried, read with requests(path)
 * from AppTestCase. Helpers read spinner entries, the latest alert that is not a progress dialog,
 * and list rows as pipe-joined text. Wallet payments go through the payment SDK's PaymentActivity,
 * whose result the test passes back to the recharge screen by hand.
 */
package telvoto.revival.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bradarix.monnify.sdk.MonnifyTransactionResponse;
import com.bradarix.monnify.sdk.data.model.PaymentStatus;
import com.bradarix.monnify.sdk.data.model.TransactionDetails;
import com.bradarix.monnify.sdk.ui.PaymentActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import telvoto.revival.AppTestCase;
import telvoto.revival.MainActivity;
import telvoto.revival.R;
import telvoto.revival.RechargeActivity;
import telvoto.revival.plans.TrechDao;

/** The recharge screen from the drawer: airtime, data, TV, wallet and transactions against the stand-ins. */
public class BillingTest extends AppTestCase {

    /** What the drawer's recharge item starts. */
    private Intent rechargeFromDrawer() {
        signIn("ada");
        MainActivity main = launch(MainActivity.class);
        // Calls the selection listener directly, as a tap on the drawer item would; nextStarted
        // then returns the intent the item started.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.recharge));
        return nextStarted(main);
    }

    private RechargeActivity openRecharge() {
        return launch(RechargeActivity.class, rechargeFromDrawer());
    }

    private static <T extends Fragment> T tab(RechargeActivity recharge, int position, Class<T> type) {
        ((ViewPager) recharge.findViewById(R.id.view_pager)).setCurrentItem(position);
        // Letting the looper run after setCurrentItem lets the ViewPager attach the page. The
        // fragment manager may also hold neighbouring pages, so the fragment matching the type and
        // already having a view is returned; if there is none, an AssertionError is thrown.
        idle();
        for (Fragment f : recharge.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> entries(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Spinner entries as text, including any placeholder at index 0, which is why the network
        // list below skips its first entry.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return items;
    }

    /** The message of the latest alert the screen showed (not its progress dialog). */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the latest dialog may be the loading spinner.
        // That case, or a dismissed dialog, gives null, so waitFor keeps polling until the real
        // reply is showing.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void dismissAlert() {
        // After dismissal the latest dialog is no longer showing, so alert() returns null until a
        // new alert appears.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rechargeScreenHostsTheFiveTabsAndLoadsTheCatalogue() {
        RechargeActivity recharge = openRecharge();
        TabLayout tabs = recharge.findViewById(R.id.tabs);
        List<String> titles = Arrays.asList("Airtime", "Data", "TV", "Wallet", "Transactions");
        List<Class<? extends Fragment>> pages = Arrays.asList(AirtimeFragment.class, DataFragment.class,
                TvSubscriptionFragment.class, WalletFragment.class, TransactionFragment.class);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles.get(i), tabs.getTabAt(i).getText().toString());
            // Selecting each page must leave its fragment resumed, not only created.
            assertTrue(tab(recharge, i, pages.get(i)).isResumed());
        }
        // The catalogue the screen loaded lists the TV services in this order.
        assertEquals(Arrays.asList("dstv", "gotv", "startimes"), TrechDao.findServicesByName(recharge, "tv"));
        List<String> networks = entries(tab(recharge, 1, DataFragment.class).getView().findViewById(R.id.spinner));
        // The first network entry is a placeholder; the rest must match the catalogue's data
        // services as a set, in any order.
        assertEquals(new HashSet<>(networks.subList(1, networks.size())),
                new HashSet<>(TrechDao.findServicesByName(recharge, "data")));
    }

    @Test
    public void airtimeChecksItsFormAndShowsTheProvidersUnpaidReply() {
        signIn("ada");
        Store.find("users", "username", "ada").put("number", "08012345678"); // her phone number, as the server keeps it
        View form = tab(openRecharge(), 0, AirtimeFragment.class).getView();
        Spinner network = form.findViewById(R.id.spinner), amount = form.findViewById(R.id.spinner2);
        EditText number = form.findViewById(R.id.editText);
        View buy = form.findViewById(R.id.button4);
        // The number field is prefilled from the user's record set above.
        assertEquals("08012345678", number.getText().toString());

        // Checks run in order: network, then amount, then an 11-digit number. Each failure shows
        // its toast and sends nothing, as the empty request list confirms.
        buy.performClick();
        assertEquals("Please select Network", toast());
        network.setSelection(1);
        buy.performClick();
        assertEquals("Please select amount", toast());
        // Amount index 3 is sent as "500".
        amount.setSelection(3);
        number.setText("0801234567");
        buy.performClick();
        assertEquals("Number must be 11 digits", toast());
        assertTrue(requests("/APIV2/airtime.php").isEmpty());

        number.setText("08098765432");
        buy.performClick();
        // The server answers without payment, and the screen shows its message in an alert.
        waitFor("the provider's reply", () -> "Insufficient wallet balance".equals(alert()));
        Map<String, String> sent = requests("/APIV2/airtime.php").get(0);
        // The token sent is the one stored in preferences at sign-in; the network is sent by name.
        assertEquals(Arrays.asList("ada", prefs().getString("token", null), "MTN", "500", "08098765432"), Arrays.asList(sent.get("username"),
                sent.get("token"), sent.get("network"), sent.get("amount"), sent.get("number")));
    }

    @Test
    public void dataListsEachNetworksPlansAndShowsTheProvidersUnpaidReply() {
        View form = tab(openRecharge(), 1, DataFragment.class).getView();
        Spinner network = form.findViewById(R.id.spinner), plan = form.findViewById(R.id.spinner2);
        EditText number = form.findViewById(R.id.editText);
        View buy = form.findViewById(R.id.button4);

        buy.performClick();
        assertEquals("Please select Network", toast());
        network.setSelection(1);
        // Choosing a network loads its plans; idle lets the plan spinner's adapter update, and
        // that list has no placeholder.
        idle();
        assertEquals(Arrays.asList("500MB - N150", "1GB - N300", "2GB - N600", "5GB - N1500"), entries(plan));
        network.setSelection(2);
        idle();
        assertEquals(Arrays.asList("1GB - N280", "2GB - N560", "5GB - N1400"), entries(plan));
        // Plan index 1 of the second network is sent as a plan code, not as the label shown.
        plan.setSelection(1);
        number.setText("0809876543");
        buy.performClick();
        assertEquals("Number must be 11 digits", toast());
        assertTrue(requests("/APIV2/data.php").isEmpty());

        number.setText("08098765432");
        buy.performClick();
        waitFor("the provider's reply", () -> "Insufficient wallet balance".equals(alert()));
        Map<String, String> sent = requests("/APIV2/data.php").get(0);
        assertEquals(Arrays.asList("ada", prefs().getString("token", null), "glo-2gb", "08098765432"),
                Arrays.asList(sent.get("username"), sent.get("token"), sent.get("plan"), sent.get("number")));
    }

    @Test
    public void tvValidatesTheCardThenShowsThePayButtonAndTheUnpaidReply() {
        // with no providers in the catalogue the screen keeps its placeholder and refuses to validate
        Intent fromDrawer = rechargeFromDrawer();
        RechargeActivity recharge = launch(RechargeActivity.class, fromDrawer);
        // The catalogue is cleared after launch, so the TV tab created next finds no providers and
        // keeps only its placeholder.
        TrechDao.clearTrech(recharge);
        View form = tab(recharge, 2, TvSubscriptionFragment.class).getView();
        assertEquals(Arrays.asList("Select Decoder (Choose one)"), entries(form.findViewById(R.id.spinner)));
        ((EditText) form.findViewById(R.id.editText)).setText("1234567890");
        form.findViewById(R.id.button4).performClick();
        assertEquals("Please select Decoder", toast());
        assertTrue(requests("/API/tv_check.php").isEmpty());

        // A fresh launch from the same intent fills the provider list again, as the assertion
        // below shows.
        recharge = launch(RechargeActivity.class, fromDrawer);
        form = tab(recharge, 2, TvSubscriptionFragment.class).getView();
        Spinner provider = form.findViewById(R.id.spinner), plan = form.findViewById(R.id.spinner2);
        EditText card = form.findViewById(R.id.editText);
        TextView name = form.findViewById(R.id.editText2), customer = form.findViewById(R.id.editText3);
        View validate = form.findViewById(R.id.button4), pay = form.findViewById(R.id.button5);
        assertEquals(Arrays.asList("dstv", "gotv", "startimes"), entries(provider));
        assertEquals(Arrays.asList("Padi - N2500", "Yanga - N3500", "Confam - N6200"), entries(plan).subList(0, 3));
        // Pay stays hidden until a card has been validated.
        assertEquals(View.INVISIBLE, pay.getVisibility());

        // a short card number is not checked by itself; checked by hand, the provider refuses it
        card.setText("123456789");
        idle();
        // Even after idle, a 9-digit card sends no check request on its own.
        assertTrue(requests("/API/tv_check.php").isEmpty());
        validate.performClick();
        waitFor("the refusal", () -> "Invalid smart card number".equals(alert()));
        dismissAlert();

        // a DStv card of 10 digits validates by itself
        plan.setSelection(1);
        card.setText("1234567890");
        // With a plan chosen, a 10-digit card is checked without a click; the holder's name and
        // customer number fill in, and Pay replaces Validate.
        waitFor("the card holder", () -> name.getText().length() > 0);
        assertEquals("DSTV subscriber 7890", name.getText().toString());
        assertEquals("CN0987654321", customer.getText().toString());
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(View.INVISIBLE, validate.getVisibility());

        pay.performClick();
        waitFor("the provider's reply", () -> "Insufficient wallet balance".equals(alert()));
        Map<String, String> sent = requests("/APIV2/tv.php").get(0);
        // The chosen plan's code, the card number and the values returned by validation are sent
        // with the payment.
        assertEquals(Arrays.asList("ada", "dstv-yanga", "1234567890", "DSTV subscriber 7890", "CN0987654321"),
                Arrays.asList(sent.get("username"), sent.get("plan"), sent.get("iuc"), sent.get("fullname"), sent.get("cnumber")));
        dismissAlert();

        // another provider drops the validation
        provider.setSelection(2);
        idle();
        // Changing provider discards the validation: Pay is hidden again and the name is cleared.
        assertEquals(View.INVISIBLE, pay.getVisibility());
        assertEquals("", name.getText().toString());
    }

    @Test
    public void walletRefusesAmountsOutOfRangeAndShowsThePaymentsResult() {
        RechargeActivity recharge = openRecharge();
        View form = tab(recharge, 3, WalletFragment.class).getView();
        EditText amount = form.findViewById(R.id.edtxt);
        View pay = form.findViewById(R.id.pay);
        // An empty amount counts as below the minimum, like 99; 10001 is above the maximum. None
        // of the three starts a payment, which nextStarted returning null confirms.
        pay.performClick();
        assertEquals("Minimum amount is #100", toast());
        amount.setText("99");
        pay.performClick();
        assertEquals("Minimum amount is #100", toast());
        amount.setText("10001");
        pay.performClick();
        assertEquals("Maximum amount is #10,000 per transaction", toast());
        assertNull(nextStarted(recharge));

        // 1000 plus 2% opens the payment screen; it answers unpaid
        amount.setText("1000");
        pay.performClick();
        Intent started = nextStarted(recharge);
        assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
        TransactionDetails details = (TransactionDetails) started.getSerializableExtra(PaymentActivity.EXTRA_DETAILS);
        // 1000 plus 2% gives 1020. compareTo is used because BigDecimal.equals also compares
        // scale, so 1020 and 1020.00 would differ.
        assertEquals(0, new BigDecimal("1020").compareTo(details.getAmount()));
        PaymentActivity payment = launch(PaymentActivity.class, started);
        ListView methods = payment.findViewById(R.id.paymentMethodsListView);
        // Tapping the first payment method makes the SDK screen finish with an unpaid result.
        methods.performItemClick(methods.getAdapter().getView(0, null, methods), 0, 0);
        idle();
        assertTrue(payment.isFinishing());
        // Robolectric does not route one activity's result to another, so the test forwards the
        // result code and intent itself.
        shadowOf(recharge).receiveResult(started, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        idle();
        assertEquals("Transaction pending", toast());
        // An unpaid answer leaves the amount in place for another try.
        assertEquals("1000", amount.getText().toString());

        // a paid answer (set here by the test alone) clears the amount
        MonnifyTransactionResponse paid = new MonnifyTransactionResponse(details.getPaymentReference(), "1020", PaymentStatus.PAID);
        // The response travels in the "precious" extra; a PAID status gives the success toast and
        // clears the field.
        shadowOf(recharge).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("precious", paid));
        idle();
        assertEquals("Payment successful", toast());
        assertEquals("", amount.getText().toString());
    }

    @Test
    public void transactionsListTheUsersAttemptsWithRelativeTimesAndRefresh() throws Exception {
        // Times are stored in seconds since the epoch. The four ages are 3 days, 3 hours, 5
        // minutes and 20 seconds, and bola's row must not appear among ada's four.
        long now = System.currentTimeMillis() / 1000;
        long[] ages = {3 * 86400, 3 * 3600, 5 * 60, 20};
        for (long age : ages)
            Store.insert("transactions", "username", "ada", "services", "MTN Airtime " + age, "amount", "100",
                    "time", now - age, "status", "failed");
        Store.insert("transactions", "username", "bola", "services", "GLO Airtime", "amount", "200", "time", now, "status", "failed");

        TransactionFragment fragment = tab(openRecharge(), 4, TransactionFragment.class);
        ListView list = fragment.getView().findViewById(R.id.listView);
        waitFor("the transactions", () -> list.getAdapter().getCount() == 4);
        String oldDate = DateFormat.format("dd/MM/yy", (now - ages[0]) * 1000).toString();
        // Newest first. 20 s reads "just now", 300 s "5 mins ago", 10800 s "3 hrs ago", and 259200
        // s (3 days) falls back to a dd/MM/yy date; amounts carry the ₦ sign.
        List<String> expected = Arrays.asList("MTN Airtime 20|₦100|just now|failed", "MTN Airtime 300|₦100|5 mins ago|failed",
                "MTN Airtime 10800|₦100|3 hrs ago|failed", "MTN Airtime 259200|₦100|" + oldDate + "|failed");
        assertEquals(expected, rows(list));

        // pull to refresh lists a new attempt
        Store.insert("transactions", "username", "ada", "services", "Data glo-1gb", "amount", "280", "time", now, "status", "failed");
        pull(fragment.getView().findViewById(R.id.swipe_refresh));
        waitFor("the refreshed list", () -> list.getAdapter().getCount() == 5);
        // The new attempt is the newest, so it heads the refreshed list.
        assertEquals("Data glo-1gb|₦280|just now|failed", rows(list).get(0));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder b = new StringBuilder();
            for (int id : new int[] {R.id.billName, R.id.amount, R.id.date, R.id.status})
                b.append(b.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            rows.add(b.toString());
        }
        return rows;
    }

    /**
     * Pull to refresh: SwipeRefreshLayout calls its OnRefreshListener when the spinner's animation after the drag ends,
     * which only a drawn frame does; Robolectric draws none, so the listener is called as that frame would.
     */
    private static void pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // mListener is SwipeRefreshLayout's private field holding the listener; it is read by
        // reflection because the class offers no getter.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
