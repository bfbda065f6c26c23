/*
 * Asks the server for the cancellation fee of a ride request when the dialog button is clicked. If
 * the fee string is exactly "0", the trip is cancelled at once. Any other fee is turned into a
 * message, and the user must confirm in a second dialog before the trip is cancelled. A response
 * that is not successful only shows an error toast.
 */
package ca.ralravio.android.ark.ride;

import android.content.DialogInterface;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;

class PaymentDialogListener implements DialogInterface.OnClickListener {

    final RideFragment fragment;
    final RideRequest request;
    PaymentDialogListener(RideFragment fragment, RideRequest request) {
        this.fragment = fragment;
        this.request = request;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ApiClient.enqueueCall(fragment.getActivity(), ApiClient.service.getDriverCancelFee(request.requestId), new ApiCallback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable tr) {
            }

            @Override
            public void onResponse(Call<String> call, ApiResponse<String> apiResponse) {
                if (!apiResponse.isSuccessful()) {
                    fragment.showToastError(apiResponse.getErrorCode());
                    return;
                }
                String confirmedFeeStr = apiResponse.getData();
                // This is an exact string compare, so "00" or "0.0" skips this path and goes on to
                // parsing.
                if (confirmedFeeStr.equals("0")) {
                    fragment.cancelTrip(request);
                    return;
                }
                // The fee is read as an integer in hundredths and divided by 100.0, so "250" gives
                // 2.5. The sign is dropped, so "-250" also gives 2.5. A string such as "2.5" makes
                // parseInt throw NumberFormatException.
                double diff = Math.abs(Integer.parseInt(confirmedFeeStr) / 100.0);
                // The message prefix depends only on whether srsTime is positive. Zero or negative
                // values use the second string.
                int prefix = (request.srsTime > 0) ? R.string.ch : R.string.cj;
                String msg = fragment.getActivity().getString(prefix)
                        + AppUtils2.formatYuan(diff) + fragment.getActivity().getString(R.string.ck);
                fragment.showConfirmDialogWithMessage(msg, R.string.ql, R.string.j3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        fragment.cancelTrip(request);
                    }
                });
            }
        }
        );
    }
}
