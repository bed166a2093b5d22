/*
 * Shows one keypad pass from a pass store and lets the user change it. The name and PIN cells open
 * child screens that get this same Pass object. The period cells open date and time dialogs that
 * overwrite the pass's start and end Date objects in place. The switch sets availability, and
 * delete removes the pass from the store and closes the screen. onViewCreated looks up the lock by
 * the store's group id to get the time zone used for display and picking, so passStore and pass
 * must be set before the view is created. onResume redraws every field from the pass, so edits
 * made in child screens show up once they are popped.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pass.edit;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class PassEditFragment extends PermissionFragment {

    //region PERSISTENT FIELDS
    //----------
    // Pass store where the passes belong
    public GroupOptions passStore;
    // Pass: Edit model of the pass
    public Pass pass;
    //----------
    //endregion


    //region TRANSIENT FIELDS
    //----------
    // Pass Icon
    private ImageView passIcon;
    // Name
    private RelativeLayout nameCell;
    private TextView nameText;
    // Pin
    private RelativeLayout pinCell;
    private TextView pinText;
    // Period
    private LinearLayout periodSection;
    private RelativeLayout periodStartCell;
    private TextView periodStartText;
    private RelativeLayout periodEndCell;
    private TextView periodEndText;
    // Invalidate
    private Switch disableSwitch;
    // Delete
    private Button deleteButton;
    //----------
    //endregion

    //region FRAGMENT LIFECYCLE
    //=========================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pass_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetch Lock "dataSource" from BleLockScanner ( See PermissionFragment.dataSource )
        int groupId = passStore.groupId;
        BleLockScanner scanner = BleLockScanner.getInstance();
        // The period listeners and refreshPeriodSection read dataSource.timeZone, so this lookup
        // must happen here, before onResume first draws the period.
        dataSource = scanner.findLockById(groupId);
        // Initial setup
        passIcon = view.findViewById(R.id.image_view_keypad_pass);
        nameCell = view.findViewById(R.id.cell_keypad_pass_edit_name);
        nameText = view.findViewById(R.id.text_view_keypad_pass_edit_name);
        pinCell = view.findViewById(R.id.cell_keypad_pass_edit_pin);
        pinText = view.findViewById(R.id.text_view_keypad_pass_edit_pin);
        periodSection = view.findViewById(R.id.section_keypad_pass_edit_period);
        periodStartCell = view.findViewById(R.id.cell_keypad_pass_edit_period_start);
        periodStartText = view.findViewById(R.id.text_view_keypad_pass_edit_period_start);
        periodEndCell = view.findViewById(R.id.cell_keypad_pass_edit_period_end);
        periodEndText = view.findViewById(R.id.text_view_keypad_pass_edit_period_end);
        disableSwitch = view.findViewById(R.id.switch_keypad_pass_edit_invalidate);
        deleteButton = view.findViewById(R.id.button_delete_pass);

        // Listeners
        nameCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name screen edits this same pass object, so a confirmed name is already on
                // the pass when this screen resumes and onResume shows it.
                PassNameEditFragment fragment = new PassNameEditFragment();
                fragment.passStore = passStore;
                fragment.pass = pass;
                activity.pushFragmentTitled(fragment);
            }
        });
        pinCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PIN screen gets the store and this pass under its own field names, pinState
                // and pinHolder.
                KeypadPassPinEditFragment fragment = new KeypadPassPinEditFragment();
                fragment.pinState = passStore;
                fragment.pinHolder = pass;
                activity.pushFragmentTitled(fragment);
            }
        });
        periodStartCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same Date is both the dialog's starting value and the target, so the picked
                // time overwrites periodStart itself. If periodStart is null the picker returns
                // without showing anything.
                showPeriodPicker(pass.periodStart, pass.periodStart, TimeZone.getTimeZone(dataSource.timeZone));
            }
        });
        periodEndCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the start cell, but writes into periodEnd.
                showPeriodPicker(pass.periodEnd, pass.periodEnd, TimeZone.getTimeZone(dataSource.timeZone));
            }
        });
        disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch means "disabled", so checked stores available as false. The
                // setChecked call in onResume also fires this listener, but it only writes back
                // the value it just read.
                pass.available = !isChecked;
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal goes through the store's pass map for this pass type and uses
                // pass.passIndex, then the screen is closed.
                passStore.getPassMap(pass.passType).remove(pass.passIndex);
                activity.popFragment();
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
        // Name and pin
        nameText.setText(pass.name);
        // NFC_ID passes carry no PIN, so their PIN cell is hidden. Every other type shows pinCode.
        if (pass.passType != Pass.PassType.NFC_ID) {
            pinCell.setVisibility(View.VISIBLE);
            pinText.setText(pass.pinCode);
        }
        else {
            pinCell.setVisibility(View.GONE);
        }
        // PIN_PERIOD
        refreshPeriodSection();
        // Invalidate
        disableSwitch.setChecked(!pass.available);
    }

    //=========================
    //endregion

    //region HELPER METHODS
    //=====================
    private void refreshPeriodSection() {
        // The period section is shown only for PIN_PERIOD passes. For other types, periodStart and
        // periodEnd are never read here.
        if (pass.passType == Pass.PassType.PIN_PERIOD) {
            periodSection.setVisibility(View.VISIBLE);
            final TimeZone tz = TimeZone.getTimeZone(dataSource.timeZone);
            // Both instants are converted with the lock's zone and then formatted with
            // formatDateTimeMinuteUtc.
            Date startDate = AppUtils.toTimeZoneTime(pass.periodStart, tz);
            Date endDate = AppUtils.toTimeZoneTime(pass.periodEnd, tz);
            String s1 = "";
            // The zone name is added only when the lock's zone differs from the phone's default.
            // It sits on its own line above the date, as "<zone name>\n<date time>". When the
            // zones match, just the date time is shown.
            if (!tz.equals(TimeZone.getDefault())) {
                s1 = AppUtils.getTimeZoneDisplayName(tz) + "\n";
            }
            String start = s1 + AppUtils.formatDateTimeMinuteUtc(startDate);
            String end = s1 + AppUtils.formatDateTimeMinuteUtc(endDate);
            periodStartText.setText(start);
            periodEndText.setText(end);
        }
        else {
            periodSection.setVisibility(View.GONE);
        }
    }
    //=====================
    //endregion

    //region PERIOD PICKER
    //====================
    void showPeriodPicker(final Date initialDate, final Date target, final TimeZone timeZone) {
        // Nothing is shown without a Date to write into or a zone to pick in.
        if (target == null) return;
        if (timeZone == null) return;
        // calendar only supplies the dialogs' opening values in the lock's zone. It falls back to
        // the current time when initialDate is null.
        final Calendar calendar = Calendar.getInstance(timeZone);
        if (initialDate != null) calendar.setTime(initialDate);
        final Calendar pickerCal = Calendar.getInstance(timeZone);
        // Clearing pickerCal leaves every field the dialogs do not set, such as milliseconds, at
        // zero, so a stored time has no leftover fraction of a second.
        pickerCal.clear();
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // If the date picker is no longer on screen, the callback is ignored and no time
                // dialog is opened.
                if (!view.isShown()) return;
                pickerCal.set(year, month, dayOfMonth);
                // Calling getTime forces the calendar to recompute its fields after set. The
                // result is not used.
                pickerCal.getTime();
                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        pickerCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        pickerCal.set(Calendar.MINUTE, minute);
                        pickerCal.set(Calendar.SECOND, 0);
                        pickerCal.getTime();
                        Date dateTime = pickerCal.getTime();
                        // The picked time is rounded to a ten-minute step. If the rounded minute
                        // differs from the picked one, a notice is shown, but the rounded value is
                        // stored either way.
                        Date roundedDate = AppUtils.roundToTenMinutes(dateTime, 0);
                        if (AppUtils.compareMinutesUtc(dateTime, roundedDate) != 0) {
                            activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_limit_period_time_rounded);
                        }
                        // Writing into target changes the pass's own Date, so no field assignment
                        // is needed. The section is then redrawn from it.
                        target.setTime(roundedDate.getTime());
                        refreshPeriodSection();
                    }
                };
                // The time dialog opens at the starting hour and minute in 24-hour form. It only
                // appears after a date has been set.
                new TimePickerDialog(getContext(), timeListener,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        };
        new DatePickerDialog(getContext(),
                dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
    //====================
    //endregion
}
