/*
 * Deprecated subclass of FabTransformationScrimBehavior with no behavior of its own: the
 * context-only constructor passes null attributes on, and the two-argument constructor hands both
 * values straight to the superclass.
 */
package com.google.android.material.transformation;

import android.content.Context;
import android.util.AttributeSet;

import org.jetbrains.annotations.NotNull;
import androidx.annotation.NonNull;

@Deprecated
public class OOOO0000O0O0000OOOOO00O000O00O0OO0O0O extends FabTransformationScrimBehavior {

  public OOOO0000O0O0000OOOOO00O000O00O0OO0O0O(@NotNull Context context) {
    this(context, null);
  }

  public OOOO0000O0O0000OOOOO00O000O00O0OO0O0O(@NotNull Context context, @NonNull AttributeSet attrs) {
    super(context, attrs);
  }
}
