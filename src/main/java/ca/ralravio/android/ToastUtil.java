/*
 * Shows toasts in two ways. showCustomToast and showStyledToast inflate R.layout.mytoast, pick one
 * of two background drawables by style and set the message. They keep the toast in the static
 * currentToast, cancelling the previous one first, and cancelToast cancels it. showErrorToast and
 * showSuccessToast build coloured, icon-bearing toasts through ToastHelper.ToastBuilder.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Last toast from showCustomToast or showStyledToast. It is static, so it is shared by every
     * caller and activity.
     */
    static Toast currentToast;

    /**
     * Style codes: any value other than STYLE_INFO gets the default toast_background.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_INFO = 1;

    /**
     * Convenience wrappers using STYLE_NORMAL, one for a string resource id and one for literal
     * text.
     */
    public static void showResToast(Activity context, int msgRes, int duration) {
        showCustomToast(context, msgRes, duration, STYLE_NORMAL);
    }

    public static void showTextToast(Activity activity, String msg, int duration) {
        showStyledToast(activity, msg, duration, STYLE_NORMAL);
    }

    /**
     * Same as showStyledToast except that the message is resolved from the msgRes resource id
     * through the activity's resources.
     */
    public static void showCustomToast(Activity context, int msgRes, int duration, int style) {
        // A null activity shows nothing and leaves currentToast untouched.
        if (context == null) return;
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.mytoast, null);
        ViewGroup root = (ViewGroup) layout.findViewById(R.id.mytoast_root);
        if (style == STYLE_INFO) {
            root.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.toast_background_info));
        } else {
            root.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.toast_background));
        }
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(context.getResources().getText(msgRes));

        // Cancelling before replacing makes rapid calls swap the visible toast instead of queueing
        // one after another.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = new Toast(context);
        // Anchored to the bottom edge, horizontally centred, and raised by a y offset of 48
        // pixels.
        currentToast.setGravity(Gravity.BOTTOM, 0, 48);
        currentToast.setDuration(duration);
        currentToast.setView(layout);
        currentToast.show();
    }

    public static void showStyledToast(Activity context, String msg, int duration, int style) {
        // Same null guard, so a null activity leaves the current toast showing.
        if (context == null) return;
        LayoutInflater inflater = context.getLayoutInflater();
        View layout = inflater.inflate(R.layout.mytoast, null);
        ViewGroup root = (ViewGroup) layout.findViewById(R.id.mytoast_root);
        if (style == STYLE_INFO) {
            root.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.toast_background_info));
        } else {
            root.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.toast_background));
        }
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);

        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = new Toast(context);
        currentToast.setGravity(Gravity.BOTTOM, 0, 48);
        currentToast.setDuration(duration);
        currentToast.setView(layout);
        currentToast.show();
    }

    /**
     * Cancels only the stored toast; the ToastHelper ones below are never stored.
     */
    public static void cancelToast() {
        // Does nothing before the first styled toast. The field is not cleared afterwards, so it
        // still refers to the cancelled toast.
        if (currentToast != null) {
            currentToast.cancel();
        }
    }

    /**
     * Red fill (255, 59, 59) on black with white text and the failure icon, centred with margins
     * of 50 on all four sides.
     */
    public static void showErrorToast(Context context, String text) {
        new ToastHelper.ToastBuilder(context, text)
                .setMode(0)
                .setFillColor(Color.rgb(255, 59, 59))
                .setBackgroundColor(Color.BLACK)
                .setPadding(2)
                .setTextColor(Color.WHITE)
                .setIconResource(R.drawable.icon_failed)
                .setGravity(Gravity.CENTER)
                .setMargins(50, 50, 50, 50)
                .show2();
    }

    /**
     * Configured like showErrorToast except for the green fill (23, 138, 26) and the success icon.
     */
    public static void showSuccessToast(Context context, String text) {
        new ToastHelper.ToastBuilder(context, text)
                .setMode(0)
                .setFillColor(Color.rgb(23, 138, 26))
                .setBackgroundColor(Color.BLACK)
                .setPadding(2)
                .setTextColor(Color.WHITE)
                .setIconResource(R.drawable.icon_success)
                .setGravity(Gravity.CENTER)
                .setMargins(50, 50, 50, 50)
                .show2();
    }
}
