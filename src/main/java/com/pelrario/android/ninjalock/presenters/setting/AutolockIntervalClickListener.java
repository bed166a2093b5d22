/*
 * Opens the auto-lock interval screen on the same data source as the schedule settings screen.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.view.View;

import com.pelrario.android.ninjalock.NinjaLockApp;

final class AutolockIntervalClickListener implements View.OnClickListener {
    private final ScheduleSettingFragment fragment;

    AutolockIntervalClickListener(ScheduleSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AutolockIntervalFragment intervalFragment = new AutolockIntervalFragment();
        intervalFragment.dataSource = fragment.dataSource;

        // The app-wide mode is switched to Phase.THREE before the push, so it is already set when
        // the interval screen starts.
        NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.THREE;
        fragment.activity.pushFragmentTitled(intervalFragment);
    }
}
