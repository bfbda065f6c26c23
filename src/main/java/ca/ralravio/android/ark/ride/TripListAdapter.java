/*
 * Shows a list of ride requests in a RecyclerView, one row per request. Each row has a coloured
 * amount, a formatted date and one of two place strings. The adapter keeps the list it is given,
 * so any change to that list needs a notify call before rows update. Row clicks pass the row's
 * current request to the optional listener.
 */
package ca.ralravio.android.ark.ride;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;

import java.util.List;

public class TripListAdapter extends RecyclerView.Adapter<TripListAdapter.TripViewHolder> {

    public interface ItemClickListener {

        void onItemClick(RideRequest item);

    }

    public class TripViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        /**
         * Reassigned on every bind, so the click handler reports the request now shown in this
         * recycled row, not the one it was first built for.
         */
        public RideRequest trip;
        public final TextView dateText;
        public final TextView amountText;
        public final TextView descriptionText;

        public TripViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            amountText = itemView.findViewById(R.id.h_);
            dateText = itemView.findViewById(R.id.x_);
            descriptionText = itemView.findViewById(R.id.gf);
        }

    }

    private final List<RideRequest> items;
    private final ItemClickListener listener;

    private final Context context;
    private final int colorNegative;
    private final int colorPositive;
    private final int colorHighlight;

    public TripListAdapter(Context context, List<RideRequest> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // The three colours are resolved once here and not on each bind.
        this.colorNegative = context.getResources().getColor(R.color.fz);
        this.colorPositive = context.getResources().getColor(R.color.d5);
        this.colorHighlight = context.getResources().getColor(R.color.h4);
    }

    /**
     * Every row returns the same type, so all rows share one layout and one holder pool.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.b6, parent, false);
        TripViewHolder vh = new TripViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final TripViewHolder holder, int position) {
        RideRequest trip = items.get(position);
        holder.trip = trip;
        // Colour rule: a negative amount always gets the negative colour. A non-negative amount
        // gets the highlight colour when status is 30 and the positive colour otherwise. For
        // example, -5 with status 30 is still shown in the negative colour.
        double nicRate = trip.getNicRate();
        if (nicRate < 0) {
            holder.amountText.setTextColor(colorNegative);
        }
        else {
            holder.amountText.setTextColor(colorPositive);
            if (trip.status == 30) {
                holder.amountText.setTextColor(colorHighlight);
            }
        }
        holder.amountText.setText(AppUtils2.formatYuan(nicRate));
        holder.dateText.setText(DateFormats.dateFormat.format(trip.rrsTime));
        // When srePlace equals the resource string, the row shows srsPlace instead. Otherwise it
        // shows srePlace itself.
        if (trip.srePlace.equals(context.getString(R.string.ds))) {
            holder.descriptionText.setText(trip.srsPlace);
        }
        else {
            holder.descriptionText.setText(trip.srePlace);
        }
        // A new listener is set on each bind and replaces the one left on the recycled view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, clicks are ignored.
                if (TripListAdapter.this.listener != null) {
                    TripListAdapter.this.listener.onItemClick(holder.trip);
                }
            }
        });
    }

}
