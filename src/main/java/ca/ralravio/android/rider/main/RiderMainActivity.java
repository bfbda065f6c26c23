/*
 * Every route that can change the ride ends in showRide: broadcasts, resume, the fragments'
 * callbacks and back. showRide loads the stored ride, maps it to a fragment class and keeps the
 * payment slot in step. It swaps the container only when the class differs. The paying flag keeps
 * payment above the map while it is set, and onlineFlag lets back restore an earlier ride. The
 * update receiver lives only from resume to pause; the cross-city receiver lives from create to
 * destroy.
 */
package ca.ralravio.android.rider.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.ArkPartnerApplication;
import ca.ralravio.android.common.payment.CrossCityPaymentActivity;
import ca.ralravio.android.common.push.PushNotificationHandler;

/**
 * The rider's home. It hosts one fragment at a time, chosen by the stored current ride:
 * RiderMainFragment (booking: no ride, 1 waiting for a driver, cancelled, or paid and rated),
 * RiderMapFragment (10 accepted, 21 on the trip, 22 ended), PaymentFragment (30 fare settled and
 * unpaid, or a fixed price the rider chose to pay at once) and CheckoutFragment (paid, not yet
 * rated). The app's INTENT_UPDATE_VIEWS broadcast (a push or a status check stored a ride)
 * redraws it, and each resume asks the app to fetch the ride from the server.
 */
public class RiderMainActivity extends AppCompatActivity {
    private static final Logger3 logger = LoggerFactory.getLogger(RiderMainActivity.class);

    /** The title line; the fragments set it (titleText is the same view). */
    public TextView titleView;
    public TextView titleText;
    /** The status hint under the title, written by RiderMapFragment. */
    public TextView hintText;

    /** Set by RiderMapFragment while the ride shown is not under way (booked, or paid). */
    private boolean onlineFlag = false;
    /** The rider chose to pay the current ride (startOrderFlow) before its fare was settled. */
    private boolean paying = false;

