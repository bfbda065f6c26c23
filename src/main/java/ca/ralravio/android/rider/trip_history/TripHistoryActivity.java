/*
 * Shows the rider's past trips month by month, newest month first, in a list that grows as older
 * months are fetched. loadHistory asks the server for one month at a time and keeps only trips
 * with certain statuses. It appends them to the shared trips list, sorts that list by time, and
 * has the adapter redraw. If a month yields nothing, it walks further back on its own. The adapter
 * reads the same list object, and a tapped row opens the details screen.
 */
package ca.ralravio.android.rider.trip_history;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.ralravio.android.Logger3;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ark.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class TripHistoryActivity extends AppCompatActivity implements TripHistoryAdapter.OnItemClickListener {

	private static final Logger3 LOG = LoggerFactory.getLogger(TripHistoryActivity.class);
	private TripHistoryAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	/**
	 * The adapter receives this same list object, so every append or sort here becomes visible
	 * once notifyDataSetChanged runs.
	 */
	private LinkedList<RideRequest> trips;
	/**
	 * Taken from the response meta "page" value and sent with the next request; it is only updated
	 * when the list is not empty after a response.
	 */
	private String cursor; // for paging
	/**
	 * Zero is the current month and each successful response lowers it by one, so the next load
	 * asks for the month before.
	 */
	private int monthOffset; // months back from the current one
	/**
	 * Counts automatic fallbacks to earlier months after empty results; it is reset to zero once
	 * the limit is hit.
	 */
	private int retryCount;
	private boolean isLoading;

	public TripHistoryActivity() {
		trips = new LinkedList<>();
		cursor = "";
		monthOffset = 0;
		retryCount = 0;
		isLoading = false;
	}

	/**
	 * Only the first call scrolls to the last row, which holds the latest trip. After that,
	 * isLoading stays true, because nothing shown here sets it false again, so later calls only
	 * redraw.
	 */
	private void scrollToBottom() {
		adapter.notifyDataSetChanged();
		if (!isLoading) {
			isLoading = true;
			recyclerView.scrollToPosition(adapter.getItemCount() - 1);
		}
	}

	private void removeInactiveTrips() {
		for (Iterator<RideRequest> iterator = trips.iterator(); iterator.hasNext(); ) {
			RideRequest trip = iterator.next();
			if (trip.tripStatus == 42
					|| trip.tripStatus == 43
					|| trip.tripStatus == 45) {
				iterator.remove();
			}
		}
	}

	/**
	 * Sorts ascending by rrsTime, so the newest trips end up at the bottom; for example, times 200
	 * and 100 come out as 100, 200.
	 */
	private void sortTripsByDate() {
		Collections.sort(trips, new Comparator<RideRequest>() {
			@Override
			public int compare(RideRequest o1, RideRequest o2) {
				if (Objects.equals(o1.rrsTime, o2.rrsTime)) {
					return 0;
				}
				return o1.rrsTime < o2.rrsTime ? -1 : 1;
			}
		});
	}

	@Override
	public void onItemClick(RideRequest item) {
		// The item is stored before navigating, and the details screen is opened with no extras.
		item.saveTmp();
		Navigator.navigate(TripHistoryActivity.this, TripHistoryDetailsActivity.class);
	}

	public void loadHistory() {
		Calendar calendar = Calendar.getInstance();
		// Adding a negative offset moves the calendar back, so an offset of -2 in March formats as
		// January.
		calendar.add(Calendar.MONTH, monthOffset);
		String month = DateFormats.monthFormat.format(calendar.getTimeInMillis());

		ApiClient.enqueueCall(this, ApiClient.service.getRiderRideHistory(month, cursor), new ApiCallback<List<RideRequest>>() {
			@Override
			public void onFailure(Call<List<RideRequest>> call, Throwable t) {
				swipeRefresh.setRefreshing(false);
			}

			@Override
			public void onSuccess(Call<List<RideRequest>> call, ApiResponse<List<RideRequest>> response) {
				// This runs before the success check, so a rejected response still moves on to the
				// previous month for the next load.
				monthOffset--;
				swipeRefresh.setRefreshing(false);
				if (!response.isSuccess()) {
					return;
				}
				List<RideRequest> dataTrips = response.getData();
				if (!dataTrips.isEmpty()) {
					for (RideRequest item : dataTrips) {
						// Any other status in the response is dropped.
						if (item.status == 41 || item.status == 32) {
							trips.addLast(item);
							LOG.trace("added trip: " + item.toString());
						}
					}
					// This checks the whole list, not this page, so a month whose trips were all
					// filtered out still counts as found if earlier months added trips.
					if (trips.size() > 0) {
						// cursor is the page
						cursor = response.getMeta().getString("page");
						LOG.trace("getHistoryData page: " + cursor);
						sortTripsByDate();
						scrollToBottom();
						return;
					}
				}

				// nothing found: try the previous month, giving up after three attempts
				if (retryCount == 3) {
					if (trips.size() < 1) {
						ToastUtil.showResToast(TripHistoryActivity.this, R.string.je, 0);
					}
					retryCount = 0;
				} else {
					// Starting from zero, three empty months each retry with an older month, and a
					// fourth empty result shows the toast and stops, so at most four months are
					// tried in a row.
					retryCount++;
					loadHistory();
				}
			}
		});

	}

	// Android Activity Interface ///////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e7);
		Toolbar toolbar = findViewById(R.id.xi);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView toolTitleTv = findViewById(R.id.xj);
		toolTitleTv.setText(getResources().getString(R.string.m4));
		recyclerView = findViewById(R.id.y8);
		adapter = new TripHistoryAdapter(this, trips, TripHistoryActivity.this);
		recyclerView.setAdapter(adapter);

		swipeRefresh = findViewById(R.id.vd);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull does not reload; it fetches the next older month and appends to what is
				// already shown.
				loadHistory();
			}
		});
		swipeRefresh.setColorSchemeColors(
				Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
		// The spinner is shown for the first load and is cleared in both callbacks.
		swipeRefresh.setRefreshing(true);
		loadHistory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Without a break, the home case also falls through to the superclass call.
				onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}
}
