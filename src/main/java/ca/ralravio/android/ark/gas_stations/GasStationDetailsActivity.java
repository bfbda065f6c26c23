package ca.ralravio.android.ark.gas_stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.FuelPrice;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.ark.R;

/**
 * Details of one station. GasStationsActivity registers the chosen station (GasStation.register())
 * before opening this screen; it shows the station's row as in the list (for the fuel chosen
 * there), its address and phone, and the price of each fuel it sells.
 */
public class GasStationDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gas_station_details_activity);
        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final GasStation station = GasStation.getInstance();
        TextView title = findViewById(R.id.xj);
        title.setText(station.getDisplayName());

        View row = LayoutInflater.from(this).inflate(R.layout.bj, null, false);
        LinearLayout rowLayout = findViewById(R.id.station_details_row);
        rowLayout.addView(row);
        new GasStationViewHolder(row, this).bind(LocalSettings.load().gasStationListGasType, station, 0);

        TextView address = findViewById(R.id.station_details_address);
        address.setText(station.address);
        TextView phone = findViewById(R.id.station_details_phone);
        phone.setText(station.phone);

        StringBuilder prices = new StringBuilder();
        for (FuelPrice price : station.gasPrices.values()) {
            if (prices.length() > 0) {
                prices.append('\n');
            }
            prices.append(price.code).append("  ").append(AppUtils2.formatYuan(price.price));
        }
        TextView pricesText = findViewById(R.id.station_details_prices);
        pricesText.setText(prices.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
