/*
 * Shows a menu for choosing how a pair of timer schedules is edited, by weekday or by specific
 * dates, and summarises both schedules each time it resumes. The creator sets dataSource and the
 * two schedule types before the fragment is shown. A tap hands the same dataSource and types to
 * ScheduleWeekdayFragment or ScheduleDateTimeListFragment, which edit the shared TimerConfig. The
 * summary is rebuilt in onResume, so changes made in a pushed fragment appear when the user
 * navigates back.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.TimerSchedules;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

public final class ScheduleModeSelectFragment extends PermissionFragment {
    private TextView titleView;
    private RelativeLayout weekdayCell;
    private TextView weekdayText;
    private RelativeLayout datetimeCell;
    private TextView datetimeText;

    /**
     * Set by the creating fragment before it is pushed. schedule1Type also picks the title, and
     * both types select which TimerSchedules are read from the TimerConfig.
     */
    TimerConfig.ScheduleType schedule1Type;
    TimerConfig.ScheduleType schedule2Type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_schedule_mode_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.navigation_bar_title);
        weekdayCell = (RelativeLayout) view.findViewById(R.id.schedule_type_weekday_cell);
        weekdayText = (TextView) view.findViewById(R.id.schedule_type_weekday_textview);
        datetimeCell = (RelativeLayout) view.findViewById(R.id.schedule_type_datetime_cell);
        datetimeText = (TextView) view.findViewById(R.id.schedule_type_datetime_textview);

        weekdayCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScheduleWeekdayFragment fragment = new ScheduleWeekdayFragment();
                fragment.dataSource = dataSource;
                fragment.schedule1Type = schedule1Type;
                fragment.schedule2Type = schedule2Type;
                activity.pushFragmentTitled(fragment);
            }
        });

        datetimeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScheduleDateTimeListFragment fragment = new ScheduleDateTimeListFragment();
                fragment.dataSource = dataSource;
                fragment.firstType = schedule1Type;
                fragment.secondType = schedule2Type;
                activity.pushFragmentTitled(fragment);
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
        // Sets the app phase each time this screen comes to the front, including on return from a
        // pushed child.
        NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.THREE;
        // If the first type is neither LOCK nor AUTOLOCK_ON, the title keeps whatever text the
        // layout gave it.
        if (schedule1Type == TimerConfig.ScheduleType.LOCK) {
            titleView.setText(R.string.id_lang_scheduled_lock_unlock);
        }
        else if (schedule1Type == TimerConfig.ScheduleType.AUTOLOCK_ON) {
            titleView.setText(R.string.id_lang_scheduled_autolock);
        }

        // dataSource.settings must be a TimerConfig here, otherwise the cast throws.
        TimerConfig config = (TimerConfig)dataSource.settings;
        TimerSchedules timer1 = config.getSchedules(schedule1Type);
        TimerSchedules timer2 = config.getSchedules(schedule2Type);

        StringBuilder sb = new StringBuilder();
        // Days follow the declaration order of Weekday, and a day appears once even when both
        // schedules enable it. For example, Monday enabled only in timer1 and Wednesday only in
        // timer2 gives Monday's short name, a slash, then Wednesday's short name. With no enabled
        // day the text is empty.
        for (AppUtils.Weekday weekday : AppUtils.Weekday.values()) {
            if (timer1.isEnabled(weekday) || timer2.isEnabled(weekday)) {
                if (sb.length() != 0) {
                    sb.append("/");
                }
                sb.append(weekday.getShortName());
            }
        }
        String s = sb.toString();
        weekdayText.setText(s);

        // Dates from both schedules are summed, so 2 dates in one and 3 in the other show a count
        // of 5 through the localised count format.
        int count = timer1.getDates().size() + timer2.getDates().size();
        s = String.format(getString(R.string.id_lang_common_count_fmt), Integer.valueOf(count));
        datetimeText.setText(s);

    }
}
