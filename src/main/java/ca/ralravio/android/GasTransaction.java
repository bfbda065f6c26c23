/*
 * A Gson-mapped record of one fuel purchase, read from and written to Analytics.store under one
 * fixed key, so create and save share a single stored slot. Its amounts chain together:
 * calculateQuantity derives the volume from amount and the pre-discount price, and discountAmount
 * prices both per-unit discounts over that volume. remainingBalance and netAmount then subtract
 * that discount from amount.
 */
package ca.ralravio.android;

import ca.ralravio.android.librarymain.coins.CoinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

public class GasTransaction {
	/**
	 * This is the one key shared by create and save.
	 */
	private static final transient String LOOKUP_NAME = "GasTransaction";
	@SerializedName("tid") public String tid = "";
	@SerializedName("uid") public String uid = "";
	@SerializedName("time") public Long time = 0L;
	@SerializedName("station_cid") public String stationCid = "";
	@SerializedName("station_id") public String stationId = "";
	@SerializedName("station_brand") public String stationBrand = "";
	@SerializedName("station_name") public String stationName = "";
	@SerializedName("measure_unit_type") public int measureUnitType = 0;
	@SerializedName("pump") public Integer pump = 0;
	@SerializedName("gas_type") public String gasType = "";
	@SerializedName("price_after_discount") public Double priceAfterDiscount = 0.0;
	@SerializedName("plate") public String plate = "";
	@SerializedName("amount") public Double amount = 0.0;
	@SerializedName("payment_amount") public Double paymentAmount = 0.0;
	@SerializedName("coupons_used") public List<Coupon> couponsUsed = new ArrayList<>();
	@SerializedName("coupons_value") public int couponsValue = 0;
	@SerializedName("payment_method") public Integer paymentMethod = 0;
	@SerializedName("points") public Integer points = 0;
	@SerializedName("points_value") public Double pointsValue = 0.0;
	@SerializedName("pts") public Map<String, Integer> pts = new HashMap<>();
	@SerializedName("gas_coins") public Integer gasCoins = 0;
	@SerializedName("gas_coins2") public Integer gasCoins2 = 0;
	@SerializedName("gas_coins2_max") public Integer gasCoins2Max = 0;
	@SerializedName("balance_used") public Double balanceUsed = 0.0;
    @SerializedName("points_earned") public Integer pointsEarned = 0;
	@SerializedName("ride_coins_earned") public Integer rideCoinsEarned = 0;
	@SerializedName("ride_coins2_earned") public Integer rideCoins2Earned = 0;
	@SerializedName("member_discount") public Double memberDiscount = 0.0;
	@SerializedName("ark_discount") public Double arkDiscount = 0.0;
	@SerializedName("wp_tid") public String wpTid = "";
	@SerializedName("status") public Integer status = 0;
    @SerializedName("invoice_printed") public Boolean invoicePrinted = false;

	public static GasTransaction create() {
		return Analytics.store.get(LOOKUP_NAME, GasTransaction.class);
	}
    
    //Total of coupons used.
    public int totalCouponsUsed() {
        int total = 0;
        for (Coupon coupon : couponsUsed) {
            total += coupon.amount;
        }
        return total;
    }

    //Value of both kinds of gas coins
    public double totalGasCoins() {
        // Both coin counts are summed first, so one conversion covers their total.
        return CoinUtils.fromCoins(gasCoins + gasCoins2).amount;
    }

    //Total of the pts values
    public int totalPoints() {
        int total = 0;
        for (int points : pts.values()) {
            total += points;
        }
        return total;
    }
	
	public double discountAmount() {
		// Example: quantity 10.00 with memberDiscount 0.3 and arkDiscount 0.2 gives
		// floor(500.000001) / 100 = 5.00. The 1e-6 nudge keeps a product like 499.9999999 from
		// flooring a cent low.
		return Math.floor(calculateQuantity() * (memberDiscount + arkDiscount) * 100.0 + 1e-6) / 100.0;
	}

	public double calculateQuantity() {
		// The discounts are added back, so this is the pre-discount unit price. Below 0.01 the
		// quantity is 0, which avoids dividing by zero or by a tiny price.
		double price = priceAfterDiscount + memberDiscount + arkDiscount;
		if (price < 0.01) {
			return 0;
		}
		// Example: amount 200 at price 7.5 gives floor(2666.67) / 100 = 26.66, so the result is
		// always rounded down to two decimals.
		return Math.floor(amount / price * 100.0 + 1e-6) / 100.0;
	}
	
	public double remainingBalance() {
		// couponsValue is held in cents and is divided by 100 here, while the other terms are
		// already currency amounts.
		return AppUtils2.roundToCents(amount - pointsValue - totalGasCoins() - discountAmount() - (double)couponsValue/100.0f);
	}

    public double netAmount() {
        return AppUtils2.roundToCents(amount - discountAmount());
    }

    public String stationLabel() {
        return stationBrand + stationName;
    }
	//>---------------------------------------- store ---------------------------------------------
	public void save() {
		Analytics.store.put(LOOKUP_NAME, this);
	}
}
