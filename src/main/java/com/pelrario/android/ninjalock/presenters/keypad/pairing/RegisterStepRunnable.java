/*
 * Performs one registration step each time it runs, choosing it by the fragment's first progress
 * flag that is still false. A step either posts a fresh instance to continue, starts a connect
 * whose presenter callbacks post the next one, shows a retry dialog, or waits for the keypad's
 * version. Every instance is posted to the fragment's handler thread, so the blocking server calls
 * stay off the UI thread. Once every flag is true, a run does nothing.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pairing;

import android.content.DialogInterface;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

final class RegisterStepRunnable implements Runnable {
    private final PairingGuideFragment fragment;

    RegisterStepRunnable(PairingGuideFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Calling connect() leads to onConnected, which registers the keypad with the server and
        // posts the next step itself.
        if (fragment.lockRegistered == false) {
            // サーバーに未登録のときは UUID を読みにいく
            fragment.registerTask.connect();
        }
        else if (fragment.nameSet == false) {
            // サーバーには登録が済んでいるが名前をつけていない
            fragment.activity.showProgress(fragment.getString(R.string.id_lang_progress_doing));

            // The keypad's name is the default-name format filled in with the lock's displayName.
            final String nameToSet = String.format(
                    fragment.getString(R.string.id_lang_keypad_name_default_fmt),
                    fragment.dataSource.displayName);
            // The call returns the keypad's device id, and 0 means the request failed. The
            // dialog's OK button posts this same step again, because nameSet is still false.
            final int deviceId = NinjaLockApi.updateKeypadKey(
                    fragment.registeringLock.bleName,
                    fragment.keypadCode,
                    nameToSet,
                    fragment.dataSource.deviceId);
            if (deviceId == 0) {
                // Network error
                fragment.activity.showDialogRes(
                        R.string.id_lang_common_error,
                        R.string.id_lang_error_network,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Try to execute again
                        fragment.handler.post(new RegisterStepRunnable(fragment));
                    }
                }, false);
            }
            else {
                // success
                fragment.registeringLock.deviceId = deviceId;
                // The id is stored on the keypad before the flag is set, because the
                // firmware-version step sends it to the server.
                fragment.nameSet = true;
                fragment.handler.post(new RegisterStepRunnable(fragment));
            }
        }
        else if (fragment.scanDone == false) {
            // UUID をよみこむ
            fragment.registerTask.connect();
        }
        else if (fragment.lockReady == false) {
            // 接続完了
            if (AppUtils.safeLength(fragment.registeringLock.info.receivedVersion) > 0) {
                fragment.registeringLock.info.version = fragment.registeringLock.info.receivedVersion;
                fragment.lockReady = true;
                fragment.handler.post(new RegisterStepRunnable(fragment));
            }
            else {
                // If the version is missing and the keypad is not ready, nothing is scheduled
                // here. The step runs again only when the presenter's onDeviceReady or
                // onConnectionLost posts it.
                if (fragment.registeringLock.isKeypadReady()) {
                    // 1秒後にもう一度確認する
                    fragment.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.handler.post(new RegisterStepRunnable(fragment));
                        }
                    }, 1000L);
                }
            }
        }
        else if (fragment.lockConfirmed == false) {
            // Registration completed in server and keypad
            // Send firmware version to server
            if (NinjaLockApi.updateFirmwareVersion(
                    fragment.registeringLock.groupId,
                    fragment.registeringLock.deviceId,
                    fragment.registeringLock.info.receivedVersion) == false) {
                // A failed upload leaves lockConfirmed false, so pressing OK on the dialog repeats
                // the upload.
                fragment.activity.showDialogRes(
                        R.string.id_lang_common_error,
                        R.string.id_lang_error_network,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Try to execute again
                                fragment.handler.post(new RegisterStepRunnable(fragment));
                            }
                        }, false);
            }
            else {
                fragment.registeringLock.info.version = fragment.registeringLock.info.receivedVersion;
                fragment.lockConfirmed = true;
                fragment.handler.post(new RegisterStepRunnable(fragment));
            }
        }
        else if (fragment.lockSaved == false) {
            // Update dataSource and Go to keypad pairing fragment
            fragment.lockSaved = true;
            // lockSaved is set before this work, so any run posted after this point finds every
            // flag true and does nothing.
            fragment.activity.dismissProgress();
            boolean found = false;
            // The keypad is added to the data source's list only if no entry with the same bleName
            // is already there, so pairing again does not add a duplicate.
            for (NinjaLockDevice device : fragment.dataSource.keypads) {
                if (device.bleName.equals(fragment.registeringLock.bleName)) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                fragment.dataSource.keypads.add(fragment.registeringLock);
            }

            // save to lock
            Device lockDevice = BleLockScanner.getInstance().findLockById(
                    fragment.dataSource.deviceId);
            // The same bleName check is repeated for the keypads of the lock that the scanner
            // finds by the data source's deviceId.
            found = false;
            for (NinjaLockDevice keypad : lockDevice.keypads) {
                if (keypad.bleName.equals(fragment.registeringLock.bleName)) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                lockDevice.keypads.add(fragment.registeringLock);
            }

            // The next screen takes over the same data source and the same keypad object.
            final KeypadPairingFragment frag = new KeypadPairingFragment();
            frag.dataSource = fragment.dataSource;
            frag.device = fragment.registeringLock;
            // KeypadPairingFragment's presenter receives the device callbacks from here on.
            frag.device.setListener(frag.keypadPresenter);
            fragment.activity.pushFragmentTitled(frag);
        }
    }
}
