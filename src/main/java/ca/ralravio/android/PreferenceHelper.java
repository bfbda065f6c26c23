/*
 * Static shortcuts that each fetch the PreferenceStore instance for the given context on every
 * call and forward one call to it, returning the result unchanged. The helper keeps no state of
 * its own.
 */
package ca.ralravio.android;

import android.content.Context;

public class PreferenceHelper
{

    public static String getPreference(Context context, String name)
    {
        return PreferenceStore.getInstance(context).readValue(name);
    }

    public static String getStoredValue(Context context)
    {
        return PreferenceStore.getInstance(context).getValue();
    }

    public static String findPreference(Context context, String name)
    {
        return PreferenceStore.getInstance(context).findValue(name);
    }

    public static boolean isEnabled(Context context)
    {
        return PreferenceStore.getInstance(context).isEnabled();
    }

    public static String getStoredName(Context context)
    {
        return PreferenceStore.getInstance(context).getName();
    }
}
