/*
 * A plain holder whose defaults, an empty code and type 0, stay in place unless something sets the
 * fields, so neither field starts out null.
 */
package ca.ralravio.android;

/**
 * What a cross-city (CCR) QR code holds, as the rider's booking screen (RiderMainFragment
 * handleCrossCityQrCode) and ride map (RiderMapFragment onQrScanned) read it: the city code and
 * the ride type, parsed from the code's JSON text (the type as a number or a numeric string).
 */
public class CrossCityQrCode {
    public String code = "";

    public Integer type = 0;

    @Override
    public String toString() {
        return "CrossCityQrCode{" +
                "code='" + code + '\'' +
                ", type=" + type +
                '}';
    }
}
