/*
 * Opens the schedule mode selection screen for auto-lock timers. It hands that screen the shared
 * data source, with AUTOLOCK_OFF as the first schedule type and AUTOLOCK_ON as the second.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.view.View;

final class AutolockEditClickListener implements View.OnClickListener {
    private final ScheduleSettingFragment fragment;

    AutolockEditClickListener(ScheduleSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The local name shadows the field, so the owning settings screen is reached through
        // this.fragment.
        ScheduleModeSelectFragment fragment = new ScheduleModeSelectFragment();
        fragment.dataSource = this.fragment.dataSource;
        fragment.schedule1Type = com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.AUTOLOCK_OFF;
        fragment.schedule2Type = com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.AUTOLOCK_ON;
        this.fragment.activity.pushFragmentTitled(fragment);
    }
}
