/*
 * Exercises the ride slots behind RideRequest and EventPoster. These are the current ride and its
 * payment copy, the list of scheduled rides, and the swap that shows a scheduled ride in place of
 * the current one. It also checks the twenty-minute pickup window, what the rider pays after
 * coins, points and coupons, and how findPendingStop walks a trip's stops. setUp clears
 * Analytics.INSTANCE and selects app type 1, so every test starts with empty slots. ride builds a
 * request with only an id, a status and a pickup time.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The ride slots (current ride, payment, the scheduled rides and the one shown in place of the
 * current ride), what counts as an active ride, what the rider pays, and the next stop of a trip.
 */
@RunWith(RobolectricTestRunner.class)
public class RideRequestTest {

    @Before
    public void setUp() {
        Analytics.INSTANCE.clearAll();
        Analytics.INSTANCE.setAppType(1);
    }

    private static RideRequest ride(String id, int status, long pickupTime) {
        RideRequest ride = new RideRequest();
        ride.requestId = id;
        ride.status = status;
        ride.srsTime = pickupTime;
        return ride;
    }

    @Test
    public void paymentCopyUpdatesTheCurrentRideOnlyWhenItIsTheSameRide() {
        // r1 becomes the current ride that the payment copies are compared with.
        ride("r1", 30, 0).saveRide();

        RideRequest other = ride("r2", 30, 0);
        other.paymentMethod = 10;
        // A payment copy with a different id is stored on its own and leaves the current ride r1
        // as it was.
        other.savePayment();
        assertEquals("r2", RideRequest.loadPaymentRequest().requestId);
        assertEquals("r1", RideRequest.loadRideRequest().requestId);

        RideRequest same = ride("r1", 32, 0);
        // With the same id, the current ride takes on the payment copy's status of 32.
        same.savePayment();
        assertEquals(32, RideRequest.loadRideRequest().status.intValue());
    }

    @Test
    public void scheduledRidesAreKeptTogetherAndTheEarliestActiveOneComesNext() {
        long now = new Date().getTime();
        // The rides are saved out of pickup order; findNextRide must still choose the earliest
        // one.
        EventPoster.saveRide(ride("late", 10, now + 7200000L));
        EventPoster.saveRide(ride("early", 10, now + 3600000L));
        // This ride has the earliest pickup but status 42, and findNextRide passes over it.
        EventPoster.saveRide(ride("done", 42, now + 1000L));
        assertTrue(EventPoster.containsRide("late"));
        assertEquals("early", EventPoster.findNextRide().requestId);

        // Once early also has status 42, the next ride is late.
        EventPoster.updateStatus("early", 42);
        assertEquals("late", EventPoster.findNextRide().requestId);

        // Saving a new, empty EventPoster replaces the stored list, so every scheduled ride is
        // gone.
        new EventPoster().save();
        assertFalse(EventPoster.containsRide("late"));
    }

    @Test
    public void viewingTheScheduledRideParksTheCurrentOneUntilBack() {
        long now = new Date().getTime();
        ride("current", 1, 0).saveRide();
        EventPoster.saveRide(ride("booked", 10, now + 3600000L));

        // true puts the next scheduled ride in the current ride's slot and parks the current one;
        // false puts it back.
        RideRequest.saveRequests(true);
        assertEquals("booked", RideRequest.loadRideRequest().requestId);

        RideRequest.saveRequests(false);
        assertEquals("current", RideRequest.loadRideRequest().requestId);
    }

    @Test
    public void aRideIsActiveUntilItsPickupIsMoreThanTwentyMinutesAway() {
        long now = new Date().getTime();
        // A pickup time of 0 counts as immediate, so the ride is active.
        assertTrue(ride("now", 10, 0).isPickupFresh());
        assertTrue(ride("soon", 10, now + 10 * 60000L).isPickupFresh());
        // A pickup 30 minutes away falls outside the 20-minute window.
        assertFalse(ride("later", 10, now + 30 * 60000L).isPickupFresh());
        assertTrue(ride("canceled", 41, 0).isCanceledStatus());
    }

    @Test
    public void riderPaysTheTotalLessCoinsPointsAndCoupons() {
        RideRequest ride = ride("r1", 30, 0);
        // fTotal counts cents, so 2500 is 25.00; each coin or point is worth a tenth of a yuan.
        ride.fTotal = 2500;
        ride.rideCoins = 10;
        ride.rideCoins2 = 5;
        ride.points = 10;
        Coupon coupon = new Coupon();
        coupon.amount = 150;
        ride.couponsUsed.add(coupon);

        // 1.00 + 0.50 of coins, 1.00 of points and 1.50 of coupons off 25.00
        assertEquals(21.0, ride.getRiderPaymentAmount(), 1e-9);
        // The test never sets couponsValue, yet after the payment call it holds the used coupon's
        // 150 cents.
        assertEquals(150, ride.couponsValue);
    }

    @Test
    public void passengerWithAnUncheckedPaidTicketHoldsTheStart() {
        RideRequest ride = ride("r1", 10, 0);
        ride.passengerSid = "s1";
        Transaction passenger = new Transaction();
        // A passenger record of type 32 with its status left at the default makes hasAnyPassenger
        // true; setting status 1 turns it false.
        passenger.type = 32;
        ride.passengerInfo.add(passenger);
        assertTrue(ride.hasAnyPassenger());

        passenger.status = 1;
        assertFalse(ride.hasAnyPassenger());
    }

    @Test
    public void theNextStopIsTheFirstOneNotYetArrivedAtAndLeft() {
        RideRequest ride = ride("r1", 21, 0);
        for (String name : new String[]{"起点", "中途站", "终点"}) {
            RoutePoint stop = new RoutePoint();
            stop.index = ride.stops.size();
            stop.name = name;
            ride.stops.add(stop);
        }
        // With the pick-up stop departed, the search for the pending stop starts at the middle
        // stop.
        ride.pickStop().departureTime = 1; // the trip has started
        // each swipe of the driver's button stamps the pending stop's arrival, then its departure
        long swipe = 2;
        // Each stop is returned twice: first while it has no arrival, then while it has no
        // departure. The last stop needs both stamps before the search returns null.
        for (String expected : new String[]{"中途站", "中途站", "终点", "终点"}) {
            RoutePoint next = ride.findPendingStop();
            assertEquals(expected, next.name);
            // An arrivalTime below 1 counts as not yet arrived, which is why the stamps start at
            // 2.
            if (next.arrivalTime < 1) {
                next.arrivalTime = swipe++;
            } else {
                next.departureTime = swipe++;
            }
        }
        assertNull(ride.findPendingStop());
    }
}
