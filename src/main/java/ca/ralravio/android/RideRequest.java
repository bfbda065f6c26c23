/*
 * Holds one ride as a record that Gson can map through the SerializedName keys, and keeps copies
 * of it in Analytics.store under separate keys for the current ride, two temporary slots, the
 * payment and the CCR copy. Fare parts are kept as integer hundredths in two groups: f* for the
 * rider and fd* for the driver. Paired getters pick a group by their isDriver flag and divide by
 * 100. computeRrDistN first calls selectPricing to pick the rider and driver pricing for the city
 * and car type, then hands the estimate to that pricing. The other methods derive deductions,
 * payment amounts, stop progress and display labels from the stored fields.
 */
package ca.ralravio.android;

import ca.ralravio.android.librarymain.coins.CoinUtils;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

public class RideRequest
{
    /**
     * Each of these keys, together with TMP_KEY and TMP2_KEY, names its own slot in
     * Analytics.store, so up to five copies of a ride can be stored at once.
     */
    public static final transient String CCR_KEY = "RideRequestCCR";
    public static final transient String RIDE_KEY = "RideRequest";
    public static final transient String PAYMENT_KEY = "RideRequestPayment";


    public static final transient int TYPE_ONE = 1;
    public static final transient int TYPE_THREE = 3;

    /**
     * 20 * 60 * 1000 = 1,200,000 ms; isPickupFresh compares the gap between srsTime and the
     * current time against this value.
     */
    private static final transient int RIDE_TIMEOUT_MS = 20 * 60 * 1000;

    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    public static final transient int ACCEPT_WINDOW_MS = 5 * 60 * 1000;

    private static final transient String TMP_KEY = "RideRequestTmp";
    private static final transient String TMP2_KEY = "RideRequestTmp2";

    private static final Logger3 logger = LoggerFactory.getLogger(RideRequest.class);


    /**
     * TWELVE and ELEVEN have the same values as the literals that isSpecialRide tests; ZERO is the
     * default for most Integer fields below.
     */
    public static final transient int TWELVE = 12;
    public static final transient int ELEVEN = 11;
    public static final transient int TWO = 2;
    public static final transient int ZERO = 0;


    // request id
    @SerializedName("id")
    public String requestId = "";

    /**
     * isEarlyStage treats values below 21 as early, and isCanceledStatus treats 40 and 41 as
     * canceled.
     */
    @SerializedName("status")
    public Integer status = ZERO;

    @SerializedName("trip_status")
    public Integer tripStatus = ZERO;

    @SerializedName("pay_status")
    public Integer payStatus = 0;

    // creation time, as timestamp
    @SerializedName("time")
    public Long time = new Date().getTime();

    // passenger id
    @SerializedName("p_id")
    public String passengerId = "";

    @SerializedName("p_number")
    public String passengerNumber = "";

    @SerializedName("p_t")
    public int passengerType = 0;

    @SerializedName("p_sid")
    public String passengerSid = "";

    // passenger push id
    @SerializedName("p_push_id")
    public String passengerPushId = "";

    /**
     * toString joins the toString of every entry with no separator, and hasAnyPassenger scans
     * these entries by type and status.
     */
    @SerializedName("p_info")
    public List<Transaction> passengerInfo = new ArrayList<>();


    // start place address
    @SerializedName("srs_place")
    public String srsPlace = "";

    @SerializedName("srs_lat")
    public Double srsLat = 0.0;

    @SerializedName("srs_lng")
    public Double srsLng = 0.0;

    @SerializedName("srs_city")
    public String srsCity = "";

    @SerializedName("srs_city2")
    public Integer srsCity2 = 0;

    @SerializedName("srs_zip")
    public String srsZip = "";

    // pickup time, as timestamp; 0 when not set
    @SerializedName("srs_time")
    public Long srsTime = 0L;

    @SerializedName("car_type")
    public Integer carType = ZERO;


    @SerializedName("ride_type")
    public Integer rideType = ZERO;


    // end place address
    @SerializedName("sre_place")
    public String srePlace = "";

    @SerializedName("sre_lat")
    public Double sreLat = 0.0;

    @SerializedName("sre_lng")
    public Double sreLng = 0.0;

    // estimated distance, m
    @SerializedName("e_dist")
    public Double eDist = 0.0;

    // estimated duration, s
    @SerializedName("e_time")
    public Integer eTime = ZERO;

    // estimated price
    @SerializedName("e_price")
    public Double ePrice = 0.0;

