/*
 * Payment screen that, after a successful payment, passes the order to AlipayManager unless the
 * saved ride request already has status or pay status 32. It then closes in either case.
 */
package ca.ralravio.android.common.payment;

import android.os.Bundle;

import ca.ralravio.android.AlipayManager;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.PayOrder;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;

public class CrossCityPaymentActivity extends PaymentActivity {
    private static final Logger3 logger2 = LoggerFactory.getLogger(CrossCityPaymentActivity.class);

    @Override
    void onPaymentResult(PayOrder payOrder) {
        super.onPaymentResult(payOrder);

        RideRequest request = RideRequest.loadPaymentRequest();
        // If either field equals 32, the order is not passed on, but finish() below still runs.
        if (request.status.intValue() != 32
                && request.payStatus.intValue() != 32) {
            AlipayManager.payOrder(this, payOrder);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews() assigns statusText, so it must run before the next line.
        initViews();
        statusText.setText(getResources().getString(R.string.ki));
    }
}
