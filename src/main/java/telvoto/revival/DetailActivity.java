/*
 * Shows the now-playing screen for the MediaPlayService instance held in MainActivity's static
 * field, which must already be set when this activity starts because onCreate calls into it
 * directly. A Handler loop refreshes the time labels, the progress view and the seek bar once a
 * second from the service's position and duration, until onDestroy removes its pending messages. A
 * broadcast receiver for the service's REQUEST_PROCESSED action updates the play/pause icon, the
 * two track labels and the cover whenever the service reports a change. The buttons and the seek
 * bar call the service directly, and the repeat button cycles an integer in the "firm" preferences
 * that onCreate also reads.
 */
package telvoto.revival;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import telvoto.revival.view.ProgressView;

import com.andremion.music.MusicCoverView;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class DetailActivity extends AppCompatActivity {

    ImageView previousButton, nextButton;
    RelativeLayout repeatButton;
    TextView titleView, artistView, repeatIndicator;
    FloatingActionButton playButton;
    MusicCoverView coverView;
    private TextView elapsedView, durationView;
    private ProgressView progressView;
    private SeekBar seekBar;
    /**
     * Copied from MainActivity.serviceBound in onCreate, and onDestroy unregisters the receiver
     * only when it is true.
     */
    boolean receiverRegistered = false;
    BroadcastReceiver receiver;

    /**
     * Both times are in milliseconds and are cut to whole seconds for the labels. For example,
     * position 45000 and duration 180000 give "00:45", "03:00" and a fraction of 0.25, so both
     * bars are set to 25 on their 0–100 scale.
     */
    private void updateProgress(int position, int duration) {
        if (elapsedView != null) {
            elapsedView.setText(DateUtils.formatElapsedTime(position / 1000));
        }

        if (durationView != null) {
            durationView.setText(DateUtils.formatElapsedTime(duration / 1000));
        }

        // Float division, so a zero duration gives NaN when the position is also zero and Infinity
        // otherwise, and intValue turns these into 0 and Integer.MAX_VALUE.
        Float fraction = Float.valueOf(position) / Float.valueOf(duration);

        Float percent = fraction * 100;

        progressView.setProgress(percent.intValue());
        seekBar.setProgress(percent.intValue());
    }

    /**
     * Created on the main thread as the activity is built, so its messages run on that thread's
     * looper. Each message schedules the next one a second later, and this loop runs until
     * onDestroy removes the pending messages.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(playService.getCurrentPosition(), playService.getDuration());
                }
            });
            // The delayed message with what 0 keeps the loop alive, and removeMessages(0) in
            // onDestroy is what ends it.
            sendEmptyMessageDelayed(0, 1000);
        }
    };

    private MediaPlayService playService;

    @Override
    public void onBackPressed() {
        finish();
    }



    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.content_detail);

        // The receiver below is always registered, but this flag decides whether onDestroy
        // unregisters it.
        receiverRegistered = MainActivity.serviceBound;
        // The service is shared with MainActivity and is not bound here, so every later call
        // depends on that static field being non-null.
        playService = MainActivity.mediaPlayService;

        previousButton = findViewById(R.id.previous);
        nextButton = findViewById(R.id.next);
        repeatButton = findViewById(R.id.repeat);
        repeatIndicator = findViewById(R.id.one);
        titleView = findViewById(R.id.name);
        artistView = findViewById(R.id.artist);
        playButton = findViewById(R.id.fab);
        coverView = findViewById(R.id.cover);
        elapsedView = findViewById(R.id.time);
        durationView = findViewById(R.id.duration);
        progressView = findViewById(R.id.progress);
        seekBar = findViewById(R.id.seek);
        // Both bars work in percent, and the seek listener turns a percent back into milliseconds.
        seekBar.setMax(100);

        SharedPreferences sharedPreferences = getSharedPreferences("firm", MODE_PRIVATE);
        // The repeat mode defaults to 1 when unset. Mode 1 shows the shuffle icon with the
        // indicator hidden, mode 2 shows the repeat icon with the indicator visible, and mode 3
        // shows the repeat icon with the indicator hidden. Any other value leaves both views as
        // the layout defined them.
        int repeatPref = sharedPreferences.getInt("repeat", 1);

        if (repeatPref == 1) {
            repeatIndicator.setVisibility(View.GONE);
            repeatButton.setBackground(getDrawable(R.drawable.ic_shuffle_white_24dp));
        } else if (repeatPref == 2) {
            repeatIndicator.setVisibility(View.VISIBLE);
            repeatButton.setBackground(getDrawable(R.drawable.ic_repeat_white_24dp));
        } else if (repeatPref == 3) {
            repeatIndicator.setVisibility(View.GONE);
            repeatButton.setBackground(getDrawable(R.drawable.ic_repeat_white_24dp));
        }

        // The icon is set once from the current state, and after that it follows clicks and the
        // receiver's broadcasts.
        if (playService.isPlaying()) {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_animatable));
        } else {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_animatable));
        }

        // Starts the once-a-second refresh loop, so the first update runs as soon as the main
        // thread handles this message.
        progressHandler.sendEmptyMessage(0);

        ArrayList audiolist = (ArrayList) getIntent().getSerializableExtra("audiolist");

        artistView.setText(playService.getCurrentTrack().getPlan());

        titleView.setText(playService.getCurrentTrack().getSize());

        IntentFilter filter = new IntentFilter();

        filter.addAction("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_animatable));

                // The broadcast must carry this extra. Text that contains "play" shows the pause
                // icon, and any other text shows the play icon, overriding the pause icon set just
                // above.
                String action = intent.getStringExtra("telvoto.revival.ACTION_PAUSE");
                if (action.contains("play")) {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_animatable));
                } else {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_animatable));

                }

                artistView.setText(playService.getCurrentTrack().getPlan());

                titleView.setText(playService.getCurrentTrack().getSize());

                // The uri extra is URL-decoded before Glide loads it. Without that extra, the
                // bundled cover drawable is shown instead.
                if (intent.getStringExtra("uri") != null) {
                    Glide.with(DetailActivity.this).load(Uri.decode(intent.getStringExtra("uri"))).into(coverView);
                } else {
                    Glide.with(DetailActivity.this).load(getResources().getDrawable(R.drawable.album_cover_daft_punk)).into(coverView);
                }
            }
        };

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When playing, this pauses, shows the play icon, sets the notification to PAUSED
                // and clears the service's paused-by-focus state. In every other case it resumes
                // and sets the notification to PLAYING.
                if (playService != null && playService.isPlaying()) {
                    playService.pausePlayback();
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_animatable));
                    playService.updateNotification(PlayState.PAUSED);
                    playService.clearPausedByFocus();
                } else {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_animatable));
                    playService.resumePlayback();
                    playService.updateNotification(PlayState.PLAYING);
                }
            }
        });
        // Registered after the play listener is attached, so a broadcast can update the same
        // playButton that the listener changes.
        registerReceiver(receiver, filter);

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = getSharedPreferences("firm", MODE_PRIVATE);
                // Each click moves through 1 → 2 → 3 → 1 and commits the new value synchronously,
                // so the next click and the next onCreate read it at once. A stored value outside
                // 1–3 matches no branch, so the click changes nothing.
                int repeatState = sharedPreferences.getInt("repeat", 1);
                if (repeatState == 3) {
                    sharedPreferences.edit().putInt("repeat", 1).commit();
                    repeatIndicator.setVisibility(View.GONE);
                    repeatButton.setBackground(getDrawable(R.drawable.ic_shuffle_white_24dp));
                } else if (repeatState == 1) {
                    sharedPreferences.edit().putInt("repeat", 2).commit();
                    repeatIndicator.setVisibility(View.VISIBLE);
                    repeatButton.setBackground(getDrawable(R.drawable.ic_repeat_white_24dp));
                } else if (repeatState == 2) {
                    repeatIndicator.setVisibility(View.GONE);
                    repeatButton.setBackground(getDrawable(R.drawable.ic_repeat_white_24dp));
                    sharedPreferences.edit().putInt("repeat", 3).commit();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playService.next();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playService.previous();
            }
        });

        MusicCoverView coverView = findViewById(R.id.cover);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only changes made by the user seek. Updates from updateProgress pass fromUser as
            // false, so the once-a-second refresh does not seek back into the track.
            @Override
            public void onProgressChanged(SeekBar seek, int progress,
                                          boolean fromUser) {

                if (playService != null && fromUser) {
                    // The percent is converted to milliseconds, so 25 on a 180000 ms track seeks
                    // to 45000.
                    Double fraction = Double.valueOf(progress) / 100;

                    double seekPosition = fraction * playService.getDuration();
                    playService.seekTo((int) seekPosition);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters only when the flag copied in onCreate is true.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
        }
        // Removing the pending what-0 message stops the refresh loop, so it no longer reads the
        // service for this activity.
        progressHandler.removeMessages(0);
        super.onDestroy();
    }
}