    @SerializedName("ep_dist")
    public Integer epDist = ZERO;

    @SerializedName("ep_time")
    public Integer epTime = ZERO;

    // driver accept time, as timestamp
    @SerializedName("accept_time")
    public Long acceptTime = 0L;

    // pickup lat
    @SerializedName("rrs_lat")
    public Double rrsLat = 0.0;

    // pickup lng
    @SerializedName("rrs_lng")
    public Double rrsLng = 0.0;

    // pickup time, as timestamp
    @SerializedName("rrs_time")
    public Long rrsTime = 0L;


    // ride latest lat, lng and timestamp
    @SerializedName("rre_lat")
    public Double rreLat = 0.0;

    @SerializedName("rre_lng")
    public Double rreLng = 0.0;

    @SerializedName("rre_time")
    public Long rreTime = 0L;


    @SerializedName("rr_dist")
    public Double rrDist = 0.0;

    @SerializedName("rr_dist_l")
    public Double rrDistL = 0.0;

    @SerializedName("rr_dist_n")
    public Double rrDistN = 0.0;

    // ride real duration, s
    @SerializedName("rr_time")
    public Integer rrTime = ZERO;

    @SerializedName("rr_time_ls")
    public Integer rrTimeLs = ZERO;

    @SerializedName("rr_time_ls_rh")
    public Integer rrTimeLsRh = ZERO;

    @SerializedName("rr_list")
    public String rrList = "";


    /**
     * Gson skips transient fields by default, so this value and lastGps are not written to or read
     * from the store and start over on each new instance.
     */
    public transient Long pickupPlaceTime = 0L;

    public transient DriverLocation lastGps = new DriverLocation();

    @SerializedName("d_rid")
    public String driverRid = "";

    // driver id
    @SerializedName("d_id")
    public String driverId = "";

    // driver photo
    @SerializedName("d_photo")
    public String driverPhoto = "";

    // driver name
    @SerializedName("d_name")
    public String driverName = "";

    @SerializedName("d_number")
    public String driverNumber = "";

    // driver push id
    @SerializedName("d_push_id")
    public String driverPushId = "";

    @SerializedName("d_score")
    public String driverScore = "";

    /**
     * applyPricingSnapshot fills plate, selectPricing matches on type, and the label getters read
     * plate, color, brand and model.
     */
    @SerializedName("d_car")
    public CarUdt driverCar = new CarUdt();


    /**
     * The f* fields hold the rider's fare parts in hundredths; for example, fBase = 850 comes back
     * from getBaseRate(false) as 8.5.
     */
    @SerializedName("f_min")
    public Integer fMin = ZERO;

    @SerializedName("f_base")
    public Integer fBase = ZERO;

    @SerializedName("f_dist")
    public Integer fDist = ZERO;

    @SerializedName("f_dist_l")
    public Integer fDistL = ZERO;

    @SerializedName("f_dist_n")
    public Integer fDistN = ZERO;

    @SerializedName("f_time")
    public Integer fTime = ZERO;

    @SerializedName("f_ls")
    public Integer fLs = ZERO;

    @SerializedName("f_c")
    public Integer fC = ZERO;

    @SerializedName("f_fix")
    public Integer fFix = ZERO;


    @SerializedName("f_total")
    public Integer fTotal = ZERO;



    /**
     * The fd* fields hold the driver's side in the same hundredths, and the getters return them
     * when isDriver is true.
     */
    @SerializedName("fd_min")
    public Integer fdMin = ZERO;

    @SerializedName("fd_base")
    public Integer fdBase = ZERO;

    @SerializedName("fd_dist")
    public Integer fdDist = ZERO;

    @SerializedName("fd_dist_l")
    public Integer fdDistL = ZERO;

    @SerializedName("fd_dist_n")
    public Integer fdDistN = ZERO;

    @SerializedName("fd_time")
    public Integer fdTime = ZERO;

    @SerializedName("fd_ls")
    public Integer fdLs = ZERO;

    @SerializedName("fd_c")
    public Integer fdC = ZERO;

    @SerializedName("fd_fix")
    public Integer fdFix = ZERO;


    @SerializedName("fd_nic")
    public Integer fdNic = ZERO;

    @SerializedName("fd_toll")
    public Integer fdToll = ZERO;

    @SerializedName("fd_in")
    public Integer fdIn = ZERO;


    @SerializedName("fd_total")
    public Integer fdTotal = ZERO;



    @SerializedName("f_surge")
    public Integer fSurge = ZERO;




