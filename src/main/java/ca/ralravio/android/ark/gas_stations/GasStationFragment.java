/*
 * Shows a fuel purchase at one station and, in payment mode, lets the driver pick how to pay and
 * submit the order. onCreate reads the payment-mode flag and the last saved payment code,
 * onCreateView binds the views and in payment mode asks the server for a fresh quote, and onResume
 * reloads the station, user and transaction, redraws every text and restores the checkboxes from
 * the payment code. The transaction in `state` is shared by all update methods, which clamp points
 * and coins to what is still payable and save it back. Paying runs through confirmLocationAndPay,
 * then submitPayment, which encodes the choice as a number and hands the server's order to
 * AlipayManager.
 */
package ca.ralravio.android.ark.gas_stations;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.ralravio.android.Logger3;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AlipayManager;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.OrderInfo;
import ca.ralravio.android.User;
import androidx.annotation.Nullable;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.librarymain.payment.CouponsActivity;
import ca.ralravio.android.librarymain.coins.CoinUtils;
import ca.ralravio.android.librarymain.payment.UseArkGasCoinsActivity;
import ca.ralravio.android.librarymain.payment.UsePointsActivity;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.Date;

/**
 * Works in two modes chosen by the isForPayment argument: a read-only summary, or a payment screen
 * with live controls.
 */
public class GasStationFragment extends Fragment {
    private static final Logger3 log = LoggerFactory.getLogger(GasStationFragment.class);

    private View mapLayout;
    /**
     * False means the read-only summary; set only from the fragment arguments in onCreate.
     */
    private boolean isForPayment = false;

    private TextView stationNameText; //display location info
    private TextView pumpText;
    private TextView gasTypeText;
    private View rowLayout;

    private CheckBox checkBox10;
    private CheckBox checkBox20;
    private CheckBox checkBox30;

    private View checkBox10Row;

    private View discountLayout;
    private GasStation location;
    /**
     * The transaction every update method reads and clamps; replaced in onResume and when a server
     * quote arrives.
     */
    private GasTransaction state;
    private User config;
    private TextView discountText;
    private TextView rewardCoinsText;
    private TextView earnedCoinsText;

    private TextView totalPriceText;
    private TextView pointsText;
    private TextView pointsValueText;

    private TextView litresText;
    private TextView discountValueText;

    private TextView remainingText;
    private TextView payText;
    private TextView coinsText;
    private TextView coinsValueText;
    private TextView fuelAmountText;
    private View couponLayout;

    private View pointsLayout;

    /**
     * Starts one millisecond after the epoch so the first refreshIfStale call always passes the
     * five-minute check.
     */
    private Date lastRefreshTime = new Date(1);
    /**
     * Guards against a second order being sent while one request is in flight; cleared in both
     * callbacks of submitPayment.
     */
    private boolean isSubmitting = false;
    /**
     * Payment code saved after the last order; onResume applies it once to a transaction that has
     * no method yet and then clears it.
     */
    private int pendingDiscount;

    private CheckBox checkBoxUseBalance;

    private String unitLabel, currencyLabel, priceLabel, unitPriceLabel,
            coinsLabel;

    /**
     * Posts a locally built transaction as a preorder and, on success, replaces state with the
     * server's version, saves it and redraws the screen.
     */
    private void fetchQuote() {
        GasTransaction quote = GasTransaction.create();
        // Kept so the server price can be compared with the local one: 100.00 against 99.98
        // differs by 0.02 and is logged, while differences under 0.01 pass silently.
        final double oldQuantity = quote.priceAfterDiscount;

        ApiClient.enqueueCall(getActivity(), ApiClient.service.createGasPreorder(quote), new ApiCallback<GasTransaction>() {
            @Override
            public void onFailure(Call<GasTransaction> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<GasTransaction> call, ApiResponse<GasTransaction> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                // update. check.
                GasTransaction quote = response.body();
                double diff = oldQuantity - quote.priceAfterDiscount;
                if (diff <= -0.01 || diff >= 0.01) {
                    log.error("price not equal: " + oldQuantity + ", "
                            + quote.toString());
                }
                quote.save();
                state = quote;
                refreshUi();
            }
        });
    }

