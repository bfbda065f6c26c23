/*
 * Counts lifecycle transitions of RideActivity instances in static fields, so any code can ask
 * whether a ride screen is started or in the foreground, and it records whichever activity is
 * currently resumed. The callbacks fire only once an instance is registered through
 * Application.registerActivityLifecycleCallbacks.
 */
package ca.ralravio.android.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ca.ralravio.android.ark.ride.RideActivity;

public class RideActivityTracker implements Application.ActivityLifecycleCallbacks {

  /**
   * The counters only ever grow, and the queries compare pairs of them, so two ride activities
   * started and one stopped still counts as running.
   */
  private static int startedRideCount = 0;
  private static int pausedRideCount = 0;
  private static int stoppedRideCount = 0;
  private static int resumedRideCount = 0;
  /**
   * Set for every activity on resume and cleared on any pause, so it is null between one activity
   * pausing and the next resuming.
   */
  private static Activity currentActivity;

  public static boolean isRideRunning() {
    return startedRideCount > stoppedRideCount;
  }

  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  public static boolean isRideResumed() {
    return resumedRideCount > pausedRideCount;
  }

  boolean isRideActivity(Activity activity) {
    return activity instanceof RideActivity;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {

  }

  @Override
  public void onActivityStarted(Activity otherActivity) {
    if (!isRideActivity(otherActivity)) return;
    startedRideCount++;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivity = activity;
    if (!isRideActivity(activity)) return;
    resumedRideCount++;
  }

  @Override
  public void onActivityPaused(Activity activity) {
    currentActivity = null;
    if (!isRideActivity(activity)) return;
    pausedRideCount++;
  }

  @Override
  public void onActivityStopped(Activity otherActivity) {
    if (!isRideActivity(otherActivity)) return;
    stoppedRideCount++;
  }

  @Override
  public void onActivitySaveInstanceState(Activity otherActivity, Bundle bundle) {

  }

  @Override
  public void onActivityDestroyed(Activity otherActivity) {

  }
}
