/*
 * navigate starts a screen from any context. openActivityWithParent writes a parent class name
 * under TARGET_CLASS_EXTRA, and getTargetClass turns that name back into a class on the screen
 * that was started.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's screens by class, and carries a target class from one screen to the next.
 */
public class Navigator {
    /**
     * The key that both openActivityWithParent and getTargetClass use.
     */
    public static final String TARGET_CLASS_EXTRA = "TARGET_CLASS";

    public static void navigate(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // a screen already open (a home gone back to) is brought to the front, not stacked again;
        // a screen that starts its own class again gets a fresh copy
        if (!activityClass.isInstance(context)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the screen with the parent class as its target, the screen it goes to when it is done.
     */
    public static void openActivityWithParent(Activity activity, Class<?> activityClass, Class<?> parentClass) {
        Intent intent = new Intent(activity, activityClass);
        // The class is carried as its name, because getTargetClass resolves it with Class.forName.
        intent.putExtra(TARGET_CLASS_EXTRA, parentClass.getName());
        activity.startActivity(intent);
    }

    /**
     * The class named by the intent's target extra, or null when there is none or it is unknown.
     */
    public static Class<?> getTargetClass(Intent intent) {
        // A null intent and a missing extra both end in null.
        String name = intent == null ? null : intent.getStringExtra(TARGET_CLASS_EXTRA);
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's name, as an outside app that the app opens shows it.
     */
    public static String getSourceApplication(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }
}
