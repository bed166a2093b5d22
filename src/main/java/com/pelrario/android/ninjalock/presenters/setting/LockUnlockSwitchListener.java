/*
 * Copies the lock/unlock timer switch into the shared timer config, then redraws the settings
 * screen so the edit cell shows only while this timer is enabled.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.widget.CompoundButton;

final class LockUnlockSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final ScheduleSettingFragment fragment;
    LockUnlockSwitchListener(ScheduleSettingFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.schedule.autoOperationTimerEnable = isChecked;
        fragment.refreshViews();
    }
}
