/*
 * Deprecated subclass of FabTransformationSheetBehavior that adds nothing of its own; its
 * one-argument constructor forwards a null AttributeSet to the two-argument one.
 */
package com.google.android.material.transformation;

import android.content.Context;
import android.util.AttributeSet;


@Deprecated
public class OO0OO00OO0OO0OOOOOO0OOO000O00OOO000O0 extends FabTransformationSheetBehavior {
  public OO0OO00OO0OO0OOOOOO0OOO000O00OOO000O0(Context context) {
    this(context, null);
  }

  public OO0OO00OO0OO0OOOOOO0OOO000O00OOO000O0(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
