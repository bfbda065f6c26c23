/*
 * Listener with one method that receives each Location passed to it.
 */
package ca.ralravio.android;

import android.location.Location;

public interface LocationCallback {
    void onLocationChanged(Location location);
}
