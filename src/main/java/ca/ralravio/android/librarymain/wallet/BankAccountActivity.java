/*
 * Lets the user change the bank account details on the shared User instance, gated by a
 * verification code. Typing a number enables the send button, which starts a 30-second countdown
 * and asks the server to send a code. Once all four fields hold non-blank text, submit copies them
 * into the User and posts them with the code. On success it saves the server's returned account
 * value, blanks a local settings note and closes the screen. The countdownTimer field is shared
 * state: while it is non-null the number watcher will not re-enable the send button.
 */
package ca.ralravio.android.librarymain.wallet;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.R;

public class BankAccountActivity extends AppCompatActivity {
    private static final Logger3 logger = LoggerFactory.getLogger(BankAccountActivity.class);

    private EditText numberInput;
    private Button sendButton;
    private EditText codeInput;
    private EditText bankNameInput;
    private EditText bankCityInput;
    private Button submitButton;
    /**
     * Base text of the send button, shown with the remaining seconds during a countdown and
     * restored when it ends.
     */
    private String buttonLabel;
    /**
     * Non-null only while a countdown is running, which is what keeps the send button from being
     * re-enabled by typing.
     */
    private CountDownTimer countDownTimer;

    /**
     * Shared User object; submitForm writes the form values into it before the request, so a
     * rejected request leaves them changed in memory but unsaved.
     */
    User accountRequest = User.getInstance();

    private void submitForm() {
        // The code is not stored on the User and is passed to the request separately.
        String code = codeInput.getText().toString();
        accountRequest.bankAccount = numberInput.getText().toString();
        accountRequest.bankName = bankNameInput.getText().toString();
        accountRequest.bankCity = bankCityInput.getText().toString();
        ApiClient.enqueueCall(this, ApiClient.service.getBankInfoByCode(code, accountRequest), new ApiCallback<String>() {
            @Override
            public void onResponse(Call<String> call, ApiResponse<String> response) {
                if (!response.isSuccessful()) {
                    // 460 signals a rejected account number
                    if (response.code() == 460) {
                        ToastUtil.showResToast(BankAccountActivity.this, R.string.invalid_bank_account_number, 0);
                    } else {
                        ToastUtil.showResToast(BankAccountActivity.this, R.string.invalid_bank_account_or_code, 0);
                    }
                    return;
                }
                // The string the server returns replaces the typed account number before the User
                // is saved.
                accountRequest.bankAccount = response.body();
                accountRequest.save();
                LocalSettings localSettings = LocalSettings.load();
                // The note is saved as blank so the stored bank info note no longer applies after
                // a successful change.
                localSettings.bankInfoNote = "";
                localSettings.save();
                ToastUtil.showCustomToast(BankAccountActivity.this, R.string.modify_successfully, 0, 1);
                // The screen closes only on a successful response; errors keep it open with the
                // entered values.
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Reads the enabled state at the moment of the call, so it has to run after setEnabled for the
     * color to match.
     */
    private void updateButtonColor(Button btn) {
        if (btn.isEnabled()) {
            btn.setTextColor(getResources().getColor(R.color.white));
        } else {
            btn.setTextColor(getResources().getColor(R.color.gray_400));
        }
    }

    private void updateSubmitEnabled() {
        // All four fields need non-whitespace text, for example a bank city of "  " keeps submit
        // disabled.
        if (numberInput.getText().toString().trim().isEmpty() || codeInput.getText().toString().trim().isEmpty() ||
                bankNameInput.getText().toString().trim().isEmpty() ||
                bankCityInput.getText().toString().trim().isEmpty()) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    private void requestVerificationCode() {
        // Counts 30000 ms in 1000 ms ticks; a tick with 29000 ms left shows the label followed by
        // " (29)", and integer division turns 28500 into 28.
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long l) {
                sendButton.setText(buttonLabel + " (" + l / 1000 + ")");
            }

            @Override
            public void onFinish() {
                sendButton.setEnabled(true);
                sendButton.setText(buttonLabel);
                // Clearing the field lets the number watcher enable the send button again.
                countDownTimer = null;
            }};
        countDownTimer.start();

        // The countdown starts before the request is sent, and the code goes to the number stored
        // on the User rather than the text in the number field.
        ApiClient.enqueueCall(this, ApiClient.service.sendRegisterCode(accountRequest.number), new ApiCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                if (!response.isSuccessful()) {
                        // Cancelling stops the countdown early so onFinish never runs, and nulling
                        // the field lets typing re-enable the button.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        ToastUtil.showResToast(BankAccountActivity.this, R.string.code_failed_to_sent, 0);
                        return;
                }
                ToastUtil.showResToast(BankAccountActivity.this, R.string.code_has_sent, 0);
                // The button is disabled only after the server accepts; the countdown's onFinish
                // turns it back on.
                sendButton.setEnabled(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    private void updateButtonColors() {
        updateButtonColor(submitButton);
        updateButtonColor(sendButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bank_account_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.modify_bank_account));

        numberInput = (EditText) findViewById(R.id.number);
        codeInput = (EditText) findViewById(R.id.code);
        bankNameInput = (EditText) findViewById(R.id.bank_name);
        bankCityInput = (EditText) findViewById(R.id.bank_city);
        findViewById(R.id.code_layout);

        // Name and city are prefilled from the User while number and code start empty, so submit
        // stays disabled until both are filled.
        bankNameInput.setText(accountRequest.bankName);
        bankCityInput.setText(accountRequest.bankCity);

        sendButton = (Button) findViewById(R.id.send);
        // Stays disabled until the number watcher sees non-blank text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode();
                codeInput.requestFocus();
            }
        });
        buttonLabel = getResources().getString(R.string.get);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Blank text disables send, while non-blank text enables it only when no countdown
                // is running; the submit check reruns because the number is one of the four
                // required fields.
                if (numberInput.getText().toString().trim().isEmpty()) {
                    sendButton.setEnabled(false);
                } else if (countDownTimer == null) {
                    sendButton.setEnabled(true);
                }
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // One watcher instance serves the other three fields, since each only needs the submit
        // check rerun.
        TextWatcher submitWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        codeInput.addTextChangedListener(submitWatcher);
        bankNameInput.addTextChangedListener(submitWatcher);
        bankCityInput.addTextChangedListener(submitWatcher);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow acts like the back button, and the item is still passed on to the
        // superclass.
        if(id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

}
