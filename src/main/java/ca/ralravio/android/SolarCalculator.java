/*
 * Estimates sunrise and sunset clock times for a date and position and stores them in static hour
 * and minute fields, which isNight later reads. Each compute method counts days since EPOCH_YEAR,
 * derives mean anomaly, true and apparent longitude, obliquity, declination and hour angle, then
 * hands that first estimate to a recursive refinement and converts degrees to hours. The sunrise
 * and sunset paths differ only in the sign given to the hour angle. isNight answers false while
 * either stored hour still holds its initial -1.
 */
package ca.ralravio.android;

import java.util.Calendar;

/**
 * Computes approximate sunrise and sunset times and tells whether it is night.
 */
public final class SolarCalculator {

    /** Days per month in a non-leap year. */
    static int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Days per month in a leap year. */
    static int[] DAYS_IN_MONTH_LEAP = new int[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Sunrise angle */
    static double SUNRISE_ANGLE = -0.833;

    /** 400 year interval for leap year check. */
    static int LEAP_CENTURY = 400;

    /** 100 year interval for leap year check. */
    static int CENTURY = 100;

    /** Four year interval for leap year check. */
    static int LEAP_INTERVAL = 4;

    /** Year from which days are counted. */
    static int EPOCH_YEAR = 2000;

    /** Tolerance below which the refinement stops. */
    static double TOLERANCE = 0.1;

    /** Half circle */
    static double HALF_CIRCLE = 180.0;

    /**
     * Results of the latest computeSunrise and computeSunset calls, shared by every caller, so
     * each computation overwrites the previous one; -1 marks a value not yet computed.
     */
    static int sunriseHour = -1;
    static int sunriseMinute = -1;
    static int sunsetHour = -1;
    static int sunsetMinute = -1;

    /**
     * Callers pass obliquity first and true longitude second; both are turned into radians, asin
     * of the product of their sines is taken and converted back, so the result lies between -90
     * and 90 degrees.
     */
    private static double declinationAngle(final double julianCentury, final double rightAscension) {
        final double radianDeclination =
                Math.asin(Math.sin(Math.PI / 180 * julianCentury) * Math.sin(Math.PI / 180 * rightAscension));
        return 180 / Math.PI * radianDeclination;
    }

    /**
     * Builds a new estimate from the current one and recurses with the current estimate as the
     * next reference, returning once two successive estimates differ by less than TOLERANCE; the
     * trueAnomaly parameter carries the latitude given to computeSunset.
     */
    private static double refineSunsetTime(final double julianCentury, final double referenceSouthTransit, final double longitude, final double trueAnomaly, final int year, final int month, final int day) {
        // Stops when converged or when the estimate is not a number
        if (!(Math.abs(julianCentury - referenceSouthTransit) >= TOLERANCE)) {
            return julianCentury;
        }
        // The current estimate is passed as the longitude argument, so the day count shifts by
        // estimate/360 of a day.
        final double newJulianCentury = julianCenturies(dayOfYear(year, month, day), julianCentury);
        final double meanAnomaly = meanAnomaly(newJulianCentury);
        final double angle = trueLongitude(meanLongitude(newJulianCentury), meanAnomaly);
        // Same chain as the first estimate in computeSunset, rebuilt around the current estimate;
        // subtractOffset adds the hour angle after subtracting apparent longitude and longitude.
        final double rightAscension = subtractOffset(julianCentury, apparentLongitude(julianCentury, meanAnomaly, angle), longitude, hourAngle(SUNRISE_ANGLE, trueAnomaly, declinationAngle(obliquity(julianCenturies(dayOfYear(year, month, day), julianCentury)), trueLongitude(meanLongitude(julianCenturies(dayOfYear(year, month, day), julianCentury)), meanAnomaly(julianCenturies(dayOfYear(year, month, day), julianCentury))))));
        // The deeper refinement runs and its result is returned
        return refineSunsetTime(rightAscension, julianCentury, longitude, trueAnomaly, year, month, day);
    }

    /**
     * Callers pass latitude as referenceNadirAngle and the declination as rightAscension; acos
     * gives 0 to 180 degrees, and a cosine outside -1 to 1 yields NaN, which makes the refinement
     * return at once.
     */
    private static double hourAngle(final double referenceRiseAngle, final double referenceNadirAngle, final double rightAscension) {
        final double referenceRiseAngleRadians = Math.PI * referenceRiseAngle / 180.0;
        final double referenceNadirAngleRadians = Math.PI * referenceNadirAngle / 180.0;
        final double rightAscensionRadians = Math.PI * rightAscension / 180.0;

        // Compute hour angle
        final double cosine = (Math.sin(referenceRiseAngleRadians) - (Math.sin(referenceNadirAngleRadians) * Math.sin(rightAscensionRadians))) / (Math.cos(referenceNadirAngleRadians) * Math.cos(rightAscensionRadians));
        final double radianHourAngle = Math.acos(cosine);
        final double hourAngle = 180.0 / Math.PI * radianHourAngle;
        return hourAngle;
    }

    /**
     * Compute sunset time
     */
    public static void computeSunset(final int year, final int month, final int day, final double latitude, final double longitude) {
        // Day count plus half a day (180/360) in Julian centuries; for year 2000, month 1, day 2
        // the count is 2, giving 2.5/36525.
        final double julianCentury = julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE);
        final double meanAnomaly = meanAnomaly(julianCentury);
        final double trueLong = trueLongitude(meanLongitude(julianCentury), meanAnomaly);
        // The first refinement compares the estimate against 180, so an estimate within 0.1 of 180
        // is returned unchanged.
        final double referenceSouthTransit = HALF_CIRCLE;
        final double appLong = apparentLongitude(referenceSouthTransit, meanAnomaly, trueLong);
        // The inner chain recomputes the same Julian-century value three times to get obliquity,
        // true longitude and declination, then the hour angle at the given latitude.
        final double timeRatio = subtractOffset(referenceSouthTransit, appLong, longitude, hourAngle(SUNRISE_ANGLE, latitude, declinationAngle(obliquity(julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE)), trueLongitude(meanLongitude(julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE)), meanAnomaly(julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE))))));

        // Degrees to hours, plus a fixed offset of 8 hours
        final double decimalHour = refineSunsetTime(timeRatio, referenceSouthTransit, longitude, latitude, year, month, day) / 15.0 + 8.0;

        // Casting truncates toward zero: decimalHour 18.75 gives hour 18 and minute 45, while a
        // NaN estimate casts to 0 for both.
        sunsetHour = (int) decimalHour;
        sunsetMinute = (int) (60.0 * (decimalHour - sunsetHour));
    }

    /**
     * Gregorian rule traced on sample years: 2000 is leap (divisible by 400), 2100 is not
     * (century), 2104 is (divisible by 4).
     */
    private static boolean isLeapYear(int y) {
        return y % LEAP_CENTURY == 0 || (y % CENTURY != 0 && y % LEAP_INTERVAL == 0);
    }

    /**
     * Adds terms in sin M and sin 2M, with M in degrees, to the mean longitude; the sum is not
     * reduced to 0 to 360.
     */
    private static double trueLongitude(final double meanLongitude, final double meanAnomaly) {
        return meanLongitude + 1.915 * Math.sin(Math.PI * meanAnomaly / 180.0) + 0.020 * Math.sin(Math.PI * 2 * meanAnomaly / 180.0);
    }

    /**
     * Mirrors refineSunsetTime but builds each estimate with subtractTerms, so the hour angle is
     * subtracted instead of added.
     */
    private static double refineSunriseTime(final double julianCentury, final double referenceSouthTransit, final double longitude, final double trueAnomaly, final int year, final int month, final int day) {
        // Stops when converged or when the estimate is not a number
        if (!(Math.abs(julianCentury - referenceSouthTransit) >= TOLERANCE)) {
            return julianCentury;
        }
        final double newJulianCentury = julianCenturies(dayOfYear(year, month, day), julianCentury);
        final double meanAnomaly = meanAnomaly(newJulianCentury);
        final double angle = trueLongitude(meanLongitude(newJulianCentury), meanAnomaly);
        final double rightAscension = subtractTerms(julianCentury, apparentLongitude(julianCentury, meanAnomaly, angle), longitude, hourAngle(SUNRISE_ANGLE, trueAnomaly, declinationAngle(obliquity(julianCenturies(dayOfYear(year, month, day), julianCentury)), trueLongitude(meanLongitude(julianCenturies(dayOfYear(year, month, day), julianCentury)), meanAnomaly(julianCenturies(dayOfYear(year, month, day), julianCentury))))));
        // The deeper refinement runs and its result is returned
        return refineSunriseTime(rightAscension, julianCentury, longitude, trueAnomaly, year, month, day);
    }

    /**
     * Callers pass the reference value (180 or the current estimate) as meanLongitude; the result
     * drops 180 and the two anomaly terms and adds the 2λ and 4λ terms.
     */
    private static double apparentLongitude(final double meanLongitude, final double meanAnomaly, final double trueLongitude) {
        return meanLongitude - 180.0 - 1.915 * Math.sin(Math.PI * meanAnomaly / 180) - 0.020 * Math.sin(Math.PI * 2 * meanAnomaly / 180) + 2.466 * Math.sin(Math.PI * 2 * trueLongitude / 180) - 0.053 * Math.sin(Math.PI * 4 * trueLongitude / 180);
    }

    /**
     * Counts days from the start of EPOCH_YEAR with the given day as 1: y=2001, m=3, d=15 gives
     * 366 + 31 + 28 + 15 = 440. Years before EPOCH_YEAR add nothing, and m above 13 indexes past
     * the 12-entry tables.
     */
    private static int dayOfYear(final int y, final int m, final int d) {
        // Count the days since the epoch year
        int dayOfYear = 0;
        for (int year = EPOCH_YEAR; year < y; ++year) {
            if (isLeapYear(year)) {
                dayOfYear += 366;
            } else {
                dayOfYear += 365;
            }
        }

        // Add in the days for passed months
        if (isLeapYear(y)) {
            for (int month = 0; month < m - 1; ++month) {
                dayOfYear += DAYS_IN_MONTH_LEAP[month];
            }
        } else {
            for (int month = 0; month < m - 1; ++month) {
                dayOfYear += DAYS_IN_MONTH[month];
            }
        }

        // Add days for the current month
        dayOfYear += d;

        return dayOfYear;
    }

    /**
     * Adds longitude/360 of a day to the day count and divides by 36525 days per Julian century.
     */
    private static double julianCenturies(final int dayOfYear, final double longitude) {
        return ((double) dayOfYear + longitude / 360.0) / 36525.0;
    }

    private static double meanLongitude(final double julianCentury) {
        return 280.460 + 36000.77 * julianCentury;
    }

    /**
     * Compute sunrise time
     */
    public static void computeSunrise(final int year, final int month, final int day, final double latitude, final double longitude) {
        // Same setup as computeSunset except that subtractTerms subtracts the hour angle.
        final double julianCentury = julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE);
        final double meanAnomaly = meanAnomaly(julianCentury);
        final double trueLong = trueLongitude(meanLongitude(julianCentury), meanAnomaly);
        final double referenceSouthTransit = HALF_CIRCLE;
        final double appLong = apparentLongitude(referenceSouthTransit, meanAnomaly, trueLong);
        final double timeRatio = subtractTerms(referenceSouthTransit, appLong, longitude, hourAngle(SUNRISE_ANGLE, latitude, declinationAngle(obliquity(julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE)), trueLongitude(meanLongitude(julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE)), meanAnomaly(julianCenturies(dayOfYear(year, month, day), HALF_CIRCLE))))));
        // Degrees to hours, plus a fixed offset of 8 hours
        final double decimalHour = refineSunriseTime(timeRatio, referenceSouthTransit, longitude, latitude, year, month, day) / 15.0 + 8.0;

        // Stored by the same truncation as the sunset time, for isNight to read.
        sunriseHour = (int) decimalHour;
        sunriseMinute = (int) (60.0 * (decimalHour - sunriseHour));
    }

    /**
     * Is it night right now?
     */
    public static boolean isNight() {
        // Current local time as minutes since midnight; 21:30 gives 1290.
        final Calendar cal = Calendar.getInstance();
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        final int currentTime = (hour * 60) + minute;
        if (sunsetHour == -1 || sunriseHour == -1) return false;
        final int darkTime = sunsetHour * 60 + sunsetMinute;
        final int lightTime = sunriseHour * 60 + sunriseMinute;
        // Night spans midnight, so either test suffices: with sunset 1170 and sunrise 390, 1290
        // and 300 count as night and 720 does not; both boundary minutes count as night.
        return currentTime >= darkTime || currentTime <= lightTime;
    }

    /**
     * Used for sunrise: estimate = reference - apparent longitude - longitude - hour angle.
     */
    private static double subtractTerms(final double referenceSouthTransit, final double appLong, final double longitude, final double hourAngle) {
        return referenceSouthTransit - (appLong + longitude + hourAngle);
    }

    /**
     * A linear degree value left unreduced, like meanLongitude; only its sines are used
     * downstream, so wrapping past 360 does not change the terms.
     */
    private static double meanAnomaly(final double julianCentury) {
        return 357.52800 + 35999.05 * julianCentury;
    }

    /**
     * Used for sunset: same as subtractTerms except the hour angle is added.
     */
    private static double subtractOffset(final double referenceSouthTransit, final double appLong, final double longitude, final double hourAngle) {
        return referenceSouthTransit - (appLong + longitude - hourAngle);
    }

    private static double obliquity(final double julianCentury) {
        return 23.439300 - 0.013 * julianCentury;
    }
}
