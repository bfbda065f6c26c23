/*
 * A compound view that shows a yen amount and lets the user step it up or down by 1 with two
 * buttons, keeping it between 0 and maxCount. setValues must be called once the child views with
 * ids item_value, toll_inc and toll_dec exist, since it looks them up, wires the click handlers,
 * and only then stores and shows the amount. getCount returns the value as last changed by either
 * button.
 */
package ca.ralravio.android.librarymain.payment;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.R;
import androidx.annotation.RequiresApi;

public class TripFareTollItem extends RelativeLayout {
    private TextView valueText;
    private View incButton;
    private View decButton;
    private double count;
    private double maxCount;

    public TripFareTollItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripFareTollItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TripFareTollItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public TripFareTollItem(Context context) {
        super(context);
    }

    /**
     * Looks up the three children and attaches the click handlers; a child missing from the layout
     * makes the listener calls fail with a null reference.
     */
    public void bindViews() {
        this.valueText = (TextView) this.findViewById(R.id.item_value);
        this.incButton = findViewById(R.id.toll_inc);
        this.decButton = findViewById(R.id.toll_dec);
        this.incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count += 1;
                // Clamps at the upper limit, so count 4.5 with maxCount 5 goes to 5.5 and is shown
                // as 5.
                if (count >= maxCount) {
                    count = maxCount;
                }
                valueText.setText("¥" + AppUtils2.formatPrice(count));
            }
        });
        this.decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count -= 1;
                // Clamps at zero, so count 0.5 goes to -0.5 and is shown as 0.
                if (count <= 0) {
                    count = 0;
                }
                valueText.setText("¥" + AppUtils2.formatPrice(count));
            }
        });
    }

    /**
     * Binding runs first so that valueText is set before the text update below.
     */
    public void setValues(double count, double maxCount) {
        bindViews();
        this.count = count;
        this.maxCount = maxCount;
        this.valueText.setText("¥" + AppUtils2.formatPrice(count));

    }

    public double getCount() {
        return count;
    }
}
