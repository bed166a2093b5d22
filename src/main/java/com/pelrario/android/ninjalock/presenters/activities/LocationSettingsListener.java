/*
 * Handles a dialog button by returning the navigation stack to its root screen and then opening
 * the system location settings. When NinjaLockApp's active flag is false, the settings page opens
 * in a new task and stays out of history and recents. When the flag is true, a home_enabled
 * setting of "true" is saved before the page opens.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.util.AppPreferences;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {

    final NavigationActivity activity;
    public LocationSettingsListener(NavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.popToRootIfNeeded();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if(!NinjaLockApp.getInstance().active) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        if(NinjaLockApp.getInstance().active) {
            AppPreferences.saveSharedSetting("home_enabled", "true");
        }
        activity.startActivity(intent);
    }
};
