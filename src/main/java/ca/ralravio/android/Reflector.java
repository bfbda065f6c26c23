/*
 * Optionally reverses a result-point triple in place; the flag is fixed at construction.
 */
package ca.ralravio.android;

import android.graphics.Point;

/**
 *
 * Swaps the first and third result points when enabled.
 *
 */
public final class Reflector {

  private final boolean enabled;

  Reflector(boolean enabled) {
    this.enabled = enabled;
  }

  public void flip(Point[] resultPoints) {
    // A null array or one shorter than three is left untouched, and only slots 0 and 2 ever move.
    if (enabled && resultPoints != null && resultPoints.length >= 3) {
      Point first = resultPoints[0];
      resultPoints[0] = resultPoints[2];
      resultPoints[2] = first;
    }
  }


  public boolean getEnabled() {
    return enabled;
  }
}
