/*
 * Holds one gas station's data as Gson fills it through the @SerializedName keys, and derives net
 * prices, quotes, discount percentages, reward coins and point-redemption plans from it. register
 * stores this object in Analytics.store under a fixed key and getInstance reads it back.
 * getNetPrice feeds quoteFuel and quoteFuelByPrice, calculateRewardCoins and getDiscountPercent
 * read the two rule lists, and splitRedeemPoints and getRedeemPlan walk redeemRules from the
 * largest key down. The transient scratch fields are skipped by Gson.
 */
package ca.ralravio.android;

import ca.ralravio.android.librarymain.coins.CoinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import com.google.gson.annotations.SerializedName;

public class GasStation {

    @SerializedName("cid")
    public String companyId = "";
    @SerializedName("id")
    public String stationId = "";
    @SerializedName("gs_code")
    public String gsCode = "";
    @SerializedName("brand")
    public String brand = "";
    @SerializedName("name")
    public String stationName = "";
    @SerializedName("lat")
    public Double latitude = 0.0;
    @SerializedName("lng")
    public Double longitude = 0.0;
    @SerializedName("address")
    public String address = "";
    @SerializedName("phone")
    public String phone = "";
    @SerializedName("photos")
    public List<String> photos = new ArrayList<>();
    @SerializedName("handles")
    public SortedMap<Integer, String> handles = new TreeMap<>();
    @SerializedName("gas_prices")
    public Map<String, FuelPrice> gasPrices = new TreeMap<>();
    @SerializedName("home_link")
    public String homeLink = "https://home.example";
    @SerializedName("logo")
    public String logo = "";
    @SerializedName("redeem_rules")
    public Map<Integer, Double> redeemRules = new TreeMap<>(Collections.reverseOrder());
    @SerializedName("point_redeem_value")
    public double pointRedeemValue = 0;
    @SerializedName("reward_rules_v2")
    public List<GasPointReward> rewardRules = new ArrayList<>();
    @SerializedName("ride_coins2_per_rmb")
    public double rideCoinsPerRmb = 0;
    @SerializedName("ride_coins2_per_litre")
    public double rideCoinsPerLitre = 0;

    @SerializedName("services")
    public int services = 0;

    @SerializedName("member_discount")
    public Map<String, Double> memberDiscount = new HashMap<>();

    @SerializedName("member_discount_next")
    public Map<String, Double> memberDiscountNext = new HashMap<>();

    @SerializedName("ark_discount")
    public Map<String, Double> arkDiscount = new HashMap<>();

    @SerializedName("max_ark_discount")
    public Map<String, Double> maxArkDiscount = new HashMap<>();

    @SerializedName("max_member_discount")
    public Map<String, Double> maxMemberDiscount = new HashMap<>();

    @SerializedName("member_types")
    public Map<String, Integer> memberTypes = new HashMap<>();

    @SerializedName("ride_gas_reward")
    public double rideGasReward = 0;

    @SerializedName("nl_litres")
    public Map<String, Integer> nlLitres = new HashMap<>();

    @SerializedName("nl_rides")
    public Map<String, Integer> nlRides = new HashMap<>();

    @SerializedName("duty_time")
    public int dutyTime = 0;

    @SerializedName("duty_rides")
    public int dutyRides = 0;

    @SerializedName("g2_redeem_rules")
    public List<G2RedeemRule> g2RedeemRules = new ArrayList<>();

    @SerializedName("measure_unit_type")
    public int measureUnitType = 0;

    public transient double scratchAmount = 0;
    public transient double scratchValue = 0;
    public transient String scratchLabel = "";

    public static final transient int UNIT_TYPE_ZERO = 0;
    public static final transient int UNIT_TYPE_ONE = 1;
    public static final transient int UNIT_TYPE_TWO = 2;

    public static final transient String[] UNIT_LABELS = {"L", "Gal."};

    private final static transient String CLASS_KEY = "GasStation";
    private final static Logger3 LOGGER = LoggerFactory.getLogger(GasStation.class);

    /**
     * Returns the object that register last put under CLASS_KEY.
     */
    public static GasStation getInstance() {
        return Analytics.store.get(CLASS_KEY, GasStation.class);
    }

