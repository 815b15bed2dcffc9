/*
 * WebView that keeps enclosing parents from taking over touch gestures, so scrolls and taps inside
 * it stay with the web content.
 */
package com.bradarix.monnify.sdk.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class TouchableWebView extends WebView {

    public TouchableWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // findPointerIndex returns -1 when pointer id 0 is not in the event; such events skip the
        // steps below.
        if (event.findPointerIndex(0) == MotionEvent.INVALID_POINTER_ID) {
            return super.onTouchEvent(event);
        }
        // keep parent views from intercepting the gesture, then report a click
        requestDisallowInterceptTouchEvent(true);

        // Runs for every event carrying pointer 0, moves included, not once per tap.
        performClick();

        return super.onTouchEvent(event);
    }
}
