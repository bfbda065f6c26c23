/*
 * Holds one car type's fare rates, filled by Gson from the SerializedName keys or by a
 * constructor, and turns trip measurements into fares. car_type picks the model: 0 charges per
 * minute of trip time, any other value charges a base fare plus low-speed and rush-hour minute
 * rates. computeTotalFare sums the parts, lifts the sum to the minimum fare, adds the
 * long-distance surcharge and subtracts insurance. Each part and the total go through
 * AppUtils2.roundToCents.
 */
package ca.ralravio.android;

import java.util.Calendar;
import java.util.TimeZone;
import com.google.gson.annotations.SerializedName;

public class RidePricingByCar {
    @SerializedName("car_type")
    public Integer car_type = 0;
    @SerializedName("minimum")
    public Double minimum = 0d;
    @SerializedName("minimum_sche")
    public Double minimum_sche = 0d;
    @SerializedName("dist_price")
    public Double dist_price = 0d;
    @SerializedName("time_price")
    public Double time_price = 0d;
    @SerializedName("base")
    public Double base = 0d;
    @SerializedName("low_speed")
    public Double low_speed = 0d;
    @SerializedName("low_speed_in_rush_hour")
    public Double low_speed_in_rush_hour = 0d;
    @SerializedName("long_distance")
    public Double long_distance = 0d;
    /**
     * Threshold in km; the default 9999 means 9,999,000 m must be exceeded before long_distance is
     * charged.
     */
    @SerializedName("long_distance_base")
    public Double long_distance_base = 9999d;
    @SerializedName("night")
    public Double night = 0d;
    @SerializedName("waiting")
    public Double waiting = 0d;
    @SerializedName("cancellation")
    public Double cancellation = 0d;
    @SerializedName("insurance")
    public Double insurance = 0d;

    private double roundFare(double d) { return AppUtils2.roundToCents(d); }

    public RidePricingByCar() {
    }

    public RidePricingByCar(double distPrite, double timePrice, double minimum, double longDistance, double longDistanceBase, double night, double cancel, double insurance) {
        this.car_type = 0;
        this.dist_price = distPrite;
        this.time_price = timePrice;
        this.minimum = minimum;
        this.long_distance = longDistance;
        this.long_distance_base = longDistanceBase;
        this.night = night;
        this.cancellation = cancel;
        this.insurance = insurance;
    }

    /**
     * For non-zero car types; time_price and both minimums stay 0 unless set later.
     */
    public RidePricingByCar(int car_type, double base, double distPrice, double lowSpeed, double lowSpeedInRushHour, double longDistance, double longDistanceBase, double night, double cancel, double insurance) {
        this.car_type = car_type;
        this.base = base;
        this.dist_price = distPrice;
        this.low_speed = lowSpeed;
        this.low_speed_in_rush_hour = lowSpeedInRushHour;
        this.long_distance = longDistance;
        this.long_distance_base = longDistanceBase;
        this.night = night;
        this.cancellation = cancel;
        this.insurance = insurance;
    }

    // Seconds of [startDST, endDST) that fall into the 23:00-05:00 night window (GMT+8).
    public static Long nightSecondsBetween(long startDST, long endDST) {
        if (endDST <= startDST) {
            return 0L; // no date range!
        }

        // Both anchors are built on startDST's day in GMT+8: 05:00 ends the window that began the
        // previous evening, 23:00 opens that evening's window.
        final Calendar calr = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

        calr.setTimeInMillis(startDST);
        calr.set(Calendar.HOUR_OF_DAY, 23);
        calr.set(Calendar.MINUTE, 0);
        calr.set(Calendar.SECOND, 0);
        calr.set(Calendar.MILLISECOND, 0);

        final Calendar calr2 = (Calendar) calr.clone();
        calr2.set(Calendar.HOUR_OF_DAY, 5);

        long start_at_23_00 = calr.getTimeInMillis();
        long start_at_05_00 = calr2.getTimeInMillis();
        // The trip starts inside the window that began the previous evening and only that window
        // is counted; e.g. 04:00 to 06:00 gives 05:00 minus 04:00 = 3600 s.
        if (startDST < start_at_05_00) {
            if (endDST < start_at_05_00) {
                return ((endDST - startDST) / 1000L);
            } else {
                return ((start_at_05_00 - startDST) / 1000L);
            }
        } else {
            // A trip lying wholly between 05:00 and 23:00 has no night time.
            if (endDST < start_at_23_00) {
                return 0L;
            }

        }

        calr2.add(Calendar.DAY_OF_YEAR, 1);
        long start_tonight_05_00 = calr2.getTimeInMillis();
        // E.g. 22:30 to 23:30 counts from 23:00, giving 1800 s; 22:00 to 06:00 next day is capped
        // at the full window, 21600 s.
        if (startDST < start_at_23_00) {
            if (endDST < start_tonight_05_00) {
                return ((endDST - start_at_23_00) / 1000L);
            } else {
                return ((start_tonight_05_00 - start_at_23_00) / 1000L);
            }
        } else {
            if (endDST < start_tonight_05_00) {
                return ((endDST - startDST) / 1000L);
            } else {
                return ((start_tonight_05_00 - startDST) / 1000L);
            }
        }
    }