    /**
     * Shows the gas coins in use, first cutting them down when they are worth more than the amount
     * left after the discount and points.
     */
    private void updateTotals() {
        int points = state.gasCoins + state.gasCoins2;
        if (points < 1) {
            coinsText.setText(coinsLabel);
            coinsValueText.setText("¥0.00");
            return;
        }
        // Room for coins: full amount minus the discount minus the value of the points already
        // applied, so updatePoints must clamp points first.
        double discountYuan2 = state.amount  - state.discountAmount() - (double)state.points * CoinAmount.RATIO;
        // Only clamps when the coins are worth more than the room; otherwise the stored counts are
        // shown unchanged.
        if (points * CoinUtils.SCALE > discountYuan2) {
            int coinRoom = (int) Math.floor(discountYuan2 / CoinUtils.SCALE);
            // Gas coins 2 are kept first, capped at gasCoins2Max and at the room, and gas coins
            // fill what room is left, never below zero.
            int couponAmount = Math.min(Math.min(state.gasCoins2, state.gasCoins2Max), Math.max(0, coinRoom));
            // Example: room 5, gasCoins2 3, gasCoins2Max 10 gives couponAmount 3 and oilCoin 2;
            // room 2 gives 2 and 0; a negative room gives 0 and a negative oilCoin, which the
            // branch below turns into 0.
            int oilCoin = coinRoom - couponAmount;// can be negative
            state.gasCoins2 = couponAmount;
            if (oilCoin > 0) {
                state.gasCoins = oilCoin;
            } else {
                state.gasCoins = 0;
            }
            // Saved so the clamped counts persist beyond this screen.
            state.save();
            points = state.gasCoins + state.gasCoins2;
        }
        coinsText.setText(coinsLabel + " (" + points + ")");
        coinsValueText.setText(AppUtils2.formatYuan(state.totalGasCoins()));
    }

    /**
     * Encodes the choice in paymentMethod: 10, 20 or 30 for the three channel boxes, plus 1000
     * when the balance box is ticked, e.g. 1020 for the second channel with balance.
     */
    private void submitPayment() {
        // Reset so a code from an earlier attempt never leaks into this one.
        state.paymentMethod = 0;
        double remain = state.remainingBalance();
        // Within 0.01 of zero nothing is left to pay by channel, so no box is required; with no
        // box ticked the code ends as 1000.
        if (remain > -0.01 && remain < 0.01) {
            if (!checkBoxUseBalance.isChecked()) {
                state.paymentMethod = 1000;
            }
        } else if (!checkBox10.isChecked() && !checkBox20.isChecked()
                && !checkBox30.isChecked() && !checkBoxUseBalance.isChecked()) {
            ToastUtil.showResToast(getActivity(), R.string.mn, 0);
            return;
        }

        // Checked after validation so a rejected attempt never leaves the flag set.
        if (isSubmitting) {
            return;
        }
        isSubmitting = true;
        // Only the first ticked channel counts; in payment mode the change listeners keep at most
        // one ticked anyway.
        if (checkBox10.isChecked()) {
            state.paymentMethod = 10;
        } else if (checkBox20.isChecked()) {
            state.paymentMethod = 20;
        } else if (checkBox30.isChecked()) {
            state.paymentMethod = 30;
        }

        if (checkBoxUseBalance.isChecked()) {
            state.paymentMethod += 1000;
        }

        ApiClient.enqueueCall(getActivity(), ApiClient.service.createGasOrder(state), new ApiCallback<OrderInfo>() {
            @Override
            public void onFailure(Call<OrderInfo> call, Throwable t) {
                isSubmitting = false;
            }

            @Override
            public void onResponse(Call<OrderInfo> call, ApiResponse<OrderInfo> response) {
                    // Cleared first so any server answer allows another attempt.
                    isSubmitting = false;
                    if (!response.isSuccessful()) {
                        // 475 shows a message and pulls a new quote so the screen matches the
                        // server's prices again.
                        if (response.code() == 475) {
                            ToastUtil.showResToast(getActivity(), R.string.ex, 0);
                            // pull quote again to update the UI.
                            fetchQuote();
                        } else if (response.code() == 476) {
                            ToastUtil.showResToast(getActivity(), R.string.qk, 0);
                        } else if (response.code() == 477) {
                            ToastUtil.showResToast(getActivity(), R.string.jj, 0);
                        } else if (response.code() == 480
                                || response.code() == 481
                                || response.code() == 482) {
                            ToastUtil.showResToast(getActivity(), R.string.dr, 0);
                        } else {
                            ToastUtil.showResToast(getActivity(), R.string.os, 0);
                        }
                        return;
                    }
                    OrderInfo info = response.body();
                    
                    log.trace("order string: " + info.toString());
                    // Stores the server's ids on the transaction before any payment step.
                    state.tid = info.tid;
                    state.wpTid = info.wpTid;
                    state.save();

                    // Remembers the chosen code so the next onCreate can preselect it through
                    // pendingDiscount.
                    LocalSettings settings = LocalSettings.load();
                    settings.paymentMethod = state.paymentMethod;
                    settings.save();

                    // Status 2 needs no further payment step here: the status is saved and the
                    // driver goes to the main screen, which onResume also does for such a
                    // transaction.
                    if (info.status == 2) {
                        state.status = info.status;
                        state.save();
                        Navigator.navigate(getActivity(), DriverMainActivity.class);
                        return;
                    }

                    // Otherwise payment continues through AlipayManager with the order number and
                    // the encoded method.
                    AlipayManager alipayManager = new AlipayManager(getActivity(), info.wpTid, state.uid,
                            DriverMainActivity.class, 1);
                    alipayManager.startPay(state.paymentMethod, info.orderNo);
                
            }
        });
    }

