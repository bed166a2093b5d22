/*
 * Edits a time window for each of the seven weekdays held in the shared settings object's
 * additionalAuthPeriods. Each day has a switch, a time range bar and a cell that wraps the bar.
 * The switches and bars carry the weekday enum name as their tag, and both listeners use that tag
 * to find the matching period in settings. onViewCreated binds the views and listeners, and
 * onResume pushes every stored period into its row through applyDayRow. User edits flow straight
 * back into the period objects, and settings must be assigned before the view is created.
 */
package com.pelrario.android.ninjalock.presenters.limitation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthPeriod;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.customcontrols.SeekBar.TimeRangeSeekBarWithSideText;

import java.util.Calendar;
import java.util.TimeZone;

public final class AdditionalPerDayFragment extends PermissionFragment {

    /**
     * The caller assigns this before the view is created, because onViewCreated reads it at once.
     * The listeners and onResume read and write the periods of this same object, so the edits are
     * seen by whoever else holds it.
     */
    public AuthRelation settings;
    
    /**
     * There are seven rows of views, one set per weekday, and applyDayRow picks among them by
     * weekday. All of them stay null until onViewCreated binds them.
     */
    private Switch mondaySwitch;
    private Switch tuesdaySwitch;
    private Switch wednesdaySwitch;
    private Switch thursdaySwitch;
    private Switch fridaySwitch;
    private Switch saturdaySwitch;
    private Switch sundaySwitch;
    private TimeRangeSeekBarWithSideText mondayRange;
    private TimeRangeSeekBarWithSideText tuesdayRange;
    private TimeRangeSeekBarWithSideText wednesdayRange;
    private TimeRangeSeekBarWithSideText thursdayRange;
    private TimeRangeSeekBarWithSideText fridayRange;
    private TimeRangeSeekBarWithSideText saturdayRange;
    private TimeRangeSeekBarWithSideText sundayRange;
    private RelativeLayout mondayCell;
    private RelativeLayout tuesdayCell;
    private RelativeLayout wednesdayCell;
    private RelativeLayout thursdayCell;
    private RelativeLayout fridayCell;
    private RelativeLayout saturdayCell;
    private RelativeLayout sundayCell;

    public AdditionalPerDayFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_userauth_edit_limitation_additional_perday, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The period list is replaced with the result of fillDefaults before any listener or
        // onResume reads it, so later lookups by tag and the loop in onResume work on that list.
        super.onViewCreated(view, savedInstanceState);

        // fill the settings to avoid NPE
        this.settings.additionalAuthPeriods = AuthPeriod.fillDefaults(this.settings.additionalAuthPeriods);

