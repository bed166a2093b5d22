/*
 * Handles the user list button: it forwards the tap to the button's own onClick, disables the
 * button so further taps are ignored, and runs UserListDelayedAction 500 ms later.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.view.View;

final class UserListClickListener implements View.OnClickListener {
    final LockPresenter presenter;

    UserListClickListener(LockPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        presenter.userListButton.onClick(v);
        presenter.userListButton.setEnabled(false);
        presenter.userListButton.postDelayed(new UserListDelayedAction(this), 500L);
    }
}
