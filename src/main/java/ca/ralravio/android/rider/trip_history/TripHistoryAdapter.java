/*
 * Binds each trip in a list it shares with the activity to a row showing the driver photo, title,
 * date and a place. A tap on a row reports the trip bound at that moment to the listener.
 */
package ca.ralravio.android.rider.trip_history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.ark.R;

import java.util.List;

public class TripHistoryAdapter
		extends RecyclerView.Adapter<TripHistoryAdapter.ViewHolder> {

	private final Context context;
	/**
	 * This is the caller's list and is kept without copying, so the caller must call
	 * notifyDataSetChanged after changing it.
	 */
	private final List<RideRequest> trips;
	private final OnItemClickListener listener;

	public interface OnItemClickListener {
		void onItemClick(RideRequest item);
	}

	public TripHistoryAdapter(Context ctx,
	                          List<RideRequest> trips,
	                          OnItemClickListener listener) {
		this.context = ctx;
		this.trips = trips;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.e9, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return trips.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Each distinct status becomes its own view type, so rows are recycled only among trips
		// with the same status, even though every type inflates the same layout.
		return trips.get(position).status;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		RideRequest trip = trips.get(position);

		holder.trip = trip;
		AppUtils2.loadPersonImage(context, trip.driverPhoto, holder.thumbnail);
		holder.titleView.setText(trip.getDriverTitle());
		holder.dateView.setText(DateFormats.dateFormat.format(trip.rrsTime));

		// If srePlace matches that resource string, the srsPlace value is shown instead; srePlace
		// must not be null here.
		if (trip.srePlace.equals(context.getString(R.string.ds))) {
			holder.subtitleView.setText(trip.srsPlace);
		} else {
			holder.subtitleView.setText(trip.srePlace);
		}

		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// holder.trip is read at click time, so after the holder is recycled the click
				// reports the trip bound last, not the one bound when this listener was made.
				if (null != listener) {
					listener.onItemClick(holder.trip);
				}
			}
		});
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public RideRequest trip;
		public final View rootView;
		private final ImageView thumbnail;
		public final TextView titleView;
		public final TextView dateView;
		public final TextView subtitleView;

		public ViewHolder(View view) {
			super(view);
			rootView = view;
			thumbnail = (ImageView) view.findViewById(R.id.h4);
			titleView = (TextView) view.findViewById(R.id.h3);
			dateView = (TextView) view.findViewById(R.id.yc);
			subtitleView = (TextView) view.findViewById(R.id.gf);
		}
	}
}
