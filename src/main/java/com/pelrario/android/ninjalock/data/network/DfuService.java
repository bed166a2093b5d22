/*
 * Plugs the Nordic DFU library's base service into the app: debug mode is switched on, and tapping
 * the progress notification opens DFUActivity.
 */
package com.pelrario.android.ninjalock.data.network;

import android.app.Activity;

import com.pelrario.android.ninjalock.presenters.activities.DFUActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * <pre>
 * DfuService
 *
 */
public class DfuService extends DfuBaseService {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDebug() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUActivity.class;
    }
}
