/*
 * Binds an EditText to a DatePickerDialog. One Calendar carries the date from setDate into the
 * dialog's starting value and back out as the picked date.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets a date field be filled from a date picker: a tap on the field opens the picker on the
 * field's date (setDate; today until then), and the date chosen is written into the field in
 * DateFormats.DATE_FORMAT.
 */
public class DatePickerHelper {
    private final EditText field;
    private final Activity activity;
    /**
     * Starts at the current time; both setDate and a pick change it, so the next picker opens on
     * the last date chosen.
     */
    private final Calendar date = Calendar.getInstance();

    public DatePickerHelper(EditText field, Activity activity) {
        this.field = field;
        this.activity = activity;
        // Not focusable, so a tap does not raise the keyboard and reaches the click listener
        // instead; the date cannot be typed.
        field.setFocusable(false);
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
    }

    public void setDate(Date d) {
        // Only the calendar changes; the field's text is left as it is.
        date.setTime(d);
    }

    private void showPicker() {
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The month is zero-based, as Calendar's is, so it goes in unchanged; the time of
                // day carries over from before.
                date.set(year, month, dayOfMonth);
                field.setText(DateFormats.DATE_FORMAT.format(date.getTime()));
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }
}
