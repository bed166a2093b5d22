/*
 * Deletes the edited entry from the shared timer config and leaves the edit screen.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final DeleteCellClickListener cellClickListener;

    DeleteConfirmListener(DeleteCellClickListener cellClickListener) {
        this.cellClickListener = cellClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The entry is found by originalDate and originalType, so an unsaved change of date or
        // type on the screen does not alter which entry is removed.
        cellClickListener.fragment.lockSchedules
                .getSchedules(cellClickListener.fragment.originalType)
                .remove(cellClickListener.fragment.originalDate);
        cellClickListener.fragment.activity.popFragment();
    }
}
