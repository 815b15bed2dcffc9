// Stand-in for MusicCoverView (com.andremion.music, not served): the player's album cover. The app only loads
// images into it, so it is a plain ImageView.
package com.andremion.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MusicCoverView extends ImageView {
    public MusicCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