    @SerializedName("rating")
    public Integer rating = 0;

    @SerializedName("rating_note")
    public String ratingNote = "";

    @SerializedName("payment_amount")
    public Double paymentAmount = 0.0;


    @SerializedName("payment_method")
    public Integer paymentMethod = ZERO;


    /**
     * computeDeductions sums the amount of every coupon here into couponsValue, and it does this
     * each time it runs.
     */
    @SerializedName("coupons_used")
    public List<Coupon> couponsUsed = new ArrayList<>();

    /**
     * This field is overwritten by recomputeCouponsValue, so a value set directly lasts only until
     * the next computeDeductions call.
     */
    @SerializedName("coupons_value")
    public int couponsValue = 0;


    @SerializedName("points")
    public Integer points = 0;

    /**
     * sumPoints adds up the values of this map, and it does not read the separate points field.
     */
    @SerializedName("pts")
    public Map<String, Integer> pts = new HashMap<>();



    @SerializedName("ride_coins")
    public Integer rideCoins = 0;

    @SerializedName("ride_coins2")
    public Integer rideCoins2 = 0;

    @SerializedName("ride_coins2_max")
    public Integer rideCoins2Max = 0;

    @SerializedName("balance_used")
    public Double balanceUsed = 0.0;

    @SerializedName("wp_tid")
    public String wpTid = "";



    @SerializedName("gas_coins_earned")
    public Integer gasCoinsEarned = ZERO;



    @SerializedName("prices")
    public Map<Integer, Integer> prices = new HashMap<>();

    /**
     * The field is transient, so Gson ignores it despite the SerializedName annotation.
     */
    @SerializedName("car_names")
    public transient Map<Integer, String> carNames = new HashMap<>();


    @SerializedName("prices_d")
    public Map<Integer, Integer> pricesD = new HashMap<>();


    @SerializedName("gs_drv")
    public Integer gsDrv = ZERO;

    @SerializedName("gs_drv_b")
    public Integer gsDrvB = ZERO;



    /**
     * findPendingStop sorts this list in place by index, so after that call the stored order
     * follows index.
     */
    @SerializedName("stops")
    public List<RoutePoint> stops = new ArrayList<>();

    @SerializedName("tickets")
    public List<PassengerTicket> passengers = new ArrayList<>();

    /**
     * Both fields start as default instances and are replaced only inside selectPricing; until
     * that runs, getRrDistRate uses these initial objects.
     */
    private transient RidePricingByCar riderPricing = new RidePricingByCar();
    private transient RidePricingByCar driverPricing = new RidePricingByCar();


    /** Fallback pricing table, used when no pricing is cached for the city */
    public static Pricing buildPricingTable(){
        Pricing r = new Pricing();

        // Every call creates new objects. Entry 0 of the normal list and entry 0 of the discount
        // list are what selectPricing takes as its last resort.
        r.normal.add(new RidePricingByCar(2.0, 0.4, 8.0, 1.0, 10.0, 0.6, 5.0, 0.0));
        r.discount.add(new RidePricingByCar(1.6, 0.32, 6.4, 0.8, 10.0, 0.48, 5.0, 0.5));

        r.normal.add(new RidePricingByCar(1, 13.0, 2.7, 0.6, 1.2, 1.5, 10.0, 1.5, 5.0, 0.0));
        r.discount.add(new RidePricingByCar(1, 10.2, 2.1, 0.5, 0.9, 1.1, 10.0, 1.1, 5.0, 0.5));
        r.normal.add(new RidePricingByCar(2, 22.0, 3.9, 0.8, 1.5, 2.0, 10.0, 2.0, 5.0, 0.0));
        r.discount.add(new RidePricingByCar(2, 17.3, 3.1, 0.6, 1.2, 1.5, 10.0, 1.5, 5.0, 0.5));
        r.normal.add(new RidePricingByCar(3, 26.0, 4.2, 1.0, 1.6, 2.1, 10.0, 2.1, 5.0, 0.0));
        r.discount.add(new RidePricingByCar(3, 20.4, 3.3, 0.8, 1.3, 1.7, 10.0, 1.7, 5.0, 0.5));
        return r;
    }


    /**
     * The field initializers supply every default, so an instance built here already has empty
     * strings, zero numbers and empty collections.
     */
    public RideRequest(){

    }


