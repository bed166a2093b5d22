/*
 * Lets the user choose the start and end of a pass's period while adding a pass. refreshPeriodText
 * fills a missing start with the current time rounded to ten minutes, and a missing or earlier end
 * with start plus one day. The date and time dialogs then overwrite those Date objects in place.
 * Next refuses an end before the start. For PIN_PERIOD passes it pushes PassEditFragment with the
 * same store and pass; for other types it stays put.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pass.input;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pass.edit.PassEditFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class PeriodInputFragment extends PermissionFragment {

    //region PERSISTENT FIELDS
    //----------
    // passStore: The pass store where the pass was added on
    public GroupOptions passStore;
    // pass: Editing model
    public Pass pass;
    //----------
    //endregion

    //region TRANSIENT FIELDS
    //----------
    // Top space
    private Space topSpace;
    // Name cell
    private TextView nameText;
    // Start cell
    private RelativeLayout startCell;
    private TextView startText;
    // End cell
    private RelativeLayout endCell;
    private TextView endText;
    // Next button
    private Button nextButton;
    //----------
    //endregion

    //region FRAGMENT LIFECYCLE
    //=========================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pass_input_period, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetch Lock "dataSource" from BleLockScanner ( See PermissionFragment.dataSource )
        int groupId = passStore.groupId;
        BleLockScanner scanner = BleLockScanner.getInstance();
        // The lock gives the zone used for picking and display. If no lock is found,
        // refreshPeriodText still sets the defaults but leaves the texts alone.
        dataSource = scanner.findLockById(groupId);
        // Initial setup
        topSpace = view.findViewById(R.id.topspace);
        nameText = view.findViewById(R.id.text_view_pass_input_name);
        startCell = view.findViewById(R.id.cell_keypad_pass_input_period_start);
        startText = view.findViewById(R.id.text_view_keypad_pass_input_period_start);
        endCell = view.findViewById(R.id.cell_keypad_pass_input_period_end);
        endText = view.findViewById(R.id.text_view_keypad_pass_input_period_end);
        nextButton = view.findViewById(R.id.button_next);
        // Listeners
        startCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResume has already filled periodStart, so the picker opens at that time and
                // writes into that same Date object.
                showPeriodPicker(pass.periodStart, pass.periodStart, TimeZone.getTimeZone(dataSource.timeZone));
            }
        });
        endCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same applies to the end. Picking writes into periodEnd, and then
                // refreshPeriodText runs again.
                showPeriodPicker(pass.periodEnd, pass.periodEnd, TimeZone.getTimeZone(dataSource.timeZone));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // before is strict, so an end equal to the start is accepted. For example, start
                // 10:00 and end 09:50 on the same day shows the error.
                if (pass.periodEnd.before(pass.periodStart)) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_invalid_period_date_back);
                    return;
                }
                switch (pass.passType) {
                    // The edit screen gets the same pass object, so the chosen period is what it
                    // shows.
                    case PIN_PERIOD: {
                        PassEditFragment fragment = new PassEditFragment();
                        fragment.passStore = passStore;
                        fragment.pass = pass;
                        activity.pushFragmentTitled(fragment);
                        break;
                    }
                    // PIN_NO_LIMIT passes are not sent on from here, and tapping Next does
                    // nothing.
                    case PIN_NO_LIMIT: {
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Showing the defaults here means both Dates exist before any cell can be tapped.
        activity.setBarLeftImageVisibility(true, 0);
        // Setup text
        refreshPeriodText();
    }

    //=========================
    //endregion

    //region PERIOD PICKER
    //====================
    void showPeriodPicker(final Date initialDate, final Date target, final TimeZone timeZone) {
        // Without a Date to write into or a zone, no dialog is shown.
        if (target == null) return;
        if (timeZone == null) return;
        final Calendar calendar = Calendar.getInstance(timeZone);
        if (initialDate != null) calendar.setTime(initialDate);
        final Calendar pickerCal = Calendar.getInstance(timeZone);
        // Only year, month, day, hour and minute are set later, so clearing keeps seconds and
        // milliseconds at zero.
        pickerCal.clear();
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // A date callback from a picker that is no longer shown is dropped before the time
                // dialog opens.
                if (!view.isShown()) return;
                pickerCal.set(year, month, dayOfMonth);
                pickerCal.getTime();
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        pickerCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        pickerCal.set(Calendar.MINUTE, minute);
                        pickerCal.set(Calendar.SECOND, 0);
                        pickerCal.getTime();
                        Date dateTime = pickerCal.getTime();
                        // The time is rounded to a ten-minute step. A notice appears when rounding
                        // moved the minute, and the rounded time is stored regardless.
                        Date roundedDate = AppUtils.roundToTenMinutes(dateTime, 0);
                        if (AppUtils.compareMinutesUtc(dateTime, roundedDate) != 0) {
                            activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_limit_period_time_rounded);
                        }
                        target.setTime(roundedDate.getTime());
                        // Redrawing also reapplies the end constraint. For example, with end
                        // 09:00, picking a start of 12:00 on the same day resets the end to 12:00
                        // the next day, then rounds it.
                        refreshPeriodText();
                    }
                };
                new TimePickerDialog(getContext(), timeListener,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        };
        // The date dialog opens on the starting date in the lock's zone, and the time dialog
        // follows it.
        new DatePickerDialog(getContext(),
                dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    //====================
    //endregion

    //region HELPER METHODS
    //=====================
    private void refreshPeriodText() {
        // Constraints
        if (pass.periodStart == null) {
            // A missing start is filled from the current time, rounded to a ten-minute step.
            pass.periodStart = AppUtils.roundToTenMinutes(new Date(), -1);
        }
        // 24*60*60*1000 is 86,400,000 ms, one day, which fits in an int. The end is replaced when
        // it is null or earlier than the start.
        if (pass.periodEnd == null || pass.periodEnd.before(pass.periodStart)) {
            Date date = new Date(pass.periodStart.getTime() + 24 * 60 * 60 * 1000);
            pass.periodEnd = AppUtils.roundToTenMinutes(date, 0);
        }
        // The defaults above are applied even when no lock was found. Only the displayed text
        // depends on the lock.
        if (dataSource == null) return;
        final TimeZone tz = TimeZone.getTimeZone(dataSource.timeZone);
        Date startDate = AppUtils.toTimeZoneTime(pass.periodStart, tz);
        Date endDate = AppUtils.toTimeZoneTime(pass.periodEnd, tz);
        String s1 = "";
        if (!tz.equals(TimeZone.getDefault())) {
            // Unlike the edit screen, the zone name goes on the same line as the date, followed by
            // a space.
            s1 = AppUtils.getTimeZoneDisplayName(tz) + " ";
        }
        String start = s1 + AppUtils.formatDateTimeMinuteUtc(startDate);
        String end = s1 + AppUtils.formatDateTimeMinuteUtc(endDate);
        startText.setText(start);
        endText.setText(end);
    }

    //=====================
    //endregion

}
