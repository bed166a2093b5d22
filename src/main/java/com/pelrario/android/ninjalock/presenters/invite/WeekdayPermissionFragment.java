/*
 * Edits one AuthPeriod per weekday in invitationList: a toggle turns the day's access on or off, a
 * time range bar sets its from and to times, and a label shows the chosen range. onViewCreated
 * finds the seven rows and tags each toggle and bar with its weekday's name, so two shared
 * listeners can map any event back to the right period through getPeriodForTag. onResume pushes
 * every stored period into its row through applyInvitation, and user input writes back into the
 * same period objects, making invitationList the shared state. Toggles change a period at once,
 * while a bar writes its times only when the drag ends.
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
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.customcontrols.SeekBar.RangeSeekBar;
import com.pelrario.customcontrols.SeekBar.TimeRangeSeekBar;

import java.util.Calendar;
import java.util.TimeZone;

public final class WeekdayPermissionFragment
  extends PermissionFragment
{
  /**
   * Must be set before the view is shown; the listeners and onResume look periods up here, so a
   * null value fails on the first toggle or drag.
   */
  public AuthRelation invitationList;
  /**
   * Three parallel sets of seven views, one per weekday, picked by the switches in
   * applyInvitation, refreshTimeLabel and getRangeBar.
   */
  private ToggleButton mondayToggle;
  private ToggleButton tuesdayToggle;
  private ToggleButton wednesdayToggle;
  private ToggleButton thursdayToggle;
  private ToggleButton fridayToggle;
  private ToggleButton saturdayToggle;
  private ToggleButton sundayToggle;
  private TimeRangeSeekBar mondayRangeBar;
  private TimeRangeSeekBar tuesdayRangeBar;
  private TimeRangeSeekBar wednesdayRangeBar;
  private TimeRangeSeekBar thursdayRangeBar;
  private TimeRangeSeekBar fridayRangeBar;
  private TimeRangeSeekBar saturdayRangeBar;
  private TimeRangeSeekBar sundayRangeBar;
  private TextView mondayTimeText;
  private TextView tuesdayTimeText;
  private TextView wednesdayTimeText;
  private TextView thursdayTimeText;
  private TextView fridayTimeText;
  private TextView saturdayTimeText;
  private TextView sundayTimeText;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Not attached to the container here; the fragment framework adds the returned view itself.
    return inflater.inflate(R.layout.fragment_userinvite_input_permission_limit_weekday_perday, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle bundle)
  {
    super.onViewCreated(view, bundle);
    this.mondayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_monday));
    this.tuesdayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_tuesday));
    this.wednesdayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_wednesday));
    this.thursdayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_thursday));
    this.fridayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_friday));
    this.saturdayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_saturday));
    this.sundayToggle = ((ToggleButton)view.findViewById(R.id.toggle_button_weekday_sunday));
    this.mondayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_monday));
    this.tuesdayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_tuesday));
    this.wednesdayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_wednesday));
    this.thursdayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_thursday));
    this.fridayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_friday));
    this.saturdayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_saturday));
    this.sundayRangeBar = ((TimeRangeSeekBar)view.findViewById(R.id.range_seek_bar_weekday_sunday));
    this.mondayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_monday));
    this.tuesdayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_tuesday));
    this.wednesdayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_wednesday));
    this.thursdayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_thursday));
    this.fridayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_friday));
    this.saturdayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_saturday));
    this.sundayTimeText = ((TextView)view.findViewById(R.id.text_view_time_range_weekday_sunday));
    // Each toggle and range bar is tagged with its weekday's name so the shared listeners can find the matching period.
    this.mondayToggle.setTag(AppUtils.Weekday.Monday.name());
    this.tuesdayToggle.setTag(AppUtils.Weekday.Tuesday.name());
    this.wednesdayToggle.setTag(AppUtils.Weekday.Wednesday.name());
    this.thursdayToggle.setTag(AppUtils.Weekday.Thursday.name());
    this.fridayToggle.setTag(AppUtils.Weekday.Friday.name());
    this.saturdayToggle.setTag(AppUtils.Weekday.Saturday.name());
    this.sundayToggle.setTag(AppUtils.Weekday.Sunday.name());
    // A checked toggle means the day is allowed, so overridden is stored as the inverse;
    // applyInvitation then shows or hides the bar and label to match.
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public final void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        // The tag must be one of the Weekday constant names set above, or valueOf throws
        // IllegalArgumentException.
        String tag = (String)button.getTag();
        AuthPeriod period = WeekdayPermissionFragment.this.invitationList.getPeriodForTag(tag);
        period.overridden = !isChecked;
        WeekdayPermissionFragment.this.applyInvitation(period, AppUtils.Weekday.valueOf(tag));
      }
    };
    this.mondayToggle.setOnCheckedChangeListener(checkedListener);
    this.tuesdayToggle.setOnCheckedChangeListener(checkedListener);
    this.wednesdayToggle.setOnCheckedChangeListener(checkedListener);
    this.thursdayToggle.setOnCheckedChangeListener(checkedListener);
    this.fridayToggle.setOnCheckedChangeListener(checkedListener);
    this.saturdayToggle.setOnCheckedChangeListener(checkedListener);
    this.sundayToggle.setOnCheckedChangeListener(checkedListener);
    this.mondayRangeBar.setTag(AppUtils.Weekday.Monday.name());
    this.tuesdayRangeBar.setTag(AppUtils.Weekday.Tuesday.name());
    this.wednesdayRangeBar.setTag(AppUtils.Weekday.Wednesday.name());
    this.thursdayRangeBar.setTag(AppUtils.Weekday.Thursday.name());
    this.fridayRangeBar.setTag(AppUtils.Weekday.Friday.name());
    this.saturdayRangeBar.setTag(AppUtils.Weekday.Saturday.name());
    this.sundayRangeBar.setTag(AppUtils.Weekday.Sunday.name());
    // Dragging only refreshes the label; the period's times are written in onEndTouch, so the
    // stored period keeps its old times until the touch ends.
    RangeSeekBar.OnRangeSeekBarListener rangeListener = new RangeSeekBar.OnRangeSeekBarListener()
    {
      @Override
      public final void onStartTouch()
      {
      }

      @Override
      public final void onEndTouch(RangeSeekBar seekBar)
      {
        String tag = (String)seekBar.getTag();
        AuthPeriod period = WeekdayPermissionFragment.this.invitationList.getPeriodForTag(tag);
        // The cast holds because only the seven TimeRangeSeekBars are given this listener.
        TimeRangeSeekBar timeBar = (TimeRangeSeekBar)seekBar;
        // The thumb positions are saved as Dates, the same fields applyInvitation later reads back
        // into hours and minutes.
        period.localTimeFrom = timeBar.getMinThumbTimeDate();
        period.localTimeTo = timeBar.getMaxThumbTimeDate();
        WeekdayPermissionFragment.this.refreshTimeLabel(AppUtils.Weekday.valueOf(tag));
      }

      @Override
      public final void onRangeChanged(RangeSeekBar seekBar)
      {
        WeekdayPermissionFragment.this.refreshTimeLabel(AppUtils.Weekday.valueOf((String)seekBar.getTag()));
      }
    };
    this.mondayRangeBar.setListener(rangeListener);
    this.tuesdayRangeBar.setListener(rangeListener);
    this.wednesdayRangeBar.setListener(rangeListener);
    this.thursdayRangeBar.setListener(rangeListener);
    this.fridayRangeBar.setListener(rangeListener);
    this.saturdayRangeBar.setListener(rangeListener);
    this.sundayRangeBar.setListener(rangeListener);
  }

  /**
   * Sets the track colours of every weekday bar. Relies on onViewCreated having already found all
   * seven bars, since getRangeBar returns the stored field.
   */
  @Override
  public final void onActivityCreated(Bundle bundle)
  {
    super.onActivityCreated(bundle);
    AppUtils.Weekday[] weekdays = AppUtils.Weekday.values();
    for (AppUtils.Weekday weekday : weekdays)
    {
      TimeRangeSeekBar rangeBar = getRangeBar(weekday);
      rangeBar.setTrackWithinRangeColor(ContextCompat.getColor(this.activity, R.color.white_rangeseekbar_bar_within_range));
      rangeBar.setTrackOutRangeColor(ContextCompat.getColor(this.activity, R.color.white_rangeseekbar_bar_out_range));
    }
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    // Each period's tag has to be an exact Weekday name; periods are applied in list order, so two
    // periods with the same tag leave the later one's state on screen.
    for (AuthPeriod period : this.invitationList.additionalAuthPeriods)
    {
      applyInvitation(period, AppUtils.Weekday.valueOf(period.tag));
    }
  }

  @Override
  public final void onPause()
  {
    super.onPause();
  }

  /**
   * Shows one period on its weekday row: the toggle reflects the inverse of overridden, and the
   * bar and label are visible only when the day is allowed.
   */
  private void applyInvitation(AuthPeriod period, final AppUtils.Weekday weekday)
  {
    ToggleButton toggle;
    switch (weekday)
    {
    case Monday:
      toggle = this.mondayToggle;
      break;
    case Tuesday:
      toggle = this.tuesdayToggle;
      break;
    case Wednesday:
      toggle = this.wednesdayToggle;
      break;
    case Thursday:
      toggle = this.thursdayToggle;
      break;
    case Friday:
      toggle = this.fridayToggle;
      break;
    case Saturday:
      toggle = this.saturdayToggle;
      break;
    case Sunday:
      toggle = this.sundayToggle;
      break;
    default:
      toggle = null;
      break;
    }
    // setChecked fires the shared checked listener only if the state actually changes; that
    // listener stores the same overridden value and calls back in here once, where the second
    // setChecked changes nothing, so the recursion stops after one level.
    toggle.setChecked(!period.overridden);
    final TimeRangeSeekBar rangeBar = getRangeBar(weekday);
    if (period.overridden)
    {
      // The bar keeps its space, so the rows don't shift when a day is turned off.
      rangeBar.setVisibility(View.INVISIBLE);
    }
    else
    {
      rangeBar.setVisibility(View.VISIBLE);
      // Hour of day and minute of both ends of the period, read in UTC
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.setTime(period.localTimeFrom);
      // Example: a from time of 9:30 in UTC gives fromHour 9 and fromMinute 30 whatever the
      // device's own zone. These locals are final so the posted Runnable can capture them.
      final int fromHour = calendar.get(Calendar.HOUR_OF_DAY);
      final int fromMinute = calendar.get(Calendar.MINUTE);
      calendar.setTime(period.localTimeTo);
      final int toHour = calendar.get(Calendar.HOUR_OF_DAY);
      final int toMinute = calendar.get(Calendar.MINUTE);
      // Posted so the thumbs are set after the bar has been laid out. The label is refreshed
      // again once the post has set the thumb times.
      rangeBar.post(new Runnable()
      {
        @Override
        public final void run()
        {
          rangeBar.setMinTime(fromHour, fromMinute);
          rangeBar.setMaxTime(toHour, toMinute);
          WeekdayPermissionFragment.this.refreshTimeLabel(weekday);
        }
      });
    }
    // This immediate refresh shows the bar's current thumbs, or hides the label for an overridden
    // day; the posted refresh corrects it once the new times are in place.
    refreshTimeLabel(weekday);
  }

  /**
   * Matches the label's visibility to the bar's and fills it with the bar's current thumb times
   * joined by the range separator string.
   */
  private void refreshTimeLabel(AppUtils.Weekday weekday)
  {
    TextView timeText;
    switch (weekday)
    {
    case Monday:
      timeText = this.mondayTimeText;
      break;
    case Tuesday:
      timeText = this.tuesdayTimeText;
      break;
    case Wednesday:
      timeText = this.wednesdayTimeText;
      break;
    case Thursday:
      timeText = this.thursdayTimeText;
      break;
    case Friday:
      timeText = this.fridayTimeText;
      break;
    case Saturday:
      timeText = this.saturdayTimeText;
      break;
    case Sunday:
      timeText = this.sundayTimeText;
      break;
    default:
      timeText = null;
      break;
    }
    TimeRangeSeekBar rangeBar = getRangeBar(weekday);
    // The null checks cover the default branch, so an unmatched weekday does nothing.
    if ((timeText != null) && (rangeBar != null))
    {
      // A hidden bar means the day is off, so its label is hidden too and keeps its space.
      if (rangeBar.getVisibility() != View.VISIBLE)
      {
        timeText.setVisibility(View.INVISIBLE);
        return;
      }
      timeText.setVisibility(View.VISIBLE);
      // The text is built now from the thumbs as they stand, but set on the label through a post,
      // so it lands on a later pass of the UI thread.
      final String text = rangeBar.getMinThumbTimeString() + getString(R.string.id_lang_common_daterange_separator) + rangeBar.getMaxThumbTimeString();
      final TextView label = timeText;
      timeText.post(new Runnable()
      {
        @Override
        public final void run()
        {
          label.setText(text);
        }
      });
    }
  }

  /**
   * Maps a weekday to its stored bar; returns null for an unmatched value, and the stored field is
   * still null before onViewCreated has run.
   */
  private TimeRangeSeekBar getRangeBar(AppUtils.Weekday weekday)
  {
    switch (weekday)
    {
    case Monday:
      return this.mondayRangeBar;
    case Tuesday:
      return this.tuesdayRangeBar;
    case Wednesday:
      return this.wednesdayRangeBar;
    case Thursday:
      return this.thursdayRangeBar;
    case Friday:
      return this.fridayRangeBar;
    case Saturday:
      return this.saturdayRangeBar;
    case Sunday:
      return this.sundayRangeBar;
    default:
      return null;
    }
  }
}
