/* Stand-in for the AMap search SDK's geocoder: reverse-geocodes a
 * point to the nearest place of the stand-in places file within the query's radius (no network)
 * and posts the answer to the listener on the main Looper. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;

public class GeocodeSearch {
    /** Result code of a successful search (also when nothing lies within the radius). */
    static final int CODE_SUCCESS = 1000;
    /** Result code of a query without a point. */
    static final int CODE_INVALID_PARAMS = 1901;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Answers, with code 1000, the address of the nearest place within the radius (metres), or an
     * address whose parts are all empty strings when no place is that close. A null query or
     * point answers a null result with code 1901.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        final RegeocodeResult result;
        final int code;
        if (query == null || query.point == null) {
            result = null;
            code = CODE_INVALID_PARAMS;
        } else {
            // The lookup runs on the calling thread before the post, whereas the SDK's
            // getFromLocationAsyn queries its server on a worker thread.
            StandInPlaces.Place place = StandInPlaces.nearest(query.point.getLatitude(),
                    query.point.getLongitude(), Math.max(0f, query.radius));
            result = new RegeocodeResult(place == null ? new RegeocodeAddress() : new RegeocodeAddress(place));
            code = CODE_SUCCESS;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, code);
                }
            }
        });
    }
}
