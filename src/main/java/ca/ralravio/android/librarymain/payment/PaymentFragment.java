package ca.ralravio.android.librarymain.payment;

import androidx.fragment.app.Fragment;

/**
 * A payment view embedded in a ride or payment screen.
 */
public abstract class PaymentFragment extends Fragment {
    /** The toll entered in the driver's payment view, in cents (TollFragment sends it as the ride's toll). */
    public abstract int getLayoutResId();

    /** Shows the places and times of the ride last loaded. */
    public abstract void onPaymentUpdated();
}
