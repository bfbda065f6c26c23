/*
 * A three-wheel picker dialog for a day, an hour and a ten-minute step, which keeps the chosen
 * time between a lower and an upper bound. show stores the bounds and the starting time, inflates
 * the layout, wires the wheels and buttons, and calls refreshSelection before the dialog is built.
 * When a wheel turns, its new index is stored, updateSelectedTime rebuilds selectedDate from the
 * three indexes, and refreshSelection clamps that time, recomputes every index and rebuilds every
 * wheel's labels. The index fields and label lists are state shared by these methods, so labels
 * are rebuilt before indexes are turned back into a time.
 */
package ca.ralravio.android.rider.main;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ca.ralravio.android.DateFormats;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ark.R;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateRangePickerDialog {
    private static final Logger3 logger = LoggerFactory.getLogger(DateRangePickerDialog.class);

    /**
     * Wheel positions, zero-based from each wheel's first label, not clock values: with hours
     * starting at 8, hourIndex 2 means hour 10.
     */
    private int dayIndex = 0;
    private int hourIndex = 0;
    private int minuteIndex = 0;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private Date selectedDate = new Date();
    private Date minDate = new Date();
    private Date maxDate = new Date();

    /**
     * Hour and minute lists hold bare numbers because updateSelectedTime parses them back, so the
     * display text with its suffix or leading zero is kept in separate arrays.
     */
    private List<String> dayLabels = new ArrayList<>();
    private List<String> hourLabels = new ArrayList<>();
    private List<String> minuteLabels = new ArrayList<>();

    private Activity activity;
    private AlertDialog dialog;
    private View confirmButton;
    private View clearButton;

    /**
     * min and max are clock values (hour 0–23 or minute 0–59) allowed for the selected day or
     * hour, and index is the selected wheel position inside that range.
     */
    class TimeIndexRange{
        int min = 0;
        int max = 0;
        int index = 0;

        @Override
        public String toString(){
            return "TimeIndexRange{" +
                    "min=" + min +
                    ", max=" + max +
                    ", index=" + index +
                    '}';
        }
    }

    DateRangePickerDialog(Activity a){
        activity = a;
    }

    /**
     * Only multiples of ten between min and max become labels, so min 23 and max 59 give 30, 40,
     * 50. Old displayed values are dropped before the range changes, and new ones are set last,
     * once the range matches their count.
     */
    private void updateMinutes(TimeIndexRange range){
        minuteLabels.clear();
        minutePicker.setDisplayedValues(null);
        for(int i = range.min; i <= range.max; ++i){
            if(i % 10 == 0)
                minuteLabels.add(String.valueOf(i));
        }

        minutePicker.setMinValue(0);
        int count = minuteLabels.size();
        minutePicker.setMaxValue(count - 1);

        String[] datas = new String[count];
        for(int i = 0; i < count; ++i){
            String s = minuteLabels.get(i);
            // Only the display shows "00"; minuteLabels keeps "0" so Integer.parseInt still reads
            // it.
            if(s.equals("0")){
                datas[i] = "00";
            }
            else
                datas[i] = s;
        }

        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setDisplayedValues(datas);
    }

    /**
     * The first label is minDate's day with a fixed suffix, and one label follows per further
     * midnight before maxDate. For a minimum on Monday at 10:00 and a maximum on Wednesday at
     * 09:00, the labels are Monday, Tuesday and Wednesday.
     */
    private void updateDays(){
        dayLabels.clear();
        dayPicker.setDisplayedValues(null);

        long mintime = withTime(minDate, 0, 0).getTime();
        dayLabels.add(DateFormats.TODAY_FORMAT.format(new Date(mintime)) + "今天");

        long second = mintime + 3600 * 1000 * 24;
        while (second < maxDate.getTime()){
            String dayString = DateFormats.DAY_FORMAT.format(new Date(second));
            dayLabels.add(dayString);
            second += 3600 * 1000 * 24;
        }

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(dayLabels.size() - 1);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setDisplayedValues(dayLabels.toArray(new String[0]));
    }

    /**
     * Starts from minDate plus dayIndex whole days and overwrites the hour and minute from the
     * labels; seconds come from minDate. For a minimum of Monday 10:05, dayIndex 1, hour "14" and
     * minute "30", the result is Tuesday 14:30. A bad index or parse error is logged, and the
     * fields not yet set stay as shifted from minDate.
     */
    private void updateSelectedTime(){
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(minDate.getTime() + dayIndex * 3600L * 1000 * 24);
        try{
            c2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourLabels.get(hourIndex)));
            c2.set(Calendar.MINUTE, Integer.parseInt(minuteLabels.get(minuteIndex)));
        }catch (Exception e){
            logger.error("", e);
        }
        selectedDate = c2.getTime();
    }

    /**
     * Clamps selectedDate into the bounds, derives all three indexes from it, then rebuilds the
     * wheels and snaps the time to their labels.
     */
    private void refreshSelection(){
        if(selectedDate.getTime() < minDate.getTime())
            selectedDate.setTime(minDate.getTime());
        if(selectedDate.getTime() > maxDate.getTime())
            selectedDate.setTime(maxDate.getTime());

        logger.trace("selectedDate: " + DateFormats.DATE_TIME_FORMAT.format(selectedDate) + ", " + DateFormats.DATE_TIME_FORMAT.format(minDate));

        dayIndex = 0;
        {
            long dayStartTime = withTime(minDate, 0, 0).getTime();
            long maxTime = maxDate.getTime();
            // Counts whole days from minDate's midnight until the day holding selectedDate;
            // because of the clamp above, the match comes no later than maxDate.
            while (dayStartTime <= maxTime){
                if(selectedDate.getTime() >= dayStartTime &&
                        selectedDate.getTime() < dayStartTime + 3600 * 1000 * 24) {
                    break;
                }
                dayIndex++;
                dayStartTime += 3600 * 1000 * 24;
            }
        }

        // Both ranges depend on the clamped selectedDate, so they are computed after the clamp.
        TimeIndexRange timeIndexRangeForHour = computeHourRange();
        TimeIndexRange timeIndexRangeForMinute = computeMinuteRange();

        hourIndex = timeIndexRangeForHour.index;

        minuteIndex = timeIndexRangeForMinute.index;

        // no selectable 10-minute slot: move ten minutes past the lower bound and retry
        if(minuteIndex == -1){
            // For example, with a minimum of 10:23 and a selection of 10:25, no multiple of ten
            // lies between 23 and 25. The retry at 10:33 finds 30 at index 0.
            selectedDate.setTime(minDate.getTime() + 60 * 10 * 1000);
            refreshSelection();
            return;
        }

        updateDays();
        updateHours(timeIndexRangeForHour);
        updateMinutes(timeIndexRangeForMinute);

        // Rewrites selectedDate from the new labels and drops the minute remainder, so 10:37
        // becomes 10:30.
        updateSelectedTime();

        logger.trace(dayIndex + ", " + hourIndex + ", " + minuteIndex);

        // Values are set only after each wheel's range has been rebuilt.
        dayPicker.setValue(dayIndex);
        hourPicker.setValue(hourIndex);
        minutePicker.setValue(minuteIndex);
    }

    /**
     * One label per hour from min to max inclusive; the displayed text adds a suffix that
     * hourLabels leaves out.
     */
    private void updateHours(TimeIndexRange range){
        hourLabels.clear();
        hourPicker.setDisplayedValues(null);
        for(int i = range.min; i <= range.max; ++i){
            hourLabels.add(String.valueOf(i));
        }
        hourPicker.setMinValue(0);
        int count = hourLabels.size();
        hourPicker.setMaxValue(count - 1);

        String[] datas = new String[count];
        for(int i = 0; i < count; ++i){
            datas[i] = hourLabels.get(i) + "点";
        }
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setDisplayedValues(datas);
    }

    /**
     * An hour or minute outside 0–23 or 0–59 leaves that field unchanged, so passing -1 keeps the
     * hour: 10:37:12 with (-1, 0) becomes 10:00:00. Seconds and milliseconds are always zeroed.
     */
    private Date withTime(Date date, int hour, int minute){
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date);
        if(hour >= 0 && hour < 24)
            c2.set(Calendar.HOUR_OF_DAY, hour);
        if(minute >= 0 && minute < 60)
            c2.set(Calendar.MINUTE, minute);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);
        return c2.getTime();
    }

    /**
     * Narrows 0–23 only on a day that touches a bound. If that day's midnight is before minDate,
     * min becomes minDate's hour; if its 23:00 is after maxDate, max becomes maxDate's hour. With
     * a minimum of 10:23 and a selection of 14:00 on the same day, min is 10 and index is 4.
     */
    private TimeIndexRange computeHourRange(){
        TimeIndexRange timeIndexRange = new TimeIndexRange();
        timeIndexRange.min = 0;
        timeIndexRange.max = 23;

        Calendar c2 = Calendar.getInstance();
        c2.setTime(selectedDate);
        int selectedHour = c2.get(Calendar.HOUR_OF_DAY);
        Date minDate0 = withTime(selectedDate, 0, 0);
        Date maxDate0 = withTime(selectedDate, 23, 0);

        if(minDate0.getTime() < minDate.getTime()){ // clamp lower bound to minDate
            c2.setTime(minDate);
            timeIndexRange.min = c2.get(Calendar.HOUR_OF_DAY);
        }
        if(maxDate0.getTime() > maxDate.getTime()){ // clamp upper bound to maxDate
            c2.setTime(maxDate);
            timeIndexRange.max = c2.get(Calendar.HOUR_OF_DAY);
        }

        timeIndexRange.index = selectedHour - timeIndexRange.min;
        logger.trace("hour range: " + timeIndexRange.toString());

        return timeIndexRange;
    }

    /**
     * Does the same at hour level: min becomes minDate's minute when the selected hour starts
     * before minDate, and max becomes maxDate's minute when that hour's minute 59 passes maxDate.
     * index is the position of the last ten-minute label at or below the selected minute, or -1 if
     * there is none: with min 0 and minute 37, the count passes 0, 10, 20 and 30, giving 3.
     */
    private TimeIndexRange computeMinuteRange(){
        TimeIndexRange timeIndexRange = new TimeIndexRange();
        timeIndexRange.min = 0;
        timeIndexRange.max = 59;

        Calendar c2 = Calendar.getInstance();
        c2.setTime(selectedDate);
        int selectedMinute = c2.get(Calendar.MINUTE);
        Date selectedMinuteStart = withTime(selectedDate, -1, 0);
        Date selectedMinuteEnd = withTime(selectedDate, -1, 59);

        if(selectedMinuteStart.getTime() < minDate.getTime()){ // clamp lower bound to minDate
            c2.setTime(minDate);
            timeIndexRange.min = c2.get(Calendar.MINUTE);
        }
        if(selectedMinuteEnd.getTime() > maxDate.getTime()){ // clamp upper bound to maxDate
            c2.setTime(maxDate);
            timeIndexRange.max = c2.get(Calendar.MINUTE);
        }

        timeIndexRange.index = -1;
        for(int i = timeIndexRange.min; i <= selectedMinute; ++i){
            if(i % 10 == 0)
                timeIndexRange.index++;
        }
        logger.trace("min range: " + timeIndexRange.toString());

        return timeIndexRange;
    }

    /**
     * The given dates replace the stored ones before any wheel is filled, and the listener is kept
     * only by the button handlers.
     */
    public void show(Date date, Date min, Date max, DateSelectionListener listener){
        selectedDate = date;
        minDate = min;
        maxDate = max;
        logger.trace(DateFormats.DATE_TIME_FORMAT.format(selectedDate) + ", " + DateFormats.DATE_TIME_FORMAT.format(min) + ", " + DateFormats.DATE_TIME_FORMAT.format(max));

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dm, null);
        dayPicker = dialogView.findViewById(R.id.fp);
        hourPicker = dialogView.findViewById(R.id.jb);
        minutePicker = dialogView.findViewById(R.id.oe);
        clearButton = dialogView.findViewById(R.id.d2);
        confirmButton = dialogView.findViewById(R.id.db);

        // Repeated values are ignored. A change can shift the other wheels' ranges, because
        // refreshSelection rebuilds them all.
        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if(oldVal == newVal)
                    return;
                dayIndex = newVal;
                updateSelectedTime();
                refreshSelection();
                logger.trace("--1-- " + oldVal + ", " + newVal);
            }
        });
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if(oldVal == newVal)
                    return;
                hourIndex = newVal;
                updateSelectedTime();
                refreshSelection();
                logger.trace("--2-- " + oldVal + ", " + newVal);
            }
        });
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if(oldVal == newVal)
                    return;
                minuteIndex = newVal;
                updateSelectedTime();
                refreshSelection();
                logger.trace("--3-- " + oldVal + ", " + newVal);
            }
        });

        // dialog is assigned when show builds it, which happens before any click can arrive.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(selectedDate);
                dialog.dismiss();
            }
        });

        // The clear path hands no date to the listener; it only reports the clear and closes the
        // dialog.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClear();
                dialog.dismiss();
            }
        });

        // Fills the wheels from the initial time before the dialog is built and shown.
        refreshSelection();

        dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .show();
    }

    public interface DateSelectionListener{
        void onConfirm(Date date);
        void onClear();
    }
}