    /**
     * On the driver side, the ride saved under RIDE_KEY is copied to the tmp2 slot before
     * EventPoster.findNextRide() overwrites RIDE_KEY. Swapping the two calls would copy the new
     * ride instead of the old one. On the passenger side, the tmp2 copy is written back as the
     * ride.
     */
    public static void saveRequests(boolean isDriver){
        if(isDriver){
            loadRideRequest().saveTmp2();
            EventPoster.findNextRide().saveRide();
        }
        else{
            loadTmp2Request().saveRide();
        }
    }

    /**
     * Each loader reads its own key, so for example a copy saved with saveTmp is only returned
     * here and not by loadRideRequest.
     */
    public static RideRequest loadTmpRequest() {
        return Analytics.store.get(TMP_KEY, RideRequest.class);
    }

    public static RideRequest loadRideRequest(){
        return Analytics.store.get(RIDE_KEY, RideRequest.class);
    }

    public static RideRequest loadTmp2Request(){
        return Analytics.store.get(TMP2_KEY, RideRequest.class);
    }

    public static RideRequest loadPaymentRequest(){
        return Analytics.store.get(PAYMENT_KEY, RideRequest.class);
    }




    /**
     * Resolves pricing in this order: the city's cached table, or buildPricingTable if the city
     * has none. Within that table it takes the entry whose car_type equals driverCar.type, then
     * the car_type 0 entry, then entry 0 of a freshly built fallback. The rider side and the
     * driver side are resolved on their own.
     */
    private void selectPricing() {
        riderPricing = null;
        driverPricing = null;
        CouponCache couponCache = CouponCache.getInstance();
        logger.trace("c: " + this.srsCity + ", s: " + couponCache.toString());
        // The lookup key is the srsCity string, so a city with no entry in couponCache.pricings
        // falls back to the built-in table.
        Pricing pl = couponCache.pricings.get(this.srsCity);
        if(pl == null){
            logger.error("unable to get the pricing: " + this.srsCity);
            pl = buildPricingTable();
        }

        // normal feeds riderPricing and discount feeds driverPricing; in each list the first
        // matching entry wins.
        for(RidePricingByCar p: pl.normal){
            if(p.car_type.equals(this.driverCar.type)){
                riderPricing = p;
                break;
            }
        }

        for(RidePricingByCar p: pl.discount){
            if(p.car_type.equals(this.driverCar.type)){
                driverPricing = p;
                break;
            }
        }

        // This second pass runs only for a side that found no exact car type match.
        if(riderPricing == null){
            for(RidePricingByCar p: pl.normal){
                if(p.car_type.intValue() == 0){
                    riderPricing = p;
                    break;
                }
            }
        }

        if(driverPricing == null){
            for(RidePricingByCar p: pl.discount){
                if(p.car_type.intValue() == 0){
                    driverPricing = p;
                    break;
                }
            }
        }

        // A fresh fallback table is built here even when pl was already a fallback, and only the
        // side still null is filled.
        if(riderPricing == null || driverPricing == null){
            logger.error("no pricing for car type: " + this.driverCar.type + ", c: " + this.srsCity);
            Pricing fallback = buildPricingTable();
            if(riderPricing == null){
                riderPricing = fallback.normal.get(0);
            }
            if(driverPricing == null){
                driverPricing = fallback.discount.get(0);
            }
        }
    }




    public static RideRequest loadCcrRequest(){
        return Analytics.store.get(CCR_KEY, RideRequest.class);
    }


    public static void reset(){
    }

    /**
     * Every isDriver getter follows this pattern: true reads the fd* field, false reads the f*
     * field, and the int is divided by 100. For example, fdDist = 250 gives 2.5.
     */
    public double getDistRate(boolean isDriver) {
        if(isDriver){
            return  ((double)this.fdDist) / 100.0;
        }
        return ((double)this.fDist) / 100.0;
    }

    public double getTimeRate(boolean isDriver) {
        if(isDriver){
            return  ((double)this.fdTime) / 100.0;
        }
        return ((double)this.fTime) / 100.0;
    }

    public double getFeeRate(boolean isDriver) {
        if(isDriver){
            return ((double)this.fdMin) / 100.0;
        }
        return ((double)this.fMin) / 100.0;
    }

    public double getBaseRate(boolean isDriver) {
        if(isDriver){
            return ((double)this.fdBase) / 100.0;
        }
        return ((double)this.fBase) / 100.0;
    }

    /**
     * Only the latest point is updated, and the caller supplies the timestamp; setPickupLocation
     * is what resets both points together.
     */
    public void setDropoffLocation(LatLng latLng, long timestamp) {
        this.rreLat = latLng.latitude;
        this.rreLng = latLng.longitude;
        this.rreTime = timestamp;
    }

