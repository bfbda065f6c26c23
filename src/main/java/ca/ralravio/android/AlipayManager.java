/*
 * Starts an Alipay payment for an order and reacts to its result. startPay first saves a
 * PaymentInfo record with the order, product, method and pay mode. For methods 10 or 1010 it runs
 * the blocking SDK call on a new thread and posts the result map to a handler. The handler reads
 * the static activity, pay mode and callback class set by the latest constructor call. On status
 * "9000" it extracts the trade number and either shows a paid toast or calls payOrder; any other
 * status reports the failure to the server.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AlipayManager {
    private static final Logger3 logger = LoggerFactory.getLogger(AlipayManager.class);
    String orderInfo = "";
    String productName = "";
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates this object; create the manager on the main thread so handleMessage can show toasts.
     */
    private final Handler handler = new PaymentHandler();
    /**
     * These fields are static, so each new instance replaces the activity, mode and callback class
     * seen by any payment still in flight.
     */
    static Activity activity;
    public static final int PAY_MODE_ONE = 1;
    public static final int PAY_MODE_TWO = 2;
    public static final int PAY_MODE_THREE = 3;
    private static int payMode;

    public AlipayManager(Activity activity, String orderInfo, String productName, Class callbackClass, int payMode) {
        AlipayManager.activity = activity;
        this.orderInfo = orderInfo;
        this.productName = productName;
        AlipayManager.callbackClass = callbackClass;
        AlipayManager.payMode = payMode;
    }

    static class PaymentHandler extends Handler {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message message) {
            PayResult payResult = new PayResult((Map<String, String>) message.obj);
            String result = payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            logger.trace("paid result: " + resultStatus + ", " + result);

            // Built before the status check so both the success and failure paths use the same
            // order record.
            PayOrder order = PaymentInfo.load().createRecord("");
            if ("9000".equals(resultStatus)) {
                try {
                    // Skips the 11-character key "\"trade_no\":" plus one more character, the
                    // value's opening quote; for {"trade_no":"T1"} this leaves T1"}, and the next
                    // line cuts at the first quote to give T1.
                    result = result.substring(result.indexOf("\"trade_no\":") + 12);
                    order.tid = result.substring(0, result.indexOf("\""));
                    logger.trace("trade_no: " + order.tid);
                } catch (Exception e) {
                    logger.error("", e);
                }

                // In mode 2, a ride request with status or payStatus 32 counts as already paid;
                // otherwise payOrder marks the order as paying.
                if (payMode == 2) {
                    RideRequest request = RideRequest.loadPaymentRequest();
                    if (request.status == 32 || request.payStatus == 32) {
                        ToastUtil.showCustomToast(activity, R.string.paid_successfully, 0, 1);
                    } else {
                        payOrder(activity, order);
                    }
                } else if (payMode == 3) {
                    PaymentInfo config = PaymentInfo.load();
                    if (config.paymentType == 2) {
                        ToastUtil.showCustomToast(activity, R.string.paid_successfully, 0, 1);
                    } else {
                        payOrder(activity, order);
                    }
                } else {
                    GasTransaction transaction = GasTransaction.create();
                    if (transaction.status == 2) {
                        ToastUtil.showCustomToast(activity, R.string.paid_successfully, 0, 1);
                    } else {
                        payOrder(activity, order);
                    }
                    // Only this default branch navigates to the callback class, and it does so
                    // after either outcome.
                    Navigator.navigate(activity, AlipayManager.callbackClass);
                }
            } else {
                // Any status other than "9000" is reported as failed, with no toast shown.
                ApiClient.enqueueCall(null, ApiClient.service.reportPaymentFailed(order));
            }
        }
    }

    /**
     * Keeps only pieces that split into exactly two parts, so "a=1&b&c=2=3" yields only a=1. A
     * later duplicate key overwrites an earlier one, and the TreeMap keeps the keys sorted.
     */
    private void parseQuery(String query, SortedMap<String, String> params) {
        for (String param : query.split("&")) {
            String[] pair = param.split("=");
            if (pair.length == 2) {
                params.put(pair[0], pair[1]);
            }
        }
    }

    /**
     * Asks the server to mark the order as paying, then shows the waiting-for-confirmation toast.
     */
    public static void payOrder(final Activity act, final PayOrder order) {
        ApiClient.enqueueCall(act, ApiClient.service.markPaying(order));
        ToastUtil.showCustomToast(act, R.string.paid_successfully_waiting_confirmation, 1, 1);
    }

    static Class callbackClass = null;

    public void startPay(Integer paymentMethod, final String query) {
        PaymentInfo info = new PaymentInfo();
        info.tid = orderInfo;
        info.uid = productName;
        info.paymentMethod = paymentMethod;
        info.paymentType = payMode;
        info.save();

        // paymentMethod is unboxed for these comparisons, so a null value throws. Methods 10 and
        // 1010 use the Alipay SDK, 30 and 1030 only log, and any other value falls through to
        // query parsing.
        if (paymentMethod == 10 || paymentMethod == 1010) {
            // The Alipay SDK call blocks, so it runs off the main thread and reports back through the handler
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> map = alipay.payV2(query, true);
                    Message message = new Message();
                    message.obj = map;
                    // The result map travels in obj, and handleMessage casts it back to a map.
                    handler.sendMessage(message);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
            return;
        } else if (paymentMethod == 30 || paymentMethod == 1030) {
            logger.trace("paying by YIPay");
            return;
        }

        SortedMap<String, String> params = new TreeMap<String, String>();
        parseQuery(query, params);
    }
}
