/*
 * Waits 2.2 seconds, then routes on. A VIEW intent carrying data opens MainActivity with that data
 * as the "uri" extra. Otherwise MainActivity opens directly if the "splash" preference is "1"; if
 * not, the preference is set to "1" and onboarding opens, so onboarding is shown only once. A new
 * intent queues another delayed route.
 */
package telvoto.revival;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    // Holds the pending route; onDestroy drops it, so a closed or recreated splash routes nothing.
    private final Handler handler = new Handler();

    public void handleIntent(Intent intent) {
        SharedPreferences prf = getSharedPreferences("firm", MODE_PRIVATE);
        final String splashShown = prf.getString("splash", "0");
        final Uri data = intent.getData();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A link counts only when the intent has data and its action is ACTION_VIEW; any
                // other launch goes to the first-run check.
                if (data != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                    // Replacing the activity's intent means a later getIntent no longer carries
                    // the link.
                    setIntent(new Intent());
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("uri", String.valueOf(data));
                    startActivity(intent);
                    finish();
                } else {
                    if (splashShown.equalsIgnoreCase("1")) {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    } else {
                        // commit writes the flag synchronously, before the activity switches, so
                        // the next launch skips onboarding.
                        prf.edit().putString("splash", "1").commit();
                        startActivity(new Intent(SplashActivity.this, ActivityOnboarding.class));
                        finish();
                    }
                }
            }
        }, 2200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Queues a second delayed route for the new intent alongside any that is still pending.
        handleIntent(intent);
        super.onNewIntent(intent);
    }
}
