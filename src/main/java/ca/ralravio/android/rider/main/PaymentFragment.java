/*
 * Runs the trip payment screen by embedding a TripPaymentFragment and answering its submit
 * callback. On submit it loads the stored payment request and sends it to the server. Depending on
 * the reply, it either ends the flow at once or hands the returned order info to AlipayManager.
 * The requesting flag blocks a second submit while a call is in flight, and both callbacks clear
 * it. onCreateView must run first, because it sets the listener, the host reference and the
 * activity class passed on to AlipayManager.
 */
package ca.ralravio.android.rider.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.AlipayManager;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.PayOrder;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.payment.CrossCityPaymentActivity;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.librarymain.payment.TripPaymentFragment;
import ca.ralravio.android.librarymain.payment.TripPaymentFragment.TripPaymentListener;

public class PaymentFragment extends Fragment implements TripPaymentListener {
    private static final Logger3 LOG = LoggerFactory.getLogger(PaymentFragment.class);

    private boolean requesting = false;

    private TripPaymentFragment paymentHelper;
    private RiderMainActivity riderActivity = null;
    /**
     * Stays RiderMainActivity unless onCreateView finds a different host activity.
     */
    private  Class nextActivityClass = RiderMainActivity.class;

    /**
     * Ends payment through the RiderMainActivity host when there is one; otherwise it signals exit
     * to the web view and closes the host activity.
     */
    private void finishFlow(){
        if (riderActivity != null) {
            riderActivity.finishPayment();
        }
        else{
            Activity activity = getActivity();
            // getActivity can return null once the fragment is detached, and in that case nothing
            // is done.
            if (activity  != null){
                CordovaWebViewActivity.sendEventExit(activity );
                activity.finish();
            }
        }
    }

    @Override
    public void onPaySubmitted() {
        if (requesting) return;
        requesting = true;
        final RideRequest order = RideRequest.loadPaymentRequest();
        LOG.trace("payment_method: " + order.paymentMethod);

        // A carType of 10 with an fTotal of 0 means there is nothing to charge, so the flow ends
        // without a server call.
        if (order.carType == 10 && order.fTotal == 0){
            // nothing to pay
            finishFlow();
            return;
        }

        Call<PayOrder> apiorder = ApiClient.service.payWithXm(order);
        ApiClient.enqueueCall(getActivity(),apiorder, new ApiCallback<PayOrder>() {
            @Override
            public void onFailure(Call<PayOrder> call, Throwable t) {
                // A failure only clears the flag so the user can submit again; no message is shown
                // here.
                requesting = false;
            }

            @Override
            public void onSuccess(Call<PayOrder> call, ApiResponse<PayOrder> response) {
                requesting = false;
                if (!response.isSuccessful()) {
                    // Rejections map to messages: 475, 476 and 477 each have their own, 480 to 482
                    // share one, and any other code gets a general one; the user stays on this
                    // screen.
                    if (response.getCode() == 475){
                        ToastUtil.showResToast(getActivity(), R.string.ex, 0);
                    }
                    else if (response.getCode() == 476){
                        ToastUtil.showResToast(getActivity(), R.string.qk, 0);
                    }
                    else if (response.getCode() == 477){
                        ToastUtil.showResToast(getActivity(), R.string.jj, 0);
                    }
                    else if (response.getCode() == 480
                            || response.getCode() == 481
                            || response.getCode() == 482
                            )
                    {
                        ToastUtil.showResToast(getActivity(), R.string.dr, 0);
                    }
                    else {
                        ToastUtil.showResToast(getActivity(), R.string.os, 0);
                    }
                    return;
                }
                PayOrder orderString = response.getBody();
                LOG.trace("order string: " + orderString.toString());
                // save payment method to local settings
                LocalSettings local = LocalSettings.load();
                local.paymentMethod = order.paymentMethod;
                local.save();
                // payMode 2 needs no external step: status 30 becomes 32, payStatus is set to 32,
                // and the request is saved before the flow ends.
                if (orderString.payMode == 2
                ) {
                    if (order.status == 30){
                        order.status = 32;
                    }
                    order.payStatus = 32;
                    order.savePayment();
                    finishFlow();
                }
                else{
                    // Any other pay mode continues with AlipayManager, using the server's
                    // orderInfo and tradeNo.
                    AlipayManager alipay = new AlipayManager(
                            getActivity() ,
                            orderString.orderInfo,order.passengerId, nextActivityClass,
                            2);
                    alipay.startPay(order.paymentMethod, orderString.tradeNo);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dz, container, false);

        // Added as a child fragment with this fragment as its listener, so its submit and place
        // callbacks arrive here.
        paymentHelper = TripPaymentFragment.newInstance(false, true);
        paymentHelper.listener = this;

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.v9, paymentHelper);
        fragmentTransaction.commit();

        if (getActivity() instanceof RiderMainActivity){
            riderActivity = (RiderMainActivity) getActivity();
            riderActivity.titleView.setText(R.string.lz);
        }
        else{
            // not hosted by RiderMainActivity: continue to the cross-city payment screen
            nextActivityClass = CrossCityPaymentActivity.class;
        }

        return view;
    }

    /**
     * Place choices from the embedded fragment are not used on this screen.
     */
    @Override
    public void onPlaceSelected(double lat, double lng, String address) {

    }

    @Override
    public void onResume() {
        super.onResume();
        RideRequest order = RideRequest.loadPaymentRequest();
        // If the stored request already shows status 32 or payStatus 32, as the payMode 2 branch
        // sets them, each resume ends the flow at once.
        if (order.status == 32 ||
                order.payStatus == 32) {
            finishFlow();
        }
    }
}
