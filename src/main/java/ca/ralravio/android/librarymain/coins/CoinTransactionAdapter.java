/*
 * Binds a list of coin transactions to RecyclerView rows, each showing the other party, the
 * transfer direction, summed gas and ride coin totals, an optional note, and a status or date. The
 * constructor resolves all strings and colors once, so binding only reads fields. A row counts as
 * incoming when the transaction's number equals its receiverNumber. The list is stored as given,
 * not copied, so callers that change it must notify the adapter. Tapping the status text passes
 * the row's transaction to the optional listener.
 */
package ca.ralravio.android.librarymain.coins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.ArkCoinTransaction;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.R;
import ca.ralravio.android.User;

import java.util.List;


public class CoinTransactionAdapter
        extends RecyclerView.Adapter<CoinTransactionAdapter.CoinTransactionViewHolder>
{
    private final Context context;
    /**
     * Read by position in onBindViewHolder and sized by getItemCount; this is the caller's list
     * itself.
     */
    private final List<ArkCoinTransaction> transactions;
    private final OnCoinClickListener listener;
    /**
     * Localized labels looked up once from the context's resources in the constructor.
     */
    private final String couponText;
    private final String fromText;
    private final String toText;
    private final String cancelledText;
    private final String waitText;
    /**
     * Text colors: green marks incoming amounts, orange marks outgoing amounts, gray marks
     * cancelled or dated statuses, and blue is used only for the waiting status.
     */
    private final int orangeColor;
    private final int greenColor;
    private final int grayColor;
    private int blueColor;


    /**
     * The listener may be null, because the click handler checks it before calling.
     */
    public CoinTransactionAdapter(Context context,
                                  List<ArkCoinTransaction> items,
                                  OnCoinClickListener listener) {
        this.context = context;
        transactions = items;
        this.listener = listener;
        couponText = context.getResources().getString(R.string.ark_coupon);
        fromText = context.getResources().getString(R.string.from);
        toText = context.getResources().getString(R.string.to);
        cancelledText = context.getResources().getString(R.string.cancelled);
        waitText = context.getResources().getString(R.string.wait_for_receiving);
        orangeColor = context.getResources().getColor(R.color.orange_500);
        greenColor = context.getResources().getColor(R.color.green_500);
        grayColor = context.getResources().getColor(R.color.gray_500);
        blueColor = context.getResources().getColor(R.color.blue_500);
    }

    @Override
    public CoinTransactionViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType)
    {
        // The row is inflated with attachToRoot false because RecyclerView attaches rows itself;
        // the parent still supplies layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coin_transaction_item, parent, false);
        return new CoinTransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(
            final CoinTransactionViewHolder holder,
            int position)
    {
        final ArkCoinTransaction coinTransaction = transactions.get(position);
        // The transaction is kept on the holder so the click handler reads whatever item the row
        // shows at click time, even after recycling.
        holder.item = coinTransaction;

        // Type 1 rows show the coupon label in place of a person, but direction, amounts and
        // status below still apply.
        if (coinTransaction.type == 1)
            holder.personView.setText(couponText);
        else {
            // number, senderName, receiverName and note must be non-null, since equals and isEmpty
            // are called on them. An incoming row names the sender and an outgoing row names the
            // receiver, falling back to the masked number when the name is empty.
            if (coinTransaction.number.equals(coinTransaction.receiverNumber)) {
                if (coinTransaction.senderName.isEmpty())
                    holder.personView.setText(User.maskNumber(coinTransaction.senderNumber));
                else
                    holder.personView.setText(coinTransaction.senderName);
            } else {
                if (coinTransaction.receiverName.isEmpty())
                    holder.personView.setText(User.maskNumber(coinTransaction.receiverNumber));
                else
                    holder.personView.setText(coinTransaction.receiverName);
            }
        }

        // The same comparison sets the label, background and amount color, so every branch must
        // set all of them to overwrite values left on a recycled row.
        if (coinTransaction.number.equals(coinTransaction.receiverNumber)) {
            holder.directionView.setText(fromText);
            holder.directionView.setBackgroundResource(R.drawable.coins_from);
            holder.gasCoinsView.setTextColor(greenColor);
            holder.rideCoinsView.setTextColor(greenColor);
        } else {
            holder.directionView.setText(toText);
            holder.directionView.setBackgroundResource(R.drawable.coins_to);
            holder.gasCoinsView.setTextColor(orangeColor);
            holder.rideCoinsView.setTextColor(orangeColor);
        }

        // Each field shows the sum of both amounts; for example, gasCoins 3 and gasCoins2 2
        // display "5".
        holder.gasCoinsView.setText(
                String.valueOf(coinTransaction.gasCoins + coinTransaction.gasCoins2));
        holder.rideCoinsView.setText(
                String.valueOf(coinTransaction.rideCoins + coinTransaction.rideCoins2));

        if (coinTransaction.note.isEmpty())
            holder.noteLayout.setVisibility(View.GONE);
        else {
            // VISIBLE is set explicitly because a recycled row may have been hidden by an earlier
            // empty note.
            holder.noteLayout.setVisibility(View.VISIBLE);
            holder.noteView.setText(coinTransaction.note);
        }

        // status 1: waiting to be received, status 10: cancelled, otherwise show the date
        if (coinTransaction.status == 1 || coinTransaction.status == 10) {
            if (coinTransaction.status == 10) {
                holder.statusView.setText(cancelledText);
                holder.statusView.setTextColor(grayColor);
            } else {
                holder.statusView.setText(waitText);
                holder.statusView.setTextColor(blueColor);
            }
        } else {
            holder.statusView.setText(DateFormats.dateFormat.format(coinTransaction.time));
            // The color is reset here because a recycled row may still be blue from a waiting
            // status.
            holder.statusView.setTextColor(grayColor);
        }

        // A new handler is set on every bind, replacing the one from the row's previous item.
        holder.statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener)
                    listener.onCoinClick(holder.item);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has one view type, so all rows share the single layout built in
        // onCreateViewHolder.
        return 1;
    }

    public interface OnCoinClickListener {
        void onCoinClick(ArkCoinTransaction item);
    }

    /**
     * Looks up the row's child views once so binding does not search the view tree again; the
     * public itemView field hides the inherited one but refers to the same view.
     */
    public class CoinTransactionViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView directionView;
        public final TextView personView;
        public final TextView statusView;
        public final TextView gasCoinsView;
        public final TextView rideCoinsView;
        public final TextView noteView;
        public final View noteLayout;
        public final View statusLayout;
        public ArkCoinTransaction item;

        public CoinTransactionViewHolder(View view) {
            super(view);
            itemView = view;
            directionView = view.findViewById(R.id.direction);
            personView = view.findViewById(R.id.person);
            statusView = view.findViewById(R.id.status);
            gasCoinsView = view.findViewById(R.id.gas_coins);
            rideCoinsView = view.findViewById(R.id.ride_coins);
            noteView = view.findViewById(R.id.note);
            noteLayout = view.findViewById(R.id.layout_note);
            statusLayout = view.findViewById(R.id.layout_status);
        }
    }
}
