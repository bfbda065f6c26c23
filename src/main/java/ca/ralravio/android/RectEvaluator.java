package ca.ralravio.android;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * A TypeEvaluator for the Rect type.
 * This class handles boundaries between Rects, returning a new Rect that's somewhere between the
 * two rectangles. Optionally, passing in a reusableRect object will cause that object to be reused
 * and populated in each call to {@link #evaluate(float, Rect, Rect) evaluate()}; the value will be
 * returned in that object instead of creating and returning a new one.
 */
class RectEvaluator implements TypeEvaluator<Rect> {

    private Rect reusableRect;

    RectEvaluator() {
    }

    RectEvaluator(Rect reusableRect) {
        this.reusableRect = reusableRect;
    }

    /**
     * Interpolates each edge linearly and truncates toward zero. Example: left 0 to 10 at fraction
     * 0.25 gives 2.
     */
    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        int left = startValue.left + (int)(fraction * (endValue.left - startValue.left));
        int top = startValue.top + (int)(fraction * (endValue.top - startValue.top));
        int right = startValue.right + (int)(fraction * (endValue.right - startValue.right));
        int bottom = startValue.bottom + (int)(fraction * (endValue.bottom - startValue.bottom));

        if (reusableRect == null) {
            return new Rect(left, top, right, bottom);
        } else {
            reusableRect.set(left, top, right, bottom);
            return reusableRect;
        }
    }

}
