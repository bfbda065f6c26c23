/*
 * Fills one row of a gas-station list and the details dialog that a button on the row opens. The
 * entry point is bind. It sets the station name and subtitle, then fills the struck-through pump
 * price, the discounted price and the tier label. Next it shows or hides the discount, ark and
 * duty sections, and then writes a promo line whose wording depends on whether the user's car flag
 * was set. Every per-station value is looked up in the station's maps by the same id, and a
 * missing entry counts as zero. The registration flag is read once, when the holder is built, and
 * both the row and the dialog branch on it.
 */
package ca.ralravio.android.ark.gas_stations;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DiscountResult;
import ca.ralravio.android.FuelPrice;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.register_driver.RegisterDriverActivity;

/**
 * Looks up each child view and resolves each resource string and color once per row view, so
 * rebinding a recycled holder only changes text, visibility and listeners.
 */
public class GasStationViewHolder extends RecyclerView.ViewHolder {

    private static final Logger3 LOGGER = LoggerFactory.getLogger(GasStationViewHolder.class);
    private final User preferences;
    public final View rootView;
    public final TextView titleText;
    private final TextView subtitleText;
    public final TextView discountText;
    public final TextView originalPriceText;
    private final TextView levelText;
    private final View discountSection;
    private final View arkSection;
    private final View dutySection;
    private final TextView promoText;
    private final View detailsButton;
    private final String noDiscountMessage;
    private final int highlightColor;
    private final int normalColor;
    private final String emptyText;
    private final String firstTierLabel;
    private final String secondTierLabel;
    private final String maxTierLabel;
    /**
     * Set only in the constructor from the User singleton, so a later change to the car flag
     * reaches only holders created after that change.
     */
    private boolean isRegistered = false;
    /**
     * Used as the context for inflating and showing the details dialog and for starting the
     * registration screen.
     */
    private Activity activity;
    public GasStation stationData;

    /**
     * Resources are read from act right away, so act must be non-null and already attached to
     * resources.
     */
    public GasStationViewHolder(final View itemView, Activity act) {
        super(itemView);
        activity = act;
        rootView = itemView;
        titleText = (TextView) itemView.findViewById(R.id.pe);
        subtitleText = (TextView) itemView.findViewById(R.id.gs);
        discountText = (TextView) itemView.findViewById(R.id.rp);
        originalPriceText = (TextView) itemView.findViewById(R.id.ro);
        levelText = (TextView) itemView.findViewById(R.id.ob);
        discountSection = itemView.findViewById(R.id.mo);
        arkSection = itemView.findViewById(R.id.lq);
        dutySection = itemView.findViewById(R.id.nf);
        promoText = (TextView) itemView.findViewById(R.id.wl);
        detailsButton = itemView.findViewById(R.id.mf);
        noDiscountMessage = act.getResources().getString(R.string.j6);
        highlightColor = act.getResources().getColor(R.color.b_);
        normalColor = act.getResources().getColor(R.color.cw);
        emptyText = "";
        firstTierLabel = act.getResources().getString(R.string.h_);
        secondTierLabel = act.getResources().getString(R.string.ha);
        maxTierLabel = act.getResources().getString(R.string.hb);
        preferences = User.getInstance();
        isRegistered = preferences.hasCarFlag();
    }

    /**
     * Each section is set to either VISIBLE or GONE on every call, so a recycled row never keeps
     * the state of the station bound before it.
     */
    private void updateVisibility(final GasStation data, final String osm_id) {
        DiscountResult quote = data.quoteFuelByPrice(osm_id, preferences);
        if (quote.value <= 0) {
            discountSection.setVisibility(View.GONE);
        } else {
            discountSection.setVisibility(View.VISIBLE);
            LOGGER.trace("points: " + quote.value);
        }
        // Both rates must be below 0.01 to hide the ark section; for example, 0.005 and 0.0 hide
        // it, while 0.0 and 0.02 show it.
        if (data.rideCoinsPerLitre < 0.01 && data.rideCoinsPerRmb < 0.01) {
            arkSection.setVisibility(View.GONE);
        } else {
            arkSection.setVisibility(View.VISIBLE);
        }
        if (data.services == 0) {
            dutySection.setVisibility(View.GONE);
        } else {
            dutySection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps levels 1 to 3 to their labels and clamps values outside that range. For example, 4
     * (tier 3 plus one) gets the max label, and 0 or a negative value gets the first label.
     */
    private String tierLabel(final int level) {
        switch (level) {
            case 1:
                return firstTierLabel;
            case 2:
                return secondTierLabel;
            case 3:
                return maxTierLabel;
            default:
                return level > 3 ? maxTierLabel : firstTierLabel;
        }
    }

    /**
     * The content is filled before setView, and the width is set in onShow because the dialog
     * window and its attributes are only usable once the dialog is showing.
     */
    private void showDetailsDialog(final GasStation currStation, final String osm_id,
                                   final int memberLevel) {
        View content = LayoutInflater.from(activity).inflate(R.layout.bi, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();

        bindStatusDetails(content, currStation, osm_id, memberLevel);

        dialog.setView(content);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Converts 300 dp to pixels: at 480 dpi this gives 300 * 3 = 900 px, and at 160
                // dpi it gives 300 px.
                int width = (int) (300 * (dialog.getContext().getResources().getDisplayMetrics().densityDpi / 160f));
                try {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = width;
                    dialog.getWindow().setAttributes(layoutParams);
                } catch (Exception e) {
                }
                // The width is logged even when resizing threw and the dialog kept its default
                // width.
                LOGGER.trace("layoutParams.width: " + (width));
            }
        });
        dialog.show();
    }

