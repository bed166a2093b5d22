/*
 * Opens the schedule mode selection screen for lock and unlock timers, on the shared data source,
 * with UNLOCK as the first schedule type and LOCK as the second.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.view.View;

final class LockUnlockEditClickListener implements View.OnClickListener {
    private final ScheduleSettingFragment fragment;

    LockUnlockEditClickListener(ScheduleSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ScheduleModeSelectFragment fragment = new ScheduleModeSelectFragment();
        fragment.dataSource = this.fragment.dataSource;
        // The order matches AutolockEditClickListener, with the unlock or off type in the first
        // slot.
        fragment.schedule1Type = com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.UNLOCK;
        fragment.schedule2Type = com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.LOCK;
        this.fragment.activity.pushFragmentTitled(fragment);
    }
}
