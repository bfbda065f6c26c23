package ca.ralravio.android;

/**
 * What a cross-city (CCR) QR code holds, as the rider's ride map reads it (RiderMapFragment
 * onQrScanned): the city code and the city name, parsed from the code's JSON text.
 */
public class CrossCityQrResult {
    public String cityCode = "";

    public String cityName = "";

    @Override
    public String toString() {
        return "CrossCityQrResult{" +
                "cityCode='" + cityCode + '\'' +
                ", cityName='" + cityName + '\'' +
                '}';
    }
}
