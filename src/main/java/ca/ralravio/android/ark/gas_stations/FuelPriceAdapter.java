/*
 * Shows gas transactions in a RecyclerView, one row each, with the remaining balance, the gas
 * type, a date-time taken from the transaction id and the station label. onCreateViewHolder
 * inflates a row and caches its text views in a ViewHolder. onBindViewHolder fills them from the
 * entry at that position and stores the entry in the holder, so a tap on the row can pass it to
 * the optional PriceClickListener.
 */
package ca.ralravio.android.ark.gas_stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DistanceFormatter;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.ark.R;

import java.util.List;

public class FuelPriceAdapter extends RecyclerView.Adapter<FuelPriceAdapter.ViewHolder> {
    /**
     * Kept as passed in and read on every count and bind, so the caller must notify the adapter
     * after changing it.
     */
    private final List<GasTransaction> entries;
    private final PriceClickListener listener;
    private final Context context;

    public interface PriceClickListener {
        void onItemClick(GasTransaction item);
    }

    public FuelPriceAdapter(Context context, List<GasTransaction> entries, PriceClickListener listener) {
        this.context = context;
        this.entries = entries;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bm, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one view type, so any recycled holder can be rebound to any position.
        return 1;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GasTransaction transaction = entries.get(position);
        holder.boundItem = transaction;
        double remaining = transaction.remainingBalance();
        // Sub-cent balances are shown as zero
        if (remaining < 0.01) remaining = 0;
        holder.priceView.setText(AppUtils2.formatYuan(remaining));
        holder.nameView.setText(transaction.gasType);
        // The time shown here comes from the transaction id, not from a separate field.
        holder.distanceView.setText(DateFormats.DATE_TIME_FORMAT.format(DistanceFormatter.uuidStringToMillis(transaction.tid)));
        holder.addressView.setText(transaction.stationLabel());
        // Each bind sets a new listener that replaces the old one. It reads boundItem only when
        // tapped, so a recycled row reports its current entry; taps do nothing when no listener
        // was given.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.boundItem);
                }
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameView;
        public final TextView priceView;
        public final TextView distanceView;
        public final TextView addressView;
        public GasTransaction boundItem;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            nameView = view.findViewById(R.id.iq);
            priceView = view.findViewById(R.id.item_price);
            distanceView = view.findViewById(R.id.x_);
            addressView = view.findViewById(R.id.v2);
        }
    }
}
