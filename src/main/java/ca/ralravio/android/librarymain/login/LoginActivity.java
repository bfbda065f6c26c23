package ca.ralravio.android.librarymain.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.R;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import retrofit2.Call;

/**
 * Signs a phone number in, with its password or with the register code sent to it, saves the
 * user the server answers and goes back to the screen that asked.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText numberInput;
    private EditText passwordInput;
    private EditText codeInput;

    private final ApiCallback<User> signedIn = new ApiCallback<User>() {
        @Override
        public void onResponse(Call<User> call, ApiResponse<User> response) {
            User user = response.body();
            if (!response.isSuccessful() || user == null || user.uid.isEmpty()) {
                ToastUtil.showResToast(LoginActivity.this, R.string.sign_in_failed, 0);
                return;
            }
            user.save();
            // the push channel dropped its handshake while no user was saved: connect it again
            PushDispatcher.sendCommand(LoginActivity.this, 1);
            finish();
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
            ToastUtil.showResToast(LoginActivity.this, R.string.sign_in_failed, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        numberInput = findViewById(R.id.login_number);
        passwordInput = findViewById(R.id.login_password);
        codeInput = findViewById(R.id.login_code);

        findViewById(R.id.login_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.enqueueCall(LoginActivity.this,
                        ApiClient.service.signIn(number(), passwordInput.getText().toString()), signedIn);
            }
        });
        findViewById(R.id.login_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.enqueueCall(LoginActivity.this, ApiClient.service.sendRegisterCode(number()));
            }
        });
        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.enqueueCall(LoginActivity.this,
                        ApiClient.service.registerWithCode(number(), codeInput.getText().toString()), signedIn);
            }
        });
    }

    private String number() {
        return numberInput.getText().toString().trim();
    }
}
