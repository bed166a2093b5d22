/*
 * Edits the per-weekday enable flags and times of two timer schedules together, with one cell per
 * day holding both. The creator sets dataSource and the two schedule types, and onCreate then
 * caches the shared TimerConfig. onResume copies each schedule's state into the day cells. onPause
 * writes the cells back into the same TimerSchedules objects, so the edits land in the TimerConfig
 * that ScheduleModeSelectFragment reads when it resumes. No other save call appears here; leaving
 * the screen is what moves the view state into the model.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.TimerSchedules;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ScheduleWeekdayCellView;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public final class ScheduleWeekdayFragment extends PermissionFragment {
    private TextView titleView;
    ScheduleWeekdayCellView mondayCell;
    ScheduleWeekdayCellView tuesdayCell;
    ScheduleWeekdayCellView wednesdayCell;
    ScheduleWeekdayCellView thursdayCell;
    ScheduleWeekdayCellView fridayCell;
    ScheduleWeekdayCellView saturdayCell;
    ScheduleWeekdayCellView sundayCell;

    /**
     * Both must be non-null before onResume, since their labels are read directly and they key the
     * schedule lookup.
     */
    TimerConfig.ScheduleType schedule1Type;
    TimerConfig.ScheduleType schedule2Type;

    /**
     * Links each weekday to its cell; built in onViewCreated and iterated by onResume and onPause.
     * HashMap order is unspecified, which does not matter because each entry is handled on its
     * own.
     */
    private Map<AppUtils.Weekday, ScheduleWeekdayCellView> cellsByDay;

    private TimerConfig schedule; // both Schedule 1 & 2

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dataSource must already be assigned when onCreate runs, and its settings are expected to
        // be a TimerConfig.
        schedule = (TimerConfig)dataSource.settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_schedule_weekday, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.navigation_bar_title);
        mondayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_monday_cell);
        tuesdayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_tuesday_cell);
        wednesdayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_wednesday_cell);
        thursdayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_thursday_cell);
        fridayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_friday_cell);
        saturdayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_saturday_cell);
        sundayCell = (ScheduleWeekdayCellView) view.findViewById(R.id.schedule_sunday_cell);

        // Built after all seven findViewById calls, so each value put into the map is an
        // already-found cell. The double-brace form makes an anonymous HashMap subclass that reads
        // the fragment's cell fields.
        cellsByDay = new HashMap<AppUtils.Weekday, ScheduleWeekdayCellView>()
        {{
            put(AppUtils.Weekday.Monday, mondayCell);
            put(AppUtils.Weekday.Tuesday, tuesdayCell);
            put(AppUtils.Weekday.Wednesday, wednesdayCell);
            put(AppUtils.Weekday.Thursday, thursdayCell);
            put(AppUtils.Weekday.Friday, fridayCell);
            put(AppUtils.Weekday.Saturday, saturdayCell);
            put(AppUtils.Weekday.Sunday, sundayCell);
        }};
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = "";
        if (schedule1Type == TimerConfig.ScheduleType.LOCK) {
            title = getString(R.string.id_lang_scheduled_lock_unlock);
        }
        else if (schedule1Type == TimerConfig.ScheduleType.AUTOLOCK_ON) {
            title = getString(R.string.id_lang_scheduled_autolock);
        }
        // With a schedule1Type other than LOCK or AUTOLOCK_ON the first part stays empty, which
        // leaves a leading space before the parenthesised weekday-limit text.
        title = String.format("%s (%s)", title, getString(R.string.id_lang_common_limit_weekday));
        titleView.setText(title);


        // This first pass sets only static text in each cell: the localised day name as the header
        // and the two schedule labels.
        for (Map.Entry<AppUtils.Weekday, ScheduleWeekdayCellView> entry : cellsByDay.entrySet()) {
            ScheduleWeekdayCellView view = entry.getValue();
            AppUtils.Weekday weekday = entry.getKey();

            String s;
            switch (weekday) {
                case Monday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_monday); break;
                case Tuesday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_tuesday); break;
                case Wednesday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_wednesday); break;
                case Thursday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_thursday); break;
                case Friday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_friday); break;
                case Saturday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_saturday); break;
                case Sunday: s = NinjaLockApp.getInstance().getString(R.string.id_lang_common_sunday); break;
                // Any Weekday value not listed above gets an empty header.
                default: s = ""; break;
            }
            view.sectionHeader.setText(s);
            view.schedule1Label.setText(schedule1Type.getLabel());
            view.schedule2Label.setText(schedule2Type.getLabel());
        }

        // This second pass loads model state. The enabled flag and time are set separately for
        // each schedule, so a day can be on in one schedule and off in the other.
        TimerSchedules timer1 = schedule.getSchedules(schedule1Type);
        TimerSchedules timer2 = schedule.getSchedules(schedule2Type);
        for (Map.Entry<AppUtils.Weekday, ScheduleWeekdayCellView> entry : cellsByDay.entrySet()) {
            ScheduleWeekdayCellView view = entry.getValue();
            AppUtils.Weekday weekday = entry.getKey();
            view.setSchedule1Enable(timer1.isEnabled(weekday));
            view.setSchedule2Enable(timer2.isEnabled(weekday));
            view.setSchedule1Time(timer1.getTime(weekday));
            view.setSchedule2Time(timer2.getTime(weekday));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs whenever the fragment leaves the foreground, including when the user goes back.
        // Every day's enabled flag and time from both cells overwrite the values in the shared
        // TimerSchedules, even for days the user did not touch.
        TimerSchedules timer1 = schedule.getSchedules(schedule1Type);
        TimerSchedules timer2 = schedule.getSchedules(schedule2Type);
        for (Map.Entry<AppUtils.Weekday, ScheduleWeekdayCellView> entry : cellsByDay.entrySet()) {
            ScheduleWeekdayCellView view = entry.getValue();
            AppUtils.Weekday weekday = entry.getKey();
            timer1.setEnabled(view.getSchedule1Enable(), weekday);
            timer2.setEnabled(view.getSchedule2Enable(), weekday);
            timer1.setTime(view.getSchedule1Time(), weekday);
            timer2.setTime(view.getSchedule2Time(), weekday);
        }
    }
}
