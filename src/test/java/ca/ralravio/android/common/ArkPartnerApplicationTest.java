/*
 * Checks the start-up wiring of the manifest's application with no test backend. Picking the first
 * role saves app type 1 and opens the rider home. The "Important" and "Normal" notification
 * channels exist from the start. An XG pass-through broadcast, with the push JSON nested as a
 * string under "content", reaches the handler and records the ride id. Every check reads from
 * LocalSettings or a system service, because there is no server to query.
 */
package ca.ralravio.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.rider.main.RiderMainActivity;

/**
 * J01: the manifest's application alone (no BackendRule) sets up what the screens and the push
 * intake take as given: the store, the activity tracking, the notification channels and the
 * receiver of in-app pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ArkPartnerApplicationTest {

    @Test
    public void theApplicationSetsUpTheRolePickAndThePushIntake() {
        // The cast works only because Robolectric builds the manifest's application class, so the
        // test uses the same instance the receivers and channels were set up on.
        ArkPartnerApplication app = (ArkPartnerApplication) RuntimeEnvironment.getApplication();
        AppTypeActivity picker = Robolectric.buildActivity(AppTypeActivity.class).setup().get();
        // The view with id ss is the role button whose click leads to app type 1 and the rider
        // home, as the two assertions below check.
        picker.findViewById(R.id.ss).performClick();
        // The role pick saves and navigates through main-looper work, so a second of virtual time
        // is idled before the stored app type is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The value 1 is read back from disk through LocalSettings.load, so this proves the pick
        // was persisted and not only held in memory.
        assertEquals(1, LocalSettings.load().appType);
        assertEquals(RiderMainActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Important"));
        assertNotNull(manager.getNotificationChannel("Normal"));

        // a push (type 12: no driver answered) through XG's receiver reaches the application's receiver
        JsonObject push = new JsonObject();
        // The push must carry an id in this form, because the handler keys acknowledgement and
        // duplicate checks on it in the other push tests.
        push.addProperty("id", "6a1c0b9e-0000-1000-8000-000000000012");
        push.addProperty("type", 12);
        push.addProperty("content", "r-7");
        push.addProperty("d", "");
        JsonObject xg = new JsonObject();
        xg.addProperty("title", "");
        xg.addProperty("content", push.toString());
        // The broadcast goes through the application context, so the receiver must be registered
        // by the manifest or the application itself, not by an open screen.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.TEXT_MESSAGE").putExtra("content", xg.toString()));
        // Robolectric queues broadcast delivery on the main looper, so without this idle the
        // receiver would not have run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r-7", LocalSettings.load().lastRidNoResponse);
    }
}
