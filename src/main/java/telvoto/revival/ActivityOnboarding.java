/*
 * Inflates the onboarding layout and places one OnboardingFragment in its onboarding_container
 * view.
 */
package telvoto.revival;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the intro slides of OnboardingFragment on first launch.
 */
public class ActivityOnboarding extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.onboarding_container, new OnboardingFragment())
                    .commit();
        }
    }
}
