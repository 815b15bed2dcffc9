package telvoto.revival;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Explains how to ask for content to be removed from the app.
 */
public class ContentRemoval extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_removal);
    }
}