    public double getFixRate(boolean isDriver) {
        if(isDriver){
            return ((double)this.fdFix) / 100.0;
        }
        return ((double)this.fFix) / 100.0;
    }

    public double getFdTollRate() {
        return ((double)this.fdToll) / 100.0;
    }

    public double getFdInRate() {
        return ((double)this.fdIn) / 100.0;
    }



    public double getDistLRate(boolean isDriver) {
        if(isDriver){
            return ((double)this.fdDistL) / 100.0;
        }
        return ((double)this.fDistL) / 100.0;
    }


    public double getDistNRate(boolean isDriver) {
        if(isDriver){
            return ((double)this.fdDistN) / 100.0;
        }

        return ((double)this.fDistN) / 100.0;
    }


    public double getFixAmountRate(boolean isDriver) {
        if(isDriver){
            return ((double)this.fdLs) / 100.0;
        }
        return ((double)this.fLs) / 100.0;
    }





    /**
     * Mixes the rider total with the driver toll: fTotal = 3000 and fdToll = 500 give (3000 - 500)
     * / 100 = 25.0, rounded to cents.
     */
    public double getNetFareRate(){
        return  AppUtils2.roundToCents((double)(fTotal - fdToll) / 100.0);
    }

    /**
     * Adds gsDrv to fdTotal before dividing; for example, 2000 + 150 gives 21.5.
     */
    public double getNicRate() {
        return ((double)(this.fdTotal + this.gsDrv)) / 100.0;
    }



    /**
     * This uses whichever pricing objects are current, so the result depends on whether
     * selectPricing, through computeRrDistN, has already run on this instance.
     */
    public double getRrDistRate(boolean isDriver) {
        if(isDriver){
            return driverPricing.computeNightTimeFare(this.rrTime, this.rrsTime);
        }

        return riderPricing.computeNightTimeFare(this.rrTime, this.rrsTime);
    }

    /**
     * The isDriver argument is not read; the stored rrDistL is returned as is.
     */
    public double getRrDistL(boolean isDriver){
        return this.rrDistL;
    }

    public double getRrDistN() {
        return rrDistN;
    }


    /**
     * The order matters here. The time estimate and the distance share are worked out first, and
     * selectPricing must run before either pricing object is used because it replaces both. The
     * fourth argument passed on is always 0.
     */
    public double computeRrDistN(boolean isDriver) {
        int estimate = calcEstimate(this.eDist, this.eTime);
        long timestamp = new Date().getTime();
        // The current time is the start of the span, so the same estimate can give a different dn
        // at a different time of day.
        double dn = computeDistRate(this.eDist, this.eTime, timestamp);
        logger.trace("e_dist: " + this.eDist + ", e_time: " + this.eTime + ", rr_time_ls: " +
                estimate + ", time: " + timestamp + ", rr_dist_n: " + dn);

        // A ride counts as prebooked whenever srsTime is positive, which is the same test as
        // hasPickupPlace's neighbour hasPickupTime.
        boolean isPrebooked = srsTime > 0;
        selectPricing();
        if(isDriver){
            // 司机计费
            return driverPricing.computeTotalFare(
                    this.eDist, this.eTime, estimate, 0, dn, isPrebooked);
        }

        // 乘客计费
        return riderPricing.computeTotalFare(
                this.eDist, this.eTime, estimate, 0, dn, isPrebooked);
    }


    /**
     * Scales the estimated time down as average speed rises. At or below 3.333 m/s the whole eTime
     * is kept, at or above 13.333 m/s it drops to 0, and in between it falls linearly. With eTime
     * = 0, v is infinite or NaN, and the method returns 0 either way.
     */
    public int calcEstimate(double eDist, int eTime){

        double v = eDist / (double)eTime;
        // speed in m/s: up to 12 km/h keeps the whole time, from 48 km/h none of it
        if(v <= 3.3333333333333335){
            return eTime;
        }

        if(v >= 13.333333333333334){
            return 0;
        }


        // Example: eDist = 4000 m and eTime = 600 s give v = 6.667 m/s, so 600 - 3.333 * 600 / 10
        // = 400 s is returned.
        double estimate = ((double)eTime) - (v - 3.3333333333333335) * ((double)eTime) / 10.0;
        if(estimate < 0.0){
            return 0;
        }
        if(estimate > (double)eTime){
            return eTime;
        }
        return (int)estimate;
    }