        // bind XML
        this.mondaySwitch = (Switch) view.findViewById(R.id.monday_enable_switch);
        this.tuesdaySwitch = (Switch) view.findViewById(R.id.tuesday_enable_switch);
        this.wednesdaySwitch = (Switch) view.findViewById(R.id.wednesday_enable_switch);
        this.thursdaySwitch = (Switch) view.findViewById(R.id.thursday_enable_switch);
        this.fridaySwitch = (Switch) view.findViewById(R.id.friday_enable_switch);
        this.saturdaySwitch = (Switch) view.findViewById(R.id.saturday_enable_switch);
        this.sundaySwitch = (Switch) view.findViewById(R.id.sunday_enable_switch);
        this.mondayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.monday_rangeseekbar);
        this.tuesdayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.tuesday_rangeseekbar);
        this.wednesdayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.wednesday_rangeseekbar);
        this.thursdayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.thursday_rangeseekbar);
        this.fridayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.friday_rangeseekbar);
        this.saturdayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.saturday_rangeseekbar);
        this.sundayRange = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.sunday_rangeseekbar);
        this.mondayCell = (RelativeLayout) view.findViewById(R.id.monday_rangeseekbar_cell);
        this.tuesdayCell = (RelativeLayout) view.findViewById(R.id.tuesday_rangeseekbar_cell);
        this.wednesdayCell = (RelativeLayout) view.findViewById(R.id.wednesday_rangeseekbar_cell);
        this.thursdayCell = (RelativeLayout) view.findViewById(R.id.thursday_rangeseekbar_cell);
        this.fridayCell = (RelativeLayout) view.findViewById(R.id.friday_rangeseekbar_cell);
        this.saturdayCell = (RelativeLayout) view.findViewById(R.id.saturday_rangeseekbar_cell);
        this.sundayCell = (RelativeLayout) view.findViewById(R.id.sunday_rangeseekbar_cell);

        // binding
        this.mondaySwitch.setTag(AppUtils.Weekday.Monday.name());
        // Tags use the enum constant name, for example "Tuesday". The same string then feeds both
        // getPeriodForTag and AppUtils.Weekday.valueOf in the listener.
        this.tuesdaySwitch.setTag(AppUtils.Weekday.Tuesday.name());
        this.wednesdaySwitch.setTag(AppUtils.Weekday.Wednesday.name());
        this.thursdaySwitch.setTag(AppUtils.Weekday.Thursday.name());
        this.fridaySwitch.setTag(AppUtils.Weekday.Friday.name());
        this.saturdaySwitch.setTag(AppUtils.Weekday.Saturday.name());
        this.sundaySwitch.setTag(AppUtils.Weekday.Sunday.name());

        // switches setting
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // One listener serves all seven switches, and the tag tells which day fired. A
                // checked switch is stored as overridden false and shows that day's cell; an
                // unchecked one stores true and hides the cell.
                String tag = (String) button.getTag();
                AuthPeriod period = AdditionalPerDayFragment.this.settings.getPeriodForTag(tag);
                period.overridden = !checked;
                AppUtils.Weekday weekday = AppUtils.Weekday.valueOf(tag);
                // applyDayRow then calls setChecked with the state the switch already has, so this
                // listener is not fired again from inside itself.
                AdditionalPerDayFragment.this.applyDayRow(period, weekday);
            }
        };
        this.mondaySwitch.setOnCheckedChangeListener(listener);
        this.tuesdaySwitch.setOnCheckedChangeListener(listener);
        this.wednesdaySwitch.setOnCheckedChangeListener(listener);
        this.thursdaySwitch.setOnCheckedChangeListener(listener);
        this.fridaySwitch.setOnCheckedChangeListener(listener);
        this.saturdaySwitch.setOnCheckedChangeListener(listener);
        this.sundaySwitch.setOnCheckedChangeListener(listener);

        // time range setting
        this.mondayRange.setTag(AppUtils.Weekday.Monday.name());
        // The bars use the same tag scheme as the switches, so a day's switch and bar resolve to
        // the same period.
        this.tuesdayRange.setTag(AppUtils.Weekday.Tuesday.name());
        this.wednesdayRange.setTag(AppUtils.Weekday.Wednesday.name());
        this.thursdayRange.setTag(AppUtils.Weekday.Thursday.name());
        this.fridayRange.setTag(AppUtils.Weekday.Friday.name());
        this.saturdayRange.setTag(AppUtils.Weekday.Saturday.name());
        this.sundayRange.setTag(AppUtils.Weekday.Sunday.name());

        TimeRangeSeekBarWithSideText.OnTimeRangeChangeListener rangeListener = new TimeRangeSeekBarWithSideText.OnTimeRangeChangeListener() {
            @Override
            public void onTimeRangeChanged(TimeRangeSeekBarWithSideText source) {
                // The thumb times are written straight into the period found by tag, and nothing
                // else is redrawn. These Date fields are the only record of the edit.
                String tag = (String) source.getTag();
                AuthPeriod period = AdditionalPerDayFragment.this.settings.getPeriodForTag(tag);
                period.localTimeFrom = source.rangeSeekBar.getMinThumbTimeDate();
                period.localTimeTo = source.rangeSeekBar.getMaxThumbTimeDate();
            }
        };
        this.mondayRange.setListener(rangeListener);
        this.tuesdayRange.setListener(rangeListener);
        this.wednesdayRange.setListener(rangeListener);
        this.thursdayRange.setListener(rangeListener);
        this.fridayRange.setListener(rangeListener);
        this.saturdayRange.setListener(rangeListener);
        this.sundayRange.setListener(rangeListener);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every row is refreshed from the stored periods each time the fragment resumes. Each
        // period's tag must be an exact Weekday constant name, because valueOf throws
        // IllegalArgumentException otherwise. When a stored state differs from its switch,
        // setChecked fires the switch listener, which writes the same overridden value back and
        // reruns applyDayRow for that day.
        for (final AuthPeriod period : this.settings.additionalAuthPeriods) {
            this.applyDayRow(period, AppUtils.Weekday.valueOf(period.tag));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Syncs one weekday row with its period. The switch shows !overridden, the cell is visible
     * only while the switch is checked, and a visible range bar has its thumbs moved to the
     * period's from and to times. It is called from onResume and from the switch listener.
     */
    private void applyDayRow(final AuthPeriod period, final AppUtils.Weekday weekday) {
        // get appearance
        final Switch weekdaySwitch;
        switch (weekday) {
            case Monday:
                weekdaySwitch = this.mondaySwitch;
                break;
            case Tuesday:
                weekdaySwitch = this.tuesdaySwitch;
                break;
            case Wednesday:
                weekdaySwitch = this.wednesdaySwitch;
                break;
            case Thursday:
                weekdaySwitch = this.thursdaySwitch;
                break;
            case Friday:
                weekdaySwitch = this.fridaySwitch;
                break;
            case Saturday:
                weekdaySwitch = this.saturdaySwitch;
                break;
            case Sunday:
                weekdaySwitch = this.sundaySwitch;
                break;
            default:
                weekdaySwitch = null;
                break;
        }

        // get appearance
        final RelativeLayout weekCell;
        switch (weekday) {
            case Monday:
                weekCell = this.mondayCell;
                break;
            case Tuesday:
                weekCell = this.tuesdayCell;
                break;
            case Wednesday:
                weekCell = this.wednesdayCell;
                break;
            case Thursday:
                weekCell = this.thursdayCell;
                break;
            case Friday:
                weekCell = this.fridayCell;
                break;
            case Saturday:
                weekCell = this.saturdayCell;
                break;
            case Sunday:
                weekCell = this.sundayCell;
                break;
            default:
                weekCell = null;
                break;
        }

        // The rest of the method reads the switch state rather than period.overridden, so what the
        // row shows always matches the switch.
        weekdaySwitch.setChecked(!period.overridden);

        if (weekdaySwitch.isChecked()) {
            weekCell.setVisibility(View.VISIBLE);
            final TimeRangeSeekBarWithSideText weekRange;
            switch (weekday) {
                case Monday:
                    weekRange = this.mondayRange;
                    break;
                case Tuesday:
                    weekRange = this.tuesdayRange;
                    break;
                case Wednesday:
                    weekRange = this.wednesdayRange;
                    break;
                case Thursday:
                    weekRange = this.thursdayRange;
                    break;
                case Friday:
                    weekRange = this.fridayRange;
                    break;
                case Saturday:
                    weekRange = this.saturdayRange;
                    break;
                case Sunday:
                    weekRange = this.sundayRange;
                    break;
                default:
                    weekRange = null;
                    break;
            }
            if (weekRange.getVisibility() == View.VISIBLE) {
                // Hours and minutes are read in UTC, so a stored Date at 09:30 UTC puts a thumb at
                // 9:30 whatever the device zone is. localTimeFrom and localTimeTo therefore hold
                // the time of day in their UTC fields, and one Calendar is reused for both reads.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTime(period.localTimeFrom);
                final int hourF = calendar.get(Calendar.HOUR_OF_DAY);
                final int miniF = calendar.get(Calendar.MINUTE);
                calendar.setTime(period.localTimeTo);
                final int hourT = calendar.get(Calendar.HOUR_OF_DAY);
                final int miniT = calendar.get(Calendar.MINUTE);
                // set the thumb positions on the next UI loop
                weekRange.post(new Runnable() {
                    // This runs later on the view's message queue. It uses the final values
                    // captured above, so a later change to the period does not alter these thumb
                    // positions.
                    @Override
                    public void run() {
                        weekRange.rangeSeekBar.setMinTime(hourF, miniF);
                        weekRange.rangeSeekBar.setMaxTime(hourT, miniT);
                    }
                });
            }
        } else {
            // GONE removes the cell from the layout, so a switched-off day collapses to just its
            // switch row.
            weekCell.setVisibility(View.GONE);
        }
    }
}
