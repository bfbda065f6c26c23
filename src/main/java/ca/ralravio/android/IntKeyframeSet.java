/*
 * Interpolates an int between keyframes for a fraction f. With exactly two keyframes it caches the
 * start, end and difference on the first call and maps f across them. With more keyframes, an f at
 * or past either end extends the first or last segment, and an f in between is placed in the
 * segment whose end fraction it falls below. Each segment's result comes from a linear formula or
 * from the inherited evaluator.
 */
package ca.ralravio.android;

import android.view.animation.Interpolator;

import java.util.ArrayList;

class IntKeyframeSet extends KeyframeSet {
    /**
     * Stays true until the first two-keyframe lookup fills the three cached values below.
     */
    private boolean needsInit;
    private int startValue;
    private int endValue;
    private int deltaValue;

    public IntKeyframeSet(Keyframe.IntKeyframe... keyframeArr) {
        super(keyframeArr);
        this.needsInit = true;
    }

    @Override
    public Object getValue(float f) {
        return getInterpolatedValue(f);
    }

    /**
     * Each keyframe is cloned, so the copy shares no keyframe with this set and rebuilds its own
     * cache.
     */
    @Override
    public IntKeyframeSet clone() {
        ArrayList<Keyframe> arrayList = this.keyframes;
        int size = arrayList.size();
        Keyframe.IntKeyframe[] intKeyframeArr = new Keyframe.IntKeyframe[size];
        for (int i = 0; i < size; i++) {
            intKeyframeArr[i] = (Keyframe.IntKeyframe) arrayList.get(i).clone();
        }
        return new IntKeyframeSet(intKeyframeArr);
    }

    public int getInterpolatedValue(float f) {
        // With two keyframes, keyframe fractions are ignored, so f maps straight across start to
        // end.
        if (this.numKeyframes == 2) {
            if (this.needsInit) {
                this.needsInit = false;
                this.startValue = ((Keyframe.IntKeyframe)this.keyframes.get(0)).getIntValue();
                this.endValue = ((Keyframe.IntKeyframe)this.keyframes.get(1)).getIntValue();
                this.deltaValue = this.endValue - this.startValue;
            }
            if (this.interpolator != null) {
                f = this.interpolator.getInterpolation(f);
            }
            if (this.evaluator == null) {
                // For example, keyframes 10 and 30 with f = 0.25 give 10 + (int)(0.25 × 20) = 15,
                // and the cast truncates toward zero.
                return startValue + (int)(f * deltaValue);
            }
            return ((Number)this.evaluator.evaluate(f, Integer.valueOf(this.startValue), Integer.valueOf(this.endValue))).intValue();
        }
        int n;
        int n2;
        float f2;
        float f3;
        Interpolator interpolator;
        if (f <= 0.0f) {
            Keyframe.IntKeyframe intKeyframe = (Keyframe.IntKeyframe)this.keyframes.get(0);
            Keyframe.IntKeyframe intKeyframe2 = (Keyframe.IntKeyframe)this.keyframes.get(1);
            n2 = intKeyframe.getIntValue();
            n = intKeyframe2.getIntValue();
            f3 = intKeyframe.getFraction();
            f2 = intKeyframe2.getFraction();
            interpolator = intKeyframe2.getInterpolator();
            if (interpolator != null) {
                f = interpolator.getInterpolation(f);
            }
            // Rescales f to the first segment, so f may go negative. With fractions 0 and 0.5 and
            // values 0 and 100, f = -0.5 becomes -1 and gives -100.
            f = (f - f3) / (f2 - f3);
            if (this.evaluator == null) {
                return n2 + (int)(f * (n - n2));
            }
            return ((Number)this.evaluator.evaluate(f, Integer.valueOf(n2), Integer.valueOf(n))).intValue();
        }
        if (f >= 1.0f) {
            Keyframe.IntKeyframe intKeyframe = (Keyframe.IntKeyframe)this.keyframes.get(this.numKeyframes - 2);
            Keyframe.IntKeyframe intKeyframe2 = (Keyframe.IntKeyframe)this.keyframes.get(this.numKeyframes - 1);
            n2 = intKeyframe.getIntValue();
            n = intKeyframe2.getIntValue();
            f3 = intKeyframe.getFraction();
            f2 = intKeyframe2.getFraction();
            interpolator = intKeyframe2.getInterpolator();
            if (interpolator != null) {
                f = interpolator.getInterpolation(f);
            }
            // Likewise extends the last segment beyond its end fraction for f of 1 or more.
            f = (f - f3) / (f2 - f3);
            if (this.evaluator == null) {
                return n2 + (int)(f * (n - n2));
            }
            return ((Number)this.evaluator.evaluate(f, Integer.valueOf(n2), Integer.valueOf(n))).intValue();
        }
        Keyframe.IntKeyframe intKeyframe = (Keyframe.IntKeyframe)this.keyframes.get(0);
        // Walks the keyframes in order and stops at the first whose fraction exceeds f. With
        // fractions 0, 0.5 and 1 and values 0, 100 and 200, f = 0.75 selects the last pair,
        // rescales to 0.5 and returns 150.
        for (int i = 1; i < this.numKeyframes; ++i) {
            Keyframe.IntKeyframe intKeyframe2 = (Keyframe.IntKeyframe)this.keyframes.get(i);
            if (f < intKeyframe2.getFraction()) {
                interpolator = intKeyframe2.getInterpolator();
                f = (interpolator != null) ? interpolator.getInterpolation(f) : f;
                f = (f - intKeyframe.getFraction()) / (intKeyframe2.getFraction() - intKeyframe.getFraction());
                n2 = intKeyframe.getIntValue();
                n = intKeyframe2.getIntValue();
                if (this.evaluator == null) {
                    return n2 + (int)(f * (n - n2));
                }
                return ((Number)this.evaluator.evaluate(f, Integer.valueOf(n2), Integer.valueOf(n))).intValue();
            }
            intKeyframe = intKeyframe2;
        }
        // Reached only when no keyframe fraction exceeds f, so the last keyframe's value is
        // returned unchanged.
        return ((Number)((Keyframe)this.keyframes.get(this.numKeyframes - 1)).getValue()).intValue();
    }
}
