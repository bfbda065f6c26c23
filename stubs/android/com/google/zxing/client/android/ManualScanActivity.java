/*
 * Stand-in for the MNZXingCode scanner's scanning screen (a library not on Maven
 * Central). It starts no camera: the code is typed in. OK answers result code 0 with the text in
 * the extra "INTENT_KEY_RESULT_SUCCESS"; Cancel, back, or OK with nothing typed answer result
 * code 2 (cancelled) with no data. Started by the launcher O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO;
 * it must be declared in the app's manifest.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ManualScanActivity extends Activity {

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.RESULT_CANCEL);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView prompt = new TextView(this);
        prompt.setText("Enter the code");
        layout.addView(prompt);

        input = new EditText(this);
        input.setSingleLine(true);
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        layout.addView(buttons);

        setContentView(layout);
    }

    private void submit() {
        String text = input.getText().toString().trim();
        if (text.length() > 0) {
            Intent data = new Intent();
            data.putExtra(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.INTENT_KEY_RESULT_SUCCESS, text);
            setResult(O0O0OOO0000O0OOOOOO0000OOOOO0OO0000OO.RESULT_SUCCESS, data);
        }
        finish();
    }
}
