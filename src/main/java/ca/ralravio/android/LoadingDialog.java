/*
 * A modal spinner dialog that the caller shows and dismisses.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A dialog that shows only a spinning progress bar while work goes on.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Activity activity) {
        super(activity);
        setContentView(new ProgressBar(activity));
        // Neither the back button nor a tap outside can close it, so the code must call dismiss.
        setCancelable(false);
    }
}
