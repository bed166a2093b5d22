/*
 * Asks the user to confirm deleting the schedule entry being edited. The removal itself is done by
 * DeleteConfirmListener, which the dialog calls.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.view.View;

import com.pelrario.android.ninjalock.R;

final class DeleteCellClickListener implements View.OnClickListener {
    /**
     * Read by DeleteConfirmListener to reach the edit screen.
     */
    final ScheduleDateTimeEditFragment fragment;

    DeleteCellClickListener(ScheduleDateTimeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.activity.showDialogRes(R.string.id_lang_schedule_delete_title,
                R.string.id_lang_schedule_delete_message, new DeleteConfirmListener(this), true);
    }
}
