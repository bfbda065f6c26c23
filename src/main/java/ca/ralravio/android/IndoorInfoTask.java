/*
 * Unless the overlay is cancelled, reapplies the overlay's current indoor building info through
 * setIndoorBuildingInfo and then hides the given swatch view. Errors from that call are printed
 * and do not prevent the hide.
 */
package ca.ralravio.android;

import android.view.View;

final class IndoorInfoTask implements Runnable {
    final MapOverlayView overlay;
    final ColorSwatchView view;

    IndoorInfoTask(final MapOverlayView overlay,
                   final ColorSwatchView view) {
        this.overlay = overlay;
        this.view = view;
    }

    @Override
    public final void run() {
        // A cancelled overlay returns here, which leaves the view visible.
        if (overlay.cancelled) {
            return;
        }

        try {
            // The field is read into a local once, so the null check and the call use the same
            // value.
            IndoorBuildingInfo indoorBuildingInfo = overlay.indoorBuildingInfo;
            if (indoorBuildingInfo != null) {
                overlay.setIndoorBuildingInfo(indoorBuildingInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        view.setVisibility(View.GONE);
    }
}
