package telvoto.revival;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import telvoto.revival.billing.LibraryFragment;
import telvoto.revival.plans.PickedFile;

/**
 * Plays the video at extra "pos" of LibraryFragment.videoList, with the standard playback controls.
 */
public class VideoPlayActivity extends AppCompatActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        PickedFile file = LibraryFragment.videoList.get(getIntent().getIntExtra("pos", 0));
        setTitle(file.getName());

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(file.getUri());
        videoView.start();
    }
}
