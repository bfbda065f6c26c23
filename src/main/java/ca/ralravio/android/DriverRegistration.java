package ca.ralravio.android;

import java.util.Date;

/**
 * Driver registration form data, persisted in the object store under a fixed key.
 */
public class DriverRegistration {
    private static final transient String REGISTRATION_KEY = "DriverRegistration";

    /**
     * Returns whatever the store holds under the fixed key; every instance shares that one slot,
     * so a later save overwrites an earlier registration.
     */
    public static DriverRegistration load() {
        return ObjectStore.store.get(REGISTRATION_KEY, DriverRegistration.class);
    }
    public void save() {
        ObjectStore.store.put(REGISTRATION_KEY, this);
    }

    @Override
    public String toString()
    {
        // Throws NullPointerException if car has been set to null, since car.toString() is called
        // directly rather than concatenated.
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

    @JsonKey("uid")
    public String uid = "";
    @JsonKey("number")
    public String number = "";
    @JsonKey("name")
    public String name = "";
    @JsonKey("photo")
    public String photo = "";
    @JsonKey("birth")
    public Long birth = new Date().getTime();
    @JsonKey("city")
    public String city = "";
    @JsonKey("id_card")
    public String idCard = "";
    @JsonKey("id_card_photo")
    public String idCardPhoto = "";
    @JsonKey("id_card_photo2")
    public String idCardPhoto2 = "";
    @JsonKey("license_time")
    public Long licenseTime = new Date().getTime();
    @JsonKey("license_photo")
    public String licensePhoto = "";
    @JsonKey("car")
    public CarUdt car = new CarUdt();
    @JsonKey("status")
    public int status = 0;
    @JsonKey("note")
    public String note = "";
    @JsonKey("referee")
    public String referee = "";
}
