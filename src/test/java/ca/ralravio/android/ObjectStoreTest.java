/*
 * Checks that User and LocalSettings written through save come back from their files once the
 * cached copies in Analytics.INSTANCE are dropped. It also checks that the ride slot belongs to
 * the app type while the User record is shared across roles. Analytics.INSTANCE is a singleton, so
 * setUp clears it before every test.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The key to JSON store under User, LocalSettings and the ride slots: what a save keeps on disk,
 * and the common folder against the role folders.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {

    @Before
    public void setUp() {
        Analytics.INSTANCE.clearAll();
    }

    @Test
    public void saveKeepsObjectsOnDisk() {
        User user = User.getInstance();
        user.uid = "u1";
        user.balance = 12.5;
        CarUdt car = new CarUdt();
        car.plate = "A12345";
        // The car is keyed by its plate, and the read-back looks it up by that same key.
        user.cars.put(car.plate, car);
        user.save();

        LocalSettings settings = LocalSettings.load();
        settings.appType = 2;
        settings.isOnDut = true;
        settings.save();

        // drop the cached text so the next reads come from the files
        Analytics.INSTANCE.removeEntry("User", true);
        Analytics.INSTANCE.removeEntry("LocalSettings", true);

        User read = User.getInstance();
        assertEquals("u1", read.uid);
        assertEquals(12.5, read.balance, 0);
        assertEquals("A12345", read.cars.get("A12345").plate);
        LocalSettings readSettings = LocalSettings.load();
        assertEquals(2, readSettings.appType);
        assertTrue(readSettings.isOnDut);
    }

    @Test
    public void rideSlotsBelongToTheRoleWhileTheAccountIsShared() {
        // App type 2 decides which role's folder the ride is saved to.
        Analytics.INSTANCE.setAppType(2);
        RideRequest ride = new RideRequest();
        ride.requestId = "r1";
        ride.saveRide();
        User user = User.getInstance();
        user.uid = "u1";
        user.save();

        Analytics.INSTANCE.setAppType(1);
        // The role 1 slot is empty, so loading it gives a RideRequest with an empty requestId, not
        // null.
        assertEquals("", RideRequest.loadRideRequest().requestId);
        // The user saved under app type 2 is still read under app type 1, since the account is
        // kept in the common folder.
        assertEquals("u1", User.getInstance().uid);

        Analytics.INSTANCE.setAppType(2);
        // Switching back to role 2 finds the ride it saved, so role 1's empty read did not remove
        // it.
        assertEquals("r1", RideRequest.loadRideRequest().requestId);
    }
}
