/*
 * Picks one VelocityTracker velocity strategy for the Android API level when the class loads, and
 * routes every getXVelocity and getYVelocity call through it.
 */
package ca.ralravio.android;

import android.os.Build;
import android.view.VelocityTracker;

final public class VelocityTrackerCompat {

    /**
     * Shared by all callers and assigned in the static initializer before any static method can
     * use it.
     */
    static VelocityTrackerImpl impl;

    static final class BaseVelocityTrackerImpl implements VelocityTrackerImpl {
        @Override
        public final float getXVelocity(VelocityTracker velocityTracker, int i) {
            return velocityTracker.getXVelocity();
        }

        @Override
        public final float getYVelocity(VelocityTracker velocityTracker, int i) {
            return velocityTracker.getYVelocity();
        }

        BaseVelocityTrackerImpl() {
        }
    }

    interface VelocityTrackerImpl {
        float getXVelocity(VelocityTracker velocityTracker, int i);

        float getYVelocity(VelocityTracker velocityTracker, int i);
    }

    static final class HoneycombVelocityTrackerImpl implements VelocityTrackerImpl {
        @Override
        public final float getXVelocity(VelocityTracker velocityTracker, int i) {
            // Returns the velocity of pointer id i.
            return velocityTracker.getXVelocity(i);
        }

        @Override
        public final float getYVelocity(VelocityTracker velocityTracker, int i) {
            return velocityTracker.getYVelocity(i);
        }

        HoneycombVelocityTrackerImpl() {
        }
    }

    public static float getXVelocity(VelocityTracker velocityTracker, int i) {
        return impl.getXVelocity(velocityTracker, i);
    }

    public static float getYVelocity(VelocityTracker velocityTracker, int i) {
        return impl.getYVelocity(velocityTracker, i);
    }

    // Per-pointer velocity queries are only available from API 11 on
    static {
        // Example: on API 10 the base strategy is chosen, so getXVelocity(tracker, 2) returns the
        // same value as for any other id.
        if (Build.VERSION.SDK_INT >= 11) {
            impl = new HoneycombVelocityTrackerImpl();
        } else {
            impl = new BaseVelocityTrackerImpl();
        }
    }
}
