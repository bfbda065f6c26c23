/*
 * Checks RidePricingByCar's fare formula against hand-worked numbers and its count of seconds
 * inside the 23:00 to 05:00 window in GMT+8. It also checks that a RideRequest whose car type has
 * no fare table is priced like one using the default table. setUp clears Analytics.INSTANCE and
 * sets app type 2, so every test starts from the same empty state for the driver role.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Ride fares: a car type's fare table applied to a trip, the night window, and the table a ride
 * falls back to when its car type has none.
 */
@RunWith(RobolectricTestRunner.class)
public class RidePricingByCarTest {
    // type 0: 2.0 a km, 0.4 a minute, at least 8.0, 1.0 a km beyond 10 km
    private final RidePricingByCar pricing =
            new RidePricingByCar(2.0, 0.4, 8.0, 1.0, 10.0, 0.6, 5.0, 0.0);

    @Before
    public void setUp() {
        Analytics.INSTANCE.clearAll();
        Analytics.INSTANCE.setAppType(2);
    }

    @Test
    public void fareIsDistanceAndTimeAtLeastTheMinimumPlusTheLongDistanceSurcharge() {
        // 12.5 km: 25.0 + 10 minutes: 4.0, then 2.5 km beyond 10 km: 2.5
        assertEquals(31.5, pricing.computeTotalFare(12500, 600, 0, 0, 0, false), 1e-9);
        // 1 km in a minute costs 2.4, under the minimum
        assertEquals(8.0, pricing.computeTotalFare(1000, 60, 0, 0, 0, false), 1e-9);
    }

    @Test
    public void nightWindowRunsFromElevenPmToFiveAmChinaTime() {
        // The calendar uses GMT+8, so the start is 22:00 there whatever zone the machine runs in.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        start.set(2024, Calendar.MARCH, 1, 22, 0, 0);
        // Clearing the milliseconds makes t an exact hour, so the expected second counts come out
        // whole.
        start.set(Calendar.MILLISECOND, 0);
        long t = start.getTimeInMillis();
        // 22:00 to 06:00 contains the whole 23:00 to 05:00 window: 6 hours.
        assertEquals(6 * 3600L, RidePricingByCar.nightSecondsBetween(t, t + 8 * 3600000L).longValue());
        // 23:30 to 00:00 is the last half hour before midnight, 1800 s inside the window.
        assertEquals(1800L, RidePricingByCar.nightSecondsBetween(t + 5400000L, t + 7200000L).longValue());
        // 21:00 to 22:00 ends before the window opens, so 0.
        assertEquals(0L, RidePricingByCar.nightSecondsBetween(t - 3600000L, t).longValue());
    }

    @Test
    public void carTypeWithoutATableIsPricedWithTheDefaultTable() {
        RideRequest taxi = new RideRequest();
        taxi.eDist = 5000.0;
        taxi.eTime = 600;
        // The taxi differs from economy only in this car type; economy keeps the default.
        taxi.driverCar.type = CarUdt.TYPE_RENTAL_CODE;
        RideRequest economy = new RideRequest();
        economy.eDist = 5000.0;
        economy.eTime = 600;

        // The two fares must agree within 0.02, which holds only if the taxi falls back to the
        // default table.
        double fare = taxi.computeRrDistN(false);
        // 5 km at 2.0 and 10 minutes at 0.4 before any night share
        assertEquals(economy.computeRrDistN(false), fare, 0.02);
        // 14.0 is 5 km at 2.0 plus 10 minutes at 0.4; the 3.0 margin leaves room for any night
        // share on top.
        assertEquals(14.0, fare, 3.0);
    }
}
