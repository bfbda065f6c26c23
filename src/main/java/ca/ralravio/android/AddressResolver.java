/*
 * Reverse-geocodes a coordinate into a short display address through the AMap geocoding search,
 * which answers asynchronously on this object as its listener. reverseGeocode records the point
 * and tag, resets the retry count and sends the query; onRegeocodeSearched builds an AddressInfo
 * and reports it, with the stored point and tag, to callback. Those fields are per instance and
 * overwritten by each request, so a second request sent before the first answers changes what the
 * first result reports.
 */
package ca.ralravio.android;

import android.content.Context;
import android.os.Handler;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class AddressResolver implements GeocodeSearch.OnGeocodeSearchListener {
    private static final transient Logger3 logger = LoggerFactory.getLogger(AddressResolver.class);
    public Context context;

    private GeocodeSearch geocodeSearch;
    private RegeocodeQuery query ;

    LatLng latLng;
    int retryCount = 0;

    public interface GeocodeListener{
        void onAddressResolved(AddressInfo addressInfo, RegeocodeAddress regeocodeAddress, LatLng latLng, String tag);
    }

    private String tag = "";

    public AddressResolver(Context context) {
        this.context = context;

        geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    public GeocodeListener callback;

    /**
     * Trims the formatted address by the lengths of province, city and district, so it relies on
     * that text starting with them in that order; e.g. lengths 3, 3 and 3 cut a 15-character
     * address down to its last 6 characters.
     */
    private AddressInfo buildAddressInfo(RegeocodeAddress address) {
        AddressInfo info = null;

        String formatted = address.getFormatAddress();
        String province = address.getProvince();
        String city = address.getCity();
        String district = address.getDistrict();
        String streetName = address.getCity() + address.getDistrict() + address.getTownship() +
                address.getStreetNumber().getStreet() + address.getStreetNumber().getNumber();

        logger.trace("RegeocodeSearched: " + formatted + ". streetName: " + streetName);

        if(province != null & city != null) {
            logger.trace("onRegeocodeSearched: p: " + province + ", c: " + city);
            formatted = formatted.substring(province.length()).substring(city.length());
        }

        if(district != null) {
            formatted = formatted.substring(district.length());
        }

        String building = address.getBuilding();
        // A non-empty building name replaces the trimmed text entirely.
        if (building != null && !building.isEmpty())
            formatted = building;

        info = new AddressInfo(formatted, streetName);

        return info;
    }

    public void reverseGeocode(LatLng latLng, String tag) {
        this.latLng = latLng;
        this.tag = tag;

        // A null point sends no query and triggers no callback.
        if(this.latLng == null)
            return;

        retryCount = 0;
        // Uses a 100-metre search radius; the query is kept in a field so retries resend the same
        // request.
        query = new RegeocodeQuery(MapUtils.toLatLonPoint(this.latLng), 100.0F, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only rCode 1000 is handled as a completed search; an empty result still calls back with
        // nulls.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {

                RegeocodeAddress address = result.getRegeocodeAddress();

                AddressInfo addr = buildAddressInfo(address);

                if(callback != null) {
                    callback.onAddressResolved(addr,address,latLng, tag);
                }
            } else {
                logger.info("onRegeocodeSearched no result ");
                if(callback != null) {
                    callback.onAddressResolved(null,null,latLng, tag);
                }
            }
        } else {
            logger.error("onRegeocodeSearched err: " + rCode) ;

            // The count is checked before it rises, so a failing request is resent four times
            // (counts 0 to 3) and the fifth failure reports nulls.
            if (retryCount > 3) {
                if(callback != null) {
                    callback.onAddressResolved(null,null,latLng, tag);
                }
                return;
            }

            // Code 1802 is resent at once; every other error waits 5 seconds.
            if(rCode == 1802) {
                geocodeSearch.getFromLocationAsyn(query);
                retryCount++;
                return;
            }

            //其他错误，5 秒后重试
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count rises only when the delayed resend runs, on the looper of the
                    // thread that built this Handler.
                    geocodeSearch.getFromLocationAsyn(query);
                    retryCount++;
                }
            }, 5000);
            return;
        }
    }

    /**
     * Forward geocoding results are ignored, since only reverse queries are sent.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }
}