    /**
     * Takes the share of distance that falls in the seconds reported by nightSecondsBetween for a
     * span starting at timestamp and lasting duration seconds.
     */
    public double computeDistRate(double distance, int duration, long timestamp) {
        long seconds = RidePricingByCar.nightSecondsBetween(
                timestamp, timestamp + duration * 1000);
        // Example: distance 6000 m, duration 1200 s and 300 reported seconds give 6000 * 300 /
        // 1200 = 1500.
        return ((double)distance) * ((double)seconds) / ((double)duration);
    }


    public void recomputeCouponsValue() {
        this.couponsValue = sumCouponsValue();
    }

    /**
     * Sums the amount of every coupon in couponsUsed; an empty list gives 0.
     */
    public int sumCouponsValue(){
        int v = 0;
        for(Coupon c2: this.couponsUsed){
            v += c2.amount;
        }
        return v;
    }


    /** Coins, points and coupons deducted from the fare, in cents */
    public int computeDeductions() {
        // Coin counts are turned into money by CoinUtils, and points are scaled by
        // CoinAmount.RATIO before everything is converted to cents together.
        double coinsAmount = CoinUtils.fromCoins(this.rideCoins).amount;
        double coins2Amount = CoinUtils.fromCoins(this.rideCoins2).amount;
        double pointsAmount = this.points.intValue();
        double pointRate = CoinAmount.RATIO;
        // Rebuilds couponsValue from couponsUsed so that coupons added or removed since the last
        // call are counted.
        recomputeCouponsValue();
        // couponsValue is added after the conversion to cents, so coupon amounts are treated as
        // already being in cents.
        return AppUtils2.toCents(coinsAmount + coins2Amount + pointsAmount * pointRate) + this.couponsValue;
    }

    /**
     * Subtracts the cent deductions from fTotal and then divides by 100. For example, fTotal =
     * 2500 and deductions of 300 give 22.0. The result goes below zero when deductions exceed
     * fTotal.
     */
    public Double getRiderPaymentAmount() {
        int deductions = computeDeductions();
        double amount = ((double)(this.fTotal - deductions)) / 100.0;
        logger.trace("rider payment amount: " + amount + " = " + this.fTotal + " - " + deductions);
        return AppUtils2.roundToCents(amount);
    }


    /**
     * The result is positive when the rider's fixed part is larger; for example, fFix = 1200 and
     * fdFix = 1000 give 2.0.
     */
    public double getFareDifference() {
        return ((double)(this.fFix - this.fdFix)) / 100.0;
    }

    public boolean isSpecialRide(){
        return rideType == 11 ||
                rideType == 12;
    }

    public boolean hasPickupPlace(){
        return !this.passengerSid.isEmpty();
    }

    /**
     * Returns false at once when passengerSid is empty. Otherwise it returns true on the first
     * entry with type 32 whose status is anything other than 1.
     */
    public boolean hasAnyPassenger(){
        if(this.passengerSid.isEmpty()){
            return false;
        }

        for(Transaction p2: this.passengerInfo){
            if(p2.type == 32 && p2.status != 1){
                return  true;
            }
        }
        return false;
    }


    public int sumPoints(){
        int v = 0;

        Collection<Integer> p1 = this.pts.values();
        for(Integer v2: p1){
            v += v2;
        }
        return v;
    }

    /** Sorts the stops and returns the first one still missing a time, or null with fewer than 3 stops */
    public RoutePoint findPendingStop() {
        // Stop 0 is the start, so progress is only judged from index 1 onward, and fewer than
        // three stops gives null.
        if(this.stops.size() < 3){
            return null;
        }

        // The sort works on the list itself rather than a copy, so later callers and saved copies
        // see the new order.
        Collections.sort(this.stops, new Comparator<RoutePoint>() {
            @Override
            public int compare(RoutePoint a, RoutePoint b) {
                return a.index - b.index;
            }
        });

        // A time below 1 counts as not recorded yet.
        for(int i = 1; i < this.stops.size(); i++){
            RoutePoint stop = this.stops.get(i);
            // The first stop after the start needs both an arrival and a departure time to count
            // as done.
            if(i == 1){
                if(stop.arrivalTime < 1L || stop.departureTime < 1L){
                    return stop;
                }
            }
            else if(i == this.stops.size() - 1){
                // The last stop only needs its departure time.
                if(stop.departureTime < 1L){
                    return stop;
                }
            }
            else if(stop.arrivalTime < 1L || stop.departureTime < 1L){
                return stop;
            }
        }
        return null;
    }

