package ca.ralravio.android.ark.ride;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;
import retrofit2.Call;

/**
 * The driver's ride screen. It hosts one fragment at a time, chosen by the stored ride's status:
 * RideFragment2 (on duty, waiting: no ride, or one declined, cancelled or paid), RideFragment
 * (1 offered, 10 accepted, 21 started) and TollFragment (22 ended, 30 tolls settled). The app's
 * INTENT_UPDATE_VIEWS broadcast (a push stored a ride) redraws it from the stored ride, and while
 * it is resumed the ride is fetched again from the server every 30 s.
 */
public class RideActivity extends AppCompatActivity {
    private static final Logger3 logger = LoggerFactory.getLogger(RideActivity.class);
    static long REFRESH_MS = 30 * 1000;

    private TextView statusText;
    private Timer refreshTimer;

    private final BroadcastReceiver updateViewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ride_activity);
        statusText = findViewById(R.id.ride_status_text);
        showRide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(updateViewsReceiver,
                new IntentFilter("INTENT_UPDATE_VIEWS"));
        startRefresh();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateViewsReceiver);
        cancelRefreshTimer();
        super.onPause();
    }

    /** The fragment for a ride status. */
    static Class<? extends Fragment> fragmentFor(int status) {
        switch (status) {
            case 1:
            case 10:
            case 21:
                return RideFragment.class;
            case 22:
            case 30:
                return TollFragment.class;
            default:
                return RideFragment2.class;
        }
    }

    /** Shows the fragment for the stored ride's status; the one showing stays if it is the same. */
    void showRide() {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        RideRequest ride = RideRequest.loadRideRequest();
        Class<? extends Fragment> cls = fragmentFor(ride.status);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.ride_container);
        logger.trace("show ride status: " + ride.status + " in " + cls.getSimpleName());
        if (current != null && current.getClass() == cls) {
            if (current instanceof RideFragment && current.getView() != null) {
                ((RideFragment) current).updateLayout();
            }
            return;
        }
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ride_container, cls.newInstance())
                    .commitNow();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the driver's current ride from the server and shows it. No current ride (404) clears
     * the stored one; other failures keep the stored ride.
     */
    public void reloadRide() {
        ApiClient.enqueueCall(this, ApiClient.service.getMyRides(), new ApiCallback<RideRequest>() {
            @Override
            public void onResponse(Call<RideRequest> call, ApiResponse<RideRequest> response) {
                if (response.isSuccessful() && response.body() != null && response.body().status == 21) {
                    // during a trip the trace this app keeps (rr_list, rre*) stays, as the
                    // application keeps it when it restores a ride
                    RideRequestService.INSTANCE.restoreState(response.body());
                } else if (response.isSuccessful() && response.body() != null) {
                    response.body().saveRide();
                } else if (response.code() == 404) {
                    new RideRequest().saveRide();
                }
                showRide();
            }

            @Override
            public void onFailure(Call<RideRequest> call, Throwable t) {
                showRide();
            }
        });
    }

    private void startRefresh() {
        cancelRefreshTimer();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // an open offer (status 1) is no ride of the server's yet (my_ride: 404):
                        // it stays until it is answered or runs out, which reload the ride then
                        if (RideRequest.loadRideRequest().status != 1) {
                            reloadRide();
                        }
                    }
                });
            }
        }, REFRESH_MS, REFRESH_MS);
    }

    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /** The ride changed on this screen (the trip ended): the periodic fetch stops and the stored ride is shown. */
    public void stopRefresh() {
        cancelRefreshTimer();
        showRide();
    }

    /** Takes the nearest booked ride (accepted, with a pickup time) as the current ride and shows it. */
    public void beginRide() {
        RideRequest booked = EventPoster.findNextRide();
        if (booked.requestId.isEmpty() || !booked.hasPickupTime()) {
            return;
        }
        booked.saveRide();
        showRide();
    }

    /** The current ride's pickup is due: it is no longer waiting among the booked rides. */
    public void endRide() {
        RideRequest ride = RideRequest.loadRideRequest();
        EventPoster poster = EventPoster.load();
        if (poster.rides.remove(ride.requestId) != null) {
            poster.save();
        }
    }

    public void setStatusText(String text) {
        statusText.setText(text);
    }
}
