/*
 * Holds a driver's registration form as public fields that Gson maps to snake_case JSON keys, and
 * reads or writes the whole object in a shared store under one fixed key. load and save both pass
 * that key to ObjectStore.INSTANCE, so they address the same entry.
 */
package ca.ralravio.android;

import java.util.Date;
import com.google.gson.annotations.SerializedName;

/**
 * Driver registration form data, persisted in the object store under a fixed key.
 */
public class DriverRegistration {
    private static final transient String REGISTRATION_KEY = "DriverRegistration";

    /**
     * The class object tells the store which type to rebuild from the stored entry.
     */
    public static DriverRegistration load() {
        return ObjectStore.INSTANCE.get(REGISTRATION_KEY, DriverRegistration.class);
    }
    /**
     * Writes this instance under the same key that load reads.
     */
    public void save() {
        ObjectStore.INSTANCE.put(REGISTRATION_KEY, this);
    }

    @Override
    public String toString()
    {
        return "DriverRegistration{" + "uid=" + uid +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", photo='" + photo + '\'' +
                ", birth=" + birth +
                ", city='" + city + '\'' +
                ", id_card='" + idCard + '\'' +
                ", id_card_photo='" + idCardPhoto + '\'' +
                ", id_card_photo2='" + idCardPhoto2 + '\'' +
                ", license_time=" + licenseTime +
                ", license_photo='" + licensePhoto + '\'' +
                ", car=" + car.toString() +
                ", status=" + status +
                ", note=" + note +
                ", referee=" + referee +
                '}';
    }

    @SerializedName("uid")
    public String uid = "";
    @SerializedName("number")
    public String number = "";
    @SerializedName("name")
    public String name = "";
    @SerializedName("photo")
    public String photo = "";
    /**
     * Defaults to the current time in epoch milliseconds at construction, not to an actual birth
     * date.
     */
    @SerializedName("birth")
    public Long birth = new Date().getTime();
    @SerializedName("city")
    public String city = "";
    @SerializedName("id_card")
    public String idCard = "";
    @SerializedName("id_card_photo")
    public String idCardPhoto = "";
    @SerializedName("id_card_photo2")
    public String idCardPhoto2 = "";
    /**
     * Same default as birth: the construction time in milliseconds.
     */
    @SerializedName("license_time")
    public Long licenseTime = new Date().getTime();
    @SerializedName("license_photo")
    public String licensePhoto = "";
    @SerializedName("car")
    public CarUdt car = new CarUdt();
    /**
     * A primitive, so it starts at 0 and cannot be null, unlike the Long timestamps.
     */
    @SerializedName("status")
    public int status = 0;
    @SerializedName("note")
    public String note = "";
    @SerializedName("referee")
    public String referee = "";
}
