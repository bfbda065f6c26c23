/*
 * Shows the coins screen, titling its toolbar from the boolean "share" extra, and opens the coin
 * transaction history when the history view is tapped.
 */
package ca.ralravio.android.librarymain.coins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.R;

public class SendCoinsActivity extends AppCompatActivity {

    private static final Logger3 logger = LoggerFactory.getLogger(SendCoinsActivity.class);

    /**
     * Always sets "share" to true, so screens opened this way get the share title; the class name
     * goes under Navigator.TARGET_CLASS_EXTRA, and a null activityClass throws at getName.
     */
    public static void start(Activity activity, Class activityClass) {
        Intent intent = new Intent(activity, SendCoinsActivity.class);
        intent.putExtra(Navigator.TARGET_CLASS_EXTRA, activityClass.getName());
        intent.putExtra("share", true);

        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_coins_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called; the
        // built-in title is hidden so toolbar_title carries the text instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        // A missing extra reads as false, which selects the transfer title.
        boolean isShare = getIntent().getBooleanExtra("share", false);
        if (isShare) {
            toolbarTitle.setText(getResources()
                    .getString(R.string.share_with_friends));
        } else {
            toolbarTitle.setText(getResources()
                    .getString(R.string.transfer_coins));
        }


        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigate(SendCoinsActivity.this, CoinTransactionActivity.class);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate reports android.R.id.home and is handled as Back; the
        // item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
