/*
 * Shows the user's withdrawal settings: a masked bank account line and an editable reserved
 * balance, both read from the User singleton on every resume. The reserved balance button switches
 * between view and edit by its own label text. Confirming sends the formatted amount through
 * ApiClient and, only on success, locks the field and saves the amount to the singleton. Other
 * links open BankAccountActivity or a web view keyed "balance_change", and onResume shows any
 * changes made there when the user returns.
 */
package ca.ralravio.android.librarymain.wallet;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.User;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.R;

public class WithdrawActivity extends AppCompatActivity
{
    private TextView modifyReservedBalanceView;
    private TextView modifyBankAccountView;
    private EditText bankAccountInput;
    private EditText reservedBalanceInput;
    /**
     * Cached label strings let handleModifyClick read the button's mode from its visible text
     * instead of a separate flag.
     */
    private String modifyLabel;
    private String confirmLabel;
    private String notSetYetText;

    // The same button first unlocks the reserved balance field, then submits the new value.
    private void handleModifyClick() {
        String title = modifyReservedBalanceView.getText().toString();
        // If the text matches neither label, the click does nothing.
        if(title.equals(modifyLabel)) {
            reservedBalanceInput.setEnabled(true);
            modifyReservedBalanceView.setText(confirmLabel);
            reservedBalanceInput.requestFocus();
            reservedBalanceInput.selectAll();
        }
        else if(title.equals(confirmLabel)) {
            // Text that isn't a number makes parseDouble throw, which the catch absorbs: no
            // request is sent, the field stays enabled and the label stays on confirm.
            try {

                final Double amount = Double.parseDouble(reservedBalanceInput.getText().toString());
                // Negative amounts are rejected locally with the failure toast and no request;
                // zero passes.
                if(amount < 0) {
                    ToastUtil.showResToast(this, R.string.modify_failed, 0);
                    return;
                }

                // The amount goes to the server as the same formatPrice string used for display;
                // amount is final so the callback can capture it.
                ApiClient.enqueueCall(this, ApiClient.service.reserveBalance(AppUtils2.formatPrice(amount)), new ApiCallback<Void>() {

                    @Override
                    public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                        // Only success returns the view to its locked state; a failed response
                        // keeps edit mode so the user can retry.
                        if(response.isSuccess()) {
                            ToastUtil.showCustomToast(WithdrawActivity.this, R.string.modify_successfully, 0, 1);
                            reservedBalanceInput.setEnabled(false);
                            modifyReservedBalanceView.setText(modifyLabel);
                            User user = User.getInstance();
                            // Saving to the singleton is what lets onResume show the new amount
                            // later.
                            user.reservedAmount = amount;
                            user.save();
                            String priceStr = AppUtils2.formatPrice(amount);
                            reservedBalanceInput.setText(priceStr);
                        }else {
                            ToastUtil.showResToast(WithdrawActivity.this, R.string.modify_failed, 0);
                        }
                    }

                    // A transport failure leaves the field editable and the label on confirm.
                    @Override
                    public void onFailure(Call<Void> call, Throwable error) {
                    }
                });
            }
            catch(Exception e) {

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden so the custom toolbar_title TextView carries the screen
        // name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleView = (TextView)findViewById(R.id.toolbar_title);
        titleView.setText(getResources().getString(R.string.withdraw));

        this.modifyBankAccountView = (TextView)findViewById(R.id.modify_bank_account);
        this.modifyReservedBalanceView = (TextView)findViewById(R.id.modify_reserved_balance);
        this.reservedBalanceInput = (EditText)findViewById(R.id.reserved_balance);
        this.bankAccountInput = (EditText)findViewById(R.id.bank_account);
        this.modifyLabel = getString(R.string.modify);
        this.confirmLabel = getString(R.string.confirm);

        this.notSetYetText = getString(R.string.not_set_yet);

        this.modifyBankAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Navigator.navigate(WithdrawActivity.this, BankAccountActivity.class);
            }
        });

        this.modifyReservedBalanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleModifyClick();
            }
        });

        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CordovaWebViewActivity.push(WithdrawActivity.this, "balance_change");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow behaves like back, and the item still passes to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        User user = User.getInstance();
        // An empty account string shows the not-set text; otherwise the stored value follows the
        // fixed prefix, so "1234" shows as 尾号1234.
        if(user.bankAccount.isEmpty()) {
            bankAccountInput.setText(notSetYetText);
        }
        else {
            String numberStr = "尾号" + user.bankAccount;
            bankAccountInput.setText(numberStr);
        }

        // This runs on every resume, so it also overwrites any amount typed but not yet confirmed.
        String priceStr = AppUtils2.formatPrice(user.reservedAmount.doubleValue());
        reservedBalanceInput.setText(priceStr);
    }

}
