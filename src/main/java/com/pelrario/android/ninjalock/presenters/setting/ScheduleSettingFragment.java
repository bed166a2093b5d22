/*
 * Shows the two timer schedule switches and the auto-lock interval, and writes the switches
 * straight into the TimerConfig held in dataSource.settings. Each switch or cell gets a listener
 * class that updates that config or opens a sub-screen. Every change ends in refreshViews, which
 * shows or hides the edit cells and tells the callback screen to refresh its save state. The
 * callback must be set before the views are drawn, since refreshViews calls it unconditionally.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

import java.util.Locale;

public final class ScheduleSettingFragment extends PermissionFragment {
    /**
     * Notified on every redraw through refreshSaveState; it must not be null.
     */
    public SettingTopFragment callback;
    /**
     * The same object as dataSource.settings, cast to TimerConfig.
     */
    com.pelrario.android.ninjalock.data.network.device.TimerConfig schedule;

    private Switch lockUnlockSwitch;
    private RelativeLayout lockUnlockEditCell;
    private Switch autolockSwitch;
    private RelativeLayout autolockEditCell;
    private RelativeLayout autolockIntervalCell;
    private TextView autolockIntervalText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schedule = (com.pelrario.android.ninjalock.data.network.device.TimerConfig) dataSource.settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All views are looked up before any setChecked call, because setChecked fires the
        // listener when the state changes, and that listener's refreshViews touches every cell.
        lockUnlockSwitch = (Switch) view.findViewById(R.id.schedule_lock_unlock_enable_switch);
        lockUnlockEditCell = (RelativeLayout) view.findViewById(R.id.schedule_lock_unlock_edit_cell);
        autolockSwitch = (Switch) view.findViewById(R.id.schedule_autolock_enable_switch);
        autolockEditCell = (RelativeLayout) view.findViewById(R.id.schedule_autolock_edit_cell);
        autolockIntervalCell = (RelativeLayout) view.findViewById(R.id.autolock_interval_edit_cell);
        autolockIntervalText = (TextView) view.findViewById(R.id.autolock_interval_textview);

        lockUnlockSwitch.setOnCheckedChangeListener(new LockUnlockSwitchListener(this));
        // The listener is attached before the stored state is set, so a stored true runs it once
        // and writes back the same value.
        lockUnlockSwitch.setChecked(schedule.autoOperationTimerEnable);
        lockUnlockEditCell.setOnClickListener(new LockUnlockEditClickListener(this));

        autolockSwitch.setOnCheckedChangeListener(new AutolockSwitchListener(this));
        // For auto-lock, that first run also applies the 10-second minimum to a shorter stored
        // interval.
        autolockSwitch.setChecked(schedule.autolockTimerEnabled);
        autolockEditCell.setOnClickListener(new AutolockEditClickListener(this));

        autolockIntervalCell.setOnClickListener(new AutolockIntervalClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on each resume to pick up an interval changed on the interval screen.
        refreshViews();
    }

    void refreshViews() {
        if (schedule.autoOperationTimerEnable) {
            lockUnlockEditCell.setVisibility(View.VISIBLE);
        } else {
            lockUnlockEditCell.setVisibility(View.GONE);
        }

        if (schedule.autolockTimerEnabled) {
            autolockEditCell.setVisibility(View.VISIBLE);
            autolockIntervalCell.setVisibility(View.VISIBLE);

            // Formatting with Locale.US avoids locale-specific digits in the interval number.
            String interval = String.format(Locale.US, getString(R.string.id_lang_common_seconds_fmt),
                    dataSource.settings.autoLockTime);
            autolockIntervalText.setText(interval);

        } else {
            autolockEditCell.setVisibility(View.GONE);
            autolockIntervalCell.setVisibility(View.GONE);
        }

        callback.refreshSaveState();
    }
}
