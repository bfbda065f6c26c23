/*
 * Gson fills the three QR parts and the checked flag from same-named JSON fields; each stays empty
 * or 0 when absent.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * A passenger's ticket; its QR code reads prefix + "/" + code + suffix.
 */
public class PassengerTicket {
    @SerializedName("prefix")
    public String prefix = "";
    @SerializedName("code")
    public String code = "";
    @SerializedName("suffix")
    public String suffix = "";
    // 1 once checked
    @SerializedName("checked")
    public int checked = 0;
}
