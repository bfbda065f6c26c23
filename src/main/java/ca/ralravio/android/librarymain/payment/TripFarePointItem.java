/*
 * Fills a deduction row by reusing the fare row's formatting with the sign flipped. The arrow and
 * the tap are set separately, so a row can show one without the other.
 */
package ca.ralravio.android.librarymain.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.ralravio.android.R;

/**
 * A deduction row (points, coins, coupons): its label, the amount taken off, and, while it can be
 * changed, an arrow and a tap that opens the screen choosing it.
 */
public class TripFarePointItem extends RelativeLayout {

    public TripFarePointItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripFarePointItem(Context context) {
        super(context);
    }

    /**
     * The amount is passed negated. A positive 5 reaches formatAmount as -5 and shows with a
     * minus. A negative -2 would show as a plain "¥" amount.
     */
    public void setFarePointData(String label, double amount, boolean editable, View.OnClickListener listener) {
        ((TextView) findViewById(R.id.item_label)).setText(label);
        ((TextView) findViewById(R.id.item_value)).setText(TripFareItem.formatAmount(-amount));
        // GONE rather than INVISIBLE, so the hidden arrow frees its space in the row.
        findViewById(R.id.item_arrow).setVisibility(editable ? View.VISIBLE : View.GONE);
        setOnClickListener(listener);
        // setOnClickListener(null) leaves the clickable flag as it was. Setting it here makes a
        // row with no listener stop taking taps.
        setClickable(listener != null);
    }
}
