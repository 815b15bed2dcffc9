/*
 * Plays another user's statuses, passed in as the "list" extra, in an AdapterViewFlipper that
 * turns every 12 seconds. Each page gets a horizontal progress bar that fills while that page is
 * shown. onCreate binds the views and calls setupFlipper, which loads the owner's avatar, builds
 * the adapter and bars, and registers layout listeners. On each layout change, a listener shows
 * how long ago the displayed status was posted and animates that page's bar. On the last page it
 * stops flipping and finishes the activity once the bar is full.
 */
package telvoto.revival;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterViewFlipper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import telvoto.revival.adapter.StatusPictureAdapter;
import telvoto.revival.plans.UploadFile;
import telvoto.revival.utils.ProgressBarUtils;

import com.bumptech.glide.Glide;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ShowOtherStatusActivity extends AppCompatActivity implements StatusPictureAdapter.Host {
    private CircleImageView avatar;
    private TextView dateText;
    private Toolbar toolbar;
    public AdapterViewFlipper viewFlipper;
    private ObjectAnimator progressAnimator;
    /**
     * Page i of the flipper, progressBars[i] and statuses.get(i) share one index, which the layout
     * listener relies on to pick the bar and timestamp of the displayed page.
     */
    private ArrayList<UploadFile> statuses;
    private int flipperCount;
    private ProgressBar[] progressBars;


    /**
     * Builds the animator without starting it, so the caller can attach an end listener first; it
     * runs from the bar's current progress to 10000 in 12000 ms, so from 0 it passes 5000 at 6
     * seconds.
     */
    private void startProgressAnimation(ProgressBar progressBar) {
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), 10000);
        progressAnimator.setDuration(1000 * 12);
        progressAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * With no statuses, the method loads no avatar, sets no adapter and builds no bars, so nothing
     * plays.
     */
    private void setupFlipper() {
        // Check if there is at least 1 status picture
        if (!statuses.isEmpty()) {
            // Load the avatar of the status owner
            Glide.with(getApplicationContext()).load("https://app.example/gospel/avatar/profile" + statuses.get(0).userId + ".png")
                    .into(avatar);

            StatusPictureAdapter adapter = new StatusPictureAdapter(this, statuses);
            viewFlipper.setAdapter(adapter);
            // The 12-second interval equals the animator's duration, so a bar reaches full just as
            // its page turns.
            viewFlipper.setFlipInterval(1000 * 12);
            flipperCount = viewFlipper.getCount();

            // Instantiate the number of progress bar  -> flipperCount
            progressBars = new ProgressBar[flipperCount];

            for (int i = 0; i < flipperCount; i++) {
                // Create each progress bar programmatically
                progressBars[i] = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
                // Width 0 with weight 1 makes the bars share the row equally, for example a
                // quarter each for four statuses.
                progressBars[i].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                // This will add right margin to the progress bar
                ProgressBarUtils.addRightMargin(progressBars[i]);
                // This will set the maximum of the progress bar
                initProgressBar(progressBars[i]);

                int currentProgress = progressBars[i].getProgress();
                ((ViewGroup) findViewById(R.id.parent_progress_bar_layout)).addView(progressBars[i]);

                // When image flips in the viewflipper we need to update progress bar
                viewFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The status time is treated as seconds since the epoch and scaled
                        // to milliseconds, for example 1700000000 becomes 1700000000000 ms.
                        long before = statuses.get(viewFlipper.getDisplayedChild()).getTime();
                        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                        calendar.setTimeInMillis(before * 1000L);
                        long time = calendar.getTimeInMillis();
                        CharSequence date = DateFormat.format("M/dd/yyyy", calendar);
                        // MINUTE_IN_MILLIS sets the smallest unit shown, so a status from five
                        // minutes back reads as a count of minutes rather than seconds.
                        CharSequence ago =
                                DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                        dateText.setText(ago);
                        startProgressAnimation(progressBars[viewFlipper.getDisplayedChild()]);
                        // Checking view flipper if it arrives at the last page
                        if (viewFlipper.getDisplayedChild() == viewFlipper.getCount() - 1) {
                            viewFlipper.stopFlipping();
                            progressAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finish();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                        // Started only after the end listener may have been attached, so the last
                        // page's finish is wired before the animation can end.
                        progressAnimator.start();
                    }
                });

            }
        }
    }

    // Completes the current status and shows the next one
    public void showNextStatus() {
        // If current Status View is last then stop the flipping then return
        if (viewFlipper.getDisplayedChild() == viewFlipper.getCount() - 1) {
            // On the last page a tap only halts auto-flipping and leaves the bar to its running
            // animation.
            viewFlipper.stopFlipping();
            return;
        }
        // Setting current status progress bar to full
        progressBars[viewFlipper.getDisplayedChild()].setMax(100);
        // With max lowered to 100, this draws the current bar full at once; showNext then relays
        // out the flipper, and the listener starts the next page's bar.
        progressBars[viewFlipper.getDisplayedChild()].setProgress(100);
        //Go to next flipper view
        viewFlipper.showNext();
    }

    /**
     * A max of 10000 matches the animator's end value, so over 12000 ms each progress unit takes
     * about 1.2 ms.
     */
    public void initProgressBar(ProgressBar progressBar) {
        progressBar.setMax(10000);
    }

    /**
     * Resumes automatic paging; stopStatusFlipping below pauses it.
     */
    public void startStatusFlipping() {
        viewFlipper.startFlipping();
    }

    public void stopStatusFlipping() {
        viewFlipper.stopFlipping();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_other_status);
        statuses = (ArrayList<UploadFile>) getIntent().getSerializableExtra("list");
        viewFlipper = findViewById(R.id.status_view_flipper);
        toolbar = findViewById(R.id.toolbar_status);
        avatar = findViewById(R.id.avatar_status_user);
        dateText = findViewById(R.id.tv_status_date);
        TextView username = findViewById(R.id.tv_status_username);
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        String uid = getSharedPreferences("firm", MODE_PRIVATE).getString("userid", "");
        DatabaseReference reference = firebaseDatabase.getReference().child("status");
        DatabaseReference usersreference = firebaseDatabase.getReference().child("Users");
        // Brought in front of the flipper so it stays visible and receives taps; a tap closes the
        // screen.
        toolbar.bringToFront();
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs last because it needs viewFlipper, avatar and dateText, which are all bound above.
        setupFlipper();

    }
}
