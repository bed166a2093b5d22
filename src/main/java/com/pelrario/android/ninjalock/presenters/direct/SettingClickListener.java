/*
 * Handles the setting button the same way: it forwards the tap to the button's onClick, disables
 * the button to block repeat taps, then runs SettingDelayedAction after 500 ms.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.view.View;

final class SettingClickListener implements View.OnClickListener {
    final LockPresenter presenter;

    SettingClickListener(LockPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        presenter.settingButton.onClick(v);
        presenter.settingButton.setEnabled(false);
        presenter.settingButton.postDelayed(new SettingDelayedAction(this), 500L);
    }
}
