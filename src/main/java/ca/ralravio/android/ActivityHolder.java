/*
 * Tracks activity lifecycle in static state shared by the whole process: the callbacks write it
 * and the static getters read it from anywhere. Nothing is tracked until an instance is registered
 * with the Application; before that the getters report null and false.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activities' lifecycles once registered with the application: the current (last
 * resumed) activity, whether one is resumed and whether one is started.
 */
public class ActivityHolder implements Application.ActivityLifecycleCallbacks {
    /**
     * Set on create and on resume, and cleared only when that same activity is destroyed, so it
     * can be null.
     */
    private static Activity currentActivity;
    private static int resumedCount = 0;
    private static int startedCount = 0;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isActivityVisible() {
        return resumedCount > 0;
    }

    public static boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each counter goes up in one callback and down in its paired one. When A opens B, B
        // starts before A stops, so startedCount goes 1, 2, 1 and isForeground stays true;
        // resumedCount drops to 0 between A's pause and B's resume.
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying a background activity leaves the current one alone.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }
}
