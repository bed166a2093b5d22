/*
 * Receives the date chosen in the picker and stores it as the edit screen's selected date.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

import java.util.Date;

final class DatePickedCallback implements PermissionFragment.DateTimeListener {
    private final DateCellClickListener cellClickListener;

    DatePickedCallback(DateCellClickListener cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    @Override
    public void onDateTimeSet(Date date) {
        cellClickListener.fragment.selectedDate = date;
        // Redrawing updates the shown date and recomputes whether the confirm button is enabled.
        cellClickListener.fragment.refreshViews();
    }
}
