/* Stand-in for the AMap location SDK's listener (no registry serves the SDK): receives each fix
 * (or failed fix) from AMapLocationClient on the main thread. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
