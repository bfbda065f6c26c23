/*
 * Touch listener for a dialog's root view that makes touches outside the content area reach the
 * dialog as outside touches. The content bounds are the content view's position and size, shifted
 * by the left and top of the rect given at construction. Touches inside return false so normal
 * handling proceeds. Other touches are copied, relabelled and passed to dialog.onTouchEvent, whose
 * result is returned.
 */
package ca.ralravio.android;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import androidx.annotation.RestrictTo;
import org.jetbrains.annotations.NotNull;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class OutsideTouchListener implements View.OnTouchListener {

  @NotNull private final Dialog dialog;

  private final int left;
  private final int top;
  private final int touchSlop;

  public OutsideTouchListener(@NotNull Dialog dialog, @NotNull Rect rect) {
    this.dialog = dialog;
    this.left = rect.left;
    this.top = rect.top;

    // Window touch slop scaled for the display. On older releases the synthetic down event is
    // placed just past it.
    this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
  }

  @Override
  public boolean onTouch(@NotNull View rootView, @NotNull MotionEvent event) {
    final View container = rootView.findViewById(android.R.id.content);
    final int left = this.left + container.getLeft();
    final int right = left + container.getWidth();
    final int top = this.top + container.getTop();
    final int bottom = top + container.getHeight();

    RectF rectContainer = new RectF(left, top, right, bottom);
    // touches inside the content are handled normally
    if(rectContainer.contains(event.getX(), event.getY())){
      return false;
    }

    // Works on a copy so the event delivered to the view keeps its action and location.
    MotionEvent copy = MotionEvent.obtain(event);
    // An up outside becomes ACTION_OUTSIDE. Below P, this is overwritten, and every outside event
    // becomes a down.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      copy.setAction(MotionEvent.ACTION_OUTSIDE);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // older versions only treat a down event beyond the slop as outside the window
      copy.setAction(MotionEvent.ACTION_DOWN);
      // With a slop of 16, the event lands at (-17, -17), one pixel past the slop above and left
      // of the window.
      copy.setLocation(-touchSlop - 1, -touchSlop - 1);
    }

    // Reports a click on the root view for every touch that reaches here, whatever its action.
    rootView.performClick();

    return dialog.onTouchEvent(copy);
  }
}
