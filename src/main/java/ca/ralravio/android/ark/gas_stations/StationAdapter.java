/*
 * Lists gas stations in a RecyclerView by inflating one row layout per holder and passing the
 * station, its position and the adapter's accent colour to the holder's bind method. A tap on a
 * row passes the holder's station data to the optional ItemClickListener.
 */
package ca.ralravio.android.ark.gas_stations;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.ark.R;

import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<GasStationViewHolder> {
    private static final Logger3 log = LoggerFactory.getLogger(StationAdapter.class);
    private final List<GasStation> items;
    private final ItemClickListener listener;
    /**
     * Public and mutable, and read on every bind, so a change reaches only rows bound afterwards
     * unless the adapter is refreshed.
     */
    public String accentColor = "#92";
    private final Activity activity;

    public interface ItemClickListener {
        void onItemClick(GasStation item);
    }

    public StationAdapter(Activity activity, List<GasStation> items, ItemClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public GasStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bj, parent, false);
        return new GasStationViewHolder(view, activity);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type for all positions lets any holder be reused for any station.
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GasStationViewHolder holder, int position) {
        GasStation item = items.get(position);
        holder.bind(accentColor, item, position);
        // Set again on every bind. The station is read from the holder at tap time, and a null
        // listener makes taps do nothing.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.stationData);
                }
            }
        });
    }
}
