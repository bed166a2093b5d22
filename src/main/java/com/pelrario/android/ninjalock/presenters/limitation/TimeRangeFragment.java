/*
 * Edits the one-time additional limit: one switch per weekday and a single time range shared by
 * all days. onViewCreated fills limit.additionalAuthPeriods with defaults, tags each switch with
 * its weekday name, and sends switch and seek bar changes into the periods. onResume loads the
 * stored state back into the controls. onPause and every range change write the seek bar's start
 * and end into every period, so all periods keep the same times. The parent must set limit before
 * the view is created.
 */
package com.pelrario.android.ninjalock.presenters.limitation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthPeriod;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.customcontrols.SeekBar.TimeRangeSeekBarWithSideText;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeRangeFragment extends PermissionFragment {

    // region Properties

    public AuthRelation limit;
    /**
     * Package-visible; the runnable posted in onResume reaches it through TimeRangeFragment.this.
     */
    TimeRangeSeekBarWithSideText timeRangeSeekBar;

    private Switch switchSunday, switchMonday, switchTuesday, switchWednesday, switchThursday, switchFriday, switchSaturday;

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_userauth_edit_limitation_additional_once, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fill all additional limitations if not set.
        this.limit.additionalAuthPeriods = AuthPeriod.fillDefaults(this.limit.additionalAuthPeriods);
        switchMonday = (Switch) view.findViewById(R.id.monday_enable_switch);
        switchTuesday = (Switch) view.findViewById(R.id.tuesday_enable_switch);
        switchWednesday = (Switch) view.findViewById(R.id.wednesday_enable_switch);
        switchThursday = (Switch) view.findViewById(R.id.thursday_enable_switch);
        switchFriday = (Switch) view.findViewById(R.id.friday_enable_switch);
        switchSaturday = (Switch) view.findViewById(R.id.saturday_enable_switch);
        switchSunday = (Switch) view.findViewById(R.id.sunday_enable_switch);
        timeRangeSeekBar = (TimeRangeSeekBarWithSideText) view.findViewById(R.id.time_rangeseekbar);

        // Tags are the Weekday enum names, the same strings kept in period.tag, so getPeriodForTag
        // here and Weekday.valueOf in onResume resolve to the same day.
        switchMonday.setTag(AppUtils.Weekday.Monday.name());
        switchTuesday.setTag(AppUtils.Weekday.Tuesday.name());
        switchWednesday.setTag(AppUtils.Weekday.Wednesday.name());
        switchThursday.setTag(AppUtils.Weekday.Thursday.name());
        switchFriday.setTag(AppUtils.Weekday.Friday.name());
        switchSaturday.setTag(AppUtils.Weekday.Saturday.name());
        switchSunday.setTag(AppUtils.Weekday.Sunday.name());

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String weekday = (String) buttonView.getTag();
                AuthPeriod period = limit.getPeriodForTag(weekday);
                // A switch that is on means the day's period applies, so overridden is its
                // inverse, e.g. turning Monday off sets Monday's period overridden to true.
                // setChecked in onResume also fires this, writing back the value it came from.
                period.overridden = !isChecked;
            }
        };
        switchMonday.setOnCheckedChangeListener(listener);
        switchTuesday.setOnCheckedChangeListener(listener);
        switchWednesday.setOnCheckedChangeListener(listener);
        switchThursday.setOnCheckedChangeListener(listener);
        switchFriday.setOnCheckedChangeListener(listener);
        switchSaturday.setOnCheckedChangeListener(listener);
        switchSunday.setOnCheckedChangeListener(listener);

        // Register time range seekbar events.
        this.timeRangeSeekBar.setListener(new TimeRangeSeekBarWithSideText.OnTimeRangeChangeListener() {
            @Override
            public void onTimeRangeChanged(TimeRangeSeekBarWithSideText sender) {
                // Every change of the range rewrites the times of all periods at once.
                applyTimeRange();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (AuthPeriod period : limit.additionalAuthPeriods) {
            Switch s;
            // valueOf throws IllegalArgumentException if a tag is not a Weekday name.
            AppUtils.Weekday weekday = AppUtils.Weekday.valueOf(period.tag);
            switch (weekday) {
                case Monday:
                    s = switchMonday;
                    break;
                case Tuesday:
                    s = switchTuesday;
                    break;
                case Wednesday:
                    s = switchWednesday;
                    break;
                case Thursday:
                    s = switchThursday;
                    break;
                case Friday:
                    s = switchFriday;
                    break;
                case Saturday:
                    s = switchSaturday;
                    break;
                case Sunday:
                    s = switchSunday;
                    break;
                default:
                    s = null;
                    break;
            }
            // A switch is on when its period is not overridden, the inverse of the listener's
            // mapping.
            s.setChecked(!period.overridden);
        }

        // Set range time.
        AuthPeriod period = this.limit.additionalAuthPeriods.get(0);
        // Times come from the first period only, since applyTimeRange gives all periods the same
        // range. Reading in UTC takes the fields as UTC, e.g. a Date at 09:30 UTC gives startHour
        // 9 and startMinute 30 in any device zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(period.localTimeFrom);
        final int startHour = c.get(Calendar.HOUR_OF_DAY);
        final int startMinute = c.get(Calendar.MINUTE);
        c.setTime(period.localTimeTo);
        final int endHour = c.get(Calendar.HOUR_OF_DAY);
        final int endMinute = c.get(Calendar.MINUTE);
        // post defers the thumb updates to the view's message queue, so they run after onResume
        // returns. The four values are final so the anonymous runnable can capture them.
        this.timeRangeSeekBar.post(new Runnable() {
            @Override
            public void run() {
                TimeRangeFragment.this.timeRangeSeekBar.rangeSeekBar.setMinTime(startHour, startMinute);
                TimeRangeFragment.this.timeRangeSeekBar.rangeSeekBar.setMaxTime(endHour, endMinute);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Written on every pause, even if the range was never touched, so the periods always end
        // with the seek bar's current thumb times.
        applyTimeRange();
    }

    /**
     * Every period is given the same two Date objects, not separate copies of them.
     */
    final void applyTimeRange() {
        // Apply current time range to additional period limitations.
        Date start = this.timeRangeSeekBar.rangeSeekBar.getMinThumbTimeDate();
        Date end = this.timeRangeSeekBar.rangeSeekBar.getMaxThumbTimeDate();
        for (AuthPeriod period : this.limit.additionalAuthPeriods) {
            period.localTimeFrom = start;
            period.localTimeTo = end;
        }
    }
}
