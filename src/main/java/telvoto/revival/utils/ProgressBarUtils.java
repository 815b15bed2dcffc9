package telvoto.revival.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Helpers for the story players' page progress bars.
 */
public class ProgressBarUtils {

    /**
     * Margins only apply when the params support them. The LinearLayout params set before this
     * call do, so the right margin is set.
     */
    public static void addRightMargin(View view) {
        // Check if the layout params are from a ViewGroup (which can have margins)
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // rightMargin in pixel
            int rightMargin = 8;

            // Zeroes the other three margins, so any left, top or bottom margin already set is
            // replaced.
            layoutParams.setMargins(0, 0, rightMargin, 0);
            view.requestLayout();
        }

    }

    // Fills the bar in white, so it shows over the pictures.
    public static void setColor(ProgressBar progressBar) {
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
    }
}
