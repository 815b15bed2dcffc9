package telvoto.revival;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

import telvoto.revival.billing.AirtimeFragment;
import telvoto.revival.billing.DataFragment;
import telvoto.revival.billing.TransactionFragment;
import telvoto.revival.billing.TvSubscriptionFragment;
import telvoto.revival.billing.WalletFragment;
import telvoto.revival.plans.TrechDao;
import telvoto.revival.plans.TrechRecord;

/**
 * Recharge screen: airtime, data, TV, wallet and transactions in tabs. On opening it loads the
 * plan catalogue shipped in assets/plans.json into the trech table that the data and TV tabs read.
 */
public class RechargeActivity extends AppCompatActivity {

    ViewPager viewPager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        loadPlans();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new RechargePagerAdapter(getSupportFragmentManager()));
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Replaces the trech rows with the catalogue: one JSON object per row with name, service,
     * size (the label shown), amount and plan (the provider's plan code).
     */
    private void loadPlans() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("plans.json"), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();

            JSONArray rows = new JSONArray(text.toString());
            TrechDao.clearTrech(this);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                TrechDao.insertRecord(this, new TrechRecord(row.getString("name"), row.getString("size"),
                        row.getString("service"), row.getString("plan"), row.getString("amount"), ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payment is started on this activity (request code 7), so its result is handed on to
     * the wallet tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WalletFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    public static class RechargePagerAdapter extends FragmentPagerAdapter {

        private static final String[] TITLES = new String[]{"Airtime", "Data", "TV", "Wallet", "Transactions"};

        public RechargePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new AirtimeFragment();
                case 1:
                    return new DataFragment();
                case 2:
                    return new TvSubscriptionFragment();
                case 3:
                    return new WalletFragment();
                default:
                    return new TransactionFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }
}
