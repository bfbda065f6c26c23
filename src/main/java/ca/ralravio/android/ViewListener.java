package ca.ralravio.android;

import android.view.View;

/**
 * Callbacks for events on a {@link View}.
 */
public interface ViewListener {

  /**
   * Called when the view has been shown.
   *
   * @param view The view that was shown.
   */
  void onViewShown(View view);

  /**
   * Called when the view has been hidden.
   *
   * @param view The view that was hidden.
   */
  void onViewHidden(View view);

  /**
   * Called when the view is clicked.
   */
  void onViewClicked(View s);

  /**
   * Called when the view is long-clicked.
   */
  void onViewLongClicked(View v);
}
