/*
 * When a map animation ends, posts a task to the overlay's handler that stores this listener's
 * index as the overlay's selected index and then passes true to the overlay's callback, if one is
 * set.
 */
package ca.ralravio.android;

import com.amap.api.maps.model.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
    final MapOverlayView overlay;
    final int index;

    AnimationEndListener(final MapOverlayView overlay,
                         final int index) {
        this.overlay = overlay;
        this.index = index;
    }

    @Override
    public final void onAnimationStart() {
        //Ignored
    }

    @Override
    public final void onAnimationEnd() {
        // Both updates run through the overlay handler rather than directly in this callback.
        overlay.handler.post(new Runnable() {
            @Override
            public final void run() {
                overlay.selectedIndex = index;

                if (overlay.callback != null) {
                    overlay.callback.accept(Boolean.TRUE);
                }
            }
        });
    }
}
