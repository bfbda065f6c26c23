/*
 * Activity screen that only inflates its layout when created and holds no state or behaviour of
 * its own.
 */
package ca.ralravio.android.rider.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ca.ralravio.android.ark.R;

public class PaymentActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.d6);
    }
}
