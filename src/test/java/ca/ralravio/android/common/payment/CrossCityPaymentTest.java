package ca.ralravio.android.common.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;

/**
 * J39: the cross-city order page's "RiderCCROrder" event reaches the driver home, which puts the
 * cross-city order in the payment slot and opens the cross-city payment screen; the paid notice's
 * exit event closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossCityPaymentTest {
    @Rule public BackendRule backend = new BackendRule();

    @After
    public void tearDown() {
        System.clearProperty("amap.location");
    }

    @Test
    public void theOrderPagesEventOpensThePaymentForTheScannedOrder() throws Exception {
        Analytics.INSTANCE.setAppType(2);
        backend.signIn("13500135040");
        System.setProperty("amap.location", "30.2500,120.2000");
        RideRequest scanned = RideRequest.loadCcrRequest();
        scanned.srsCity = "330100"; // the city the QR code named
        scanned.saveCcr();
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("Ark.IonicCommonEventRiderCCROrder"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(home).getNextStartedActivity();
        while (open.getComponent() == null) { // the location permission's request comes first
            open = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(CrossCityPaymentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("330100", RideRequest.loadPaymentRequest().srsCity);

        CrossCityPaymentActivity payment = Robolectric.buildActivity(CrossCityPaymentActivity.class, open).setup().get();
        assertEquals(payment.getString(R.string.ki), ((TextView) payment.findViewById(R.id.xj)).getText().toString());
        PaymentActivity.sendExitEvent(payment);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(payment.isFinishing());
    }
}
