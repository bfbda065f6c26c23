package ca.ralravio.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A short hint under a view (the driver home's switch button): it shows for the time asked, then
 * closes by itself; a tap outside closes it sooner.
 */
public class TooltipPopup {
    private final Activity activity;
    private final PopupWindow window;

    public TooltipPopup(Activity activity) {
        this.activity = activity;
        TextView text = new TextView(activity);
        text.setText(R.string.tip_switch_button);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xCC000000);
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(true);
    }

    /**
     * Shows the hint under the anchor for durationMs milliseconds. Nothing is shown once the
     * activity is finishing or the anchor has left its window (the caller shows it after a delay).
     */
    public void show(View anchor, int durationMs) {
        if (activity.isFinishing() || anchor.getWindowToken() == null) {
            return;
        }
        window.showAsDropDown(anchor);
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
            }
        }, durationMs);
    }
}
