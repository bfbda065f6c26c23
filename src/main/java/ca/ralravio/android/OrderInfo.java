/*
 * Gson fills the four fields from tid, wp_tid, status and order_no, and any field absent from the
 * answer keeps its empty or zero default. toString prints every field under its JSON name.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a gas order: its ids, the order string for the payment SDK, and status
 * 2 when it is already paid.
 */
public class OrderInfo {
    @SerializedName("tid")
    public String tid = "";

    @SerializedName("wp_tid")
    public String wpTid = "";

    @SerializedName("status")
    public Integer status = 0;

    @SerializedName("order_no")
    public String orderNo = "";

    @Override
    public String toString() {
        return "OrderInfo{" +
                "tid='" + tid + '\'' +
                ", wp_tid='" + wpTid + '\'' +
                ", status=" + status +
                ", order_no='" + orderNo + '\'' +
                '}';
    }
}
