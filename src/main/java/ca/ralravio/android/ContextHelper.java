/*
 * Returns view and overlay handles by passing the context and name to the matching factory, and
 * returns null without calling the factory when the context is null; the default key is always
 * null.
 */
package ca.ralravio.android;

import android.content.Context;

public class ContextHelper {
   public static ViewHandle getMapView(Context context, String name) {
      ViewHandle result;
      if(context == null) {
         result = null;
      } else {
         result = ViewFactory.create(context, name);
      }

      return result;
   }

   public static String getDefaultKey() {
      return null;
   }

   public static OverlayHandle getOverlay(Context context, String name) {
      OverlayHandle result;
      if(context == null) {
         result = null;
      } else {
         result = OverlayFactory.create(context, name);
      }

      return result;
   }
}
