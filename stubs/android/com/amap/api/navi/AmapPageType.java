/* Stand-in for the AMap navigation SDK's first page choice: straight
   into navigation. */
package com.amap.api.navi;

public enum AmapPageType {
    NAVI
}