    /**
     * Only car_type 0 pays for time; e.g. time_price 0.5 and 90 s give 0.5 * 90 / 60 = 0.75.
     * Negative seconds count as 0.
     */
    public double computeTimeFare(int seconds) {
        if (car_type != 0) { return 0d; }
        if (seconds < 0) {
            seconds = 0;
        }
        return roundFare((time_price * ((double) seconds)) / 60d);
    }

    public double getBaseFare() {
        if (car_type == 0) { return 0d; }
        return base;
    }

    /**
     * dist_price is per km: 1500 m at 2.0 gives 3.0; under 0.01 m counts as nothing.
     */
    public double computeDistanceFare(double distanceInM) {
        if (distanceInM < 0.01d) {
            distanceInM = 0d;
        }
        return roundFare((dist_price * distanceInM) / 1000d);
    }

    /**
     * Charges long_distance per km beyond long_distance_base; e.g. a 10 km threshold, a 12500 m
     * trip and long_distance 1.2 give 2500 * 1.2 / 1000 = 3.0.
     */
    public double computeLowSpeedFare(double distanceInM) {
        return roundFare((excessLongDistance(distanceInM) * long_distance) / 1000d);
    }

    public double excessLongDistance(double distanceInM) {
        double excessM = distanceInM - (long_distance_base * 1000d);
        if (excessM < 0.0d) {
            return 0.0d;
        }
        return excessM;
    }

    /**
     * Night seconds from pickupTime (epoch ms) to pickupTime plus the trip length, priced as night
     * per minute.
     */
    public double computeNightTimeFare(int seconds, long pickupTime) {
        if (seconds < 0) {
            seconds = 0;
        }

        long endTime = pickupTime + (seconds * 1000);
        Long nightSeconds = nightSecondsBetween(pickupTime, endTime);
        return roundFare((((double) nightSeconds) * night) / 60d);
    }

    /**
     * Here the same night field is a per-km rate on the distance driven at night.
     */
    public double computeNightFare(double distanceInM) {
        if (distanceInM < 0.01d) {
            distanceInM = 0d;
        }
        return roundFare((distanceInM * night) / 1000d);
    }

    /**
     * Two per-minute rates summed, negatives clamped to 0; e.g. low_speed 0.3 for 120 s plus 0.6
     * for 60 s gives 0.6 + 0.6 = 1.2.
     */
    public double computeLowSpeedTimeFare(int lowSpeedSeconds, int rushHourSeconds) {
        if (car_type == 0) { return 0d; }

        int seconds1;
        int seconds2;

        seconds1 = lowSpeedSeconds;
        if (seconds1 < 0) {
            seconds1 = 0;
        }
        seconds2 = rushHourSeconds;
        if (seconds2 < 0) {
            seconds2 = 0;
        }
        return roundFare(((low_speed * (double) seconds1) / 60d) + ((low_speed_in_rush_hour * (double) seconds2) / 60d));
    }

    public double getMinimumFare(boolean isSchedule) {
        if (isSchedule == true) {
            return minimum_sche;
        }
        return minimum;
    }

    public double computeTotalFare(
        double distanceInM,
        int seconds,
        int lowSpeedSeconds,
        int rushHourSeconds,
        double nightDistanceInM,
        boolean isSchedule
    ) {
        // The minimum lifts only the normal fare; the surcharge and the insurance sit outside max,
        // e.g. normal 8.00, minimum 10.00, surcharge 3.00, insurance 0.50 give 10 + 3 - 0.5 =
        // 12.50.
        return roundFare(Math.max(
            (computeDistanceFare(distanceInM) + computeNightFare(nightDistanceInM) + computeTimeFare(seconds) + getBaseFare() + computeLowSpeedTimeFare(lowSpeedSeconds, rushHourSeconds)) /* normal fare */,
            getMinimumFare(isSchedule)
        ) + computeLowSpeedFare(distanceInM) - getInsurance());
    }

    public double getInsurance() {
        return this.insurance;
    }

    @Override
    public String toString() {
        return "RidePricingByCarUDT{" +
                "car_type=" + car_type +
                ", minimum=" + minimum +
                ", minimum_sche=" + minimum_sche +
                ", dist_price=" + dist_price +
                ", time_price=" + time_price +
                ", base=" + base +
                ", low_speed=" + low_speed +
                ", low_speed_in_rush_hour=" + low_speed_in_rush_hour +
                ", long_distance=" + long_distance +
                ", long_distance_base=" + long_distance_base +
                ", night=" + night +
                ", waiting=" + waiting +
                ", cancellation=" + cancellation +
                ", insurance=" + insurance +
                "}";
    }
}
