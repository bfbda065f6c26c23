/*
 * Holds one coin transaction as a plain record whose public fields map to JSON keys through Gson
 * annotations. It also defines integer status and type codes along with a few constants. The
 * static load and the instance save hand the object to the shared ObjectStore under one constant
 * key, so the two calls always address the same entry.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class ArkCoinTransaction {
  /**
   * The key holds no transaction number, so every instance is saved to and loaded from the same
   * entry.
   */
  private static final transient String TABLE_NAME = "ArkCoinTransaction";
  public static final transient int MAX_RETRIES = 10;
  public static final transient int PAGE_SIZE = 20;
  /**
   * Only these two status codes are defined, and the status field starts as STATUS_NONE.
   */
  public static final transient int STATUS_NONE = 0;
  public static final transient int STATUS_PENDING = 1;
  /**
   * The type field starts as TYPE_NONE and is otherwise expected to hold TYPE_SENT or
   * TYPE_RECEIVED.
   */
  public static final transient int TYPE_NONE = 0;
  public static final transient int TYPE_SENT = 1;
  public static final transient int TYPE_RECEIVED = 2;

  /**
   * SerializedName gives the wire key, which differs from the Java name for the multi-word fields, such
   * as sender_id for senderId.
   */
  @SerializedName("number")
  public String number = "";
  /**
   * The implicit no-arg constructor keeps these initial values when a key is missing from the
   * JSON, but an explicit JSON null can still leave a boxed field null.
   */
  @SerializedName("time")
  public Long time = 0L;
  @SerializedName("status")
  public Integer status = STATUS_NONE;
  @SerializedName("type")
  public Integer type = TYPE_NONE;
  @SerializedName("sender_id")
  public String senderId = "";
  @SerializedName("sender_number")
  public String senderNumber = "";
  @SerializedName("sender_name")
  public String senderName = "";
  @SerializedName("receiver_id")
  public String receiverId = "";
  @SerializedName("receiver_name")
  public String receiverName = "";
  @SerializedName("receiver_number")
  public String receiverNumber = "";
  @SerializedName("receive_time")
  public Long receiveTime = 0L;
  @SerializedName("gas_coins")
  public Integer gasCoins = 0;
  @SerializedName("gas_coins2")
  public Integer gasCoins2 = 0;
  @SerializedName("ride_coins")
  public Integer rideCoins = 0;
  @SerializedName("ride_coins2")
  public Integer rideCoins2 = 0;
  @SerializedName("note")
  public String note = "";


  // Reads the stored transaction from the shared object store.
  public static ArkCoinTransaction load() {
    return ObjectStore.INSTANCE.get(TABLE_NAME, ArkCoinTransaction.class);
  }

  // Writes this transaction to the shared object store.
  public void save() {
    ObjectStore.INSTANCE.put(TABLE_NAME, this);
  }

  public String getNumber() {
    return number;
  }

  public Long getTime() {
    return time;
  }

  @Override
  public String toString() {
    // The labels reuse the wire key names rather than the Java names, and only String values are
    // wrapped in single quotes.
    return "ArkCoinTransaction{" +
        "number='" + number + '\'' +
        ", time=" + time +
        ", status=" + status +
        ", type=" + type +
        ", sender_id='" + senderId + '\'' +
        ", sender_number='" + senderNumber + '\'' +
        ", sender_name='" + senderName + '\'' +
        ", receiver_id='" + receiverId + '\'' +
        ", receiver_name='" + receiverName + '\'' +
        ", receiver_number='" + receiverNumber + '\'' +
        ", receive_time=" + receiveTime +
        ", gas_coins=" + gasCoins +
        ", gas_coins2=" + gasCoins2 +
        ", ride_coins=" + rideCoins +
        ", ride_coins2=" + rideCoins2 +
        ", note='" + note + '\'' +
        '}';
  }
}
