/*
 * Holds referral and ride counters whose JSON names come from the Gson SerializedName annotations.
 * It is loaded from and saved through Analytics by name, and derives two totals from the counters.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class RewardsData {
    @SuppressWarnings("unused")
    private static final transient String TAG = "ReferralStatsSum";
    private static final Logger3 LOGGER = LoggerFactory.getLogger(RewardsData.class);


    /**
     * Every counter starts at 0, so a freshly constructed object reports zero for both totals.
     */
    @SerializedName("users")
    public Integer users = 0;

    @SerializedName("drivers")
    public Integer drivers = 0;

    @SerializedName("p_rides")
    public Integer pRides = 0;

    @SerializedName("p_r_u_15")
    public Integer pRidesU15 = 0;

    @SerializedName("p_r_a_15")
    public Integer pRidesA15 = 0;

    @SerializedName("d_rides")
    public Integer dRides = 0;

    @SerializedName("d_r_u_15")
    public Integer dRidesU15 = 0;

    @SerializedName("d_r_a_15")
    public Integer dRidesA15 = 0;

    @SerializedName("r_u_g2")
    public Integer rUG2 = 0;

    @SerializedName("r_d_g2")
    public Integer rDG2 = 0;

    @SerializedName("r_p_u")
    public Integer rPU = 0;

    @SerializedName("r_p_a")
    public Integer rPA = 0;

    @SerializedName("r_d_u")
    public Integer rDU = 0;

    @SerializedName("r_d_a")
    public Integer rDA = 0;

    /**
     * load and save both pass TAG as the name, so changing TAG changes the name used by both.
     */
    public static RewardsData load() {
        return Analytics.INSTANCE.readAppJson(TAG, RewardsData.class);
    }

    /**
     * The Integer fields are unboxed here, so both must be non-null.
     */
    public int getTotalG2() {
        return rUG2+rDG2;
    }

    public void save() {
        Analytics.INSTANCE.writeAppJson(TAG, this);
    }

    /**
     * Scales the sum of the four r_p/r_d counters by 0.01. For example, a sum of 250 gives 2.5. As
     * in getTotalG2, all four fields must be non-null.
     */
    public double getTotalPercent() {
        return 0.01d * (rPA+rPU+rDA+rDU);
    }

    @Override
    public String toString() {
        // Labels each value with its JSON key rather than its field name.
        return "ReferralStatsSum"+
                "{"+
                ", users=" + users +
                ", drivers=" + drivers +
                ", p_rides=" + pRides +
                ", p_r_u_15=" + pRidesU15 +
                ", p_r_a_15=" + pRidesA15 +
                ", d_rides=" + dRides +
                ", d_r_u_15=" + dRidesU15 +
                ", d_r_a_15=" + dRidesA15 +
                ", r_u_g2=" + rUG2 +
                ", r_d_g2=" + rDG2 +
                ", r_p_u=" + rPU +
                ", r_p_a=" + rPA +
                ", r_d_u=" + rDU +
                ", r_d_a=" + rDA +
                '}';
    }
}
