/*
 * Lets the user choose one of three limit types for the shared settings object and edit the fields
 * of the chosen type. Tapping a type cell stores the type and redraws through updateLimitViews,
 * which shows only the matching check mark and section. Period dates are edited in place by a date
 * dialog followed by a time dialog in pickDateTime, then shown again by updatePeriodTexts in the
 * zone taken from dataSource. The weekday method cell opens another fragment that shares the same
 * settings object, which must be set before the view is created.
 */
package com.pelrario.android.ninjalock.presenters.limitation;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class LimitationFragment extends PermissionFragment {

    /**
     * This object is handed to AuthLimitFragment when the weekday method cell is tapped, so the
     * edits made there land here as well.
     */
    public AuthRelation settings;

    private RelativeLayout noLimitCell;
    private RelativeLayout periodCell;
    private RelativeLayout weekdayCell;
    private RelativeLayout periodStartCell;
    private RelativeLayout periodEndCell;
    private RelativeLayout weekdayMethodCell;
    private ImageView noLimitCheck;
    private ImageView periodCheck;
    private ImageView weekdayCheck;
    private LinearLayout periodSection;
    private LinearLayout weekdaySection;
    private TextView periodStartText;
    private TextView periodEndText;
    private TextView weekdayMethodText;

    public LimitationFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_userauth_edit_limitation, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bind components
        this.noLimitCell = (RelativeLayout) view.findViewById(R.id.no_limit_cell);
        this.periodCell = (RelativeLayout) view.findViewById(R.id.limit_period_cell);
        this.weekdayCell = (RelativeLayout) view.findViewById(R.id.limit_weekday_cell);
        this.periodStartCell = (RelativeLayout) view.findViewById(R.id.limit_period_start_date_cell);
        this.periodEndCell = (RelativeLayout) view.findViewById(R.id.limit_period_end_date_cell);
        this.weekdayMethodCell = (RelativeLayout) view.findViewById(R.id.limit_weekday_method_cell);

        this.noLimitCheck = (ImageView) view.findViewById(R.id.check_no_limit);
        this.periodCheck = (ImageView) view.findViewById(R.id.check_limit_period);
        this.weekdayCheck = (ImageView) view.findViewById(R.id.check_limit_weekday);

        this.periodSection = (LinearLayout) view.findViewById(R.id.limit_period_setting_section);
        this.weekdaySection = (LinearLayout) view.findViewById(R.id.limit_weekday_setting_section);

        this.periodStartText = (TextView) view.findViewById(R.id.limit_period_start_date_textview);
        this.periodEndText = (TextView) view.findViewById(R.id.limit_period_end_date_textview);
        this.weekdayMethodText = (TextView) view.findViewById(R.id.limit_weekday_method_textview);

        // bind events
        this.noLimitCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each type cell stores its type, then redraws the check marks and sections of all
                // three types in one pass.
                LimitationFragment.this.settings.setLimitType(AuthRelation.LimitType.NO_LIMIT);
                LimitationFragment.this.updateLimitViews();
            }
        });
        this.periodCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LimitationFragment.this.settings.setLimitType(AuthRelation.LimitType.LIMIT_PERIOD);
                LimitationFragment.this.updateLimitViews();
            }
        });
        this.weekdayCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LimitationFragment.this.settings.setLimitType(AuthRelation.LimitType.LIMIT_PER_WEEKDAY);
                LimitationFragment.this.updateLimitViews();
            }
        });
        this.periodStartCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Origin and target are the same Date, so the dialogs open at the current start
                // value and the result overwrites that object in place. The zone comes from
                // dataSource's zone ID, and TimeZone.getTimeZone falls back to GMT for an ID it
                // does not know.
                LimitationFragment.this.pickDateTime(
                        LimitationFragment.this.settings.limitDateFrom,
                        LimitationFragment.this.settings.limitDateFrom,
                        TimeZone.getTimeZone(LimitationFragment.this.dataSource.timeZone));
            }
        });
        this.periodEndCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LimitationFragment.this.pickDateTime(
                        LimitationFragment.this.settings.limitDateTo,
                        LimitationFragment.this.settings.limitDateTo,
                        TimeZone.getTimeZone(LimitationFragment.this.dataSource.timeZone));
            }
        });
        this.weekdayMethodCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The new fragment gets this same settings object, so the changes it makes are
                // shown by this fragment's next updateLimitViews.
                AuthLimitFragment fragment = new AuthLimitFragment();
                fragment.limit = LimitationFragment.this.settings;
                LimitationFragment.this.activity.pushFragmentTitled(fragment);
            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated has bound the views that updateLimitViews needs. For
        // LIMIT_PERIOD it also fills in default dates through updatePeriodTexts.
        this.updateLimitViews();
    }

    /***
     * date picker->time picker->updatePeriodTexts
     * @param origin Date from which date of picker belows.
     * @param target Date to which the result will be set.
     * @param timeZone TimeZone to which the origin belongs.
     */
    final void pickDateTime(final Date origin, final Date target, final TimeZone timeZone) {
        // A null target has nothing to write into, so no dialog opens. updatePeriodTexts fills
        // both dates whenever the period type is drawn.
        if (target == null) return;
        if (timeZone == null) return;

        // calendar only seeds the dialogs' starting values in the given zone. With a null origin
        // it starts at the current time.
        final Calendar calendar = Calendar.getInstance(timeZone);
        if (origin != null) {
            calendar.setTime(origin);
        }

        // specified is cleared so that fields the pickers never set stay zero. It is shared by
        // both nested listeners across the two dialogs.
        final Calendar specified = Calendar.getInstance(timeZone);
        specified.clear();

        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(final DatePicker dp, final int year, final int month, final int day) {
                // Returns when the picker is no longer shown, so a date callback after the dialog
                // is gone opens no time dialog. The month is zero-based, as Calendar expects, so
                // it passes through unchanged.
                if (!dp.isShown()) return;
                specified.set(year, month, day);
                // Reading the time makes the calendar recompute its fields after the set call.
                specified.getTime();

                final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(final TimePicker view, final int hour, final int minute) {
                        // Seconds are set to zero here, and milliseconds are already zero from
                        // clear().
                        specified.set(Calendar.HOUR_OF_DAY, hour);
                        specified.set(Calendar.MINUTE, minute);
                        specified.set(Calendar.SECOND, 0);
                        specified.getTime();

                        Date date = specified.getTime();
                        // The picked time is rounded with roundToTenMinutes. If the rounded value
                        // differs from the pick when compared to the minute in UTC, a confirmation
                        // message tells the user. The rounded value is stored in either case.
                        Date roundDate = AppUtils.roundToTenMinutes(date, 0);
                        if (AppUtils.compareMinutesUtc(date, roundDate) != 0) {
                            LimitationFragment.this.activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_limit_period_time_rounded);
                        }

                        // setTime changes the Date that settings already holds, and then the texts
                        // are redrawn from settings.
                        target.setTime(roundDate.getTime());
                        LimitationFragment.this.updatePeriodTexts();
                    }
                };
                // The time dialog opens in 24-hour mode at the original hour and minute, not at
                // the date just picked.
                TimePickerDialog timeDialog = new TimePickerDialog(LimitationFragment.this.getActivity(), timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timeDialog.show();
            }
        };
        final DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /***
     * Update views for limit settings.
     */
    final void updateLimitViews() {
        // All check marks are hidden and both sections collapsed first, then only the current
        // type's views are shown. INVISIBLE keeps each check mark's space so the rows do not
        // shift, while GONE removes a section from the layout.
        this.noLimitCheck.setVisibility(View.INVISIBLE);
        this.periodCheck.setVisibility(View.INVISIBLE);
        this.weekdayCheck.setVisibility(View.INVISIBLE);
        this.periodSection.setVisibility(View.GONE);
        this.weekdaySection.setVisibility(View.GONE);

        AuthRelation.LimitType limitType = this.settings.getLimitType();
        switch (limitType) {
            case NO_LIMIT:
                this.noLimitCheck.setVisibility(View.VISIBLE);
                break;
            case LIMIT_PERIOD:
                this.periodCheck.setVisibility(View.VISIBLE);
                this.periodSection.setVisibility(View.VISIBLE);
                this.updatePeriodTexts();
                break;
            case LIMIT_PER_WEEKDAY:
                this.weekdayCheck.setVisibility(View.VISIBLE);
                this.weekdaySection.setVisibility(View.VISIBLE);
                // Only ONCE and PERDAY set the method text, so any other period type leaves the
                // text as it was.
                switch (this.settings.getPeriodType()) {
                    case ONCE:
                        this.weekdayMethodText.setText(getString(R.string.id_lang_common_set_once));
                        break;
                    case PERDAY:
                        this.weekdayMethodText.setText(getString(R.string.id_lang_common_per_day));
                        break;
                }
                break;
        }
    }

    private void updatePeriodTexts() {
        // if from date is empty, assume now date.
        if (this.settings.limitDateFrom == null) {
            // A missing start becomes the current time, rounded with mode -1.
            this.settings.limitDateFrom = AppUtils.roundToTenMinutes(new Date(), -1);
        }
        // if to date is empty or before from date, assume one day after from date.
        if (this.settings.limitDateTo == null
                || this.settings.limitDateTo.before(this.settings.limitDateFrom)) {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int. A start at
            // 14:00 with no end gives an end at 14:00 the next day, then rounded with mode 0. An
            // end equal to the start is not before it, so it is kept.
            Date date = new Date(this.settings.limitDateFrom.getTime() + (24 * 60 * 60 * 1000));
            this.settings.limitDateTo = AppUtils.roundToTenMinutes(date, 0);
        }

        // Both dates pass through toTimeZoneTime for the dataSource zone and are then formatted
        // with formatUtc. The text shows the converted value's UTC fields.
        TimeZone timezone = TimeZone.getTimeZone(this.dataSource.timeZone);
        Date fromDate = AppUtils.toTimeZoneTime(this.settings.limitDateFrom, timezone);
        Date toDate = AppUtils.toTimeZoneTime(this.settings.limitDateTo, timezone);

        String prefix = "";
        // The zone name is prefixed only when the zone differs from the device's default, so times
        // in the phone's own zone appear without a prefix.
        if (!timezone.equals(TimeZone.getDefault())) {
            prefix = AppUtils.getTimeZoneDisplayName(timezone) + " ";
        }
        String fromText = prefix + AppUtils.formatUtc(fromDate, "yyyy-MM-dd HH:mm");
        String toText = prefix + AppUtils.formatUtc(toDate, "yyyy-MM-dd HH:mm");

        this.periodStartText.setText(fromText);
        this.periodEndText.setText(toText);
    }
}
