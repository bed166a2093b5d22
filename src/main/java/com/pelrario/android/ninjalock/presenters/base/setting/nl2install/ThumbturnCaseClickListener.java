/*
 * Opens AdditionalDegreeFragment for the same device, first detaching the current operation panel
 * from the device's connection events.
 */
package com.pelrario.android.ninjalock.presenters.base.setting.nl2install;

import android.view.View;

import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;

final class ThumbturnCaseClickListener implements View.OnClickListener {

    final NL2InstallWorkCheckFragment fragment;

    ThumbturnCaseClickListener(NL2InstallWorkCheckFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        AdditionalDegreeFragment nextFragment = new AdditionalDegreeFragment();
        nextFragment.dataSource = fragment.dataSource;
        // nextFragment.dataSource is the same object as fragment.dataSource. Clearing its listener
        // therefore stops events reaching this screen's panel, while the connection itself stays
        // open.
        if (fragment.dataSource.status != null) {
            nextFragment.dataSource.status.setConnectionListener(null);
        }
        fragment.activity.pushFragmentTitled(nextFragment);
    }
}
