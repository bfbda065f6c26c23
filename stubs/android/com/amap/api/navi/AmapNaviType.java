/* Stand-in for the AMap navigation SDK's travel mode (no registry serves the SDK). */
package com.amap.api.navi;

public enum AmapNaviType {
    DRIVER
}
