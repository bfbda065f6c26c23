/*
 * Fills a fare row's label and amount text views, looked up by id in the row's own layout. It
 * formats amounts with a yuan sign, putting any minus in front of the sign. The deduction row
 * reuses that formatting.
 */
package ca.ralravio.android.librarymain.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.R;

/**
 * One row of the fare: its label and amount, a negative amount shown as a deduction ("-¥").
 */
public class TripFareItem extends RelativeLayout {

    public TripFareItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripFareItem(Context context) {
        super(context);
    }

    /** While paying, the amount is drawn in the payment colour; in a finished ride's view, in grey. */
    public void setFareData(String label, double amount, boolean isForPayment) {
        ((TextView) findViewById(R.id.item_label)).setText(label);
        TextView valueText = (TextView) findViewById(R.id.item_value);
        valueText.setText(formatAmount(amount));
        // The colour is picked only by isForPayment; the amount's sign plays no part in it.
        valueText.setTextColor(getResources().getColor(isForPayment ? R.color.fare_payment : R.color.fare_done));
    }

    /**
     * Package-private so that TripFarePointItem can share it. For example, -3.5 becomes "-¥"
     * followed by formatPrice(3.5). Zero, and -0.0 too, fail the test and get no minus.
     */
    static String formatAmount(double amount) {
        if (amount < 0) {
            return "-¥" + AppUtils2.formatPrice(-amount);
        }
        return "¥" + AppUtils2.formatPrice(amount);
    }
}
