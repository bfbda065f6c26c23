/*
 * Converts AMap LatLng points between coordinate systems, using RegionChecker to decide whether a
 * point is shifted; points that fail every test come back unchanged. wgs84ToGcj02 runs the
 * two-pass polar inversion in refineOffset for in-region points. For points inside the
 * taiwanOutline polygon it also subtracts an ellipsoid-scaled sine-series offset. gcj02ToWgs84
 * hands in-region points to applyOffset, which uses OffsetUtils.transform, while shiftToGrid first
 * undoes a small cosine/sine grid offset in 1e-5 degree units and then passes the result to
 * gcj02ToWgs84. Intermediate points are pooled DPoint objects taken with obtain and handed back
 * with recycle, so each must be read before it is recycled, and all state is static and shared by
 * every caller.
 */
package ca.ralravio.android;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.DPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CoordinateConverter {
    /**
     * Eight (latitude, longitude) vertices; wgs84ToGcj02 tests points outside RegionChecker's
     * region against this polygon.
     */
    private static final List<LatLng> taiwanOutline = new ArrayList(Arrays.asList(new LatLng[]{new LatLng(23.379947D, 119.757001D), new LatLng(24.983296D, 120.474496D), new LatLng(25.518722D, 121.359866D), new LatLng(25.41329D, 122.443582D), new LatLng(24.862708D, 122.288354D), new LatLng(24.461292D, 122.188319D), new LatLng(21.584761D, 120.968923D), new LatLng(21.830837D, 120.654445D)}));
    /**
     * Passed to applyOffset as its flag; no code in this class assigns it, so it keeps the default
     * false.
     */
    private static boolean insideCache;
    private static final double[] taiwanCenter = {25.575374D, 120.391111D};
    private static final double[] taiwanSouthTip = {21.405235D, 121.649046D};
    static double pi = 3.141592653589793D;
    /**
     * Like pi, these are non-final and read by the formulas on every call, so reassigning them
     * changes all later results.
     */
    public static double semiMajorAxis = 6378245.0D;
    public static double eccentricitySquared = 0.006693421622965943D;

    public static LatLng wgs84ToGcj02(LatLng paramLatLng) {
        try {
            // Null comes back as null; any Throwable below is printed and the input is returned.
            if (paramLatLng == null) {
                return paramLatLng;
            }

            // The region test runs first, so a point in both the region and the polygon only gets
            // the refineOffset result.
            if (RegionChecker.isInRegion(paramLatLng.latitude, paramLatLng.longitude)) {
                DPoint dPoint = refineOffset(paramLatLng.longitude, paramLatLng.latitude);
                LatLng result = new LatLng(dPoint.y, dPoint.x, false);
                // Coordinates are copied into result first; the pooled DPoint must not be read
                // after recycle.
                dPoint.recycle();
                return result;
            }
            double d1 = paramLatLng.latitude;
            double d2 = paramLatLng.longitude;
            LatLng latLng = new LatLng(d1, d2);
            if (PolygonUtils.isInPolygon(latLng, taiwanOutline)) {
                DPoint dPoint = refineOffset(paramLatLng.longitude, paramLatLng.latitude);
                double y = dPoint.y;
                double x = dPoint.x;
                // Offsets are measured from longitude 105, latitude 35 of the refined point; at
                // exactly that point dx = dy = 0, every sine term vanishes, and the series give
                // dLat = -100, dLng = 300.
                double dx = x - 105.0D;
                double dy = y - 35.0D;
                double dx2 = dx * 2.0D;
                double dx01 = dx * 0.1D;
                double dxy01 = dx01 * dy;
                double latBase = -100.0D + dx2 + dy * 3.0D + dy * 0.2D * dy + dxy01 + Math.sqrt(Math.abs(dx)) * 0.2D;
                double dx6 = 6.0D * dx;
                double dLat = latBase + (Math.sin(pi * dx6) * 20.0D + Math.sin(pi * dx2) * 20.0D) * 2.0D / 3.0D
                        + (Math.sin(pi * dy) * 20.0D + Math.sin(dy / 3.0D * pi) * 40.0D) * 2.0D / 3.0D
                        + (Math.sin(dy / 12.0D * pi) * 160.0D + Math.sin(pi * dy / 30.0D) * 320.0D) * 2.0D / 3.0D;
                double dLng = dx + 300.0D + dy * 2.0D + dx01 * dx + dxy01 + Math.sqrt(Math.abs(dx)) * 0.1D
                        + (Math.sin(dx6 * pi) * 20.0D + Math.sin(dx2 * pi) * 20.0D) * 2.0D / 3.0D
                        + (Math.sin(pi * dx) * 20.0D + Math.sin(dx / 3.0D * pi) * 40.0D) * 2.0D / 3.0D
                        + (Math.sin(dx / 12.0D * pi) * 150.0D + Math.sin(dx / 30.0D * pi) * 300.0D) * 2.0D / 3.0D;
                double radLat = y / 180.0D * pi;
                double sinLat = Math.sin(radLat);
                double magic = 1.0D - eccentricitySquared * sinLat * sinLat;
                double sqrtMagic = Math.sqrt(magic);
                double axis = semiMajorAxis;
                // Scales the raw offsets into degrees using the meridian radius (1 - e²)a / (1 -
                // e² sin²φ)^1.5 and the parallel radius a cos φ / sqrt(1 - e² sin²φ).
                double latOffset = dLat * 180.0D / ((1.0D - eccentricitySquared) * axis / (magic * sqrtMagic) * pi);
                double lngOffset = dLng * 180.0D / (axis / sqrtMagic * Math.cos(radLat) * pi);
                LatLng gcjPoint = new LatLng(latOffset + y, x + lngOffset);
                // Mirror the shifted point around the original to apply the offset in reverse
                double d8 = x * 2.0D - gcjPoint.longitude;
                double d9 = y * 2.0D - gcjPoint.latitude;
                // Net result is the refined point minus the offset: latitude y - latOffset,
                // longitude x - lngOffset.
                return new LatLng(d9, d8);
            }
            return paramLatLng;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return paramLatLng;
    }

    /**
     * Radius jitter of at most 0.00002; an input of 0.03 gives 0.03 × 3000 = 90 degrees, so sin is
     * 1 and the result is 0.00002.
     */
    private static double sinJitter(double lat) {
        return 0.00002D * Math.sin(lat * 3000.0D * (pi / 180.0D));
    }

    // Inverts the polar offset with two fixed-point iterations, rounding to 8 decimals each step
    private static DPoint refineOffset(double longitude, double latitude) {
        // Each pass subtracts the current guess, turns the difference into angle and radius with
        // the jitter terms, and shifts back by 0.0065 and 0.006. It then sets dpPrev to 2 × input
        // − guess − shifted, and the next guess is input minus dpPrev.
        int n = 0;
        DPoint dpPrev = null;
        double lngGuess = 0.006401062D;
        double latGuess = 0.0060424805D;

        while (n < 2) {
            dpPrev = DPoint.obtain();
            double dLng = longitude - lngGuess;
            double dLat = latitude - latGuess;
            DPoint dpOut = DPoint.obtain();
            double angle = Math.atan2(dLat, dLng) + cosJitter(dLng);
            double radius = sinJitter(dLat) + Math.sqrt(dLng * dLng + dLat * dLat);
            double newLng = radius * Math.cos(angle) + 0.0065D;
            double newLat = radius * Math.sin(angle) + 0.006D;
            dpOut.x = roundCoordinate(newLng);
            dpOut.y = roundCoordinate(newLat);
            double utmLng = longitude + dLng;
            double utmLat = latitude + dLat;
            dpPrev.x = roundCoordinate(utmLng - dpOut.x);
            dpPrev.y = roundCoordinate(utmLat - dpOut.y);
            lngGuess = longitude - dpPrev.x;
            latGuess = latitude - dpPrev.y;
            n++;
        }
        // Only the second pass's dpPrev is returned, as a pooled DPoint with x = longitude and y =
        // latitude.
        return dpPrev;
    }

    /**
     * Inputs are in 1e-5 degree units; for x = 18000, y = 0 the result is cos(0) × 1 + sin(0.18) ×
     * 0 = 1 unit.
     */
    private static double gridOffsetLng(double x, double y) {
        return Math.cos(y / 100000.0D) * (x / 18000.0D) + Math.sin(x / 100000.0D) * (y / 9000.0D);
    }

    /**
     * Outside the region the same DPoint is returned. Inside, the argument is recycled and a new
     * pooled DPoint comes back, so callers must keep the returned reference. Throwables are
     * swallowed.
     */
    private static DPoint applyOffset(DPoint paramDPoint, boolean paramBoolean) {
        try {
            if (RegionChecker.isInRegion(paramDPoint.y, paramDPoint.x)) {
                double[] arrayOfDouble = new double[2];
                if (!paramBoolean) {
                    arrayOfDouble = OffsetUtils.transform(paramDPoint.x, paramDPoint.y);
                }

                paramDPoint.recycle();
                paramDPoint = DPoint.obtain(arrayOfDouble[0], arrayOfDouble[1]);
            }
        } catch (Throwable th) {
        }
        return paramDPoint;
    }

    public static LatLng gcj02ToWgs84(Context context, LatLng paramLatLng) {
        // Context is only null-checked, and a null one yields null. paramLatLng must be non-null,
        // because a NullPointerException from the region check is not caught here.
        if (context == null) {
            return null;
        }
        if (!RegionChecker.isInRegion(paramLatLng.latitude, paramLatLng.longitude)) {
            return paramLatLng;
        }
        DPoint dPoint = DPoint.obtain(paramLatLng.longitude, paramLatLng.latitude);
        dPoint = applyOffset(dPoint, insideCache);
        paramLatLng = new LatLng(dPoint.y, dPoint.x, false);
        dPoint.recycle();
        return paramLatLng;
    }

    private static double gridOffsetLat(double x, double y) {
        return Math.sin(y / 100000.0D) * (x / 18000.0D) + Math.cos(x / 100000.0D) * (y / 9000.0D);
    }

    /**
     * Angle jitter of at most 0.000003 radians; an input of 0 gives cos 0 = 1 and so 0.000003.
     */
    private static double cosJitter(double lat) {
        return 0.000003D * Math.cos(lat * 3000.0D * (pi / 180.0D));
    }

    /**
     * A null context makes the final gcj02ToWgs84 call return null; a null paramLatLng throws at
     * the region check, and the outer catch then returns it, still null.
     */
    public static LatLng shiftToGrid(Context context, LatLng paramLatLng) {
        try {
            if (!RegionChecker.isInRegion(paramLatLng.latitude, paramLatLng.longitude)) {
                return paramLatLng;
            }
            try {
                // Work in units of 1e-5 degrees, truncating to whole units after each step
                double d3 = (long) (paramLatLng.longitude * 100000.0D) % 36000000L;
                double d4 = (long) (paramLatLng.latitude * 100000.0D) % 36000000L;
                // The first estimate subtracts the offset evaluated at the input. The second
                // re-evaluates it at that estimate and nudges one unit away from zero by the
                // input's sign before the int cast truncates toward zero.
                double d5 = (int) (d3 - gridOffsetLng(d3, d4));
                double d6 = (int) (d4 - gridOffsetLat(d3, d4));
                d5 = (int) (d3 - gridOffsetLng(d5, d6) + (d3 > 0.0D ? 1 : -1));
                d6 = (int) (d4 - gridOffsetLat(d5, d6) + (d4 > 0.0D ? 1 : -1));
                d3 = d5 / 100000.0D;
                d4 = d6 / 100000.0D;
                DPoint dPoint = DPoint.obtain(d3, d4);
                // DPoint keeps x = longitude, y = latitude, so LatLng receives (y, x).
                paramLatLng = gcj02ToWgs84(context, new LatLng(dPoint.y, dPoint.x, false));
                dPoint.recycle();
                return paramLatLng;
            } catch (Throwable th) {
                th.printStackTrace();
                return paramLatLng;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return paramLatLng;
    }

    private static double roundCoordinate(double paramDouble) {
        // new BigDecimal(double) keeps the exact binary value, then HALF_UP rounds at 8 places;
        // 1.000000006 becomes 1.00000001.
        return new BigDecimal(paramDouble).setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