    private void updateUnitPrice() {
        // With nothing left to pay, both reward counts show 0 and pointsEarned is left
        // unchanged.
        if (state.remainingBalance() < 0.01) {
            rewardCoinsText.setText("0");
            earnedCoinsText.setText("0");
            return;
        }
        // Reward count computed by the station from the transaction and user, and stored as
        // pointsEarned.
        int quantity1 = location.calculateRewardCoins(state, config);
        rewardCoinsText.setText(String.valueOf(quantity1));
        state.pointsEarned = quantity1;
        // The second count is the sum of the two ride coin fields already on the transaction.
        int nominalPrice = state.rideCoinsEarned + state.rideCoins2Earned;
        earnedCoinsText.setText(String.valueOf(nominalPrice));
    }

    /**
     * The coupon total is divided by 100 before display, so it is held in hundredths of a yuan:
     * 1250 shows as 12.50.
     */
    private void updateBalanceTexts() {
        double couponYuan2 = state.totalCouponsUsed();
        totalPriceText.setText(AppUtils2.formatYuan(couponYuan2 / 100.0));
    }

    private void refreshIfStale() {
        // only refresh after some time
        Date now = new Date();
        // Five minutes is 300000 ms; calls inside that window do nothing.
        if (now.getTime() - lastRefreshTime.getTime() < 1000 * 60 * 5) {
            return;
        }
        // Set before the request, so even a failed request blocks another try for five minutes.
        lastRefreshTime = now;
        ApiClient.enqueueCall(null, ApiClient.service.getUserInfo(), new ApiCallback<User>() {
            @Override
            public void onFailure(Call<User> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<User> call, ApiResponse<User> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                User user = response.body();
                // The fresh user is saved and its balance applied to the discount row.
                user.save();
                applyConfig(user);
            }
        });
    }

