package ca.ralravio.android.librarymain.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.R;
import ca.ralravio.android.RideRequest;

/**
 * J58: notification preferences kept when the screen leaves; J63: the driver card of a ride.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void preferencesAreSavedOnLeavingAndTurningNotificationsOffLocksTheirOptions() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity screen = controller.get();
        SwitchCompat notification = screen.findViewById(R.id.notification_switch);
        CheckBox sound = screen.findViewById(R.id.sound);
        notification.setChecked(false);
        assertFalse(sound.isEnabled());
        ((CheckBox) screen.findViewById(R.id.vibrate)).setChecked(false);
        controller.pause();
        LocalSettings settings = LocalSettings.load();
        assertFalse(settings.notification);
        assertFalse(settings.newMessageVibrate);
    }

    @Test
    public void driverCardShowsTheRideOfTheFileAsked() {
        RideRequest ride = new RideRequest();
        ride.driverName = "Wang";
        ride.driverScore = "4.9";
        ride.saveTmp();
        DriverInfoFragment card = DriverInfoFragment.newInstance(false, true);
        PreferencesActivity host = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        View view = card.getView();
        assertEquals(ride.getDriverTitle(), ((TextView) view.findViewById(R.id.driver_name)).getText().toString());
        assertEquals("4.90", ((TextView) view.findViewById(R.id.driver_rating)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.layout_contact_driver).getVisibility());
    }
}
