/*
 * Shows a ride's fare breakdown, trip endpoints and times, and payment options, either to the
 * driver or to the passenger, and either as a payment screen or as a read-only summary.
 * newInstance stores two flags in the arguments, onCreate reads them, derives hasPaidFlag and
 * loads labels and colors, and onCreateView loads the RideRequest through initRideRequest before
 * bindViews builds the views and fare rows. Each onResume reloads the ride and refreshes
 * addresses, points, coins, coupon and total through refreshData. On the payment screen it also
 * refreshes the user's wallet at most every five minutes. onPayClicked encodes the chosen methods
 * into ride.paymentMethod, saves the payment and notifies the TripPaymentListener.
 */
package ca.ralravio.android.librarymain.payment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.User;
import ca.ralravio.android.librarymain.coins.CoinUtils;
import ca.ralravio.android.librarymain.profile.DriverInfoFragment;

import java.util.Date;
import ca.ralravio.android.R;

public class TripPaymentFragment  extends PaymentFragment {
    private static final Logger3 logger = LoggerFactory.getLogger(TripPaymentFragment.class);

    private TextView coinsRewardText;
    private String defaultDestinationName;
    private String minimumFeeLabel;
    /**
     * True for the driver's view: it hides payment methods and driver info, shows earnings instead
     * of expense, and adds subsidy, platform and management rows.
     */
    private boolean isForDriver;
    private String flatPriceLabel;
    private CheckBox yipayCheckBox;
    private View tripInfoHeader;
    private View paymentMethodsLayout;
    private LinearLayout fareContainer;
    private View wechatpayLayout;
    private ImageView expandImage;
    public TextView startLocationText;
    private Button payButton;
    private View totalTaxiPriceView;
    private String timeLabel;
    private View tripInfoLayout;
    private View walletLayout;
    private String longDistanceFeeLabel;
    /**
     * True on the payment screen. False gives a read-only summary built from the temporary
     * request, showing the wallet amount already used.
     */
    private boolean isForPayment;
    private String earningsLabel;
    /**
     * Set only when addTollItem creates the editor. getLayoutResId reads the driver's toll back
     * from it.
     */
    private TripFareTollItem tollItem;
    private int greenColor;
    private String cancellationFeeLabel;
    private View rewardLayout;
    /**
     * Coupon, points and coins rows exist only after addExtraItems. They stay null for the driver,
     * for tripStatus 40 and 41, and for carType 10, and their update methods then return early.
     */
    private TripFarePointItem couponItem;
    public TextView endLocationText;
    private TextView tripTimeStartText;
    private View alipayLayout;
    /**
     * Replaced on every initRideRequest call. updatePointsItem, updateCoinsItem and onPayClicked
     * change its fields and persist them with savePayment.
     */
    private RideRequest ride;
    private String baseFeeLabel;
    private CheckBox alipayCheckBox;
    private DriverInfoFragment driverInfoFragment;
    private View spareView;
    private String notInCarFeeLabel;
    private TextView walletBalanceText;
    private TripFarePointItem coinsItem;
    private TextView tripFareText;
    private TextView totalPriceText;
    private String defaultPickupName;
    private String managementFeeLabel;
    private TextView tripTimeEndText;
    private TripFarePointItem pointsItem;
    private int orangeColor;
    private String coinDeductionLabel;
    private String nightFeeLabel;
    private View unpaidView;
    private String lowSpeedFeeLabel;
    private CheckBox wechatCheckBox;
    private Activity hostActivity;
    private CheckBox walletCheckBox;
    private String tollsFeeLabel;
    /**
     * Set by the host and cleared in onDetach. Every call site checks it for null.
     */
    public TripPaymentListener listener;
    private TextView spareText;
    private String tripExpenseLabel;
    private int redColor;
    private String distanceLabel;
    private String pointsText = "积分抵扣";
    /**
     * False only for a passenger on the payment screen, as set in onCreate. When true, the pay
     * button is hidden, checkboxes are disabled and fare point rows get no click listener.
     */
    private boolean hasPaidFlag = false;
    /**
     * Starts one millisecond after the epoch, so the first refreshUserInfo call always passes the
     * five-minute check.
     */
    private Date lastDate = new Date(1);