    /**
     * In the summary the row shows the balance used on this transaction; in payment mode it shows
     * the user's available balance instead.
     */
    private void applyConfig(User config2) {
        if (!isForPayment) {
            // 0.0099 rather than 0.01 so a value stored as 0.01 with rounding error still shows.
            if (state.balanceUsed > 0.0099) {
                discountLayout.setVisibility(View.VISIBLE);
                discountText.setText("(¥" + AppUtils2.formatPrice(state.balanceUsed) + ")");
            } else {
                discountLayout.setVisibility(View.GONE);
            }
            return;
        }

        // In payment mode the row also stays hidden when the user's number is 14 characters long.
        if (config2.balance > 0.0099 && config2.number.length() != 14) {
            discountLayout.setVisibility(View.VISIBLE);
            discountText.setText("(¥" + AppUtils2.formatPrice(config2.balance) + ")");
        } else {
            discountLayout.setVisibility(View.GONE);
        }
    }

    private void updateStationInfo() {
        stationNameText.setText(state.stationLabel());
        pumpText.setText(String.valueOf(state.pump));
        gasTypeText.setText(state.gasType);
    }

    /**
     * The flag is stored under "isForPayment" and read back in onCreate.
     */
    public static GasStationFragment newInstance(boolean isForPayment2) {
        GasStationFragment fragment = new GasStationFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForPayment", isForPayment2);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Amounts under 0.01 show as zero, which also covers small negative remainders such as -0.004.
     */
    private void updateMoneyTexts() {
        double remain = state.remainingBalance();
        if (remain < 0.01) {
            remain = 0;
        }
        remainingText.setText(AppUtils2.formatYuan(remain));

        double discount = state.discountAmount();
        if (discount < 0.01) {
            discount = 0;
        }
        discountValueText.setText(AppUtils2.formatYuan(discount));
    }

    private void updateDiscountTexts() {
        // The fuel quantity line is only written when the discounted price is above 0.01;
        // otherwise it keeps its previous text.
        if (state.priceAfterDiscount > 0.01) {
            double quantity = state.calculateQuantity();

            String unit = unitLabel;
            // The currency label replaces the unit label only when pointsEarned is exactly 1.
            if (state.pointsEarned == 1)
                unit = currencyLabel;

            fuelAmountText.setText(priceLabel + " (" + AppUtils2.formatPrice(quantity) + unit + ")");
        }

        // Shows the full amount, before discount, points or coins.
        double payAmount = state.amount;
        payText.setText(AppUtils2.formatYuan(payAmount));
    }

    /**
     * Shows the points in use, first cutting them down to what the amount after discount can take.
     */
    private void updatePoints() {

        // points
        if (state.points < 1) {
            pointsText.setText(unitPriceLabel);
            pointsValueText.setText("¥0.00");
            return;
        }
        double discountYuan3 = state.amount  - state.discountAmount();
        double maxPoints = state.points * CoinAmount.RATIO;
        if (maxPoints > discountYuan3) {
            // limit the points to what the remaining amount can take
            int points = Math.max(0, (int) Math.floor(discountYuan3 / CoinAmount.RATIO));
            state.points = points;
            state.pointsValue = state.points * CoinAmount.RATIO;
            state.save();
        }
        pointsText.setText(unitPriceLabel + " (" + state.points + ")");
        pointsValueText.setText(AppUtils2.formatYuan(state.pointsValue));
    }

    /**
     * Order matters: updatePoints runs before updateTotals because the coin room subtracts the
     * points value, and the money and reward texts come after both clamps so they read the
     * adjusted state.
     */
    private void refreshUi() {
        updateStationInfo();
        updateDiscountTexts();
        updatePoints();
        updateTotals();
        updateBalanceTexts();
        updateMoneyTexts();
        updateUnitPrice();
    }

    // show tips to user. are you sure
    private void confirmLocationAndPay() {
        // No fix, or a position with both coordinates below 0.1, counts as unknown and pays
        // without asking; && binds tighter than || here.
        LatLng currentLocation = LocationTracker.lastLatLng;
        if (currentLocation == null || currentLocation.latitude < 0.1 && currentLocation.longitude < 0.1) {
            // current position not known
            submitPayment();
            return;
        }
        LatLng targetLocation = new LatLng(location.latitude, location.longitude);
        // Straight-line distance in metres between the driver and the station.
        float distance = AMapUtils.calculateLineDistance(currentLocation,
                targetLocation);
        // require user to confirm when 300 m or farther away
        if (distance < 300) { // submit
            submitPayment();
        } else {
            // Far away, the driver sees a warning naming the station, and only the listener of a
            // second warning reaches submitPayment.
            String content = "当前加油站为：" + location.getDisplayName() + "，您距离它较远，请与油站员工确认是否正确？";
            AppUtils2.showWarningDialog(getActivity(), content, R.string.dn, R.string.ji, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // second dialog
                    String content2 = "当前加油站为：" + location.getDisplayName() + "，您距离它较远，您确定要继续支付么？";
                    AppUtils2.showWarningDialog(getActivity(),
                            content2, R.string.dm, R.string.cf, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitPayment();
                        }
                    });
                }
            });
        }

    }

    /**
     * Finds every view used by the update methods, so it must run before refreshUi; in payment
     * mode it wires the click handlers, and in the summary it hides the extra rows and disables
     * the controls.
     */
    public void bindViews(View view) {
        final View topPanel = view.findViewById(R.id.m8);
        final ImageView arrowIcon = (ImageView) view
            .findViewById(R.id.hq);
        // In payment mode the top panel starts collapsed, and tapping the header toggles it and
        // swaps the arrow icon.
        if (isForPayment) {
            topPanel.setVisibility(View.GONE);
            view.findViewById(R.id.m9).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (topPanel.getVisibility() == View.GONE) {
                        topPanel.setVisibility(View.VISIBLE);
                        arrowIcon.setImageResource(R.drawable.ex);
                    } else {
                        topPanel.setVisibility(View.GONE);
                        arrowIcon.setImageResource(R.drawable.f2);
                    }
                }
            });;
        } else {
            arrowIcon.setVisibility(View.INVISIBLE);
        }

        stationNameText = (TextView) view.findViewById(R.id.x0);
        pumpText = (TextView) view.findViewById(R.id.wy);
        gasTypeText = (TextView) view.findViewById(R.id.wp);

        // Labels are read once here and reused by every redraw.
        Resources res = getResources();
        unitLabel = res.getString(R.string.p);
        currencyLabel = res.getString(R.string.n);
        priceLabel = res.getString(R.string.fk);
        unitPriceLabel = res.getString(R.string.kz);
        coinsLabel = res.getString(R.string.bk);

        remainingText = (TextView) view
                .findViewById(R.id.xp);
        fuelAmountText = (TextView) view
                .findViewById(R.id.in);
        
        payText = (TextView) view
                .findViewById(R.id.ir);
        
        discountValueText = (TextView) view
                .findViewById(R.id.gr);
        
        pointsText = (TextView) view
                .findViewById(R.id.rg);

        pointsValueText = (TextView) view.findViewById(R.id.rj);
        
        coinsText = (TextView) view.findViewById(R.id.c9);
        coinsValueText = (TextView) view.findViewById(R.id.c_);
        couponLayout = view.findViewById(R.id.lw);
        
        totalPriceText = (TextView) view.findViewById(R.id.fh);
        
        pointsLayout = view.findViewById(R.id.fg);
        // Only payment mode opens the screens for points, gas coins and coupons.
        if (isForPayment) {
            view.findViewById(R.id.mn).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.navigate(getActivity(),
                            UsePointsActivity.class);
                }
            });
            
            view.findViewById(R.id.l8).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.navigate(getActivity(),
                            UseArkGasCoinsActivity.class);
                }
            });

            view.findViewById(R.id.lw).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CouponsActivity.start(getActivity(),
                            1);
                }
            });
        } else {

            // The summary hides these rows and the points row entirely.
            View layout1 = view.findViewById(R.id.qi);
            View layout2 = view.findViewById(R.id.gp);
            View layout3 = view.findViewById(R.id.rf);;
            View layout4 = view.findViewById(R.id.f4);
            
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
            
            view.findViewById(R.id.fg).setVisibility(View.GONE);
        }

        rewardCoinsText = (TextView) view
            .findViewById(R.id.re);
        earnedCoinsText = (TextView) view.findViewById(R.id.f2);

        // Intercept click events
        View emptyLayout1 = view.findViewById(R.id.mo);
        View emptyLayout2 = view.findViewById(R.id.lq);
        emptyLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        emptyLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mapLayout = view.findViewById(R.id.ml);

        checkBox10 = (CheckBox) view.findViewById(R.id.s2);
        checkBox30 = (CheckBox) view.findViewById(R.id.s4);
        checkBox20 = (CheckBox) view.findViewById(R.id.s3);
        checkBox10Row = view.findViewById(R.id.l6);

        rowLayout = view.findViewById(R.id.nh);

        View bnLayout = view.findViewById(R.id.ni);
        discountLayout = view.findViewById(R.id.ng);
        discountText = (TextView) view.findViewById(R.id.z9);
        checkBoxUseBalance = (CheckBox) view.findViewById(R.id.ej);

        View payBtn = view.findViewById(R.id.qs);

        // Taps on a whole row are forwarded to its checkbox.
        if (isForPayment) {
            checkBox10Row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox10.callOnClick();
                }
            });

            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox20.callOnClick();
                }
            });

            bnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox30.callOnClick();
                }
            });

            // Ticking one channel unticks the other two, so at most one stays ticked; unticking
            // changes nothing else, and the balance box is independent.
            checkBox10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkBox20.setChecked(false);
                        checkBox30.setChecked(false);
                    }
                }
            });

            checkBox20.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkBox10.setChecked(false);
                        checkBox30.setChecked(false);
                    }
                }
            });

            checkBox30.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkBox20.setChecked(false);
                        checkBox10.setChecked(false);
                    }
                }
            });

            payBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmLocationAndPay();
                }
            });
        } else {
            // The summary has no pay button and the checkboxes only display the saved choice.
            payBtn.setVisibility(View.GONE);
            
            checkBox10.setEnabled(false);
            checkBox20.setEnabled(false);
            checkBox30.setEnabled(false);
            checkBoxUseBalance.setEnabled(false);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isForPayment = bundle.getBoolean("isForPayment");
        }

        // The code saved by the last successful order, kept until onResume can apply it.
        LocalSettings settings = LocalSettings.load();
        pendingDiscount = settings.paymentMethod;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc, container, false);
        bindViews(view);

        // The quote and user refresh only matter in payment mode; the summary shows the saved
        // transaction as is.
        if (isForPayment) {
            fetchQuote();
            refreshIfStale();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        config = User.getInstance();
        location = GasStation.getInstance();

        // Rebuilt on every resume, and a transaction already at status 2 sends the driver back to
        // the main screen in payment mode.
        state = GasTransaction.create();
        if (isForPayment && state.status == 2) {
            Navigator.navigate(getActivity(), DriverMainActivity.class);
            return;
        }

        refreshUi();

        log.trace("isForPayment: " + isForPayment + ". "
                + state.toString());

        // Runs after refreshUi so the discount row reflects the clamped transaction.
        applyConfig(config);

        // The saved code fills in only a transaction with no method yet, and only once, since
        // pendingDiscount is then cleared.
        if (isForPayment && state.paymentMethod == 0 && pendingDiscount != 0) {
            state.paymentMethod = pendingDiscount;
            pendingDiscount = 0;
        }

        // Codes of 1000 or more tick the balance box, but only when the user has a balance above
        // 0.0099.
        if (state.paymentMethod >= 1000) {
            if (config.balance > 0.0099) {
                discountLayout.setVisibility(View.VISIBLE);
                checkBoxUseBalance.setChecked(true);
            }
        } 
        // Both 10 and 1010 tick the first channel; the same pattern decodes 20 and 30, and nothing
        // here unticks a box.
        if (state.paymentMethod - 1000 == 10
                || state.paymentMethod == 10) {
            checkBox10.setChecked(true);
        }
        if (state.paymentMethod - 1000 == 20
                || state.paymentMethod == 20) {
            checkBox20.setChecked(true);
        }
        if (state.paymentMethod - 1000 == 30
                || state.paymentMethod == 30) {
            checkBox30.setChecked(true);
        }
    }

}
