/*
 * Drives an AnimatedVectorDrawable the way an Animator is driven, so that start and end reach
 * listeners on every API level. From API 23 the drawable reports start and end itself, through
 * callbacks registered here. Below API 23, one static handler shared by all drawables takes
 * message 0 to start and message 1 to stop, and calls the animator's listeners itself. Each
 * message carries an Object[] of the animator and the drawable, in that order, which the handler
 * unpacks.
 */
package telvoto.revival.transition;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.graphics.drawable.Animatable2.AnimationCallback;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

public class AnimatedVectorDrawableCompat {
    private static final Handler handler = new AnimationHandler();

    /**
     * Takes Object so callers can pass a wrapper that is an AnimationCallback only from API 23;
     * below that the call does nothing and the type is never checked.
     */
    @SuppressLint("NewApi")
    public static void registerCallback(final AnimatedVectorDrawable animVectorDrawable,final Object animCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(animCallback instanceof AnimationCallback)) {
                throw new IllegalArgumentException("Callback parameter must implement " + AnimationCallback.class.getName());
            }

            animVectorDrawable.registerAnimationCallback((AnimationCallback)animCallback);
        }
    }
    public static void reset(final AnimatedVectorDrawable animVectorDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            animVectorDrawable.reset();
        }

        // The handler is shared, so this drops every pending start and end message, whichever
        // drawable it was posted for. That includes a start still waiting out its delay and, below
        // API 23, the end scheduled from the duration.
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    @SuppressLint("NewApi")
    public static void clearCallbacks(final AnimatedVectorDrawable animVectorDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            animVectorDrawable.clearAnimationCallbacks();
        }
    }

    /**
     * Below API 23 nothing was ever registered, so removal reports success without touching the
     * drawable.
     */
    @SuppressLint("NewApi")
    public static boolean unregisterCallback(final AnimatedVectorDrawable animVectorDrawable,final Object animCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(animCallback instanceof AnimationCallback)) {
                throw new IllegalArgumentException("Callback parameter must implement " + AnimationCallback.class.getName());
            }

            return animVectorDrawable.unregisterAnimationCallback((AnimationCallback)animCallback);
        }

        return true;
    }
    public static void postStart(final Animator animator,final AnimatedVectorDrawable animVectorDrawable) {
        final Message message = Message.obtain(handler, 0, new Object[] { animator, animVectorDrawable });

        // The start delay is applied here rather than by the drawable, so it holds on all API
        // levels: a delay of 200 ms starts the drawable 200 ms after this call.
        handler.sendMessageDelayed(message, animator.getStartDelay());
    }

    public static void postEnd(final Animator animator,final AnimatedVectorDrawable animVectorDrawable) {
        final Message message = Message.obtain(handler, 1, new Object[] { animator, animVectorDrawable });

        handler.sendMessage(message);
    }
    /**
     * Runs on whichever thread owns the handler's looper; starting and stopping the drawable
     * happen there, not on the caller's thread.
     */
    private static class AnimationHandler extends Handler {
        @Override
        public void handleMessage(final Message message) {
            // Every message posted by this class carries a two-element array, so these casts match
            // what postStart, postEnd and case 0 build.
            final Object[] objects = (Object[])message.obj;
            final Animator animator = (Animator)objects[0];
            final AnimatedVectorDrawable animVectorDrawable = (AnimatedVectorDrawable)objects[1];

            // Before API 23 the drawable has no callbacks, so listeners are notified here.
            switch (message.what) {
                case 0: {
                    animVectorDrawable.start();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        for (final AnimatorListener listener : animator.getListeners()) {
                            listener.onAnimationStart(animator);
                        }

                        // Below API 23 the end is timed from the duration: with a 200 ms start
                        // delay and a 500 ms duration, stop and the end listeners follow about 700
                        // ms after postStart.
                        sendMessageDelayed(Message.obtain(handler, 1, new Object[] { animator, animVectorDrawable }), animator.getDuration());
                    }

                    break;
                }
                case 1: {
                    animVectorDrawable.stop();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        for (final AnimatorListener listener : animator.getListeners()) {
                            listener.onAnimationEnd(animator);
                        }
                    }

                    break;
                }
            }
        }
    }
}
