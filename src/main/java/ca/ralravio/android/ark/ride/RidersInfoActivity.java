/*
 * Shows the passenger entries of the locally stored ride request as a list of cards. onCreate sets
 * up the toolbar with a back arrow, builds the adapter over the rides list and loads the
 * passengers once. loadRides refills that same list object in place and notifies the adapter. The
 * swipe-refresh view has a listener but its gesture is turned off.
 */
package ca.ralravio.android.ark.ride;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.ralravio.android.Transaction;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;

import java.util.LinkedList;

public class RidersInfoActivity extends AppCompatActivity {

	private RecyclerView recyclerView;
	private LinkedList<Transaction> rides;
	private CardAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;

	public RidersInfoActivity() {
		this.rides = new LinkedList<>();
	}

	private void loadRides() {
		RideRequest ride = RideRequest.loadRideRequest();
		// With no passengers it returns before clearing, so any earlier entries stay on screen and
		// the adapter is not notified.
		if (ride.passengerInfo.size() < 1)
			return;
		// The list is cleared and refilled rather than replaced, because the adapter was built
		// over this same list object.
		this.rides.clear();
		for (Transaction passenger: ride.passengerInfo)
			this.rides.addLast(passenger);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eb);
		Toolbar toolbar = findViewById(R.id.xi);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView textView = findViewById(R.id.xj);
		textView.setText("乘车人信息");

		this.recyclerView = findViewById(R.id.nt);
		this.adapter = new CardAdapter(this, this.rides);
		this.recyclerView.setAdapter(this.adapter);

		this.swipeRefresh = findViewById(R.id.vd);
		this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadRides();
			}
		});
		this.swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

		// With the gesture disabled, the refresh listener cannot fire from a swipe, so the only
		// load is the one below.
		this.swipeRefresh.setEnabled(false);
		this.swipeRefresh.setRefreshing(false);

		// This must come after the adapter is created, since loadRides calls
		// adapter.notifyDataSetChanged.
		loadRides();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