    /**
     * Registered only while resumed. A broadcast that arrives while paused is not drawn, and the
     * showRide in onResume covers that gap.
     */
    private final BroadcastReceiver updateViewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRide();
        }
    };

    /** A cross-city order from its page (CCROrder, RiderCCROrder): it goes to the payment slot and its payment opens. */
    private final BroadcastReceiver ccrOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RideRequest.loadCcrRequest().savePayment();
            startActivity(new Intent(RiderMainActivity.this, CrossCityPaymentActivity.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rider_main_activity);
        titleView = findViewById(R.id.rider_title);
        titleText = titleView;
        hintText = findViewById(R.id.rider_hint);
        // onResume calls showRide again right after this. That second call finds the same class in
        // the container and only refreshes it.
        showRide();
        PushNotificationHandler.handleIntentFromActivity(this);
        // Kept for the activity's whole life, unlike the update receiver, so a cross-city order is
        // acted on even while this screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(ccrOrderReceiver,
                new IntentFilter("Ark.IonicCommonEventRiderCCROrder"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ccrOrderReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // a notification tapped while this screen is open (SINGLE_TOP)
        setIntent(intent);
        // Without setIntent, getIntent would still return the intent that first launched the
        // activity.
        PushNotificationHandler.handleIntentFromActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before showRide, so no update can be missed between drawing the screen and
        // listening for changes.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateViewsReceiver,
                new IntentFilter("INTENT_UPDATE_VIEWS"));
        showRide();
        ((ArkPartnerApplication) getApplication()).checkStatusOnStartup();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateViewsReceiver);
        super.onPause();
    }

    /** The fragment for a stored ride. */
    static Class<? extends Fragment> fragmentFor(RideRequest ride) {
        // The order of checks matters: a cancelled ride or one with no id beats every status, then
        // the paid-during-trip case, then the status alone. requestId is dereferenced, so a stored
        // ride must carry a non-null id.
        if (ride.isCanceledStatus() || ride.requestId.isEmpty()) { // a stored ride with no id is no ride
            return RiderMainFragment.class;
        }
        // a fixed price paid during the trip (pay_status 32) is rated once the trip has ended
        if (ride.status == 32 || ride.payStatus == 32 && ride.status != 10 && ride.status != 21) {
            // && binds tighter than ||. A ride with status 21 and payStatus 32 skips this branch
            // and keeps the map. A ride with status 22 and payStatus 32 shows CheckoutFragment
            // while its rating is 0, and booking once it is rated.
            return ride.rating == 0 ? CheckoutFragment.class : RiderMainFragment.class;
        }
        // Any status not listed, such as 1, lands on booking.
        switch (ride.status) {
            case 10:
            case 21:
            case 22:
                return RiderMapFragment.class;
            case 30:
                return PaymentFragment.class;
            default:
                return RiderMainFragment.class;
        }
    }

    /** Shows the fragment for the stored ride; the one showing stays if it is the same. */
    void showRide() {
        RideRequest ride = RideRequest.loadRideRequest();
        Class<? extends Fragment> cls = fragmentFor(ride);
        // paying overrides only the map. A ride that has moved on to 30, or was cancelled, still
        // gets its own screen, and showFragment then clears paying whenever that screen is not
        // payment.
        if (paying && cls == RiderMapFragment.class) {
            cls = PaymentFragment.class;
        }
        RideRequest slot = RideRequest.loadPaymentRequest();
        // the payment screen pays the ride in the payment slot: this ride, also when it owes again
        // after it was paid (the toll of a ride whose fixed price was paid during the trip)
        if (cls == PaymentFragment.class && (!ride.requestId.equals(slot.requestId) || slot.payStatus == 32 && ride.payStatus != 32)) {
            ride.savePayment();
        }
        logger.trace("show ride status: " + ride.status + " in " + cls.getSimpleName());
        showFragment(cls);
    }

    private void showFragment(Class<? extends Fragment> cls) {
        // commitNow throws once the state is saved, so the switch is skipped. The next onResume
        // calls showRide again.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // paying lasts only while payment is on screen. Leaving payment by any route ends it.
        if (cls != PaymentFragment.class) {
            paying = false;
        }
        hintText.setVisibility(cls == RiderMapFragment.class ? View.VISIBLE : View.GONE);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.rider_container);
        // The same class is kept, not recreated, so its state survives. The map only refreshes its
        // status, and only once its view exists.
        if (current != null && current.getClass() == cls) {
            if (current instanceof RiderMapFragment && current.getView() != null) {
                ((RiderMapFragment) current).refreshStatus();
            }
            return;
        }
        // newInstance needs a public no-argument constructor on each fragment. commitNow finishes
        // the swap before returning, so a later findFragmentById already sees the new fragment.
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.rider_container, cls.newInstance())
                    .commitNow();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored ride changed on this screen (requested, cancelled): it is shown again. */
    public void refreshRideState() {
        showRide();
    }

    /** The current ride is fetched from the server; the app's INTENT_UPDATE_VIEWS then redraws it. */
    public void refreshRideUi() {
        ((ArkPartnerApplication) getApplication()).refreshRideStatus(-1);
    }

    /** The booked ride the booking screen made current is shown. */
    public void showCurrentRide() {
        showRide();
    }

    /** The rider pays the current ride: it goes to the payment slot and the payment screen opens. */
    public void startOrderFlow() {
        // The slot is written here, and showFragment is called directly rather than showRide, so
        // showRide's slot check does not run. While paying is set, a later showRide that maps the
        // ride to the map still shows payment.
        RideRequest.loadRideRequest().savePayment();
        paying = true;
        showFragment(PaymentFragment.class);
    }

    /** The stored ride changed under the ride view: the screen for it is chosen again. */
    public void resetActivityView() {
        showRide();
    }

    public void setOnlineFlag(boolean online) {
        // Only onBackPressed reads this flag. It is cleared there, or left set when back falls
        // through.
        onlineFlag = online;
    }

    /** The payment is done: the rider rates the ride. */
    public void finishPayment() {
        paying = false;
        // The status is read fresh from storage, not from the ride shown before payment.
        int status = RideRequest.loadRideRequest().status;
        // a fixed price paid during the trip: the trip goes on, and is rated once it has ended
        showFragment(status == 10 || status == 21 ? RiderMapFragment.class : CheckoutFragment.class);
    }

    /** The rating is sent (or failed): the ride is over and booking shows again. */
    public void onSubmitComplete() {
        // The stored current ride is overwritten by a new, blank RideRequest before showRide reads
        // it back.
        new RideRequest().saveRide();
        showRide();
    }

    /**
     * Back closes the booking's place search (its back button calls this). From a ride that is
     * not under way (a booked ride the booking screen made current, or a paid one), back puts the
     * ride that was current before it back and returns to booking.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.rider_container);
        // While the place list is open, back only closes it and goes no further.
        if (current instanceof RiderMainFragment
                && ((RiderMainFragment) current).placeListLayout.getVisibility() == View.VISIBLE) {
            ((RiderMainFragment) current).hidePlaceList();
            return;
        }
        if (onlineFlag && current instanceof RiderMapFragment) {
            // If the restored ride still maps to the map, onlineFlag stays set and back falls
            // through to the default handling. Fragments here are never put on a back stack, so
            // that default leaves the activity.
            RideRequest.saveRequests(false);
            if (fragmentFor(RideRequest.loadRideRequest()) != RiderMapFragment.class) {
                onlineFlag = false;
                showRide();
                return;
            }
        }
        super.onBackPressed();
    }
}
