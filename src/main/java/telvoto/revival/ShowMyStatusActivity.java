package telvoto.revival;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Plays the signed-in user's own statuses, passed in as the "list" extra, in an AdapterViewFlipper,
 * with one horizontal progress bar per page that fills while that page is shown, and finishes the
 * activity once the last page has played.
 */
public class ShowMyStatusActivity extends AppCompatActivity implements StatusPictureAdapter.Host {
    private ArrayList<UploadFile> statuses = new ArrayList<>();
    private AdapterViewFlipper viewFlipper;
    private int flipperCount;
    private ProgressBar[] progressBars;
    private Toolbar toolbar;
    private DatabaseReference statusRef;
    private ObjectAnimator progressAnimator;
    private String userId;

    private void loadStatuses() {
        // The user id comes from shared preferences and defaults to an empty string, so this node
        // lookup depends on a stored id.
        statusRef.child(userId).addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The pictures played are the ones the caller handed in ("list"), read in onCreate;
                // nothing is played, and no bars are built, when there are none.
                if (!statuses.isEmpty()) {
                    viewFlipper.setAdapter(new StatusPictureAdapter(ShowMyStatusActivity.this, statuses));
                    viewFlipper.setFlipInterval(3500);
                    flipperCount = viewFlipper.getCount();
                    viewFlipper.startFlipping();
                }

                // Instantiate the number of progress bar  -> flipperCount
                progressBars = new ProgressBar[flipperCount];

                for (int i = 0; i < flipperCount; i++) {
                    // Create each progress bar programmatically
                    progressBars[i] = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
                    // A width of 0 with weight 1.0 makes the bars share the parent row equally, so
                    // three statuses give three bars of a third each.
                    progressBars[i].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                    ProgressBarUtils.addRightMargin(progressBars[i]);
                    ProgressBarUtils.setColor(progressBars[i]);

                    // Same 10000 scale that animateProgress fills to, so each bar reaches full at
                    // the end of its animation.
                    progressBars[i].setMax(10000);
                    int currentProgress = progressBars[i].getProgress();
                    ((ViewGroup) findViewById(R.id.my_status_parent_progressbar)).addView(progressBars[i]);

                    // When image flips in the viewflipper we need to update progress bar
                    viewFlipper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Indexes the bar array by the displayed page, so the bar count must
                            // match the flipper's page count.
                            animateProgress(progressBars[viewFlipper.getDisplayedChild()]);
                            // Checking view flipper if it arrives at the last page
                            if (viewFlipper.getDisplayedChild() == viewFlipper.getCount() - 1) {
                                viewFlipper.stopFlipping();
                                // Finishing only after the last bar's animation ends lets the
                                // final page stay on screen for its full 3.5 s instead of closing
                                // at the flip.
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
                            progressAnimator.start();
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds but does not start the animator. The caller adds any listener and then calls start,
     * so listeners are in place before it runs.
     */
    private void animateProgress(ProgressBar progressBar) {
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), 10000);
        // Matches the 3500 ms flip interval, so a bar fills exactly while its page is shown.
        progressAnimator.setDuration(3500);
        progressAnimator.setInterpolator(new LinearInterpolator());
    }

    // Completes the current status and shows the next one
    public void showNextStatus() {
        // If current Status View is last then stop the flipping then return
        if (viewFlipper.getDisplayedChild() == viewFlipper.getCount() - 1) {
            viewFlipper.stopFlipping();
            return;
        }
        // Setting current status progress bar to full
        progressBars[viewFlipper.getDisplayedChild()].setMax(100);
        progressBars[viewFlipper.getDisplayedChild()].setProgress(100);
        //Go to next flipper view
        viewFlipper.showNext();
    }

    public void startStatusFlipping() {
        viewFlipper.startFlipping();
    }

    public void stopStatusFlipping() {
        viewFlipper.stopFlipping();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_my_status);
        statuses = (ArrayList<UploadFile>) getIntent().getSerializableExtra("list");
        viewFlipper = findViewById(R.id.my_status_view_flipper);
        CircleImageView avatar = findViewById(R.id.my_status_avatar);
        TextView username = findViewById(R.id.my_status_username);
        TextView time = findViewById(R.id.my_status_time);
        toolbar = findViewById(R.id.my_status_toolbar);
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        userId = getSharedPreferences("firm", MODE_PRIVATE).getString("userid", "");
        statusRef = firebaseDatabase.getReference().child("status");
        toolbar.bringToFront();
        loadStatuses();
    }
}
