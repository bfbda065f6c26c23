/*
 * Shows the payment screen for a ride, embedding a TripPaymentFragment, and sends a payment
 * confirmation to the server when the pay button is pressed. On view creation it either marks
 * geocoding done, for special rides, or starts reverse geocoding of the ride's rre coordinates. A
 * resolved address is saved into the stored ride as srePlace, and the payment child is refreshed.
 * A pay click sends at once if geocoding has finished; otherwise it waits for the geocode callback
 * or a 3-second timer, whichever fires first. geocodeDone and payClicked are read and written by
 * the UI thread, the timer thread and the callback, all under a lock on the fragment.
 */
package ca.ralravio.android.ark.ride;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.AddressResolver;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AddressInfo;
import ca.ralravio.android.LoadingDialog;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.librarymain.payment.TripPaymentFragment;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;

import java.util.Timer;
import java.util.TimerTask;

public class TollFragment extends Fragment implements AddressResolver.GeocodeListener {
    private static final Logger3 LOG = LoggerFactory.getLogger(TollFragment.class);
    AddressResolver geocodeSearch;
    LoadingDialog tollRequest;
    private boolean geocodeDone = false;
    private boolean payClicked = false;

    private TripPaymentFragment paymentManager;
    private View payButton;

    /**
     * Builds the confirmation from the saved ride, with fdToll taken from the payment child's
     * getLayoutResId, and enqueues it. Every caller holds the fragment's lock here, so clearing
     * payClicked first means whichever path arrives first sends the request and the later one
     * finds the flag false and does nothing.
     */
    private void requestToll() {
        payClicked = false;
        final RideActivity activity = (RideActivity) getActivity();
        final RideRequest newRide = RideRequest.loadRideRequest();
        newRide.fdToll = paymentManager.getLayoutResId();
        LOG.trace("toll: " + newRide.fdToll);
        ApiClient.enqueueCall(activity,
                ApiClient.service.confirmPayment(newRide),
                new ApiCallback<Void>() {
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // A transport failure closes the dialog and re-enables the button so the
                        // user can retry, with no message shown.
                        tollRequest.dismiss();
                        payButton.setEnabled(true);
                    }

                    @Override
                    public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                        tollRequest.dismiss();
                        payButton.setEnabled(true);
                        if (!response.isSuccessful()) {
                            // For 404 or 410 a dedicated message is shown and the ride is reloaded
                            // from the activity; any other unsuccessful status only shows a
                            // generic message and leaves the ride as is.
                            if (response.getStatusCode() == 404 || response.getStatusCode() == 410) {
                                ToastUtil.showResToast(activity, R.string.m2, 0);
                                activity.reloadRide();
                            } else
                                ToastUtil.showResToast(activity, R.string.pk, 0);
                            return;
                        }
                        ToastUtil.showResToast(activity, R.string.mw, 0);
                        // On success the updateMyRide flag is persisted to local settings before
                        // the activity reloads the ride.
                        LocalSettings settings = LocalSettings.load();
                        settings.updateMyRide = true;
                        settings.save();
                        activity.reloadRide();
                    }
                });
    }

    public void onPayClicked() {
        tollRequest = new LoadingDialog(getActivity());
        // Disabling the button keeps repeat taps from starting more requests while one is pending;
        // both callbacks re-enable it.
        payButton.setEnabled(false);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside its own task lets this single run finish and
                // then ends the timer's background thread.
                timer.cancel();
                //Запускаем заявку независимо от геокодирования
                synchronized (TollFragment.this) {
                    if (payClicked)
                        requestToll();
                }
            }
        }, 3000);
        // The flag is set and geocodeDone is checked under the same lock the geocode callback
        // uses, so a result arriving concurrently is either seen here or sees payClicked already
        // set.
        synchronized (this) {
            payClicked = true;
            if (geocodeDone) {
                timer.cancel();
                requestToll();
            }
        }
    }

    @Override
    public void onAddressResolved(AddressInfo result, RegeocodeAddress regeocodeAddress, LatLng latLng, String address) {
        synchronized (this) {
            geocodeDone = true;
            String geocode = result.address;
            if (geocode != null && !geocode.isEmpty()) {
                RideRequest ride = RideRequest.loadRideRequest();
                ride.srePlace = geocode;
                ride.saveRide();
                paymentManager.refreshData();
            }

            if (payClicked)
                requestToll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b7, container, false);
        payButton = view.findViewById(R.id.f6);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClicked();
            }
        });
        RideRequest ride = RideRequest.loadRideRequest();
        paymentManager = TripPaymentFragment.newInstance(true, true);
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.v9, paymentManager);
        trans.commit();

        // Special rides skip reverse geocoding, so a pay click on them sends immediately.
        if (ride.isSpecialRide())
            geocodeDone = true;
        else {
            geocodeSearch = new AddressResolver(getContext());
            geocodeSearch.callback = this;
            LatLng location = new LatLng(ride.rreLat, ride.rreLng);
            // The result comes back to onAddressResolved through the callback assigned just above.
            geocodeSearch.reverseGeocode(location, "a");
        }
        return view;
    }
}
