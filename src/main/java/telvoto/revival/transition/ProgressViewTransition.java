/*
 * Animates a ProgressView's morph value from a configured start to 1 minus that start whenever the
 * transition runs. The start comes from the ProgressView_morph XML attribute, default 0, so 0
 * animates from 0 to 1 and 1 animates from 1 to 0. The captured values are only markers.
 * createAnimator ignores them and always runs the same range on the end view.
 */
package telvoto.revival.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.util.Property;
import android.view.ViewGroup;

import telvoto.revival.R;
import telvoto.revival.view.ProgressView;

public class ProgressViewTransition extends Transition {

    private static final String PROPNAME_MORPH = ProgressViewTransition.class.getName() + ":morph";
    private static final String[] TRANSITION_PROPERTIES = { PROPNAME_MORPH };
    /**
     * Lets ObjectAnimator call getMorph and setMorph directly instead of finding a setter by name.
     */
    private static final Property<ProgressView, Float> PROP_MORPH = new Property<ProgressView, Float>(Float.class, "morph") {
        @Override
        public Float get(final ProgressView object) {
            return object.getMorph();
        }

        @Override
        public void set(final ProgressView object,final Float value) {
            object.setMorph(value);
        }
    };
    private final int startMorph;

    public ProgressViewTransition(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        startMorph = attributes.getInt(R.styleable.ProgressView_morph, 0);

        attributes.recycle();
    }

    /**
     * Only ProgressView targets get the key, so any other view carries no value for this
     * transition and is given no animator.
     */
    private void captureValue(TransitionValues transitionValues, Object value) {
        if (transitionValues.view instanceof ProgressView) {
            transitionValues.values.put(PROPNAME_MORPH,value);
        }
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        // The start and end markers differ, so every captured ProgressView counts as changed and
        // reaches createAnimator.
        captureValue(transitionValues,"end");
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValue(transitionValues,"start");
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (endValues == null || !(endValues.view instanceof ProgressView)) {
            return null;
        }

        final ProgressView progressBar = (ProgressView) endValues.view;

        // Puts the view at the start pose right away, before the animator sets any value itself.
        progressBar.setMorph((float) startMorph);

        return ObjectAnimator.ofFloat(progressBar, PROP_MORPH, startMorph, 1 - startMorph);
    }

    @Override
    public String[] getTransitionProperties() {
        return TRANSITION_PROPERTIES;
    }

}
