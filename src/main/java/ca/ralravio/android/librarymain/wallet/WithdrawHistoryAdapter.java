/*
 * Adapts a list of payout records to a RecyclerView. A row view is inflated once per holder, then
 * bound per position with the record's formatted date, its yuan amount and a tap that hands the
 * record to the listener. The list is held by reference, so changes the caller makes to it show
 * only once the adapter is notified.
 */
package ca.ralravio.android.librarymain.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.R;
import ca.ralravio.android.WithdrawRecord;

import java.util.Date;
import java.util.List;

/**
 * Binds payouts from a list owned by the caller: one row each, its date and amount.
 */
public class WithdrawHistoryAdapter extends RecyclerView.Adapter<WithdrawHistoryAdapter.ViewHolder> {
    private final Context context;
    private final List<WithdrawRecord> records;
    private final OnWithdrawClickListener listener;

    public WithdrawHistoryAdapter(Context context, List<WithdrawRecord> records, OnWithdrawClickListener listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself. The parent is still
        // passed so that the row's layout parameters are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.withdraw_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so that the click listener below captures the record bound now. When a recycled
        // holder is bound again, its listener is replaced.
        final WithdrawRecord record = records.get(position);
        // new Date(long) takes epoch milliseconds, so timestamp is read as milliseconds.
        holder.date.setText(DateFormats.FORMAT.format(new Date(record.timestamp)));
        holder.amount.setText(AppUtils2.formatYuan(record.amount));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWithdrawClick(record);
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Keeps the two text views found once per inflated row, so binding does not search the row
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView date;
        final TextView amount;

        ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.withdraw_date);
            amount = view.findViewById(R.id.withdraw_amount);
        }
    }

    public interface OnWithdrawClickListener {
        void onWithdrawClick(WithdrawRecord record);
    }
}
