/*
 * Thin final wrapper that owns one LocationClient, built from the given Context, and forwards each
 * call to it unchanged. Callers never reach the client directly, so this class is the only path to
 * it. pauseOneSecond is the only method that supplies its own argument.
 */
package ca.ralravio.android;

import android.content.Context;

import com.autonavi.amap.mapcore.Inner_3dMap_location;

public final class LocationHelper {
   /**
    * Created once in the constructor and never reassigned, so every call goes to the same client.
    */
   private LocationClient locationClient;

   public LocationHelper(Context context) {
      this.locationClient = new LocationClient(context);
   }

   public final void setOptions(LocationCallback callback) {
      this.locationClient.setOptions(callback);
   }

   public final float distanceBetween(double d1, double d2) {
      return this.locationClient.distanceBetween(d1, d2);
   }

   /**
    * Passes 1000 to the same client sleep call that sleep(long) forwards to.
    */
   public final void pauseOneSecond() {
      this.locationClient.sleep(1000L);
   }

   public final void setEnabled(boolean enabled) {
      this.locationClient.setEnabled(enabled);
   }

   public final void sleep(long l) {
      this.locationClient.sleep(l);
   }

   public final void startLocation() {
      this.locationClient.startLocation();
   }

   public final void stopLocation() {
      this.locationClient.stopLocation();
   }

   public final Inner_3dMap_location getLocation() {
      return this.locationClient.getLocation();
   }
}
