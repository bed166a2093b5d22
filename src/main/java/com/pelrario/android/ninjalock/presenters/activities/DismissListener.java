/*
 * Closes the clicked dialog, and every button index has the same result; onClick never reads the
 * stored activity.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {

    final NavigationActivity activity;
    public DismissListener(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
