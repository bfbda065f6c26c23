/*
 * Shows the user's gas and ride coin balances and opens the send and transaction history screens.
 * The balances are read from User.getInstance() in onResume, so they are redrawn each time the
 * screen comes back to the foreground, for example after a transfer. Each balance is the sum of
 * two fields on the user. The transfer button is enabled only when the two totals together are at
 * least 1.
 */
package ca.ralravio.android.librarymain.coins;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.User;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.R;

public class CoinsActivity extends AppCompatActivity {

  private TextView gasCoinsView;
  private TextView rideCoinsView;
  private Button transferButton;

  private void updateBalances() {

    User user = User.getInstance();

    // Each balance adds both fields of its kind; for example, gasCoins 2 and gasCoins2 3 show 5.
    int gasBalance = user.gasCoins + user.gasCoins2;
    int rideBalance = user.rideCoins + user.rideCoins2;

    gasCoinsView.setText(String.valueOf(gasBalance));
    rideCoinsView.setText(String.valueOf(rideBalance));

    // The check uses the combined total, so gas 0 and ride 1 give 1 and enable the transfer
    // button; the state is set again on every resume.
    if ((gasBalance + rideBalance) < 1) {

      transferButton.setEnabled(false);

    } else {

      transferButton.setEnabled(true);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.coins_activity);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    TextView title = findViewById(R.id.toolbar_title);
    title.setText(getResources().getString(R.string.ark_coins));

    gasCoinsView = findViewById(R.id.ark_gas_coins);
    rideCoinsView = findViewById(R.id.ark_ride_coins);

    transferButton = findViewById(R.id.transfer);
    transferButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        Navigator.navigate(
          CoinsActivity.this,
          SendCoinsActivity.class
        );
      }
    });

    findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Navigator.navigate(
          CoinsActivity.this,
          CoinTransactionActivity.class
        );
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    if (id == R.id.nav_history) {
      Navigator.navigate(
        this,
        CoinTransactionActivity.class
      );

    } else if (id == android.R.id.home) {
      onBackPressed();
    }

    // Returns true for every item, so items not handled here are not passed on to the superclass.
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateBalances();
  }
}
