/*
 * Holds one payment record whose fields Gson maps to the JSON keys in each @SerializedName. The
 * static constants are marked transient, which keeps them out of serialization. The no-argument
 * constructor leaves every field at its default.
 */
package ca.ralravio.android;

import java.util.Date;
import com.google.gson.annotations.SerializedName;

public class  PaymentBase {
    public static final transient int MAX_RETRIES = 10;
    public static final transient int TIMEOUT_SECONDS = 30;
    public static final transient int RETRY_DELAY_SECONDS = 20;
    public static final transient int POLL_INTERVAL_MS = 1000;
    public static final transient int STATUS_NONE = 0;
    public static final transient int STATUS_PENDING = 3;

    public static final transient String EVENT_EXIT_ACTIVITY_TAG = "Payment-EventExitActivity";

    public static final transient int CHANNEL_TYPE_B = 1;
    public static final transient int CHANNEL_TYPE_A = 2;

    @SerializedName("hour")
    public String hour = "";
    @SerializedName("time")
    public Long time = new Date().getTime();
    @SerializedName("id")
    public String id = "";
    @SerializedName("tid")
    public String transactionId = "";
    @SerializedName("uid")
    public String userId = "";
    @SerializedName("via")
    public Integer via = 0;
    @SerializedName("total_amount")
    public Double totalAmount = 0.00;
    @SerializedName("payment_amount")
    public Double paymentAmount = 0.00;
    @SerializedName("balance_used")
    public Double balanceUsed = 0.00;
    /**
     * The default 0 equals STATUS_NONE.
     */
    @SerializedName("status")
    public Integer status = 0;   // Indicates the status of the payment
    @SerializedName("pid")
    public String pid = "";
    @SerializedName("result")
    public String result = "";

    public PaymentBase() {

    }

    @Override
    public String toString() {
        // Labels the transactionId and userId values with their JSON keys, tid and uid.
        return "PaymentBase{" +
                "hour='" + hour + '\'' +
                ", time=" + time +
                ", id='" + id + '\'' +
                ", tid='" + transactionId + '\'' +
                ", uid='" + userId + '\'' +
                ", via=" + via +
                ", total_amount=" + totalAmount +
                ", payment_amount=" + paymentAmount +
                ", status=" + status +
                ", pid='" + pid + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
