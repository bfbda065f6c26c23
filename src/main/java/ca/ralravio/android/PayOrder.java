/*
 * Gson maps each field to the snake_case name in its annotation. Fields absent from the JSON keep
 * their empty or zero defaults, and toString prints every field under its JSON name.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * A ride's payment order. The server answers a pay request with payMode, orderInfo and tradeNo
 * (payMode 2: settled without the payment SDK); the app reports the outcome with tid (the trade
 * number), signType (the order), sign (the payment type) and response (the payment method), as
 * PaymentInfo.createRecord fills them.
 */
public class PayOrder {
    /**
     * The field is boxed, so an explicit JSON null makes it null while an absent key leaves it at
     * 0.
     */
    @SerializedName("pay_mode")
    public Integer payMode = 0;

    @SerializedName("order_info")
    public String orderInfo = "";

    @SerializedName("trade_no")
    public String tradeNo = "";

    @SerializedName("tid")
    public String tid = "";

    @SerializedName("sign_type")
    public String signType = "";

    /**
     * The field is an Integer in the JSON, unlike sign_type beside it.
     */
    @SerializedName("sign")
    public Integer sign = 0;

    @SerializedName("response")
    public Integer response = 0;

    @Override
    public String toString() {
        return "PayOrder{" +
                "pay_mode=" + payMode +
                ", order_info='" + orderInfo + '\'' +
                ", trade_no='" + tradeNo + '\'' +
                ", tid='" + tid + '\'' +
                ", sign_type='" + signType + '\'' +
                ", sign=" + sign +
                ", response=" + response +
                '}';
    }
}
