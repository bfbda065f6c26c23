/*
 * Shows a list of card transactions in a RecyclerView, one inflated card row per list entry.
 * onCreateViewHolder inflates a row and CardViewHolder looks up its child views once.
 * onBindViewHolder then fills those views from the transaction at that position, masking the
 * numbers, formatting the fee and wiring the dial action.
 */
package ca.ralravio.android.ark.ride;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.Transaction;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.ark.R;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * The caller's list is kept as given and read by index on every bind and size query.
     */
    private final List<Transaction> transactions;
    private final Activity activity;

    public interface OnItemClickListener {
        void onItemClick(Transaction transaction);
    }

    public CardAdapter(Activity activity, List<Transaction> transactions) {
        this.activity = activity;
        this.transactions = transactions;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ec, parent, false);
        CardViewHolder holder = new CardViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final Transaction transaction = transactions.get(position);
        holder.transaction = transaction; // 保存整个对象
        holder.titleView.setText(transaction.name);
        String cardNumber = transaction.number;
        // Numbers of four characters or fewer are shown unchanged; for example "6222001234"
        // becomes "尾号1234".
        if (cardNumber.length() > 4) { // 确保字符串长度足够
            cardNumber = "尾号" + cardNumber.substring(cardNumber.length() - 4);
        }
        holder.tailView.setText(cardNumber);

        String merchant = transaction.riderId;
        // Characters 6 to 13 become eight X's, so the length is kept: "ABCDEF12345678WXYZ" shows
        // as "ABCDEFXXXXXXXXWXYZ".
        if (merchant.length() > 14) { // 确保字符串长度足够
            merchant = merchant.substring(0, 6) + "XXXXXXXX" + merchant.substring(14);
        }
        holder.maskedNumberView.setText(merchant);
        // The fee is divided by 100 before formatting, so 1234 is passed as 12.34.
        holder.amountView.setText(AppUtils2.formatYuan(transaction.fee / 100d));
        // A new listener is set on every bind so that a recycled row dials the number of the
        // transaction it now shows, not an earlier one.
        holder.actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils2.dialPhone(activity, transaction.number);
            }

        });
        final int typeCode = transaction.type;
        // The badge is only made visible here for type codes 40 and 41, and is hidden for every
        // other type.
        if (typeCode == 40 || typeCode == 41) {
            // Both branches set visibility because a recycled holder keeps the badge state from
            // its previous row.
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 所有条目使用同一种视图类型
        return 0;
    }

    // 自定义的 ViewHolder
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView titleView;
        public final TextView maskedNumberView;
        public final TextView tailView;
        public final TextView amountView;
        public final View badgeView;
        public final View actionView;

        /**
         * Assigned in onBindViewHolder; null until the holder is first bound.
         */
        public Transaction transaction;

        public CardViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = itemView.findViewById(R.id.pe);
            maskedNumberView = itemView.findViewById(R.id.jk);
            tailView = itemView.findViewById(R.id.qa);
            amountView = itemView.findViewById(R.id.hx);
            badgeView = itemView.findViewById(R.id.v3);
            actionView = itemView.findViewById(R.id.dn);
        }
    }
}