    /**
     * Button visibility and the click listener are set again on every bind because the holder is
     * recycled across stations; each listener captures the current station, id and level.
     */
    private void bindDiscountSection(final GasStation data, final String osm_id,
                                     final Integer memberLevel) {
        Double arkDiscount = data.maxArkDiscount.get(osm_id);
        if (arkDiscount == null) {
            arkDiscount = 0.0;
        }
        Double memberDiscount = data.maxMemberDiscount.get(osm_id);
        if (memberDiscount == null) {
            memberDiscount = 0.0;
        }

        // An unregistered user sees the best possible sum: max ark + max member + ride reward, for
        // example 0.30 + 0.20 + 0.10 = 0.60 per litre.
        if (!isRegistered) {
            String yuan = AppUtils2.formatYuan(arkDiscount + memberDiscount + data.rideGasReward);
            String line = "方舟司机最高可享优惠" + yuan + "/升";
            promoText.setText(line);
            detailsButton.setVisibility(View.VISIBLE);
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDetailsDialog(data, osm_id, memberLevel);
                }
            });
        } else {
            Double nextLevelDiscount = data.memberDiscountNext.get(osm_id);
            if (nextLevelDiscount == null) {
                nextLevelDiscount = 0.0;
            }
            // A registered user sees the next-level member discount plus the max ark discount
            // instead of the current member discount.
            double totalDiscount = nextLevelDiscount + arkDiscount;
            // Totals under 0.01 count as no discount: the fixed message is shown and the details
            // button is hidden.
            if (totalDiscount < 0.01) {
                promoText.setText(noDiscountMessage);
                detailsButton.setVisibility(View.GONE);
            } else {
                int level = data.getDiscountPercent(osm_id);
                String message = "方舟(油币)抵扣额等价于" + level + "折";
                // At 100 or more, the percent wording is replaced by the next tier's label and the
                // per-litre total; for example, level 2 shows tierLabel(3), and level 3 is clamped
                // to the max label.
                if (level >= 100) {
                    message = tierLabel(memberLevel + 1) +
                            "等级最高可优惠" + AppUtils2.formatYuan(totalDiscount) + "/升";
                }

                promoText.setText(message);
                detailsButton.setVisibility(View.VISIBLE);
                detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDetailsDialog(data, osm_id, memberLevel);
                    }
                });
            }
        }
    }

    /**
     * Sections are hidden step by step, and each fill block later checks its section's current
     * visibility. The hide checks must therefore stay ahead of the fill blocks, or text would be
     * written into sections meant to be hidden.
     */
    private void bindStatusDetails(final View dialogRoot, final GasStation data, final String osmId,
                                   final int memberLevel) {
        View nextLevelSection = dialogRoot.findViewById(R.id.mi);
        View arkMonthlySection = dialogRoot.findViewById(R.id.l7);
        View arkMaxSection = dialogRoot.findViewById(R.id.la);
        View memberMaxSection = dialogRoot.findViewById(R.id.l_);
        View levelZeroHint = dialogRoot.findViewById(R.id.mr);
        // A registered user only sees the monthly and next-level parts. An unregistered user sees
        // the max parts and a button that opens registration.
        if (isRegistered) {
            arkMaxSection.setVisibility(View.GONE);
            memberMaxSection.setVisibility(View.GONE);
            levelZeroHint.setVisibility(View.GONE);
        } else {
            arkMonthlySection.setVisibility(View.GONE);
            View btn = dialogRoot.findViewById(R.id.sa);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LOGGER.trace("push registration activity");
                    RegisterDriverActivity.start(activity);
                }
            });
        }
        // Tier 3 is the top tier, so there is no next level to show.
        if (memberLevel >= 3) {
            nextLevelSection.setVisibility(View.GONE);
        }
        TextView nextLevelTitle = (TextView) dialogRoot.findViewById(R.id.wu);
        TextView nextLevelLabel = (TextView) dialogRoot.findViewById(R.id.wt);
        TextView nextLevelDiscount = (TextView) dialogRoot.findViewById(R.id.wv);
        TextView nextLevelRideHint = (TextView) dialogRoot.findViewById(R.id.ww);
        TextView arkMonthlyTitle = (TextView) dialogRoot.findViewById(R.id.wh);
        TextView arkMonthlyDiscount = (TextView) dialogRoot.findViewById(R.id.wg);
        TextView arkMonthlyPrice = (TextView) dialogRoot.findViewById(R.id.wo);
        TextView arkMaxDiscount = (TextView) dialogRoot.findViewById(R.id.wj);
        TextView arkMaxPrice = (TextView) dialogRoot.findViewById(R.id.wi);
        ImageView memberBadge = (ImageView) dialogRoot.findViewById(R.id.kb);
        // calculate next level data
        Integer litresForUpgrade = 0;
        Integer ridesForUpgrade = 0;
        Double upgradeDiscount = data.memberDiscountNext.get(osmId);
        // A missing or sub-0.01 upgrade discount hides the section and is logged as 0.0.
        if (upgradeDiscount == null || upgradeDiscount < 0.01) {
            nextLevelSection.setVisibility(View.GONE);
            upgradeDiscount = 0.0;
        } else {
            litresForUpgrade = data.nlLitres.get(osmId);
            if (litresForUpgrade == null) {
                litresForUpgrade = 0;
            }
            ridesForUpgrade = data.nlRides.get(osmId);
            if (ridesForUpgrade == null) {
                ridesForUpgrade = 0;
            }
            // With neither a litre target nor a ride target there is no way to upgrade, so the
            // section is hidden and the case is logged as an error.
            if (litresForUpgrade < 1 && ridesForUpgrade < 1) {
                nextLevelSection.setVisibility(View.GONE);
                LOGGER.error("litres and rides < 1");
            }
        }
        if (nextLevelSection.getVisibility() == View.VISIBLE) {
            String nlh = "本月再加油" + litresForUpgrade + "升或打车" + ridesForUpgrade + "单可立享：";
            // Picks the hint wording: litres below 1 gives a rides-only hint, and rides below 1
            // gives a litres-only hint and also hides the ride hint; for example, 20 litres and 0
            // rides gives the litres-only text.
            if (litresForUpgrade < 1) {
                nlh = "本月再打车" + ridesForUpgrade + "单可立即享受：";
            } else if (ridesForUpgrade < 1) {
                nlh = "本月再加油" + litresForUpgrade + "升可立即享受：";
                nextLevelRideHint.setVisibility(View.GONE);
            }
            nextLevelTitle.setText(nlh);
            int nextMemberLevel = memberLevel + 1;
            nextLevelLabel.setText(tierLabel(nextMemberLevel) + "等级");
            // The badge is changed only for next levels 2 and 3; otherwise the layout's own image
            // stays.
            if (nextMemberLevel == 2) {
                memberBadge.setImageResource(R.drawable.c7);
            } else if (nextMemberLevel == 3) {
                memberBadge.setImageResource(R.drawable.c8);
            }
            String upgradeNote = "最低优惠" + AppUtils2.formatPrice(upgradeDiscount) + "元/升";
            nextLevelDiscount.setText(upgradeNote);
        }

        int dutyHoursPerDay = data.dutyTime;
        int dutyOrdersPerDay = data.dutyRides;
        // The monthly section needs at least one hour or one order per day of duty; 0 and 0 hides
        // it.
        if (dutyHoursPerDay < 1 && dutyOrdersPerDay < 1) {
            arkMonthlySection.setVisibility(View.GONE);
        }
        Double arkDiscount = data.maxArkDiscount.get(osmId);
        // Also sets the value to zero, so the max section below adds 0.0 for any ark discount
        // under 0.01.
        if (arkDiscount == null || arkDiscount < 0.01) {
            arkMonthlySection.setVisibility(View.GONE);
            arkDiscount = 0.0;
        }
        // The current member discount, not the max one, feeds the monthly total.
        Double memberDiscount = data.memberDiscount.get(osmId);
        if (memberDiscount == null || memberDiscount < 0.01) {
            memberDiscount = 0.0;
        }

        //init monthly layout content
        if (arkMonthlySection.getVisibility() == View.VISIBLE) {
            arkMonthlyTitle.setText("近一周日均出车" + dutyHoursPerDay + "小时接" + dutyOrdersPerDay + "单可享受：");
            // Monthly total = max ark + current member + ride reward, for example 0.30 + 0.10 +
            // 0.10 = 0.50 yuan per litre.
            String totalPrice = AppUtils2.formatPrice(arkDiscount + memberDiscount + data.rideGasReward);
            String disc = "优惠" + totalPrice + "元/升";
            arkMonthlyDiscount.setText(disc);
            String rideHint = "含接单用油补贴" + AppUtils2.formatPrice(data.rideGasReward) + "元/升";
            arkMonthlyPrice.setText(rideHint);
        }
        //init max layout content
        Double maxMemberDiscount = data.maxMemberDiscount.get(osmId);
        if (maxMemberDiscount == null) {
            maxMemberDiscount = 0.0;
        }
        if (arkMaxSection.getVisibility() == View.VISIBLE) {
            // Same sum as the monthly total, but with the max member discount; for example, 0.30 +
            // 0.25 + 0.10 = 0.65.
            double maxPrice = arkDiscount + maxMemberDiscount + data.rideGasReward;
            String maxDisc = "最高优惠" + AppUtils2.formatPrice(maxPrice) + "元/升";
            arkMaxDiscount.setText(maxDisc);
            String maxHint = "包含接单用油补贴" + AppUtils2.formatPrice(data.rideGasReward) + "元/升";
            arkMaxPrice.setText(maxHint);
        }
        //init tips
        TextView promoNotes = (TextView) dialogRoot.findViewById(R.id.py);
        // The tips note is hidden first and then shown only when all four sections ended up
        // hidden, so the dialog never opens empty.
        promoNotes.setVisibility(View.GONE);
        if (nextLevelSection.getVisibility() != View.VISIBLE &&
                arkMonthlySection.getVisibility() != View.VISIBLE &&
                arkMaxSection.getVisibility() != View.VISIBLE &&
                memberMaxSection.getVisibility() != View.VISIBLE) {
            promoNotes.setVisibility(View.VISIBLE);
        }
        LOGGER.trace("mt:" + memberLevel
                + ", nl_litres:" + litresForUpgrade
                + ", nl_rides:" + ridesForUpgrade
                + ", nl_discount:" + upgradeDiscount
                + ", dutytime:" + dutyHoursPerDay
                + ", dutyrides:" + dutyOrdersPerDay
                + ", mDiscountMax:" + maxMemberDiscount
                + ", arkDiscountMax:" + arkDiscount);
    }

    /**
     * Without a price entry for the id, the method returns before touching any view, so the price,
     * discounted price and tier texts keep whatever they held before.
     */
    public void bindPrices(final GasStation data, final String osm_id, final Integer memberLevel) {
        final FuelPrice price = data.gasPrices.get(osm_id);

        if (price == null) {
            LOGGER.error("Should not go here");
            return;
        }
        double priceValue = price.price;

        Double member = data.memberDiscount.get(osm_id);
        if (member == null) {
            member = 0.0;
        }

        Double arkDiscount = data.arkDiscount.get(osm_id);
        if (arkDiscount == null) {
            arkDiscount = 0.0;
        }

        // Uses the current ark discount rather than the max one; for example, a price of 7.50
        // minus 0.20 member and 0.30 ark shows 7.00.
        double totalDiscount = member + arkDiscount;

        this.originalPriceText.setText(AppUtils2.formatYuan(priceValue));
        this.discountText.setText(AppUtils2.formatPrice(priceValue - totalDiscount));
        this.levelText.setText(tierLabel(memberLevel));
    }

    /**
     * Order matters: prices first, then section visibility, then the promo line and details
     * button, which reuse the level resolved here.
     */
    public void bind(final String station_id, final GasStation data, final int position) {
        stationData = data;
        this.titleText.setText(data.getDisplayName());
        final String priceText = data.scratchLabel;
        subtitleText.setText(priceText);
        // OR-ing the strike-through flag into the existing flags keeps repeated binds idempotent
        // and leaves the other paint flags unchanged.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        final Integer memberLevel = data.memberTypes.get(station_id);
        // A station with no member type for this id is treated as tier 1 everywhere below.
        final Integer level = memberLevel != null ? memberLevel : 1;
        this.bindPrices(data, station_id, level);
        updateVisibility(data, station_id);
        bindDiscountSection(data, station_id, level);
    }
}