    /**
     * Has two modes. The summary shows the amount the ride already took from the wallet, while the
     * payment screen shows the user's current balance. Both treat amounts up to 0.0099 as empty,
     * so a balance of 0.005 hides the row. It is called from bindViews with the cached User and
     * again from refreshUserInfo with fresh data.
     */
    private void updateWallet(User userInfo) {
        logger.trace("balance: " + ride.balanceUsed + ", " + userInfo.balance);
        if (!isForPayment) {
            if (ride.balanceUsed > 0.0099) {
                walletLayout.setVisibility(View.VISIBLE);
                String s = "(" + "¥" + AppUtils2.formatPrice(ride.balanceUsed) + ")";
                walletBalanceText.setText(s);
            }else{
                walletLayout.setVisibility(View.GONE);
            }
            return;
        }
        // The row needs a balance above 0.0099 and a number whose length is not 14. Otherwise the
        // wallet cannot be offered.
        if (userInfo.balance > 0.0099 && userInfo.number.length() != 14) {
            walletLayout.setVisibility(View.VISIBLE);
            String s = "(" + "¥" + AppUtils2.formatPrice(userInfo.balance) + ")";
            walletBalanceText.setText(s);
        }else{
            walletLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the start or end address when the tag matches one of the default names that
     * onPaymentUpdated passes to onPlaceSelected. Any other tag changes nothing, and msg must not
     * be null because equals is called on it.
     */
    public void setAddressText(String msg, String address1) {
        logger.trace("tag: " + msg + ", address: " + address1);
        if (msg.equals(defaultPickupName)) {
            startLocationText.setText(address1);
        } else if (msg.equals(defaultDestinationName)) {
            endLocationText.setText(address1);
        }
    }

    /**
     * onPlaceSelected asks the host to resolve coordinates whose stored place name is empty or
     * still the default; the answer comes back through setAddressText. onPaySubmitted fires after
     * onPayClicked has saved the chosen payment method.
     */
    public interface TripPaymentListener{
        void onPlaceSelected(double latitude, double longitude, String defaultName);

        void onPaySubmitted();
    }

    /**
     * Inflated without a parent, so the row takes fareContainer's default layout parameters when
     * added. Rows appear in the order they are added.
     */
    private void addCouponItem() {
        couponItem =
                (TripFarePointItem) getActivity().getLayoutInflater().
                        inflate(R.layout.trip_fare_point_item, null);
        fareContainer.addView(couponItem);
    }

    private void addPointsItem() {
        pointsItem =
                (TripFarePointItem) getActivity().getLayoutInflater().
                        inflate(R.layout.trip_fare_point_item, null);
        fareContainer.addView(pointsItem);
    }

    /**
     * Appends one row to fareContainer. A non-null value is put in brackets after the label, so
     * label L with value V becomes "L (V)". Because the one-cent test also catches negative
     * amounts, every deduction row (for example -fixRate) must pass adjustColor true or it would
     * be dropped.
     */
    private void addFareItem(String label, String value, double amount, boolean adjustColor) {
        // rows below one cent are skipped unless explicitly requested
        if (amount < 0.01 && !adjustColor) {
            return;
        }
        TripFareItem item = (TripFareItem) getActivity().getLayoutInflater().
                inflate(R.layout.trip_fare_item, null);
        fareContainer.addView(item);
        if (value != null) {
            label += " (" + value + ")";
        }
        item.setFareData(label, amount, isForPayment);
    }

    private void addCoinsItem() {
        coinsItem =
                (TripFarePointItem) getActivity().getLayoutInflater().
                        inflate(R.layout.trip_fare_point_item, null);
        fareContainer.addView(coinsItem);
    }

    /**
     * Opens the coupon picker; it is attached only while hasPaidFlag is false.
     */
    class CouponClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CouponsActivity.start(getActivity(), 2);
        }
    }
    /**
     * Opens the screen for choosing points, using the activity saved in onCreate.
     */
    class UsePointsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Navigator.navigate(hostActivity, UsePointsForRideActivity.class);
        }
    }
    class UseCoinsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Navigator.navigate(hostActivity, UseArkRideCoinsActivity.class);
        }
    }

    /**
     * The toll editor appears only while a driver is entering payment and fdToll is below 1. It
     * starts from the current tolls fee, with 500.0 passed as its second value.
     */
    private void addTollItem() {
        if (isForDriver && isForPayment && ride.fdToll< 1) {
            tollItem =
                    (TripFareTollItem) getActivity().getLayoutInflater().
                            inflate(R.layout.trip_fare_item_toll, null);
            // The amount entered here is read back as cents by getLayoutResId.
            fareContainer.addView(tollItem);
            tollItem.setValues(ride.getFdTollRate(), 500.0);
        }
    }

    /**
     * The coupon sum is in hundredths, so 1500 becomes 15.00. The row is clickable only while the
     * payment is still open.
     */
    private void updateCouponItem() {
        if (couponItem == null) {
            return;
        }
        double amount = ride.sumCouponsValue();
        amount /= 100;
        couponItem.setFarePointData("优惠券", amount, !hasPaidFlag,
                hasPaidFlag?null:new CouponClickListener());
    }

    /**
     * The driver total is the earnings, which may be negative and is then drawn orange. For the
     * passenger, the flat price is subtracted from the total when tripStatus is 40 or 41 and
     * payStatus is 32.
     */
    private void updateTotalPrice() {
        double amount = ride.getRiderPaymentAmount();
        if (isForDriver) {
            amount = ride.getNicRate();
            if (amount < 0) {
                totalPriceText.setTextColor(orangeColor);
            }
            // unpaidView is hidden once in bindViews and only made visible here, so once shown it
            // stays visible across refreshes.
            if (ride.status == 30 || ride.status == 31) {
                unpaidView.setVisibility(View.VISIBLE);
            }
        } else {
            if (ride.tripStatus ==40 || ride.tripStatus ==41) {
                if (ride.payStatus==32) {
                    // Example: a payment amount of 25.00 with a flat price of 20.00 shows 5.00.
                    amount -= ride.getFixRate(false);
                }
            }
        }
        totalPriceText.setText(AppUtils2.formatYuan(amount));
    }

    /**
     * Picks one of four row sets by tripStatus. 42 and 43 show fdC, 40 and 41 show fC plus, for
     * the passenger, a negative flat price row, 45 shows epTime, and all other statuses get the
     * itemized fare. Stored amounts are in hundredths, so an fC of 500 shows 5.00. fareContainer
     * is never cleared, so this runs once per created view, from bindViews.
     */
    private void updateFareBreakdown() {
        logger.trace("trip_status: " + ride.tripStatus + ". status: " + ride.status + ". f_c: " + ride.fC);

        double fixRate = ride.getFixRate(false);
        if (ride.tripStatus == 42 || ride.tripStatus == 43) {
            addFareItem(cancellationFeeLabel, null, ride.fdC/100., true);
        } else if (ride.tripStatus == 40 || ride.tripStatus == 41) {
            addFareItem(cancellationFeeLabel, null, ride.fC/100., true);
            if (! isForDriver) {
                addFareItem(flatPriceLabel, null, -fixRate, true);
            }
        } else if (ride.tripStatus == 45) {
            addFareItem(notInCarFeeLabel, null, ride.epTime/100., true);
        } else {
            double tr1 = ride.getFeeRate(isForDriver);
            double tr2 = ride.getDistRate(isForDriver);
            double tr3 = ride.getTimeRate(isForDriver);
            boolean errorFlag = false;
            // when the minimum fee applies, distance and time are listed at zero
            if (tr1 > .1) {
                // Example: a minimum fee of 12.00 sets distance and time to 0.00, and errorFlag
                // forces both rows to show anyway. Fees of 0.10 or less leave them unchanged.
                tr2 = tr3 = 0.;
                errorFlag = true;
            }
            // Rows added through addFareRow disappear when below one cent, so a flat price of 0
            // shows no row.
            addFareRow(flatPriceLabel, null, fixRate);
            addFareRow(minimumFeeLabel, null, tr1);
            addFareRow(baseFeeLabel, null, ride.getBaseRate(isForDriver));
            addFareItem(distanceLabel, AppUtils2.formatDistance(ride.rrDist, getActivity()), tr2, errorFlag);
            addFareItem(timeLabel, AppUtils2.formatDuration(ride.rrTime, getActivity(), true), tr3, errorFlag);
            addFareRow(lowSpeedFeeLabel, AppUtils2.formatDuration(ride.getEtaTotal(), getActivity(), true), ride.getFixAmountRate(isForDriver));
            addFareRow(longDistanceFeeLabel, AppUtils2.formatDistance(ride.getRrDistL(isForDriver), getActivity()), ride.getDistLRate(isForDriver));
            addFareRow(nightFeeLabel, AppUtils2.formatDistance(ride.getRrDistN(), getActivity()), ride.getDistNRate(isForDriver));
            addFareRow(tollsFeeLabel, null, ride.getFdTollRate());
            if (isForDriver) {
                // gsDrvB is in hundredths and rounded to cents. For example, 250 gives a subsidy
                // row of 2.50, and zero or negative values add nothing.
                double subsidy = AppUtils2.roundToCents(ride.gsDrvB/100.);
                if (subsidy > 0) {
                    addFareItem("补贴分成", null, subsidy, false);
                }
                double fareDifference = ride.getFareDifference();
                // The platform fee is shown as a deduction only when the difference is positive
                // and the ride is not at drop-off.
                if (fareDifference > 0 && !ride.isAtDropoff()) {
                    addFareItem("平台费", null, 0.0 - fareDifference, true);
                }
                double fdInRate = ride.getFdInRate();
                if (fdInRate > 0) {
                    addFareItem(managementFeeLabel, null, 0.0 - fdInRate, true);
                }
            }
        }
    }

    /**
     * Driver and passenger payment screens load different stored requests, while both summaries
     * use the temporary request. Only the passenger summary recomputes points from the stored
     * breakdown. Callers must run this before touching ride.
     */
    private void initRideRequest() {
        if (isForPayment) {
            if (isForDriver) {
                ride = RideRequest.loadRideRequest();
            } else {
                ride = RideRequest.loadPaymentRequest();
            }
        } else {
            ride = RideRequest.loadTmpRequest();
            if (!isForDriver) {
                ride.points = ride.sumPoints();
            }
        }
    }

    /**
     * Throttles the call to one per 5 × 60 × 1000 = 300000 ms. lastDate is updated before the
     * request, so a failed request also waits five minutes. On success the user is saved and the
     * wallet row redrawn.
     */
    private void refreshUserInfo() {
        Date date = new Date();
        if (date.getTime() - lastDate.getTime() < 5 * 60 * 1_000) {
            return; // 5 minutes
        }
        lastDate = date;
        ApiClient.enqueueCall(null, ApiClient.service.getUserInfo(), new ApiCallback<User>() {
            @Override
            public void onSuccess(Call<User> call, ApiResponse<User> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                User _userInfo = response.body();
                _userInfo.save();
                updateWallet(_userInfo);
            }

            @Override
            public void onFailure(Call<User> call, Throwable throwable) {

            }
        });
    }

    /**
     * Needs ride loaded and hasPaidFlag set, which is why onCreateView calls initRideRequest
     * first. The order of steps also matters: updateWallet runs only after the wallet views are
     * bound, and the fare rows are added last.
     */
    private void bindViews(View view) {
        payButton = (Button) view.findViewById(R.id.pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPayClicked();
            }
        });
        walletLayout = view.findViewById(R.id.layout_wallet);
        walletCheckBox = (CheckBox) view.findViewById(R.id.checkbox_wallet);
        walletBalanceText = (TextView) view.findViewById(R.id.wallet_balance);
        alipayCheckBox = (CheckBox) view.findViewById(R.id.radio_alipay);
        yipayCheckBox = (CheckBox) view.findViewById(R.id.radio_yipay);
        wechatCheckBox = (CheckBox) view.findViewById(R.id.radio_wechatpay);
        alipayLayout = view.findViewById(R.id.layout_alipay);
        wechatpayLayout = view.findViewById(R.id.layout_wechatpay);
        View yipayLayout = view.findViewById(R.id.layout_yipay);
        paymentMethodsLayout = view.findViewById(R.id.layout_payment_methods);
        totalTaxiPriceView = view.findViewById(R.id.total_taxi_price);
        if (isForDriver) {
            paymentMethodsLayout.setVisibility(View.GONE);
        } else {
            paymentMethodsLayout.setVisibility(View.VISIBLE);
        }
        if (isForPayment && ride.paymentMethod == 0) {
            // An unset method on the payment screen falls back to the method saved in local
            // settings.
            ride.paymentMethod = LocalSettings.load().paymentMethod;
        }
        // payment method codes: 10 alipay, 20 wechat, 30 yipay; 1000 is added when the wallet is used
        User userInfo = User.getInstance();
        // The wallet box is pre-checked only when the method includes the wallet offset and there
        // is a balance to use.
        if (ride.paymentMethod >= 1000 && userInfo.balance > 0.0099) {
            walletLayout.setVisibility(View.VISIBLE);
            walletCheckBox.setChecked(true);
        }
        // Example: a method of 1020 fails the 10 test but gives 1020 - 1000 = 20, so the wechat
        // box is checked along with the wallet.
        if (ride.paymentMethod - 1000 == 10 || ride.paymentMethod == 10) {
            alipayCheckBox.setChecked(true);
        }
        if (ride.paymentMethod - 1000 == 20 || ride.paymentMethod == 20) {
            wechatCheckBox.setChecked(true);
        }
        if (ride.paymentMethod - 1000 == 30 || ride.paymentMethod == 30) {
            yipayCheckBox.setChecked(true);
        }
        // When paid or read-only, the layouts get no click handlers and the checkboxes are
        // disabled, so the recorded choice is only displayed.
        if (hasPaidFlag) {
            payButton.setVisibility(View.GONE);
            alipayCheckBox.setEnabled(false);
            yipayCheckBox.setEnabled(false);
            wechatCheckBox.setEnabled(false);
            walletCheckBox.setEnabled(false);
        } else {
            // Tapping a whole row toggles its checkbox. The wallet toggles independently of the
            // three methods below.
            walletLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    walletCheckBox.setChecked(!walletCheckBox.isChecked());
                }
            });
            alipayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alipayCheckBox.setChecked(!alipayCheckBox.isChecked());
                }
            });
            yipayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yipayCheckBox.setChecked(!yipayCheckBox.isChecked());
                }
            });
            wechatpayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wechatCheckBox.setChecked(!wechatCheckBox.isChecked());
                }
            });
            // the three external payment methods exclude each other
            alipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        wechatCheckBox.setChecked(false);
                        yipayCheckBox.setChecked(false);
                    }
                }
            });
            wechatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        alipayCheckBox.setChecked(false);
                        yipayCheckBox.setChecked(false);
                    }
                }
            });
            yipayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        wechatCheckBox.setChecked(false);
                        alipayCheckBox.setChecked(false);
                    }
                }
            });
        }
        updateWallet(userInfo);
        fareContainer = (LinearLayout) view.findViewById(R.id.fare_container);
        tripInfoLayout = view.findViewById(R.id.layout_trip_info);
        expandImage = (ImageView) view.findViewById(R.id.image_expand);
        if (isForPayment) {
            tripInfoHeader = view.findViewById(R.id.layout_trip_info_header);
            tripInfoHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header forwards its tap to the arrow, so both run the same toggle.
                    expandImage.callOnClick();
                }
            });
            expandImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tripInfoLayout.getVisibility() == View.GONE) {
                        tripInfoLayout.setVisibility(View.VISIBLE);
                        expandImage.setImageResource(R.drawable.ic_expand_less_black_24dp);
                    } else {
                        tripInfoLayout.setVisibility(View.GONE);
                        expandImage.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
                    }
                }
            });
        } else {
            tripInfoLayout.setVisibility(View.VISIBLE);
            expandImage.setVisibility(View.GONE);
        }
        int driverInfoContainerId = R.id.driver_info_fragment_container;
        View driverInfoContainer = view.findViewById(driverInfoContainerId);
        if (isForDriver) {
            driverInfoContainer.setVisibility(View.GONE);
        } else {
            driverInfoContainer.setVisibility(View.VISIBLE);
            // Driver info is embedded for the passenger only, and its second flag is the inverse
            // of isForPayment.
            driverInfoFragment = DriverInfoFragment.newInstance(false, !isForPayment);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(driverInfoContainerId, driverInfoFragment);
            transaction.commit();
        }
        startLocationText = (TextView) view.findViewById(R.id.trip_location_start);
        tripTimeStartText = (TextView) view.findViewById(R.id.trip_time_start);
        endLocationText = (TextView) view.findViewById(R.id.trip_location_end);
        tripTimeEndText = (TextView) view.findViewById(R.id.trip_time_end);
        if (isForPayment) {
            // Runs the toggle once so the section's visibility and the arrow icon match the
            // listener's two states.
            expandImage.callOnClick();
        }
        unpaidView = view.findViewById(R.id.unpaid);
        unpaidView.setVisibility(View.GONE);
        tripFareText = (TextView) view.findViewById(R.id.text_trip_fare);
        totalPriceText = (TextView) view.findViewById(R.id.total_price);
        if (isForDriver) {
            tripFareText.setText(earningsLabel);
            totalPriceText.setTextColor(greenColor);
        } else {
            tripFareText.setText(tripExpenseLabel);
            totalPriceText.setTextColor(orangeColor);
        }
        rewardLayout = view.findViewById(R.id.layout_reward);
        if (isForDriver) {
            rewardLayout.setVisibility(View.VISIBLE);
            coinsRewardText = (TextView) view.findViewById(R.id.coins_reward_value);
            coinsRewardText.setText(String.valueOf(ride.gasCoinsEarned + ride.gsDrvB / 10));
        } else {
            rewardLayout.setVisibility(View.GONE);
        }
        // carType 10 hides the itemized fare and points total, shows totalTaxiPriceView, and
        // returns before any fare rows are created. As a result, the coupon, points, coins and
        // toll rows stay null for it.
        if (ride.carType == 10) {
            rewardLayout.setVisibility(View.GONE);
            fareContainer.setVisibility(View.GONE);
            totalPriceText.setVisibility(View.GONE);
            totalTaxiPriceView.setVisibility(View.VISIBLE);
            payButton.setText(R.string.ok);
            return;
        }
        rewardLayout.setVisibility(View.VISIBLE);
        fareContainer.setVisibility(View.VISIBLE);
        totalPriceText.setVisibility(View.VISIBLE);
        totalTaxiPriceView.setVisibility(View.GONE);
        payButton.setText(R.string.pay);
        // Row order in the container follows these calls: breakdown first, then the driver's toll
        // editor, then points, coins and coupon.
        updateFareBreakdown();
        addTollItem();
        addExtraItems();
    }

    /**
     * Shorthand for a row that is skipped when below one cent.
     */
    private void addFareRow(String label, String value, double amount) {
        addFareItem(label, value, amount, false);
    }

    /**
     * The two keys are read back in onCreate. Without arguments both flags stay false.
     */
    public static TripPaymentFragment newInstance(boolean isDriverView, boolean isForPayment) {
        TripPaymentFragment fragment = new TripPaymentFragment();
        Bundle args = new Bundle();
        args.putBoolean("isForDriver", isDriverView);
        args.putBoolean("isForPayment", isForPayment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the passenger gets the deduction rows, and never for tripStatus 40 or 41. Creating them
     * here is what lets updatePointsItem, updateCoinsItem and updateCouponItem do anything.
     */
    private void addExtraItems() {
        if (isForDriver) {
            return;
        }
        if (ride.tripStatus == 41 || ride.tripStatus == 40) {
            return;
        }
        addPointsItem();
        addCoinsItem();
        addCouponItem();
    }


    /**
     * Caps the coins used so their value fits in the fare left after points. updatePointsItem runs
     * first in refreshData, so points are already capped.
     */
    private void updateCoinsItem() {
        if (coinsItem == null) {
            return;
        }
        double tmp = CoinUtils.fromUnits(ride.rideCoins + ride.rideCoins2).amount;

        if (!isForDriver) {
            if (isForPayment) {
                double fixRate = ride.points * CoinAmount.RATIO;
                double allowed = ride.getNetFareRate() - fixRate;
                // When the coins are worth more than the allowance, the count is rebuilt from the
                // allowance. rideCoins2 is kept first, capped at rideCoins2Max and the allowance,
                // and only the remainder is taken from rideCoins, which is never negative.
                if (tmp > (allowed)) {
                    // Example: if the allowance converts to 70 units, with rideCoins2 at 50 and
                    // rideCoins2Max at 40, rideCoins2 becomes 40 and rideCoins becomes 30. A
                    // negative allowance leaves rideCoins2 at 0 and rideCoins at 0.
                    int coinsNeeded = CoinUtils.fromValue(allowed).units;
                    int totalCoins = Math.min(Math.min(ride.rideCoins2, ride.rideCoins2Max), Math.max(coinsNeeded, 0));
                    coinsNeeded -= totalCoins;
                    ride.rideCoins2 = totalCoins;
                    if (coinsNeeded > 0) {
                        ride.rideCoins = coinsNeeded;
                    } else {
                        ride.rideCoins = 0;
                    }
                    ride.savePayment();
                }
            }
        }
        int coins = ride.rideCoins + ride.rideCoins2;
        String coinsStr = coinDeductionLabel;
        if (coins > 0) {
            coinsStr += " (" + coins + ")";
        } else {
            // A negative total is shown as no coins and a zero deduction.
            coins = 0;
        }
        tmp = CoinUtils.fromUnits(coins).amount;
        coinsItem.setFarePointData(coinsStr, tmp, !hasPaidFlag,
                hasPaidFlag?null: new UseCoinsClickListener());
    }

    /**
     * Caps the points so their value, points times CoinAmount.RATIO, does not exceed the net fare.
     * The count is floored, so the capped value never goes over it. For example, a net fare of
     * 7.50 that is less than the points' value gives floor(7.50 / RATIO) points, which is then
     * saved.
     */
    private void updatePointsItem() {
        if (pointsItem == null) {
            return;
        }
        if (!isForDriver) {
            if (isForPayment) {
                double fixRate =
                        ride.getNetFareRate();
                double allowedPoints = ride.points * CoinAmount.RATIO;
                if (allowedPoints > fixRate) {
                    ride.points = (int) Math.floor(fixRate / CoinAmount.RATIO);
                    ride.savePayment();
                }
            }
        }
        int points = ride.points;
        String pointsStr = pointsText;
        if (points > 0) {
            pointsStr += " (" + points + ")";
        } else {
            points = 0;
        }
        double fixRate = points * (double) CoinAmount.RATIO;
        pointsItem.setFarePointData(pointsStr, fixRate, !hasPaidFlag,
                hasPaidFlag?null: new UsePointsClickListener());
    }

    /**
     * Rebuilds the method from the checkboxes. Example traces: a zero amount with nothing checked
     * gives 1000; a zero amount with the alipay box checked gives 10, because the later assignment
     * overwrites 1000; wechat plus wallet gives 1020; and a non-zero amount with nothing checked
     * shows a toast and saves nothing.
     */
    private void onPayClicked() {
        logger.trace("payment method: " +
                "ali: " + alipayCheckBox.isChecked() +
                ", wechat: " + wechatCheckBox.isChecked() +
                ", wechat: " + yipayCheckBox.isChecked() +
                ". wallet: " + walletCheckBox.isChecked());
        ride.paymentMethod = 0;
        double amount = ride.getRiderPaymentAmount();
        // Amounts within one cent of zero count as nothing to pay, so no method is required.
        if (amount > -0.01 && amount < 0.01) {
            if (!walletCheckBox.isChecked()) {
                ride.paymentMethod = 1000;
            }
        } else if (!alipayCheckBox.isChecked() && !wechatCheckBox.isChecked() && !yipayCheckBox.isChecked() && !walletCheckBox.isChecked()) {
            ToastUtil.showResToast(getActivity(), R.string.select_a_payment_method, 0);
            return;
        }
        if (alipayCheckBox.isChecked()) {
            ride.paymentMethod = 10;
        } else if (wechatCheckBox.isChecked()) {
            ride.paymentMethod = 20;
        } else if (yipayCheckBox.isChecked()) {
            ride.paymentMethod = 30;
        }
        if (walletCheckBox.isChecked()) {
            ride.paymentMethod += 1000;
        }
        ride.savePayment();
        if (listener != null) {
            listener.onPaySubmitted();
        }
    }

    /**
     * Reloads ride and updates the rows in a fixed order. Points are capped before coins because
     * the coin allowance subtracts the points' value, and the total is computed last from the
     * capped values.
     */
    public void refreshData() {
        initRideRequest();
        logger.trace("isForDriver: " + isForDriver + ", isForPayment: " + isForPayment + ". " + ride.toString());
        onPaymentUpdated();
        updatePointsItem();
        updateCoinsItem();
        updateCouponItem();
        updateTotalPrice();
    }

    @Override
    public int getLayoutResId() {
        // Only the driver's payment screen with a toll editor returns its value converted to
        // cents; every other case returns 0.
        if (isForDriver && isForPayment) {
            if (tollItem != null) {
                return AppUtils2.toCents(tollItem.getCount());
            }
        }
        return 0;
    }

    @Override
    public void onPaymentUpdated() {
        startLocationText.setText(ride.srsPlace);
        if (ride.srsPlace.isEmpty()||ride.srsPlace.equals(defaultPickupName)) {
            if (listener != null) {
                listener.onPlaceSelected(ride.srsLat, ride.srsLng, defaultPickupName);
            }
        }
        // Times below 1000, such as an unset 0, are shown as "-".
        if (ride.rrsTime < 1_000) {
            tripTimeStartText.setText("-");
        } else {
            tripTimeStartText.setText(DateFormats.numberFormat.format(ride.rrsTime));
        }
        endLocationText.setText(ride.srePlace);
        if (ride.srePlace.isEmpty()||ride.srePlace.equals(defaultDestinationName)) {
            if (listener != null) {
                listener.onPlaceSelected(ride.sreLat, ride.sreLng, defaultDestinationName);
            }
        }
        if (ride.rrTimeLs < 1_000) {
            tripTimeEndText.setText("-");
        } else {
            tripTimeEndText.setText(DateFormats.numberFormat.format(ride.rrTimeLs));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved so the points and coins click listeners can navigate.
        hostActivity = getActivity();

        Bundle args = getArguments();
        if (args != null) {
            isForDriver = args.getBoolean("isForDriver");
            isForPayment = args.getBoolean("isForPayment");
        }

        // only a passenger paying for the trip can still change the payment options
        hasPaidFlag = true;
        if (!isForDriver && isForPayment) {
            hasPaidFlag = false;
        }

        Resources resources = getResources();
        distanceLabel = resources.getString(R.string.distance);
        timeLabel = resources.getString(R.string.time);
        coinDeductionLabel = "星帆(车)币抵扣";
        tripExpenseLabel = resources.getString(R.string.trip_expense);
        earningsLabel = resources.getString(R.string.trip_earnings);
        cancellationFeeLabel = resources.getString(R.string.cancellation_fee);
        notInCarFeeLabel = resources.getString(R.string.not_in_car_fee);
        longDistanceFeeLabel = resources.getString(R.string.long_distance_fee);
        nightFeeLabel = resources.getString(R.string.night_fee);
        lowSpeedFeeLabel = resources.getString(R.string.low_speed_fee);
        tollsFeeLabel = resources.getString(R.string.tolls_fee);
        minimumFeeLabel = resources.getString(R.string.minimum_fee);
        baseFeeLabel = resources.getString(R.string.base_fee);
        managementFeeLabel = resources.getString(R.string.management_fee);
        flatPriceLabel = "一口价";
        defaultPickupName = resources.getString(R.string.default_pickup_name);
        defaultDestinationName = resources.getString(R.string.default_destination_name);

        orangeColor = resources.getColor(R.color.orange_500);
        greenColor = resources.getColor(R.color.green_500);
        redColor = resources.getColor(R.color.red_500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip_payment_fragment, container, false);
        initRideRequest();
        bindViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops onPlaceSelected and onPaySubmitted from reaching a detached
        // host.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the payment screen, a ride with status 32 is not reloaded, so the view keeps its
        // current contents.
        if (isForPayment && ride.status == 32) {
            return;
        }
        refreshData();
        // Only the payment screen refreshes the user, which updates the wallet row at most every
        // five minutes.
        if (isForPayment) {
            refreshUserInfo();
        }
    }

}
