/*
 * Opens the firmware update screen for one lock. It reads the target BLE name from the launching
 * intent, finds that name in the scanner's list of nearby locks, and gives the matching Device to
 * a FirmwareUpdatePresenter before showing it.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.dfu.FirmwareUpdatePresenter;

import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUActivity extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        Intent intent = getIntent();
        String targetBLEName = intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME);
        // Stays null if no nearby lock has the requested name, and the presenter then gets null as
        // its data source.
        Device targetDevice = null;
        List<Device> devices = BleLockScanner.getInstance().nearbyLocks;
        for (Device device: devices) {
            if (device.bleName.equals(targetBLEName)) {
                targetDevice = device;
                break;
            }
        }
        FirmwareUpdatePresenter dfuFragment = new FirmwareUpdatePresenter();
        dfuFragment.dataSource = targetDevice;
        pushFragmentTitled(dfuFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
