/* Stand-in for the AMap search SDK's forward-geocoding result: a
 * type only; the app never asks for forward geocoding. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
    GeocodeResult() {
    }
}