    /** The stop the ride starts from, or null without stops */
    public RoutePoint pickStop() {
        // Returns element 0 in the list's current order; this method does not sort, so it follows
        // index only once findPendingStop has run.
        return this.stops.isEmpty() ? null : this.stops.get(0);
    }

    /**
     * applyPricingSnapshot sets driverId, so after it runs this is true whenever the user's uid is
     * not empty.
     */
    public boolean isDriverAssigned() {
        return !this.driverId.isEmpty();
    }

    @Override
    public String toString(){
        StringBuilder v = new StringBuilder();
        // The passenger entries are joined with no separator and appended as p_info at the end.
        for(Transaction i1: passengerInfo){
            v.append(i1.toString());
        }

        return "RideRequest{" +
                "id='" + requestId + '\'' +
                ", status=" + status +
                ", trip_status=" + tripStatus +
                ", time=" + time +
                ", p_id='" + passengerId + '\'' +
                ", p_number='" + passengerNumber + '\'' +
                ", p_push_id='" + passengerPushId + '\'' +

                ", srs_place='" + srsPlace + '\'' +
                ", srs_lat=" + srsLat +
                ", srs_lng=" + srsLng +
                ", srs_city='" + srsCity + '\'' +
                ", srs_city2='" + srsCity2 + '\'' +
                ", srs_zip='" + srsZip + '\'' +

                ", sre_place='" + srePlace + '\'' +
                ", sre_lat=" + sreLat +
                ", sre_lng=" + sreLng +

                ", e_dist=" + eDist +
                ", e_time=" + eTime +
                ", e_price=" + ePrice +
                ", accept_time=" + acceptTime +
                ", rrs_lat=" + rrsLat +
                ", rrs_lng=" + rrsLng +
                ", rrs_time=" + rrsTime +
                ", rre_lat=" + rreLat +
                ", rre_lng=" + rreLng +
                ", rre_time=" + rreTime +

                ", rr_dist=" + rrDist +
                ", rr_time=" + rrTime +
                ", rr_time_ls=" + rrTimeLs +
                ", rr_time_ls_rh=" + rrTimeLsRh +
                ", pickup_place_time=" + pickupPlaceTime +
                ", lastGps=" + lastGps +

                ", d_id='" + driverId + '\'' +
                ", d_photo='" + driverPhoto + '\'' +
                ", d_name='" + driverName + '\'' +
                ", d_number='" + driverNumber + '\'' +
                ", d_push_id='" + driverPushId + '\'' +
                ", d_score='" + driverScore + '\'' +
                ", d_car=" + driverCar +

                ", f_min=" + fMin +

                ", f_base=" + fBase +
                ", f_dist=" + fDist +
                ", f_dist_l=" + fDistL +
                ", f_dist_n=" + fDistN +
                ", f_time=" + fTime +
                ", f_ls=" + fLs +
                ", f_c=" + fC +

                ", f_fix=" + fFix +
                ", f_total=" + fTotal +

                ", fd_min=" + fdMin +
                ", fd_base=" + fdBase +
                ", fd_dist=" + fdDist +
                ", fd_dist_l=" + fdDistL +
                ", fd_dist_n=" + fdDistN +
                ", fd_time=" + fdTime +
                ", fd_ls=" + fdLs +
                ", fd_c=" + fdC +
                ", fd_fix=" + fdFix +

                ", fd_nic=" + fdNic +
                ", fd_toll=" + fdToll +
                ", fd_in=" + fdIn +
                ", fd_total=" + fdTotal +

                ", rating=" + rating +
                ", rating_note='" + ratingNote + '\'' +
                ", payment_amount=" + paymentAmount +
                ", payment_method=" + paymentMethod +

                ", ride_coins=" + rideCoins +
                ", ride_coins2=" + rideCoins2 +
                ", ride_coins2_max=" + rideCoins2Max +
                ", balance_used=" + balanceUsed +
                ", gas_coins_earned=" + gasCoinsEarned +



                ", riderPricing=" + riderPricing +
                ", driverPricing=" + driverPricing +

                ", p_info=" + v + '}';
    }

    /**
     * The payment copy is always written. The ride slot is rewritten as well only when the stored
     * ride has the same requestId, so a payment for an older ride does not replace the current
     * one.
     */
    public void savePayment(){
        Analytics.store.put(RideRequest.PAYMENT_KEY, this);
        RideRequest request = RideRequest.loadRideRequest();
        if(request.requestId.equals(this.requestId)){
            saveRide();
        }
    }

