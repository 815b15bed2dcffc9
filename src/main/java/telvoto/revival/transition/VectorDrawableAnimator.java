/*
 * Wraps an AnimatedVectorDrawable as an Animator, so code that drives Animators can start, end and
 * observe it. start, end and cancel go through AnimatedVectorDrawableCompat. The stored start
 * delay is read by postStart on every API level, while the duration is used only below API 23,
 * where the compat handler times the end. Listeners are kept in a map keyed by the caller's
 * listener. From API 23 each is wrapped and registered on the drawable. Below that the compat
 * handler reads getListeners and calls them itself.
 */
package telvoto.revival.transition;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.collection.ArrayMap;

import java.util.ArrayList;

public class VectorDrawableAnimator extends Animator {

    private final ArrayMap<AnimatorListener, ListenerHolder > listenerMap;
    private final AnimatedVectorDrawable drawable;

    private long startDelay;
    private long duration;

    public VectorDrawableAnimator(final AnimatedVectorDrawable drawable) {
        super();
        this.drawable = drawable;
        listenerMap = new ArrayMap<>();
    }

    /**
     * Below API 23 the placeholder is never registered, since registerCallback does nothing there;
     * from API 23 the wrapper passes its AnimationCallback check.
     */
    private ListenerHolder createListenerWrapper(final Animator animator,final AnimatorListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new LegacyListenerWrapper();
        } else {
            return new Api23ListenerWrapper(animator, listener);
        }
    }
    @Override
    public void addListener(final AnimatorListener listener) {
        // A wrapper is built even for a listener already in the map; it is then dropped, so that
        // listener is neither replaced nor registered twice.
        final ListenerHolder listenerWrapper = createListenerWrapper(this, listener);

        if (!listenerMap.containsKey(listener)) {
            listenerMap.put(listener,listenerWrapper);

            AnimatedVectorDrawableCompat.registerCallback(drawable, listenerWrapper);
        }
    }

    @Override
    public void cancel() {
        AnimatedVectorDrawableCompat.reset(drawable);
    }

    @Override
    public void end() {
        AnimatedVectorDrawableCompat.postEnd(this, drawable);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public ArrayList<AnimatorListener> getListeners() {
        // Returns a fresh list of the map's keys; changing the list leaves the map as it is.
        return new ArrayList<>(listenerMap.keySet());
    }

    @Override
    public long getStartDelay() {
        return startDelay;
    }

    @Override
    public boolean isRunning() {
        return drawable.isRunning();
    }

    @Override
    public void removeAllListeners() {
        listenerMap.clear();

        // Clears every callback on the drawable, including any registered outside this class.
        AnimatedVectorDrawableCompat.clearCallbacks(drawable);
    }

    @Override
    public void removeListener(final AnimatorListener listener) {
        final ListenerHolder listenerWrapper = listenerMap.get(listener);

        if (listenerWrapper != null) {
            listenerMap.remove(listener);

            AnimatedVectorDrawableCompat.unregisterCallback(drawable, listenerWrapper);
        }
    }


    @Override
    public Animator setDuration(final long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public void setStartDelay(final long startDelay) {
        this.startDelay = startDelay;
    }

    @Override
    public void start() {
        AnimatedVectorDrawableCompat.postStart(this, drawable);
    }

    @Override
    public void setInterpolator(TimeInterpolator value) {
            /* nothing to do here */
    }

    /**
     * Marker type that lets the map hold either wrapper.
     */
    private interface ListenerHolder {

    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23ListenerWrapper extends Animatable2.AnimationCallback implements ListenerHolder {
        private final Animator animator;
        private final AnimatorListener listener;

        public Api23ListenerWrapper(final Animator animator, final AnimatorListener listener) {
            this.animator = animator;
            this.listener = listener;
        }

        @Override
        public void onAnimationEnd(final Drawable drawable) {
            listener.onAnimationEnd(animator);
        }

        @Override
        public void onAnimationStart(final Drawable drawable) {
            listener.onAnimationStart(animator);
        }
    }

    private static class LegacyListenerWrapper implements ListenerHolder {
    }
}
