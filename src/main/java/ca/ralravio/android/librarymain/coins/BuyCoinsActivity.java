/*
 * Shows the coin purchase screen by inflating its layout when the activity is created, and holds
 * no state or logic of its own.
 */
package ca.ralravio.android.librarymain.coins;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ca.ralravio.android.R;

public class BuyCoinsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_coins_activity);
    }
}
