/*
 * Holds one car record that Gson maps to and from JSON using the snake_case names in the
 * annotations. A static helper turns a numeric type code into a display name and can use a name
 * supplied by a RideRequest instead. Each text field starts empty and each number starts at zero,
 * so a new record has no null fields.
 */
package ca.ralravio.android;

import java.util.Date;
import com.google.gson.annotations.SerializedName;

public class CarUdt {

    /** 车牌号 */
    @SerializedName("plate")
    public String plate = "";
    /** 型号（品牌） */
    @SerializedName("brand")
    public String brand = "";
    /** 型号（名称） */
    @SerializedName("model")
    public String model = "";
    /** 颜色 */
    @SerializedName("color")
    public String color = "";
    /** 录入时间 */
    @SerializedName("register_time")
    public Long registerTime = new Date().getTime();
    /** 行驶证照片 */
    @SerializedName("license_photo")
    public String licensePhoto = "";
    /** 保险证明照片 */
    @SerializedName("insurance_photo")
    public String insurancePhoto = "";
    /** 车辆状态 */
    @SerializedName("status")
    public Integer status = 0;
    /** 车的类别：1、舒适型 2、商务型 3、尊贵型 10、出租车*/
    @SerializedName("type")
    public Integer type = 0;
    @SerializedName("selected")
    public Boolean selected = false;

    /**
     * Static fields are not serialized, so these codes never show up in the JSON.
     */
    public static final transient int TYPE_ECONOMY_CODE = 0,
            TYPE_COMFORT_CODE = 1,
            TYPE_BUSINESS_CODE = 2,
            TYPE_LUXURY_CODE = 3,
            TYPE_RENTAL_CODE = 10;

    /**
     * A second set of type constants with the same values for 0, 1, 2 and 10.
     */
    public static final transient int TYPE_ECONOMY = 0,
            TYPE_COMFORT = 1,
            TYPE_BUSINESS = 2,
            TYPE_RENTAL = 10,
            VALUE_11 = 11;

    /**
     * Any code without a case falls back to the economy name, for example 5 gives the same text as
     * 0.
     */
    public static String typeName(int i) {
        switch (i) {
            case TYPE_ECONOMY_CODE: return "经济型";
            case TYPE_COMFORT_CODE: return "舒适型";
            case TYPE_BUSINESS_CODE: return "商务型";
            case TYPE_LUXURY_CODE: return "尊贵型";
            case TYPE_RENTAL_CODE: return "出租车";
        }
        return "经济型";
    }

    /**
     * Uses the request's own name for code i when the request is non-null and carNames.get(i) is
     * non-null, and otherwise uses typeName, so a null request with code 3 gives the luxury name.
     */
    public static String typeNameOr(int i, RideRequest dto) {
        return dto != null && dto.carNames.get(i) != null
                ? dto.carNames.get(i)
                : typeName(i);
    }

    public boolean isRental() {
        // Reads status, not type, and is true only when it equals 10.
        return status == TYPE_RENTAL_CODE;
    }

    /**
     * Copies the listed fields by reference into obj, and leaves licensePhoto, insurancePhoto and
     * selected on the target as they were.
     */
    public void copyTo(CarUdt obj) {
        obj.plate = plate;
        obj.brand = brand;
        obj.model = model;
        obj.color = color;
        obj.registerTime = registerTime;
        obj.status = status;
        obj.type = type;
    }

    @Override
    public String toString() {
        return "CarUDT{" +
                "plate='" + plate + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", color='" + color + '\'' +
                ", register_time=" + registerTime +
                ", license_photo='" + licensePhoto + '\'' +
                ", status=" + status +
                ", type=" + type +
                ", selected=" + selected +
                '}';
    }
}
