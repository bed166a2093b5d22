/*
 * Opens a date picker for the schedule being edited, starting at its selected date in the lock's
 * time zone, and routes the picked value back through DatePickedCallback. No dialog opens when the
 * data source has no time zone.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.app.DatePickerDialog;
import android.view.View;

import com.pelrario.android.ninjalock.presenters.base.DatePickerListener;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class DateCellClickListener implements View.OnClickListener {
    final ScheduleDateTimeEditFragment fragment;

    DateCellClickListener(ScheduleDateTimeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Date date = fragment.selectedDate;
        TimeZone timeZone = fragment.dataSource.timeZone == null ? null : TimeZone.getTimeZone(fragment.dataSource.timeZone);
        PermissionFragment.DateTimeListener dateTimeListener = new DatePickedCallback(this);

        if (timeZone != null) {
            // Without a selected date, the picker starts at the current time in that zone.
            Calendar initiallyCal = Calendar.getInstance(timeZone);
            if (date != null) {
                initiallyCal.setTime(date);
            }

            Calendar minCal = Calendar.getInstance(timeZone);
            // clear() leaves every field unset, so this calendar holds the epoch start in the
            // lock's zone. It goes to DatePickerListener together with the initial calendar.
            minCal.clear();

            // 日付設定
            DatePickerListener datePickerListener = new DatePickerListener(fragment, minCal, dateTimeListener, initiallyCal);
            DatePickerDialog datePickerDialog = new DatePickerDialog(fragment.getActivity(), datePickerListener,
                    initiallyCal.get(Calendar.YEAR), initiallyCal.get(Calendar.MONTH), initiallyCal.get(Calendar.DATE));
            datePickerDialog.show();
        }
    }
}
