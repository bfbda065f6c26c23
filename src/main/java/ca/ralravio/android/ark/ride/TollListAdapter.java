/*
 * Binds a list of RideRequest entries to RecyclerView rows, one row per element, and passes the
 * ride of a tapped row to an optional listener. The adapter keeps the caller's list by reference
 * rather than copying it, so item count and binding always reflect its current contents, and
 * changes to it need the usual RecyclerView notify calls.
 */
package ca.ralravio.android.ark.ride;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.DateFormats;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;

import java.util.List;

public class TollListAdapter extends RecyclerView.Adapter<TollListAdapter.TollViewHolder> {
    private final Context context;
    private final OnItemClickListener listener;
    private final List<RideRequest> items;

    /**
     * listener may be null, in which case row taps are ignored.
     */
    public TollListAdapter(Context context, List<RideRequest> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public TollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dn, parent, false);
        return new TollViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final TollViewHolder holder, int position) {
        RideRequest transaction = items.get(position);
        // Storing the ride on the holder lets the click handler report the ride currently bound to
        // this row, not one captured from an earlier bind.
        holder.item = transaction;

        // The amount column is filled from srsTime through amountFormat, the name column from
        // passengerNumber, and the time column from srePlace.
        holder.amountText.setText(transaction.srsTime == null ? "" : DateFormats.amountFormat.format(transaction.srsTime));
        holder.nameText.setText(transaction.passengerNumber);
        holder.timeText.setText(transaction.srePlace);

        // Each bind sets a new listener, replacing the one from the holder's previous item.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(holder.item);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so all rows share one pool of holders.
        return 1;
    }

    public interface OnItemClickListener {
        void onItemClick(RideRequest item);
    }

    public class TollViewHolder extends RecyclerView.ViewHolder {
        public final View rowView;
        public RideRequest item;
        public final TextView amountText;
        public final TextView nameText;
        public final TextView timeText;

        /**
         * The row's views are looked up once here so each bind only sets text and the click
         * listener.
         */
        public TollViewHolder(View view) {
            super(view);
            rowView = view.findViewById(R.id.ks);
            amountText = view.findViewById(R.id.x_);
            nameText = view.findViewById(R.id.t2);
            timeText = view.findViewById(R.id.h9);
        }
    }
}
