/*
 * Holds the signed-in user's profile, cars, balances, points, memberships and schedules as
 * Gson-mapped fields, stored as one object under a single ObjectStore key. Static helpers fetch
 * the stored copy through getInstance, and changes persist only once save writes an object back
 * under that same key. Instance methods read or mutate the maps in place, and mutators such as
 * setCarStatus10 do not save on their own. An empty uid is treated as not signed in by
 * getInstanceOrLogin.
 */
package ca.ralravio.android;

import android.app.Activity;

import ca.ralravio.android.librarymain.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

public class User {
    /**
     * Shared by getInstance and save, so whatever is saved is what the next getInstance reads.
     */
    private static final transient String STORE_KEY = "User";
    /**
     * Gson builds User through its default constructor, so these initial values remain when the
     * JSON lacks a key; an empty uid therefore means no signed-in user.
     */
    @SerializedName("uid")
    public String uid = "";
    @SerializedName("number")
    public String number = "";
    @SerializedName("name")
    public String name = "";
    @SerializedName("photo")
    public String photo = "";
    @SerializedName("type")
    public Integer type = 0;
    @SerializedName("subtype")
    public Integer subtype = 0;
    @SerializedName("sid")
    public String sid = "";
    @SerializedName("sidd")
    public String sidd = "";
    @SerializedName("cars")
    public Map<String, CarUdt> cars = new HashMap<String, CarUdt>();
    @SerializedName("balance")
    public Double balance = 0.0;
    @SerializedName("gas_points")
    public Map<String, GasPoint> gasPoints = new HashMap<String, GasPoint>();
    @SerializedName("pts")
    public Map<String, Integer> pts = new HashMap<String, Integer>();
    @SerializedName("gas_coins")
    public Integer gasCoins = 0;
    @SerializedName("gas_coins2")
    public Integer gasCoins2 = 0;
    @SerializedName("ride_coins")
    public Integer rideCoins = 0;
    @SerializedName("ride_coins2")
    public Integer rideCoins2 = 0;
    @SerializedName("coupons")
    public List<Coupon> coupons = new ArrayList<Coupon>();
    @SerializedName("gift_cards_value")
    public Double giftCardsValue = 0.0;
    @SerializedName("push_id")
    public String pushId = "";
    @SerializedName("d_push_id")
    public String dPushId = "";
    @SerializedName("score")
    public String score = "100.00";
    @SerializedName("ark_score")
    public Integer arkScore = 50;
    @SerializedName("rid")
    public String rid = "";
    @SerializedName("membership_info")
    public Map<String, MembershipInfo> membershipInfo = new HashMap<String, MembershipInfo>();
    @SerializedName("bank_account")
    public String bankAccount = "";
    @SerializedName("bank_name")
    public String bankName = "";
    @SerializedName("bank_city")
    public String bankCity = "";
    @SerializedName("reserved_amount")
    public Double reservedAmount = 0.0;
    /**
     * Keyed by plate number, as removeSchedule drops the same plate from both this map and dSche.
     */
    @SerializedName("p_sche")
    public Map<String, Long> pSche = new HashMap<String, Long>();
    @SerializedName("d_sche")
    public Map<String, Long> dSche = new HashMap<String, Long>();
    @SerializedName("p_info")
    public List<Transaction> pInfo = new ArrayList<Transaction>();

    /**
     * Replaces each character outside ASCII letters and digits with '-', one for one, so length is
     * kept; for example "京A 12" becomes "-A-12".
     */
    public static String sanitizeKey(final String sort) {
        return sort.replaceAll("[^a-zA-Z0-9]", "-");
    }

    public static User getInstance() {
        return ObjectStore.INSTANCE.get(STORE_KEY, User.class);
    }

    /**
     * Loads the stored user, removes the plate from both schedule maps and saves straight away; an
     * unknown plate changes nothing but still saves.
     */
    public static void removeSchedule(final String plateNumber) {
        final User user = getInstance();
        user.pSche.remove(plateNumber);
        user.dSche.remove(plateNumber);
        user.save();
    }

    /**
     * Navigation does not end this method: the user is still returned, so a caller receives the
     * object with empty uid and must check it itself.
     */
    public static User getInstanceOrLogin(final Activity context) {
        final User user = getInstance();
        if (user.uid.isEmpty()) {
            Navigator.navigate(context, LoginActivity.class);
        }
        return user;
    }

