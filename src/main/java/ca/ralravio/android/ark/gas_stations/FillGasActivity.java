/*
 * Collects one fuel fill-up (a vehicle plate, a pump and gas type, and an amount in dollars or
 * litres), turns it into a saved GasTransaction and opens GasPaymentActivity. onCreate wires the
 * plate and station pickers and the two amount fields. A single TextWatcher re-checks the form on
 * every edit, so submit is enabled only when a plate, a station and at least one amount are
 * filled. The station picker stores the chosen row's position in selectedStationIndex.
 * submitPayment then walks pricing.handles again in the same iteration order to recover that pump
 * and gas type, so the two walks must see the map in the same order. isAmountInDollars records
 * which amount field was touched last, and submitPayment reads only that field.
 */
package ca.ralravio.android.ark.gas_stations;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CarUdt;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;

import java.util.Iterator;
import java.util.Map;

public class FillGasActivity extends AppCompatActivity {
    private static final Logger3 log = LoggerFactory.getLogger(FillGasActivity.class);

    /**
     * Loaded once per activity instance; its plateWhenFillGasLastTime prefills the plate field.
     */
    LocalSettings prefill;

    /**
     * Supplies the station display name, the pump-to-gas map (handles), listed and net prices, and
     * the station identifiers copied into the transaction.
     */
    GasStation pricing;
    /**
     * Its cars map feeds the plate picker, decides whether the plate icon is enabled and chooses a
     * default plate.
     */
    User stationRegistry;

    private Button submitButton;
    private TextView stationLabel, plateView;
    private EditText stationEdit, dollarEdit, litreEdit;
    /**
     * Starts false, so the litre field is read unless the dollar field was the last one touched;
     * each ACTION_DOWN on either amount field overwrites it.
     */
    private boolean isAmountInDollars = false;
    /**
     * Position of the row picked in the station picker, which is also the position of that entry
     * in pricing.handles iteration; it stays 0 if no row has been picked.
     */
    private int selectedStationIndex;

    private boolean fromMain = false;

    /**
     * These singletons and settings are fetched in the constructor, so they are ready before
     * onCreate reads them.
     */
    public FillGasActivity() {
        super();
        prefill = LocalSettings.load();
        pricing = GasStation.getInstance();
        stationRegistry = User.getInstance();
    }

    @Override
    public void onBackPressed() {
        // When opened with the FromMain extra, back goes to GasStationsActivity and closes this
        // screen instead of returning to whatever was below it.
        if (fromMain) {
            Navigator.navigate(this, GasStationsActivity.class);
            finish();
        } else {
            super.onBackPressed();
        }
    }//onBackPressed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b9);

        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView=findViewById(R.id.xj);
        textView.setText(getResources().getString(R.string.fc));

        fromMain=getIntent().getBooleanExtra("FromMain", false);

