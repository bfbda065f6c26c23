/*
 * Sends the touch event's position to the overlay handler as a message with what 19, X in arg1 and
 * Y in arg2, each cast to int.
 */
package ca.ralravio.android;

import android.os.Message;
import android.view.MotionEvent;

final class TouchMessageTask implements Runnable {
    final MapOverlayView overlay;
    final MotionEvent event;

    TouchMessageTask(final MapOverlayView overlay,
                     final MotionEvent event) {
        this.overlay = overlay;
        this.event = event;
    }

    @Override
    public final void run() {
        // Message.obtain takes a message from the platform's pool instead of allocating a new one.
        Message message = Message.obtain();
        message.what = 19;
        message.arg1 = (int) this.event.getX();
        message.arg2 = (int) this.event.getY();
        overlay.handler.sendMessage(message);
    }
}