    /**
     * Keeps at most the last three characters behind the fixed prefix "1XXXXXXX"; "13812345678"
     * becomes "1XXXXXXX678" and "42" becomes "1XXXXXXX42", while empty input returns "".
     */
    public static String maskNumber(String number) {
        if (number.isEmpty()) {
            return "";
        }
        final int length = number.length();
        // keep only the last three digits visible
        number = number.substring(Math.max(0, length - 3), length);

        return "1" + "XXXXXXX" + number;
    }

    /**
     * Changes only the first car whose plate matches and does not save, so the caller must call
     * save to keep the change.
     */
    public void setCarStatus11(final String plate) {
        for (final CarUdt car : cars.values()) {
            if (car.plate.equals(plate)) {
                car.status = 11;
                return;
            }
        }
    }

    public String getMaskedNumber() {
        return maskNumber(number);
    }

    /**
     * Sums all point values; a null value in the map would throw on unboxing, and a total past
     * Integer.MAX_VALUE wraps.
     */
    public int getTotalPts() {
        int pts = 0;
        for (final Integer value : this.pts.values()) {
            pts += value;
        }
        return pts;

    }

    /**
     * Builds "key:value; " per gas point, then ". pts:", then the pts entries the same way;
     * gasPoints {a:X} and pts {b:3} give "a:X; . pts:b:3; ", in HashMap iteration order.
     */
    public String describePoints() {
        String result = "";
        for (final Map.Entry<String, GasPoint> gasPointEntry : gasPoints.entrySet()) {
            result += gasPointEntry.getKey() + ":" + gasPointEntry.getValue().toString() + "; ";
        }

        result += ". pts:";

        for (final Map.Entry<String, Integer> gasPointEntry : pts.entrySet()) {
            result += gasPointEntry.getKey() + ":" + gasPointEntry.getValue().toString() + "; ";
        }

        return result;
    }

    /**
     * Returns true as soon as any car reports isRental, false for no cars.
     */
    public boolean hasCarFlag() {
        for (final CarUdt car : cars.values()) {
            if (car.isRental()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key joins companyId, stationId and brand with no separator; a missing entry or a count
     * of 1 or less yields 1, so a count of 0 gives 1 and 3 gives 3.
     */
    public int getMembershipCount(final GasStation station, final String brand) {
        final String key = station.companyId + station.stationId + brand;
        final MembershipInfo mi = membershipInfo.get(key);

        if(mi == null) {
            return 1;
        }

        return mi.count <= 1 ? 1 : mi.count;
    }

    /**
     * Returns true once any car has status 2, false when there are no cars.
     */
    public boolean hasPendingCar() {
        for (final CarUdt car : cars.values()) {
            if (car.status == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the stored user with this instance, whichever instance it is.
     */
    public void save() {
        ObjectStore.INSTANCE.put(STORE_KEY, this);
    }

    public String carsToString() {
        String result = "";
        for (final CarUdt carUdt : cars.values()) {
            result += carUdt.toString() + "; ";
        }
        return result;
    }

    /**
     * Like setCarStatus11 but sets status 10; only the first match changes and nothing is saved.
     */
    public void setCarStatus10(final String plate) {
        for (final CarUdt car : cars.values()) {
            if (car.plate.equals(plate)) {
                car.status = 10;
                return;
            }
        }
    }

    public String membershipToString() {
        String result = "";
        for (final MembershipInfo mi : membershipInfo.values()) {
            result += mi.toString() + "; ";
        }
        return result;
    }

    /**
     * rid prints under the label unpaid_rid, gas_points also carries the pts entries through
     * describePoints, and p_info shows only the list size.
     */
    @Override
    public String toString() {
        return "User{" +
                "uid=" + uid +
                ", number='" + number + '\'' +
                ", type=" + type +
                ", subtype=" + subtype +
                ", sid='" + sid + '\'' +
                ", sidd='" + sidd + '\'' +
                ", name='" + name + '\'' +
                ", photo='" + photo + '\'' +
                ", cars=" + carsToString() +
                ", balance=" + balance +
                ", gas_points=" + describePoints() +
                ", gas_coins=" + gasCoins +
                ", gas_coins2=" + gasCoins2 +
                ", ride_coins=" + rideCoins +
                ", ride_coins2=" + rideCoins2 +
                ", gift_cards_value=" + giftCardsValue +
                ", push_id='" + pushId + '\'' +
                ", d_push_id='" + dPushId + '\'' +
                ", score='" + score + '\'' +
                ", ark_score='" + arkScore + '\'' +
                ", unpaid_rid='" + rid + '\'' +
                ", bank_account='" + bankAccount + '\'' +
                ", reserved_amount=" + reservedAmount +
                ", p_info=" + pInfo.size() +
                ", membership_info=" + membershipToString() +
                '}';
    }
}
