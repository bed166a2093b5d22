/*
 * Sets the edit screen's selected type to the first type when its radio becomes checked, then
 * redraws the screen.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.widget.CompoundButton;

final class SelectFirstTypeListener implements CompoundButton.OnCheckedChangeListener {
    private final ScheduleDateTimeEditFragment fragment;

    SelectFirstTypeListener(ScheduleDateTimeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecked events are ignored, so only the radio being checked changes the selection.
        if (isChecked) {
            fragment.selectedType = fragment.firstType;
            fragment.refreshViews();
        }
    }
}
