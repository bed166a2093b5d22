/*
 * Lets the user pick the start and end of a time-limited permission, each through a date dialog
 * followed by a time dialog, and shows both ends as text. The caller supplies permissionLimit, or
 * onActivityCreated builds a default one. onResume then calls updateDateText, which fills in
 * missing dates and pushes the end forward when it falls before the start. Clicking a cell runs
 * showDatePicker on that cell's Date, and its listeners write the result straight into that same
 * Date object and refresh the text. Dates are shown in the zone named by the inherited
 * dataSource.timeZone.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class LimitPeriodFragment extends PermissionFragment
{
    private RelativeLayout startDateCell;
    private RelativeLayout endDateCell;
    private TextView startDateText;
    private TextView endDateText;

    /**
     * Either set by the caller before the fragment starts or created in onActivityCreated; the
     * pickers change its Date objects in place, so any holder of this AuthRelation sees the picked
     * values.
     */
    public AuthRelation permissionLimit;
    public Contact invite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_userinvite_input_permission_limit_period, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.startDateCell = (RelativeLayout) view.findViewById(R.id.limit_period_start_date_cell);
        this.endDateCell = (RelativeLayout) view.findViewById(R.id.limit_period_end_date_cell);
        this.startDateText = (TextView) view.findViewById(R.id.limit_period_start_date_textview);
        this.endDateText = (TextView) view.findViewById(R.id.limit_period_end_date_textview);

        this.startDateCell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The same Date is passed twice: once to seed the dialogs and once as the object
                // that receives the result.
                final Date originalDate = LimitPeriodFragment.this.permissionLimit.limitDateFrom;
                LimitPeriodFragment.this.showDatePicker(originalDate, permissionLimit.limitDateFrom,
                        TimeZone.getTimeZone(dataSource.timeZone));
            }
        });
        this.endDateCell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Date originalDate = LimitPeriodFragment.this.permissionLimit.limitDateTo;
                LimitPeriodFragment.this.showDatePicker(originalDate, permissionLimit.limitDateTo,
                        TimeZone.getTimeZone(dataSource.timeZone));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs before onResume, so updateDateText can read permissionLimit without a null check.
        if (this.permissionLimit == null) { this.permissionLimit = AuthRelation.createDefault(false);}
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.updateDateText();
    }

    /**
     * Opens a date dialog seeded from d, and after a date is set, a time dialog; the combined
     * value is then stored into limitDate with setTime. Nothing is returned, so limitDate must be
     * the Date held by permissionLimit for the change to stick.
     */
    void showDatePicker(Date d, final Date limitDate, TimeZone timeZone)
    {
        // Input validation
        if (limitDate == null) { return; }
        if (timeZone == null) { return; }

        // cal only seeds the dialogs, in the lock's zone; with a null d it keeps the current time.
        final Calendar cal = Calendar.getInstance(timeZone);
        if (d != null)
        {
            cal.setTime(d);
        }
        final Calendar picked = Calendar.getInstance(timeZone);
        // Clearing first leaves seconds and milliseconds at zero, so the later minute comparison
        // does not see leftover parts of the current time.
        picked.clear();

        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                // Callbacks from a picker that is no longer on screen are dropped, so no time
                // dialog opens for them.
                if (!view.isShown()) { return; };
                picked.set(year, month, dayOfMonth);
                picked.getTime();

                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        picked.set(Calendar.MINUTE, minute);
                        picked.set(Calendar.SECOND, 0);
                        Date roundDate = picked.getTime();
                        roundDate = AppUtils.roundToTenMinutes(roundDate, 0);

                        // Tell the user when the picked time had to be rounded
                        if (AppUtils.compareMinutesUtc(picked.getTime(), roundDate) != 0)
                        {
                            activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_limit_period_time_rounded);
                        }

                        // Writing into the existing Date, not assigning a new one, is what carries
                        // the value back to permissionLimit.
                        final long ms = roundDate.getTime();
                        limitDate.setTime(ms);
                        updateDateText();
                    }
                };

                // The time dialog starts at the original time from cal, not the new date, and uses
                // a 24-hour view.
                TimePickerDialog timeDialog = new TimePickerDialog(getActivity(), timeListener, cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true);
                timeDialog.show();
            }
        };

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateListener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    private void updateDateText()
    {
        // A missing start is filled with AppUtils.roundToTenMinutes(now, -1).
        if (this.permissionLimit.limitDateFrom == null)
        {
            this.permissionLimit.limitDateFrom = AppUtils.roundToTenMinutes(new Date(), -1);
        }
        // A missing end, or one before the start, becomes start plus 86400000 ms (24 hours),
        // passed through roundToTenMinutes. For example, a start of 10:00 on one day gives an end
        // of 10:00 the next day. This also covers a start picked after the old end.
        if (this.permissionLimit.limitDateTo == null ||
                this.permissionLimit.limitDateTo.before(this.permissionLimit.limitDateFrom))
        {
            Date newValue = new Date(this.permissionLimit.limitDateFrom.getTime() + 86400000L);
            newValue = AppUtils.roundToTenMinutes(newValue, 0);
            this.permissionLimit.limitDateTo = newValue;
        }

        // TimeZone.getTimeZone falls back to GMT for an unknown id. The dates are shifted into
        // that zone and then formatted as UTC, so the text shows the wall-clock time of that zone.
        final TimeZone timeZone = TimeZone.getTimeZone(this.dataSource.timeZone);
        final Date fromDate = AppUtils.toTimeZoneTime(this.permissionLimit.limitDateFrom, timeZone);
        final Date toDate = AppUtils.toTimeZoneTime(this.permissionLimit.limitDateTo, timeZone);

        String timeZoneId = "";
        // The zone name is prefixed only when it differs from the device's default zone.
        if (!timeZone.equals(TimeZone.getDefault())) { timeZoneId = AppUtils.getTimeZoneDisplayName(timeZone) + " "; }

        final String formatString = "yyyy-MM-dd HH:mm";
        final String fromString = timeZoneId + AppUtils.formatUtc(fromDate, formatString);
        final String toString = timeZoneId + AppUtils.formatUtc(toDate, formatString);

        this.startDateText.setText(fromString);
        this.endDateText.setText(toString);
    }
}
