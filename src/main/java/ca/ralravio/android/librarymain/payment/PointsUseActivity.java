package ca.ralravio.android.librarymain.payment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.R;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;

/**
 * Chooses how many points or coins go to a payment: at most what the user holds, what the order
 * allows and what covers the amount still to pay. The subclass says where each of these comes from
 * and stores the choice; the screen closes once a valid count is confirmed.
 */
public abstract class PointsUseActivity extends AppCompatActivity {
    protected TextView note1, note2, note3, note4;
    protected String perUnitLabel;
    protected String gasCoinsLabel;
    protected String rideCoinsLabel;
    protected String exchangeLabel;
    protected User currentUser;
    protected GasTransaction pointsManager;

    private EditText amountInput;
    private TextView valueText;

    /** What this order allows. */
    public abstract int getPointsCap();

    /** What the user holds. */
    public abstract int getMaxPoints();

    /** The count already chosen. */
    public abstract int getSelectedPoints();

    /** The amount still to pay that this kind may cover, in yuan. */
    public abstract double getRate();

    public abstract CoinAmount createConversion(int units);

    /** The most whole units the amount covers. */
    public abstract CoinAmount createConversion(double amount);

    public abstract void onConversionChanged(CoinAmount conversion);

    public abstract String getRideCoinLabel();

    protected void setTitleRes(int titleRes) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(titleRes);
    }

    /** The most that may be used, never below 0. */
    public int getLimit() {
        int limit = Math.min(Math.min(getMaxPoints(), getPointsCap()), createConversion(getRate()).units);
        return Math.max(limit, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.points_use_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentUser = User.getInstance();
        pointsManager = GasTransaction.create();
        perUnitLabel = getString(R.string.per_unit);
        exchangeLabel = getString(R.string.exchange_for);
        gasCoinsLabel = getString(R.string.ark_gas_coins);
        rideCoinsLabel = getString(R.string.ark_ride_coins);

        note1 = findViewById(R.id.note1);
        note2 = findViewById(R.id.note2);
        note3 = findViewById(R.id.note3);
        note4 = findViewById(R.id.note4);
        valueText = findViewById(R.id.points_value);
        amountInput = findViewById(R.id.points_amount);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showValue();
            }
        });
        amountInput.setText(String.valueOf(getSelectedPoints()));
        ((TextView) findViewById(R.id.points_limit)).setText(getString(R.string.usable) + " " + getLimit());

        findViewById(R.id.use_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInput.setText(String.valueOf(getLimit()));
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void showValue() {
        String text = amountInput.getText().toString().trim();
        int units = 0;
        try {
            units = text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // too many digits: no value to show
        }
        valueText.setText(AppUtils2.formatYuan(createConversion(units).amount));
    }

    private void confirm() {
        String text = amountInput.getText().toString().trim();
        if (text.isEmpty()) {
            ToastUtil.showResToast(this, R.string.enter_an_amount, 0);
            return;
        }
        int units;
        try {
            units = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            units = -1;
        }
        if (units < 0 || units > getLimit()) {
            ToastUtil.showResToast(this, R.string.more_than_you_can_use, 0);
            return;
        }
        onConversionChanged(createConversion(units));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