    public void saveCcr(){
        Analytics.store.put(RideRequest.CCR_KEY, this);
    }

    /**
     * Replaces whatever is stored under RIDE_KEY; saveRequests relies on this when it moves rides
     * between slots.
     */
    public void saveRide(){
        Analytics.store.put(RideRequest.RIDE_KEY, this);
    }

    public void saveTmp(){
        Analytics.store.put(RideRequest.TMP_KEY, this);
    }

    public void saveTmp2(){
        Analytics.store.put(RideRequest.TMP2_KEY, this);
    }

    /**
     * Passes ss to EventPoster.updateStatus with the code 42, then to User.removeSchedule, in that
     * order.
     */
    public static void logRecord(String ss) {
        EventPoster.updateStatus(ss, 42);
        User.removeSchedule(ss);
    }


    public boolean isPassengerTypeOne(){
        return passengerType == TYPE_ONE;
    }

    /**
     * Sets the start point and the latest point to the same place and time, and clears rrList, so
     * anything recorded before pickup is dropped.
     */
    public void setPickupLocation(LatLng cd) {
        this.rrsLat = cd.latitude;
        this.rrsLng = cd.longitude;
        this.rrsTime = new Date().getTime();

        this.rreLat = cd.latitude;
        this.rreLng = cd.longitude;
        this.rreTime = this.rrsTime;

        this.rrList = "";
        logger.trace("pickup location updated");
    }

    /**
     * Counts the seconds that nightSecondsBetween reports for the ride's span, which starts at
     * rrsTime and lasts rrTime seconds, and narrows the long result to int.
     */
    public int getDurationSec() {
        Long d = RidePricingByCar.nightSecondsBetween(this.rrsTime, this.rrsTime + rrTime * 1000);
        return d.intValue();
    }

    /**
     * Returns true when srsTime is less than RIDE_TIMEOUT_MS ahead of now; this includes any past
     * time and an srsTime of 0.
     */
    public boolean isPickupFresh() {
        return this.srsTime - new Date().getTime() < RIDE_TIMEOUT_MS;
    }

    /**
     * A car marked selected is taken first. A rental car is used only when driverCar.plate is
     * still empty after that.
     */
    public void applyPricingSnapshot(User user){

        // use the selected car of the driver
        for(CarUdt car: user.cars.values()){
            // When several cars are marked selected, the first one met in the iteration order of
            // user.cars.values() wins.
            if(car.selected){
                this.driverCar.plate = car.plate;
                break;
            }
        }

        // The rental search only runs when no plate was set, either before this call or by the
        // loop above.
        if(this.driverCar.plate.isEmpty()){
            for(CarUdt car: user.cars.values()){
                if(car.isRental()){
                    this.driverCar.plate = car.plate;
                    break;
                }
            }
        }

        // The driver id is set whatever happened with the car, and no pricing fields are changed
        // here.
        this.driverId = user.uid;
    }


    /**
     * True only for status values below 21 on rides that have a pickup time.
     */
    public boolean isEarlyStage(){
        return this.status < 21 && this.hasPickupTime();
    }

    public boolean hasPickupTime(){
        return this.srsTime > 0;
    }

    /**
     * Unboxes status, so the fields are compared as numbers.
     */
    public boolean isCanceledStatus(){
        return this.status == 40 || status == 41;
    }

    public String getCarLabel() {
        return this.driverCar.plate + " - " + this.driverCar.color;
    }

    public String getDriverTitle() {
        // Uses only the first character of driverName; an empty name gives the fixed default
        // title.
        return driverName.isEmpty() ? "司机师傅" : (driverName.substring(0, 1) + "师傅");
    }

    public String getStatusLabel() {
        // Builds the car's brand and model joined by " - ", for example "B - M".
        return this.driverCar.brand + " - " + this.driverCar.model;
    }

    public boolean isAtDropoff() {
        // Checks whether the end coordinates lie strictly within 0.0001 degrees of the start
        // coordinates on both axes, which is about 11 m in latitude.
        return this.sreLat > this.srsLat - 0.0001 && this.sreLat < this.srsLat + 0.0001
                && this.sreLng > this.srsLng - 0.0001 && this.sreLng < this.srsLng + 0.0001;
    }

    /**
     * Adds the two duration fields as ints; for example, 600 and 120 give 720.
     */
    public int getEtaTotal() {
        return this.rrTimeLs + this.rrTimeLsRh;
    }
}