    /**
     * Returns the larger of two truncated counts from the reward rule whose rewardType equals the
     * transaction's gas type: highPoint times remaining balance, and lowPoint times quantity. If
     * several rules match, the last one wins, and no match gives 0. For example, highPoint 2,
     * balance 150.5, lowPoint 5 and quantity 20.3 give 301 and 101, so the result is 301.
     */
    public int calculateRewardCoins(GasTransaction txn, User user) {
        int coins = 0, coins3 = 0;

        String type = txn.gasType;

        double amount = txn.remainingBalance();

        // A balance under 0.01 or an empty rule list returns before the quantity is computed.
        if (amount < 0.01 || rewardRules.size() < 1) return 0;

        double litre = txn.calculateQuantity();

        for (GasPointReward r : rewardRules) {
            if (type.equals(r.rewardType)) {
                coins = (int) (r.highPoint * amount);
                coins3 = (int) (r.lowPoint * litre);
            }
        }

        return Math.max(coins, coins3);
    }

    public void register() {
        Analytics.store.put(CLASS_KEY, this);
    }

    /**
     * Compares rideCoinsPerLitre with net price times rideCoinsPerRmb. A tie or a larger per-litre
     * figure reports that figure with the first unit label; otherwise it reports the per-RMB
     * figure with the second label. For example, with price 7.5, per-RMB 2 and per-litre 20, 20 >=
     * 15, so the result is 20. An unknown gas type prices at 999999, which pushes the choice to
     * per-RMB unless both rates are zero.
     */
    public DiscountResult quoteFuel(String gasType, User user) {
        double price = getNetPrice(gasType, user);
        DiscountResult result = new DiscountResult();
        double litres = this.rideCoinsPerLitre;
        double amount = this.rideCoinsPerRmb;
        if (litres >= price * amount) {
            result.value = litres;
            result.unit = "升";
        }
        else {
            result.value = amount;
            result.unit = "圆";
        }
        return result;
    }

    /**
     * Takes the first g2 rule for the gas type. A positive litres value is the ratio; otherwise
     * positive points are divided by the listed price. The ratio is clamped to [0,1], and the
     * method returns 100 minus its rounded percentage. For example, points 2.4 at price 8 gives
     * 0.3, which returns 70. No matching rule returns 100.
     */
    public int getDiscountPercent(String gasType) {
        double ratio = 0;

        for (G2RedeemRule rule : this.g2RedeemRules) {
            if (gasType.equals(rule.gasType)) {
                if (rule.litres != null && rule.litres > 0) {
                    ratio = rule.litres;
                    break;
                } else if (rule.points != null && rule.points > 0) {
                    FuelPrice fp = this.gasPrices.get(gasType);
                    // With no listed price, the large divisor makes the ratio nearly zero, so the
                    // result is about 100.
                    if (fp == null) {
                        fp = new FuelPrice();
                        fp.price = 99999;
                    }
                    ratio = rule.points / fp.price;
                    break;
                }
                // A matching rule with neither field positive still ends the search, leaving ratio
                // 0.
                break;
            }
        }

        if (ratio >= 1) ratio = 1;
        if (ratio < 0) ratio = 0;

        return 100 - (int) Math.round(ratio * 100);
    }

    /**
     * Applies the same litres-versus-amount comparison per matching reward rule, using lowPoint
     * and highPoint. Only the litre branch stops the loop, so a later matching rule can overwrite
     * an amount result. No match returns the DiscountResult defaults.
     */
    public DiscountResult quoteFuelByPrice(String gasType, User user) {
        double price = getNetPrice(gasType, user);
        DiscountResult result = new DiscountResult();

        for (GasPointReward r : this.rewardRules) {
            if (gasType.equals(r.rewardType)) {
                double litres = r.lowPoint;
                double amount = r.highPoint;
                if (litres >= price * amount) {
                    result.value = litres;
                    result.unit = "升";
                    break;
                } else {
                    result.value = amount;
                    result.unit = "圆";
                }
            }
        }
        return result;
    }

    /**
     * Splits a money amount greedily. For each rule, largest key first, it truncates the remaining
     * amount divided by the rule value and adds key times count to units and count times value to
     * amount. For example, rules {100:10, 10:1} and amount 25.5 give 2 then 5 points, for units
     * 250 and amount 25; the leftover 0.5 is dropped.
     */
    public CoinAmount splitRedeemPoints(double amount) {
        SortedMap<Integer, Double> redeemRules = new TreeMap<>(Collections.reverseOrder());
        redeemRules.putAll(this.redeemRules);
        CoinAmount ret = new CoinAmount();
        for (Map.Entry<Integer, Double> e : redeemRules.entrySet()) {
            double total = amount - ret.amount;
            // Rules whose value exceeds what is left are skipped, and smaller ones may still fit.
            if (total < e.getValue()) continue;
            int points = Double.valueOf(total/e.getValue()).intValue();
            ret.units += e.getKey() * points;
            ret.amount += points * e.getValue();
        }
        return ret;
    }

