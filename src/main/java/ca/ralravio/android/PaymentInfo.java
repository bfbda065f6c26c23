/*
 * Holds Gson-mapped payment result fields and persists them as one object under a fixed key in
 * Analytics.store. load reads the object back, save overwrites it, and createRecord copies
 * selected fields into a new PayOrder stamped with the given tid.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class PaymentInfo {
    @SerializedName("alipay_trade_app_pay_response")
    public String response = "";

    @SerializedName("sign")
    public String sign = "";

    @SerializedName("sign_type")
    public String signType = "";

    @SerializedName("tid")
    public String tid = "";

    @SerializedName("uid")
    public String uid = "";

    @SerializedName("payment_method")
    public int paymentMethod = 0;

    @SerializedName("paymentType")
    public int paymentType = 0;

    @SerializedName("wxErrCode")
    public int wxErrCode = 0;

    /**
     * Shared by load and save so both address the same stored entry.
     */
    private static final transient String STORAGE_KEY = "PaymentInformation";

    public static PaymentInfo load() {
        return Analytics.store.get(STORAGE_KEY, PaymentInfo.class);
    }

    public void save() {
        Analytics.store.put(STORAGE_KEY, this);
    }

    public PayOrder createRecord(String tid) {
        PayOrder record = new PayOrder();
        record.signType = this.tid;
        record.tid = tid;
        record.sign = this.paymentType;
        record.response = this.paymentMethod;

        return record;
    }
}
