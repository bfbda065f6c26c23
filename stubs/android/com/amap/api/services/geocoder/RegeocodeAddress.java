/* Stand-in for the AMap search SDK's reverse-geocoded address: a
 * holder filled from one row of the stand-in places file, or all empty strings when no place was
 * found. The formatted address starts with province, city and district, in that order. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.StandInPlaces;

public class RegeocodeAddress {
    private final String formatAddress;
    private final String province;
    private final String city;
    private final String cityCode;
    private final String district;
    private final String adCode;
    private final String township;
    private final String building;
    private final StreetNumber streetNumber;

    /** An address with every part empty (nothing found near the point). */
    RegeocodeAddress() {
        formatAddress = "";
        province = "";
        city = "";
        cityCode = "";
        district = "";
        adCode = "";
        township = "";
        building = "";
        streetNumber = new StreetNumber("", "");
    }

    RegeocodeAddress(StandInPlaces.Place p) {
        formatAddress = p.formatAddress();
        province = p.province;
        city = p.city;
        cityCode = p.cityCode;
        district = p.district;
        adCode = p.adCode;
        township = p.township;
        building = p.building;
        streetNumber = new StreetNumber(p.street, p.number);
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getTownship() {
        return township;
    }

    public String getBuilding() {
        return building;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }
}
