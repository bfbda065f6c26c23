/*
 * Handles the reply to a trip-start call. A failure or an unsuccessful response re-enables the
 * fragment's first button, and the unsuccessful response also shows an error toast. On success it
 * logs the record, sets status 21, stamps the pick stop's departure time and saves the ride. It
 * then restarts the refresh timer, records the status time, refreshes the layout, starts
 * navigation and moves the camera after two seconds.
 */
package ca.ralravio.android.ark.ride;

import android.os.Handler;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.RoutePoint;

import java.util.Date;

class TripStartCallback extends ApiCallback<Void> {

    final RideFragment fragment;
    final RideRequest request;
    TripStartCallback(RideFragment fragment, RideRequest request) {
        this.fragment = fragment; this.request = request;
    }
    @Override
    public void onFailure(Call<Void> call, Throwable tr) {
        fragment.enableButtonOne(true);
    }

    @Override
    public void onResponse(Call<Void> call, ApiResponse<Void> apiResponse) {
        if (!apiResponse.isSuccessful()) {
            fragment.showToastError(apiResponse.getErrorCode());
            fragment.enableButtonOne(true);
            return;
        }
        RideRequest.logRecord(request.requestId);
        // The status and departure time are set before saveRide so the saved ride includes them.
        // updateLayout then runs on the new state.
        request.status = 21;
        RoutePoint start = request.pickStop();
        // pickStop may return null, and then no departure time is recorded.
        if (start != null) {
            start.departureTime = new Date().getTime();
        }
        request.saveRide();
        fragment.startRefreshTimer();
        fragment.lastStatusTime = new Date().getTime();
        fragment.updateLayout();
        fragment.startNavigation(1000);
        RideFragment.logger.trace("trip starts ok.");
        // new Handler() binds to the current thread's Looper, so the delayed camera move runs on
        // the thread that delivered this response.
        Handler handler = new Handler();
        final RideRequest request = this.request;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.moveCameraTo(request);
            }
        }, 2000L);
    }

}
