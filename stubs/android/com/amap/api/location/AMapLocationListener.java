/* Stand-in for the AMap location SDK's listener: receives each fix
 * (or failed fix) from AMapLocationClient on the main thread. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
