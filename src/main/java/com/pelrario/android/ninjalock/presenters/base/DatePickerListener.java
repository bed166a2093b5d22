/*
 * Chains a date dialog to a 24-hour time dialog and writes both choices into one shared calendar.
 * When a shown date picker reports a day, that day goes into `calendar`, and a time picker opens
 * preset from `currentCalendar`'s hour and minute. When the time is set, the hour and minute are
 * stored with seconds zeroed, and the resulting Date goes to the DateTimeListener if there is one.
 */
package com.pelrario.android.ninjalock.presenters.base;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public final class DatePickerListener implements DatePickerDialog.OnDateSetListener {

    final Calendar calendar;
    final Calendar currentCalendar;
    final PermissionFragment.DateTimeListener dateTimeListener;
    final PermissionFragment permissionFragment;

    public DatePickerListener(PermissionFragment passedFragment, Calendar calendar, PermissionFragment.DateTimeListener dateTimeListener, Calendar currentCalendar) {
        permissionFragment = passedFragment;
        this.calendar = calendar;
        this.dateTimeListener = dateTimeListener;
        this.currentCalendar = currentCalendar;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        // If the picker view is not on screen, the callback is ignored, so the calendar is left as
        // it was and no time dialog opens.
        if (!view.isShown()) {
            return;
        }
        // DatePicker reports the month zero-based, which matches what Calendar.set expects. Hour
        // and minute are kept until the time dialog overwrites them.
        calendar.set(year, month, day);
        calendar.getTime();

        TimePickerDialog.OnTimeSetListener theListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public final void onTimeSet(TimePicker view, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are forced to 0 so the Date lands on a whole minute, e.g. 14:05:00.
                // Milliseconds are not touched.
                calendar.set(Calendar.SECOND, 0);
                calendar.getTime();
                Date finalDate = calendar.getTime();
                if (dateTimeListener != null) {
                    dateTimeListener.onDateTimeSet(finalDate);
                }
            }
        };

        // The final true selects the 24-hour layout. The preset comes from currentCalendar, not
        // from the calendar being edited.
        TimePickerDialog globalTimePicker = new TimePickerDialog(
                permissionFragment.getActivity(),
                theListener,
                currentCalendar.get(Calendar.HOUR_OF_DAY),
                currentCalendar.get(Calendar.MINUTE),
                true);
        globalTimePicker.show();
    }
}
