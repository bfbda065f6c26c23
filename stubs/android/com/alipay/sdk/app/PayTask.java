/*
 * Stand-in for the Alipay SDK's PayTask (a billing SDK).
 * There is no payment service behind it: payV2 never contacts anyone and answers "unpaid"
 * (resultStatus "6001", the user-cancelled status) with an empty result. Only a test's own call
 * to setNextResultStatus can make the next answer carry another status, such as "9000" (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Status answered when no test has asked for another one: the payment was cancelled. */
    private static final String STATUS_CANCELLED = "6001";

    private static final Object LOCK = new Object();
    private static String nextResultStatus;

    /**
     * The activity is ignored in this stub; the real SDK uses it to open its payment screen.
     */
    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the next payV2 call (one call, on any PayTask) answers with this
     * resultStatus instead of the cancelled status; null clears a pending value. The app must
     * never call this.
     */
    public static void setNextResultStatus(String resultStatus) {
        synchronized (LOCK) {
            nextResultStatus = resultStatus;
        }
    }

    /**
     * Answers the payment of orderInfo. The map holds "resultStatus", "result" and "memo", as the
     * caller reads them. No money moves: the result is always empty.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // orderInfo and showLoading are ignored here; the real payV2 sends the order and may show
        // a loading dialog.
        String status;
        synchronized (LOCK) {
            status = nextResultStatus;
            nextResultStatus = null;
        }
        Map<String, String> answer = new HashMap<String, String>();
        if (status == null) {
            answer.put("resultStatus", STATUS_CANCELLED);
            answer.put("memo", "No payment service in this build; the payment was not made.");
        } else {
            answer.put("resultStatus", status);
            answer.put("memo", "");
        }
        answer.put("result", "");
        return answer;
    }
}
