/*
 * Edits the "once" weekday limit: seven toggles choose which days apply, and one time-range bar
 * sets a single window used for every enabled day. Each toggle carries its Weekday name as a tag,
 * and one shared listener uses that tag to find the matching AuthPeriod, storing the toggle state
 * inverted in overridden. onResume copies the model into the toggles and the bar. saveTimeRange
 * copies the bar back into every period after each finished drag and in onPause. permissionLimit
 * must be set before the fragment resumes and must hold at least one period.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthPeriod;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils.Weekday;
import com.pelrario.customcontrols.SeekBar.RangeSeekBar;
import com.pelrario.customcontrols.SeekBar.TimeRangeSeekBar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class LimitWeekdayOnceFragment extends PermissionFragment
{
    private ToggleButton mondayToggle;
    private ToggleButton tuesdayToggle;
    private ToggleButton wednesdayToggle;
    private ToggleButton thursdayToggle;
    private ToggleButton fridayToggle;
    private ToggleButton saturdayToggle;
    private ToggleButton sundayToggle;

    TimeRangeSeekBar timeRangeBar;
    TextView timeRangeText;

    /**
     * Handed in by LimitWeekdayFragment; this fragment changes the AuthPeriod objects it holds in
     * place.
     */
    public AuthRelation permissionLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_userinvite_input_permission_limit_weekday_once, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.mondayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_monday);
        this.tuesdayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_tuesday);
        this.wednesdayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_wednesday);
        this.thursdayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_thursday);
        this.fridayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_friday);
        this.saturdayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_saturday);
        this.sundayToggle = (ToggleButton) view.findViewById(R.id.toggle_button_weekday_sunday);
        this.timeRangeText = (TextView) view.findViewById(R.id.text_view_time_range_weekday_once);
        this.timeRangeBar = (TimeRangeSeekBar) view.findViewById(R.id.range_seek_bar_weekday_once);

        // The tag is the only link between a toggle and its AuthPeriod; it must match the tag
        // strings used by getPeriodForTag.
        this.mondayToggle.setTag(Weekday.Monday.name());
        this.tuesdayToggle.setTag(Weekday.Tuesday.name());
        this.wednesdayToggle.setTag(Weekday.Wednesday.name());
        this.thursdayToggle.setTag(Weekday.Thursday.name());
        this.fridayToggle.setTag(Weekday.Friday.name());
        this.saturdayToggle.setTag(Weekday.Saturday.name());
        this.sundayToggle.setTag(Weekday.Sunday.name());

        final CompoundButton.OnCheckedChangeListener weekdayListener =
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        final String name = (String) buttonView.getTag();
                        AuthPeriod period = LimitWeekdayOnceFragment.this.permissionLimit.getPeriodForTag(name);
                        // Inverted storage: a checked day has overridden = false, and an unchecked
                        // day has true.
                        period.overridden = !isChecked;
                    }
                };
        this.mondayToggle.setOnCheckedChangeListener(weekdayListener);
        this.tuesdayToggle.setOnCheckedChangeListener(weekdayListener);
        this.wednesdayToggle.setOnCheckedChangeListener(weekdayListener);
        this.thursdayToggle.setOnCheckedChangeListener(weekdayListener);
        this.fridayToggle.setOnCheckedChangeListener(weekdayListener);
        this.saturdayToggle.setOnCheckedChangeListener(weekdayListener);
        this.sundayToggle.setOnCheckedChangeListener(weekdayListener);

        this.timeRangeBar.setListener(new RangeSeekBar.OnRangeSeekBarListener()
        {
            @Override
            public void onStartTouch()
            {
            }

            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar)
            {
                // Changing the range during a drag only updates the label; the model is written in
                // onEndTouch.
                LimitWeekdayOnceFragment.this.timeRangeText.post(new TimeRangeTextRunnable(LimitWeekdayOnceFragment.this));
            }

            @Override
            public void onEndTouch(RangeSeekBar rangeSeekBar)
            {
                LimitWeekdayOnceFragment.this.saveTimeRange();
                LimitWeekdayOnceFragment.this.timeRangeText.post(new TimeRangeTextRunnable(LimitWeekdayOnceFragment.this));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        int color = ContextCompat.getColor(this.activity, R.color.white_rangeseekbar_bar_within_range);
        this.timeRangeBar.setTrackWithinRangeColor(color);
        color = ContextCompat.getColor(this.activity, R.color.white_rangeseekbar_bar_out_range);
        this.timeRangeBar.setTrackOutRangeColor(color);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Weekday.valueOf throws IllegalArgumentException for a tag that is not an exact Weekday
        // constant name. setChecked fires the listener only when the state actually changes, and
        // then it writes back the same value.
        for (AuthPeriod ap : this.permissionLimit.additionalAuthPeriods)
        {
            final Weekday w = Weekday.valueOf(ap.tag);
            ToggleButton button = null;
            switch (w)
            {
                case Monday:
                    button = this.mondayToggle;
                    break;
                case Tuesday:
                    button = this.tuesdayToggle;
                    break;
                case Wednesday:
                    button = this.wednesdayToggle;
                    break;
                case Thursday:
                    button = this.thursdayToggle;
                    break;
                case Friday:
                    button = this.fridayToggle;
                    break;
                case Saturday:
                    button = this.saturdayToggle;
                    break;
                case Sunday:
                    button = this.sundayToggle;
                    break;
            }
            button.setChecked(!ap.overridden);
        }

        // The bar shows the window of the first period only, since saveTimeRange gives every
        // period the same window. This throws on an empty list.
        final AuthPeriod p = this.permissionLimit.additionalAuthPeriods.get(0);
        // Times are read as UTC hours and minutes. For example, a localTimeFrom at 09:00 UTC and a
        // localTimeTo at 17:30 give min 9:00 and max 17:30.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(p.localTimeFrom);
        final int minHour = cal.get(Calendar.HOUR_OF_DAY);
        final int minMinute = cal.get(Calendar.MINUTE);

        cal.setTime(p.localTimeTo);
        final int maxHour = cal.get(Calendar.HOUR_OF_DAY);
        final int maxMinute = cal.get(Calendar.MINUTE);

        // Posting delays the bar and label update until the bar's queued runnable runs on the UI
        // thread.
        this.timeRangeBar.post(new Runnable()
        {
            @Override
            public void run()
            {
                LimitWeekdayOnceFragment.this.timeRangeBar.setMinTime(minHour, minMinute);
                LimitWeekdayOnceFragment.this.timeRangeBar.setMaxTime(maxHour, maxMinute);

                LimitWeekdayOnceFragment.this.timeRangeText.post(new TimeRangeTextRunnable(LimitWeekdayOnceFragment.this));
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on pause keeps the last window even if the user never finished a drag.
        this.saveTimeRange();
    }

    /**
     * Every period receives the same two Date instances, so all days share one window, and a later
     * in-place change to one Date would affect every day.
     */
    public void saveTimeRange()
    {
        Date minDate = this.timeRangeBar.getMinThumbTimeDate();
        Date maxDate = this.timeRangeBar.getMaxThumbTimeDate();

        for (AuthPeriod ap : this.permissionLimit.additionalAuthPeriods)
        {
            ap.localTimeFrom = minDate;
            ap.localTimeTo = maxDate;
        }
    }
}
