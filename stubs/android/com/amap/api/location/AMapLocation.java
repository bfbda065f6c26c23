/* Stand-in for the AMap location SDK's fix: an android.location.Location
 * with an error code (0 = a fix) and the address, city, city code and area code of the place. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String address = "";
    private String city = "";
    private String cityCode = "";
    private String adCode = "";

    /**
     * Package-private in this stub, so only its client makes fixes; the real SDK's constructor is
     * public.
     */
    AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Never null; empty when unknown. */
    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    void setPlace(String address, String city, String cityCode, String adCode) {
        this.address = address;
        this.city = city;
        this.cityCode = cityCode;
        this.adCode = adCode;
    }
}
