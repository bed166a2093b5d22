/*
 * Shows a weekday section header with two schedule rows, each made of a label, an enable switch
 * and a tappable time cell showing "HH:mm". Toggling a switch shows or hides its time cell.
 * Tapping the cell opens a 24-hour TimePickerDialog seeded from the cell's text, and the chosen
 * time is written back to it. The text views are the only storage: times are parsed from and
 * formatted into them in UTC through AppUtils. A row's enabled state is read back from its time
 * cell's visibility, not from the switch.
 */
package com.pelrario.android.ninjalock.presenters.views;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleWeekdayCellView extends LinearLayout {

    public TextView sectionHeader;

    public TextView schedule1Label;
    public Switch schedule1Switch;
    public RelativeLayout schedule1TimeCell;
    public TextView schedule1TimeText;

    public TextView schedule2Label;
    public Switch schedule2Switch;
    public RelativeLayout schedule2TimeCell;
    public TextView schedule2TimeText;

    public ScheduleWeekdayCellView(Context context) {
        super(context);
        init(context);
    }

    public ScheduleWeekdayCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScheduleWeekdayCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScheduleWeekdayCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every id looked up here must exist in view_schedule_weekday_cell; the public fields let
     * callers reach the child views directly.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_schedule_weekday_cell, this);
        sectionHeader = (TextView) findViewById(R.id.text_section_header);
        schedule1Label = (TextView) findViewById(R.id.schedule_1_textview);
        schedule1Switch = (Switch) findViewById(R.id.schedule_1_enable_switch);
        schedule1TimeCell = (RelativeLayout) findViewById(R.id.schedule_1_time_cell);
        schedule1TimeText =  (TextView) findViewById(R.id.schedule_1_time_textview);
        schedule2Label = (TextView) findViewById(R.id.schedule_2_textview);
        schedule2Switch = (Switch) findViewById(R.id.schedule_2_enable_switch);
        schedule2TimeCell = (RelativeLayout) findViewById(R.id.schedule_2_time_cell);
        schedule2TimeText =  (TextView) findViewById(R.id.schedule_2_time_textview);
        // Seeds both rows with a parseable time, so pickTime and the getters have a value before
        // any setter is called.
        schedule1TimeText.setText("00:00");
        schedule2TimeText.setText("00:00");
        // The cell visibility set here is what getSchedule1Enable reads. setChecked only triggers
        // this listener when the state actually changes, so until the first change the cell keeps
        // its layout-defined visibility.
        schedule1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (isChecked) {
                    schedule1TimeCell.setVisibility(View.VISIBLE);
                } else {
                    schedule1TimeCell.setVisibility(View.GONE);
                }
            }
        });
        schedule1TimeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(schedule1TimeText);
            }
        });
        // Same visibility rule as row 1, applied to row 2.
        schedule2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                if (isChecked) {
                    schedule2TimeCell.setVisibility(View.VISIBLE);
                } else {
                    schedule2TimeCell.setVisibility(View.GONE);
                }
            }
        });
        schedule2TimeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(schedule2TimeText);
            }
        });
    }

    /**
     * Parsing and formatting both use UTC and the calendar is in UTC, so no zone shift occurs. For
     * example, "07:30" seeds the picker at 7 and 30, and choosing 18:05 writes "18:05".
     */
    final void pickTime(final TextView timeText) {
        if (timeText == null) return;

        // Parse text item into a wall clock time value.
        Date dateTime = AppUtils.parseUtc(timeText.getText().toString(), "HH:mm");
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(dateTime);

        // Updates the same calendar that was parsed from the text, changing only the hour and
        // minute fields.
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                String formattedTime = AppUtils.formatUtc(calendar.getTime(), "HH:mm");
                // Save the modified values for display and further editing.
                timeText.setText(formattedTime);
            }
        };

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The final true requests 24-hour mode, which matches the "HH:mm" display.
        TimePickerDialog tpd = new TimePickerDialog(getContext(), listener, hour, minute, true);
        tpd.show();
    }

    public void setSchedule1Enable(boolean enable) {
        schedule1Switch.setChecked(enable);
    }
    /**
     * Reads the time cell's visibility rather than the switch, so it reflects the state last
     * applied by the switch listener.
     */
    public boolean getSchedule1Enable() {
        return (schedule1TimeCell.getVisibility() == View.VISIBLE);
    }
    public void setSchedule2Enable(boolean enable) {
        schedule2Switch.setChecked(enable);
    }
    public boolean getSchedule2Enable() {
        return (schedule2TimeCell.getVisibility() == View.VISIBLE);
    }

    public void setSchedule1Time(Date time) {
        String text = AppUtils.formatUtc(time, "HH:mm");
        // Falls back to "00:00" whenever formatUtc returns null or an empty string.
        if (text == null || text.length() == 0) text = "00:00";
        schedule1TimeText.setText(text);
    }
    public Date getSchedule1Time() {
        String text = schedule1TimeText.getText().toString();
        // Empty text is read as midnight before parsing, keeping the result aligned with the
        // view's default.
        if (text.length() == 0) text = "00:00";
        return AppUtils.parseUtc(text, "HH:mm");
    }
    public void setSchedule2Time(Date time) {
        String text = AppUtils.formatUtc(time, "HH:mm");
        // Same fallback to "00:00" as setSchedule1Time.
        if (text == null || text.length() == 0) text = "00:00";
        schedule2TimeText.setText(text);
    }
    public Date getSchedule2Time() {
        String text = schedule2TimeText.getText().toString();
        // Same empty-text-as-midnight rule as getSchedule1Time.
        if (text.length() == 0) text = "00:00";
        return AppUtils.parseUtc(text, "HH:mm");
    }
}
