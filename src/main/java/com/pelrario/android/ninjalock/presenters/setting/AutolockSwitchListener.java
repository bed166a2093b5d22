/*
 * Copies the auto-lock switch state into the shared timer config and redraws the settings screen.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.widget.CompoundButton;

final class AutolockSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final ScheduleSettingFragment fragment;

    AutolockSwitchListener(ScheduleSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.schedule.autolockTimerEnabled = isChecked;

        // 自動施錠時間が10秒未満なら10秒に設定
        if (fragment.dataSource.settings.autoLockTime < 10)
            fragment.dataSource.settings.autoLockTime = 10;

        // The minimum is applied whether the switch turns on or off, and before redrawing, so a
        // stored 5 seconds is shown as 10.
        fragment.refreshViews();
    }
}
