/*
 * Sets the edit screen's selected type to the second type when its radio becomes checked, then
 * redraws the screen.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.widget.CompoundButton;

final class SelectSecondTypeListener implements CompoundButton.OnCheckedChangeListener {
    private final ScheduleDateTimeEditFragment fragment;

    SelectSecondTypeListener(ScheduleDateTimeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a check event changes the selection; an uncheck leaves it alone.
        if (isChecked) {
            fragment.selectedType = fragment.secondType;
            fragment.refreshViews();
        }
    }
}
