/*
 * Handles the next button on the install check screen. Outside active mode it closes the device
 * connection and pops back to a named screen. In active mode the next step depends on
 * NinjaLockApp.lastResult: TWO pops to the root and ONE pushes AutoLockFragment.
 */
package com.pelrario.android.ninjalock.presenters.base.setting.nl2install;

import android.view.View;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.presenters.autolock.AutoLockFragment;

final class NextClickListener implements View.OnClickListener {

    final NL2InstallWorkCheckFragment fragment;

    NextClickListener(NL2InstallWorkCheckFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        boolean activeMode = NinjaLockApp.getInstance().active;
        if (!activeMode) {
            // The listener is cleared before disconnecting, so the operation panel is detached
            // first. A null status skips both calls.
            if (fragment.dataSource.status != null) {
                fragment.dataSource.status.setConnectionListener(null);
                fragment.dataSource.status.disconnect();
            }

            fragment.activity.popToNameIfPresent("64770cb996c2227c");
            return;
        }

        // 到達先処理
        if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.TWO) {
            fragment.activity.popToRootIfNeeded();
        } else if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE) {
            AutoLockFragment autoLockFragment = new AutoLockFragment();
            // The auto-lock screen gets the same dataSource, so it works on the same device and
            // connection.
            autoLockFragment.dataSource = fragment.dataSource;
            fragment.activity.pushFragmentTitled(autoLockFragment);
        }
    }
}
