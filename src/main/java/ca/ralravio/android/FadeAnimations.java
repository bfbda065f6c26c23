package ca.ralravio.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Convenience class for common apparent animations (using alpha).
 */
public class FadeAnimations {

    public static final long SHORT_DURATION = 400L;
    public static final long MEDIUM_DURATION = 800L;
    public static final long LONG_DURATION = 1500L;

    /**
     * Alpha always starts from 0, whatever the view shows now, so repeated calls restart from
     * transparent. The view is made visible first, so a hidden or gone view still shows during the
     * fade.
     */
    public static void fadeTo(View view, long durationMS, float target) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The "alpha" property name must match the View setter, which ObjectAnimator calls through
        // reflection.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0, target);
        anim.setDuration(durationMS);
        anim.start();
    }

    public static void fadeTo(View view, float target) {
        fadeTo(view, MEDIUM_DURATION, target);
    }

    /**
     * Fades in a view to full alpha over the medium duration.
     *
     * @param view to fade in (ObjectAnimator.ofFloat() acts on alpha)
     */
    public static void fadeIn(View view) {
        fadeTo(view, MEDIUM_DURATION, 1.0f);
    }

    /**
     * Gradually fades in a view to full alpha over the long duration.
     *
     * @param view to gradually fade in.
     */
    public static void fadeInSlow(View view) {
        fadeTo(view, LONG_DURATION, 1.0f);
    }

    /**
     * Fades out a view to transparent over the medium duration.
     *
     * @param view to fade away.
     */
    public static void fadeOut(View view) {
        fadeOut(view, MEDIUM_DURATION);
    }

    /**
     * Simple fade out at a specific speed.
     *
     * @param view to fade out.
     * @param durationMS number of milliseconds for the fade duration.
     */
    public static void fadeOut(View view, long durationMS) {
        if (view == null) {
            return;
        }
        // Starts from full alpha regardless of the current value. Visibility is never changed, so
        // the view stays in layout and takes touches while transparent.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0);
        anim.setDuration(durationMS);
        anim.start();
    }

    /**
     * Starts a brief fade from the first view toward full transparency and then start
     * from transparency toward full visibility on the second view.
     *
     * @param fadeOut views to make transparent.
     * @param fadeIn views to make visible.
     */
    public static void crossFade(final View fadeOut, final View fadeIn) {
        // Nothing animates if either view is null, so one side is never left faded alone.
        if (fadeOut == null || fadeIn == null) {
            return;
        }
        // Created up front and captured by the listener, so the fade in starts only after the fade
        // out ends.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(fadeIn, "alpha", 0, 1);
        // The ViewPropertyAnimator keeps this listener for later animations on the same view, so
        // they would also start the fade in.
        fadeOut.animate().
            alpha(0).
            setDuration(SHORT_DURATION).
            setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    anim.setDuration(SHORT_DURATION);
                    anim.start();
                }
            });
    }
}
