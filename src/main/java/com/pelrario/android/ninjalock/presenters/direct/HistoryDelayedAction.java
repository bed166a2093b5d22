/*
 * Runs on the UI thread 500 ms after a history tap. It enables the history button again and pushes
 * an operation history screen that shares the presenter's data source.
 */
package com.pelrario.android.ninjalock.presenters.direct;

final class HistoryDelayedAction implements Runnable {
    final HistoryClickListener owner;

    HistoryDelayedAction(HistoryClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.presenter.historyButton.setEnabled(true);
        OperationHistoryFragment operationHistoryFragment = new OperationHistoryFragment();
        operationHistoryFragment.dataSource = owner.presenter.dataSource;
        owner.presenter.activity.pushFragmentTitled(operationHistoryFragment);
    }
}
