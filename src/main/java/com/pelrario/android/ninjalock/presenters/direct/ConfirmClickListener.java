/*
 * Shows a confirmation dialog whose body is the lock's weekly schedule, formatted for the data
 * source's time zone, when the weekday-limit button is tapped.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.view.View;

import com.pelrario.android.ninjalock.R;

final class ConfirmClickListener implements View.OnClickListener {
    final LockPresenter presenter;

    ConfirmClickListener(LockPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        presenter.activity.showMessageDialog(presenter.getString(R.string.id_lang_common_confirmation), presenter.dataSource.info.formatWeekSchedule(presenter.dataSource.timeZone));
    }
}
