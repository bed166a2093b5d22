/*
 * Handles the history button: it forwards the tap to the button's own onClick, disables the
 * button, and lets HistoryDelayedAction continue after 500 ms.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.view.View;

final class HistoryClickListener  implements View.OnClickListener {
    final LockPresenter presenter;

    HistoryClickListener(LockPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        presenter.historyButton.onClick(v);
        presenter.historyButton.setEnabled(false);
        presenter.historyButton.postDelayed(new HistoryDelayedAction(this), 500L);
    }
}
