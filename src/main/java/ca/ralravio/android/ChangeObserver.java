/*
 * Forwards content-change notifications to a PreferenceStore, tagged with the index and name given
 * at construction.
 */
package ca.ralravio.android;

import android.database.ContentObserver;

public class ChangeObserver extends ContentObserver {
    public static final String TAG = "VMS_IDLG_SDK_Observer";

    public PreferenceStore listener;
    public int index;
    public String name;

    public ChangeObserver(PreferenceStore listener, int index, String name)
    {
        // With a null Handler, onChange runs on whichever thread delivers the notification.
        super(null);
        this.listener = listener;
        this.index = index;
        this.name = name;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // Without a listener the change is dropped, and selfChange is never passed on.
        if(listener != null)
            listener.onContentChanged(index, name);
    }
}
