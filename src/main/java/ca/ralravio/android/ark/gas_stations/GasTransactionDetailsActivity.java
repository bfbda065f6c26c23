package ca.ralravio.android.ark.gas_stations;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.ark.R;

/**
 * One gas transaction of the history. GasTransactionActivity saves the tapped transaction
 * (GasTransaction.save()) before opening this screen, and GasStationFragment shows that saved
 * order read-only (isForPayment false).
 */
public class GasTransactionDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bb);
        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView title = findViewById(R.id.xj);
        title.setText(getResources().getString(R.string.gas_transaction_details));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ia, GasStationFragment.newInstance(false));
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