        findViewById(R.id.m_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            };
        });

        stationLabel = findViewById(R.id.ik);
        stationLabel.setText(pricing.getDisplayName());

        plateView = findViewById(R.id.r_);

        final ImageView addPlateIcon = findViewById(R.id.ra);
        addPlateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlatePicker();
            }
        });

        // Prefill with the plate used last time; an empty value is replaced by the default-car
        // search below.
        plateView.setText(prefill.plateWhenFillGasLastTime);
        // The plate picker is only usable when the user has at least one car; the tint shows
        // whether it is enabled or disabled.
        if (stationRegistry.cars.size() > 0) {
            addPlateIcon.setEnabled(true);
            addPlateIcon.setColorFilter(ContextCompat.getColor(this, R.color.ak));
        } else {
            addPlateIcon.setEnabled(false);
            addPlateIcon.setColorFilter(ContextCompat.getColor(this, R.color.cw));
        }

        Iterator<CarUdt> iterator;
        // With no remembered plate, take the first car in map iteration order that is selected or
        // a rental; if none matches, the field stays empty.
        if (prefill.plateWhenFillGasLastTime.isEmpty()) {
            iterator = stationRegistry.cars.values().iterator();
            while (iterator.hasNext()) {
                CarUdt carUdt = iterator.next();
                if (carUdt.selected || carUdt.isRental()) {
                    plateView.setText(carUdt.plate);
                    break;
                }
            }
        }

        stationEdit = findViewById(R.id.rx);
        // The station text is filled from picker labels, so the cursor is hidden and a tap opens
        // the picker.
        stationEdit.setCursorVisible(false);
        stationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStationPicker();
            }
        });

        final View selStationIcon = findViewById(R.id.rw);
        selStationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStationPicker();
            }
        });

        dollarEdit = findViewById(R.id.bz);
        litreEdit = findViewById(R.id.c0);
        // On press, focus the dollar field with the caret at the end, highlight it, dim the litre
        // field and switch to dollar mode. Returning false lets the EditText still handle the
        // touch itself.
        dollarEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) { //点击
                    dollarEdit.setFocusable(true);
                    dollarEdit.requestFocus();
                    dollarEdit.setSelection(dollarEdit.getText().length());

                    //dollar_input
                    dollarEdit.setTextColor(FillGasActivity.this.getResources().getColor(R.color.cz));
                    dollarEdit.setBackgroundResource(R.drawable.aq);

                    //litre_input
                    litreEdit.setTextColor(FillGasActivity.this.getResources().getColor(R.color.ct));
                    litreEdit.setBackgroundResource(R.drawable.au);

                    isAmountInDollars = true;
                }
                return false;
            }
        });

        // Mirror of the dollar listener: highlights the litre field, dims the dollar field and
        // switches to litre mode.
        litreEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) { //点击
                    litreEdit.setFocusable(true);
                    litreEdit.requestFocus();
                    litreEdit.setSelection(litreEdit.getText().length());

                    //litre_input
                    litreEdit.setTextColor(FillGasActivity.this.getResources().getColor(R.color.cz));

                    //dollar_input
                    dollarEdit.setTextColor(FillGasActivity.this.getResources().getColor(R.color.ct));
                    dollarEdit.setBackgroundResource(R.drawable.au);

                    isAmountInDollars = false;
                }
                return false;
            }
        });

        submitButton = findViewById(R.id.pv);
        // Stays disabled until updateSubmitEnabled sees a complete form.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPayment();
            }
        });

        // One shared watcher on all four fields, so any edit re-evaluates the submit state.
        FormTextWatcher formTextWatcher = new FormTextWatcher();
        plateView.addTextChangedListener(formTextWatcher);
        stationEdit.addTextChangedListener(formTextWatcher);
        dollarEdit.addTextChangedListener(formTextWatcher);
        litreEdit.addTextChangedListener(formTextWatcher);
    }//onCreate

    // the toolbar's up button behaves like the back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    class FormTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //ignore
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //ignore
        }
        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitEnabled();
        }
    }

    /**
     * The plate is normalised before its emptiness check, and station and amounts are trimmed.
     * Enabling needs either amount, but submit reads only the field of the current mode: a filled
     * dollar field while in litre mode still leads to the litre error toast.
     */
    private void updateSubmitEnabled() {
        String plate = AppUtils2.normalizeIdentifier(plateView.getText().toString());
        log.trace("plate: " + plateView.getText().toString() + ", " + plate);
        if (!plate.isEmpty() && !stationEdit.getText().toString().trim().isEmpty()
                && (!dollarEdit.getText().toString().trim().isEmpty() || !litreEdit.getText().toString().trim().isEmpty())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Two passes over the cars: the first counts non-empty plates to size the array and the second
     * fills it. Dialog positions therefore index plates, not cars.
     */
    private void showPlatePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int i = 0;
        Iterator<CarUdt> iterator = stationRegistry.cars.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().plate.isEmpty()) ++i;
        }
        final String[] plates = new String[i];
        i = 0;
        iterator = stationRegistry.cars.values().iterator();
        while (iterator.hasNext()) {
            CarUdt carUdt = iterator.next();
            if (!carUdt.plate.isEmpty()) plates[i++] = carUdt.plate;
        }
        builder.setItems(plates, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                plateView.setText(plates[which]);
            }
        });
        builder.show();
    }

    private void showStationPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One label per handles entry, in iteration order: pump number, a resource text, gas type,
        // and the net price for this user formatted per unit.
        final String[] labels = new String[pricing.handles.size()];
        final String midText1 = getString(R.string.ne), midText2 = getString(R.string.e3), midText3 = getString(R.string.gy);
        Iterator<Map.Entry<Integer, String>> iterator;
        iterator = pricing.handles.entrySet().iterator();
        int i=0;
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = iterator.next();
            Integer pump = entry.getKey();
            String gas = entry.getValue();
            Double price = pricing.getNetPrice(gas, stationRegistry);
            labels[i] = pump + midText1 + " - " + gas
                 + " (" + AppUtils2.formatYuan(price) + "/" + midText3 + ")";
            ++i;
        }//while
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stationEdit.setText(labels[which]);
                // Kept as a position rather than the pump key; submitPayment maps it back by
                // iterating handles.
                selectedStationIndex = which;
            }//onClick
        });
        builder.show();
    }

    private void submitPayment() {
        String plate = AppUtils2.normalizeIdentifier(plateView.getText().toString());
        // The normalised plate is stored as the last-used plate before the amount is validated, so
        // it is remembered even if submission is then rejected.
        LocalSettings settings = LocalSettings.load();
        settings.plateWhenFillGasLastTime = plate;
        settings.save();
        User user = User.getInstance();
        // A plate not matching any existing car's plate is added under that plate as key, saved
        // locally and sent with addCar; the call is enqueued with a null first argument.
        boolean isVehicleNew = true;
        Iterator<CarUdt> iterator = user.cars.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().plate.equals(plate)) {
                isVehicleNew = false;
                break;
            }
        }
        if (isVehicleNew) {
            CarUdt new_vehicle = new CarUdt();
            new_vehicle.plate = plate;
            user.cars.put(plate, new_vehicle);
            user.save();
            ApiClient.enqueueCall(null, ApiClient.service.addCar(user));
        }
        GasTransaction trx = new GasTransaction();
        trx.uid = user.uid;
        trx.stationCid = pricing.companyId;
        trx.stationId = pricing.stationId;
        trx.stationBrand = pricing.brand;
        trx.stationName = pricing.stationName;
        trx.measureUnitType = pricing.measureUnitType;
        trx.plate = plate;
        // Skip selectedStationIndex entries and take the next one. For example, index 2 skips two
        // entries and uses the third entry's pump and gas type.
        int i = 0;
        Iterator<Map.Entry<Integer, String>> iterator2 = pricing.handles.entrySet().iterator();
        while (iterator2.hasNext()) {
            if (i == selectedStationIndex) {
                Map.Entry<Integer, String> entry = iterator2.next();
                trx.pump = entry.getKey();
                trx.gasType = entry.getValue();
                break;
            }
            iterator2.next();
            ++i;
        }
        // The net price for the chosen gas type is computed with the user passed in, as in the
        // picker labels.
        trx.priceAfterDiscount = pricing.getNetPrice(trx.gasType, user);
        if (isAmountInDollars) {
            String amountValue = dollarEdit.getText().toString().trim();
            Double amountNumber = Double.valueOf(0.);
            if (!amountValue.isEmpty()) {
                // Text that is not a number, such as a lone decimal point, counts as 0.
                try {
                    amountNumber = Double.valueOf(amountValue);
                } catch (NumberFormatException ignored) {
                }
            }
            // Dollar amounts under 0.1 are rejected. For example, "0.05" or unparsable text shows
            // a toast and returns without saving a transaction.
            if (amountNumber < 0.1) {
                ToastUtil.showResToast(this, R.string.qi, Toast.LENGTH_SHORT);
                return;
            }
            trx.amount = amountNumber;
        } else {
            String amountValue = litreEdit.getText().toString().trim();
            // In litre mode, amount is also a money value: litres times the listed price.
            trx.amount = 0.;
            if (!amountValue.isEmpty()) {
                // litres at the listed price: the payment takes the station's discounts off it;
                // text that is not a number counts as 0
                try {
                    // For example, 40 litres at a listed price of 1.50 gives an amount of 60.0.
                    trx.amount = Double.valueOf(amountValue) * pricing.gasPrices.get(trx.gasType).price;
                } catch (NumberFormatException ignored) {
                }
            }
            // Results under 0.01, including empty or unparsable litre text, are rejected with a
            // toast.
            if (trx.amount < 0.01) {
                ToastUtil.showResToast(this, R.string.qj, Toast.LENGTH_SHORT);
                return;
            }
        }
        // The transaction is saved before navigating, so GasPaymentActivity opens after the record
        // exists.
        trx.save();
        Navigator.navigate(this, GasPaymentActivity.class);
    }//submitPayment

}