    /**
     * Works in integer units rather than money; the copy leaves this.redeemRules untouched and
     * fixes the largest-first order.
     */
    public CoinAmount getRedeemPlan(Integer amount) {
        SortedMap<Integer, Double> redeemRules = new TreeMap<>(Collections.reverseOrder());
        redeemRules.putAll(this.redeemRules);
        return buildRedeemPlanRecursive(redeemRules, amount);
    }

    /**
     * Ignores this station's rules and delegates entirely to CoinUtils.
     */
    public CoinAmount buildRedeemPlan(Integer amount) {
        return CoinUtils.fromCoins(amount);
    }

    /**
     * Joins with no separator, so brand "A" and name "B" give "AB".
     */
    public String getDisplayName() {
        return this.brand + this.stationName;
    }

    /**
     * Picks the first key, in map order, that does not exceed amount, recurses on the remainder
     * and adds the key and value to the sub-plan. With {100:10, 10:1} and 250, it takes 100, 100,
     * then five 10s, giving units 250 and amount 25. A remainder below every key yields an empty
     * CoinAmount. Each chosen key adds one level of recursion.
     */
    public CoinAmount buildRedeemPlanRecursive(Map<Integer, Double> redeemRules, Integer amount) {
        CoinAmount ret = new CoinAmount();
        for (Map.Entry<Integer, Double> e : redeemRules.entrySet()) {
            LOGGER.trace("redeem rule: " + e.getKey() + ", " + e.getValue());
            if (amount >= e.getKey()) {
                CoinAmount plan = buildRedeemPlanRecursive(redeemRules, amount - e.getKey());
                ret.units = e.getKey() + plan.units;
                ret.amount = e.getValue() + plan.amount;
                break;
            }
        }
        return ret;
    }

    public double getNetPrice(String gasType, User user) {
        FuelPrice fp = this.gasPrices.get(gasType);
        // The 999999 sentinel makes an unlisted type look very expensive to the quote methods.
        if (fp == null) return 999999;

        Double membership = this.memberDiscount.get(gasType);

        if (membership == null) membership = 0.0;

        Double ark = this.arkDiscount.get(gasType);
        if (ark == null) ark = 0.0;

        // A missing member or ark discount counts as 0; user is not read.
        return fp.price - membership - ark;
    }

    @Override
    public String toString() {
        String photo_text = "";
        for (String p : photos) {
            photo_text += p + "; ";
        }

        String handles = "";
        for (Map.Entry<Integer, String> h : this.handles.entrySet()) {
            handles += h.getKey() + ": " + h.getValue() + "; ";
        }

        String gas_prices = "";
        for (FuelPrice fp : this.gasPrices.values()) {
            gas_prices += fp.toString() + "; ";
        }

        String redeem_rules = "";
        for (Map.Entry<Integer, Double> r : this.redeemRules.entrySet()) {
            redeem_rules += r.getKey() + ": " + r.getValue() + "; ";
        }

        String gas_rewards = "";
        for (GasPointReward rule : this.rewardRules) {
            gas_rewards += rule.toString() + "; ";
        }

        return "GasStation{" +
                "cid=" + companyId +
                ", id=" + stationId +
                ", gs_code='" + gsCode + '\'' +
                ", brand='" + brand + '\'' +
                ", name='" + stationName + '\'' +
                ", lat=" + latitude +
                ", lng=" + longitude +
                ", address='" + address + '\'' +
                ", phone='" + phone + '\'' +
                ", photos=" + photo_text +
                ", handles=" + handles +
                ", gas_prices=" + gas_prices +
                ", home_link='" + homeLink + '\'' +
                ", logo='" + logo + '\'' +
                ", redeem_rules=" + redeem_rules +
                ", point_redeem_value=" + pointRedeemValue +
                ", reward_rules_v2=" + gas_rewards +
                ", ride_coins2_per_rmb=" + rideCoinsPerRmb +
                ", ride_coins2_per_litre=" + rideCoinsPerLitre +
                ", measure_unit_type=" + measureUnitType +
                '}';
    }
}
