/*
 * Shows the user's wallet: money balance, points and two kinds of coins, with rows that open the
 * withdraw, send-coins and top-up screens. onCreate sets up the toolbar, views and click handlers,
 * then requests fresh user info. A successful reply is saved, and updateBalance fills the texts
 * from the shared User instance. onResume calls updateBalance and updateNote each time, so stored
 * figures show before the request returns, and a stored bank-info note appears until it is closed.
 */
package ca.ralravio.android.librarymain.wallet;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.User;
import ca.ralravio.android.librarymain.coins.SendCoinsActivity;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.R;

public class WalletActivity extends AppCompatActivity {
    private TextView balanceText, pointsText, gasCoinsText, rideCoinsText;
    private TextView reviewNote;
    private View noteLayout;
    private View balanceArrow;
    /**
     * Set only by updateBalance. Until it runs, tapping the balance row does nothing. Because
     * onResume calls updateBalance, it is true from the first resume on.
     */
    boolean balanceLoaded = false;

    private void updateBalance() {
        User user = User.getInstance();
        balanceText.setText(AppUtils2.formatYuan(user.balance.doubleValue()));
        pointsText.setText(String.valueOf(user.getTotalPts()));
        // Each coin total adds two counters, e.g. gasCoins 3 and gasCoins2 2 show as 5.
        gasCoinsText.setText(String.valueOf(user.gasCoins.intValue() + user.gasCoins2.intValue()));
        rideCoinsText.setText(String.valueOf(user.rideCoins.intValue() + user.rideCoins2.intValue()));
        balanceLoaded = true;
        // The arrow appears together with balanceLoaded, so it is visible exactly when the balance
        // row will respond to taps.
        balanceArrow.setVisibility(View.VISIBLE);
    }

    private void updateNote() {
        LocalSettings settings = LocalSettings.load();
        // An empty note, as written by the close button, leaves the note hidden. This method only
        // ever shows the note and never hides it.
        if (!settings.bankInfoNote.isEmpty()) {
            reviewNote.setText(settings.bankInfoNote);
            noteLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.my_wallet));

        findViewById(R.id.layout_balance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!balanceLoaded) return;
                Navigator.navigate(WalletActivity.this, WithdrawActivity.class);
            }
        });
        findViewById(R.id.layout_points).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The gas-coin and ride-coin rows both open the same send screen.
        findViewById(R.id.layout_gas_coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigate(WalletActivity.this, SendCoinsActivity.class);
            }
        });

        findViewById(R.id.layout_ride_coins).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigate(WalletActivity.this, SendCoinsActivity.class);
            }
        });

        findViewById(R.id.top_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CordovaWebViewActivity.push(WalletActivity.this, "top_up");
            }
        });

        balanceArrow = findViewById(R.id.balance_right_arrow);
        // Hidden until updateBalance runs, which marks the balance as tappable.
        balanceArrow.setVisibility(View.INVISIBLE);

        balanceText = findViewById(R.id.balance);
        pointsText = findViewById(R.id.points);
        gasCoinsText = findViewById(R.id.ark_gas_coins);
        rideCoinsText = findViewById(R.id.ark_ride_coins);

        // The reply updates the stored user; on failure nothing changes, so the figures drawn by
        // onResume stay.
        ApiClient.enqueueCall(null, ApiClient.service.getUserInfo(), new ApiCallback<User>() {
            @Override
            public void onSuccess(Call<User> call, ApiResponse<User> response) {
                if (response.isSuccess()) {
                    // The data is saved first because updateBalance reads User.getInstance(), not
                    // this response.
                    response.getData().save();
                    updateBalance();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {

            }
        });
        noteLayout = findViewById(R.id.layout_note);
        reviewNote = findViewById(R.id.review_note);
        View closeIcon = findViewById(R.id.close_note);
        // Starts hidden; updateNote in onResume shows it only when a note is stored.
        noteLayout.setVisibility(View.GONE);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteLayout.setVisibility(View.GONE);
                LocalSettings settings = LocalSettings.load();
                // Clearing the stored note stops updateNote from showing it again on later
                // resumes.
                settings.bankInfoNote = "";
                settings.save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, e.g. after withdrawing or sending coins, so the
        // figures reflect the stored User.
        updateBalance();
        updateNote();
    }
}
