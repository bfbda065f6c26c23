/*
 * Shows the about screen: a toolbar title, the app version, a terms link, and logout and
 * delete-account buttons that each ask for confirmation first. A confirmed action sends a sign-out
 * or delete-account call through ApiClient, carrying the current User and the isArk flag as a
 * string. An accepted reply, or a 401 for logout, leads to goToTarget. goToTarget clears push and
 * analytics state, then either opens the class named in the launching intent or finishes. The
 * version progress bar is found in onCreate and is shown or hidden by the
 * UpdateChecker.UpdateListener callbacks, so those callbacks need onCreate to have run first.
 */
package ca.ralravio.android.librarymain.about;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.Analytics;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.User;
import ca.ralravio.android.librarymain.webview.WebViewActivity;
import ca.ralravio.android.R;

public class AboutActivity extends AppCompatActivity implements UpdateChecker.UpdateListener {
    private static final Logger3 LOG = LoggerFactory.getLogger(AboutActivity.class);
    private ProgressBar progressBar;
    /**
     * Read from the launching intent in onCreate; when it is null, goToTarget closes this screen
     * instead of navigating.
     */
    private Class<?> targetClass;

    /**
     * Only a successful response leads to goToTarget; any other status leaves the user on this
     * screen with local state untouched.
     */
    private void deleteAccount() {
        Call<Void> endpoint = ApiClient.service.deleteAccount(
                User.getInstance(),
                String.valueOf(PushDispatcher.INSTANCE.isArk));
        ApiClient.enqueueCall(this, endpoint, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                goToTarget();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Push and analytics state are cleared before leaving, so the next screen starts with both
     * already reset.
     */
    private void goToTarget() {
        PushDispatcher.sendCommand(this, 2);
        Analytics.INSTANCE.clearAll();

        if (targetClass != null) {
            Navigator.navigate(this, targetClass);
        } else {
            finish();
        }
    }

    /**
     * progressBar is assigned in onCreate, so this callback must not arrive before it.
     */
    @Override
    public void onUpdateAccepted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUpdateDismissed() {
        progressBar.setVisibility(View.GONE);
    }

    private void logout() {
        Call<Void> endpoint = ApiClient.service.signOut(User.getInstance(),
                String.valueOf(PushDispatcher.INSTANCE.isArk));
        ApiClient.enqueueCall(this, endpoint, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                if (!response.isSuccessful()) {
                    // an unauthorized reply still ends the local session
                    if (response.getStatusCode() == 401) {
                        goToTarget();
                    }
                    // Any other failure status, for example 500, returns without calling
                    // goToTarget, so the local session stays as it was.
                    return;
                }

                goToTarget();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.aboutus));

        targetClass = Navigator.getTargetClass(getIntent());

        findViewById(R.id.layout_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.are_you_sure_to_logout)
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.logout)
                        .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                logout();
                            }
                        }).setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

        View delAccount = findViewById(R.id.delete_account);
        delAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user is not logged in, the tap does nothing and no dialog is shown.
                if (!AppUtils2.isLoggedIn()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogTheme);
                builder.setMessage(R.string.are_you_sure_to_del_account)
                        .setCancelable(true)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(R.string.delete_account)
                        .setPositiveButton(R.string.delete_account, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteAccount();
                            }
                        }).setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

        // An empty uid hides both account buttons. INVISIBLE keeps their layout space, so the
        // views below them do not move up. uid must be non-null for this check.
        if (User.getInstance().uid.isEmpty()) {
            logout.setVisibility(View.INVISIBLE);
            delAccount.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.register_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.openTerms(AboutActivity.this);
            }
        });

        TextView tvVersion = (TextView) findViewById(R.id.version);
        // This value is kept when the package lookup throws. Any exception there is logged rather
        // than passed on, so the screen still opens.
        String appVersion = "1.8";

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            LOG.error("", e);
        }

        // The version is appended to whatever label text the layout gives this view, for example a
        // label ending in a space followed by 1.8.
        tvVersion.setText(tvVersion.getText().toString() + appVersion);
        progressBar = (ProgressBar) findViewById(R.id.version_pb);
        // The bar starts hidden and becomes visible only through onUpdateAccepted.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button, and the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
