/*
 * Pairs or unpairs a keypad and its lock, or in unpair mode removes the link between them, as one
 * step-by-step flow driven by advanceFlow. In pair mode the keypad is scanned and bonded first,
 * then the lock is bonded, then a completion dialog is shown. In unpair mode the lock side is
 * cleared first, then the keypad is factory reset, then the keypad is deleted on the server and
 * dropped from the local lists. Each presenter does its blocking work on a connection or handler
 * thread and reports back through finishConnect or stopConnection. Those callbacks update the
 * device flags and call advanceFlow again, which picks the next step from the shared boolean
 * fields.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pairing;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.FactoryResetCallback;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.presenters.KeypadConnectPresenter;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.setting.SettingTopFragment;
import com.pelrario.android.ninjalock.presenters.keypad.dfu.KeypadDfuFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * The fragment's mode flag, the device's two paired flags, and the progress fields below together
 * decide which step advanceFlow runs. Callers must set device and paired before the view is
 * created.
 */
public final class KeypadPairingFragment extends PermissionFragment {

    /**
     * The keypad being handled. Its ninjalockPaired and keypadPaired flags are read to choose each
     * step, and the presenters' finish callbacks update them after each successful step.
     */
    public NinjaLockDevice device;
    /**
     * When false the screen pairs. When true it unpairs: titles and buttons switch to the unpair
     * texts, and every presenter takes its unpair branch.
     */
    public boolean paired;
    private TextView titleView;
    private TextView descriptionView;
    CheckBox deleteSettingsBox;
    Button nextButton;

    /**
     * Runs the blocking work off the UI thread: the scan polling loops, the server retry calls and
     * the restart-scan sequence.
     */
    Handler handler;
    HandlerThread handlerThread;

    /**
     * Set once the keypad has accepted the factory-reset command. A later advanceFlow then goes
     * straight to the server-side steps instead of scanning and resetting the keypad again.
     */
    boolean factoryResetDone;

    /**
     * Each presenter gets this fragment and reads its fields, such as paired, device, and
     * deleteSettings, while running.
     */
    NinjaLockPairingPresenter nlPresenter = new NinjaLockPairingPresenter(this);
    public KeypadPairingPresenter keypadPresenter = new KeypadPairingPresenter(this);
    public FactoryResetPresenter factoryResetPresenter = new FactoryResetPresenter(this);

    /**
     * Guards the final server delete and list cleanup in advanceFlow, so they run at most once
     * even if advanceFlow is entered again.
     */
    boolean keypadBondDone;
    /**
     * Taken from the checkbox when the user presses next. It decides whether the lock's group
     * options are reset during unpairing.
     */
    boolean deleteSettings;
    /**
     * Set after the reset settings have been written to the lock. A retry then skips reconnecting
     * and only repeats the server unpair call.
     */
    boolean settingsApplied;

    // -----------------------------------------------------------------------------
    // ライフサイクル
    // -----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread is started here and quit in onDestroy, so handler can only be used between
        // the two.
        handlerThread = new HandlerThread("KeypadPairingThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Pending posts are dropped before the looper quits, so no queued scan or retry runs after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pairing, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keypad presenter works on the same device object as the fragment. Flags it sets on
        // ninjaLock are therefore the ones advanceFlow later reads through device.
        keypadPresenter.ninjaLock = device;

        titleView = (TextView) view.findViewById(R.id.text_view_keypad_pairing_title);
        descriptionView = (TextView) view.findViewById(R.id.text_view_keypad_pairing_description);
        deleteSettingsBox = (CheckBox) view.findViewById(R.id.check_box_keypad_pairing_delete_settings);
        nextButton = (Button) view.findViewById(R.id.button_next);

        // In unpair mode with the lock still paired, the user must confirm in a destructive-style
        // dialog before anything runs. The dialog text depends on whether settings will be
        // deleted. In every other case the next step starts at once.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paired && device.ninjalockPaired) {
                    // The checkbox is read at click time, not when it changes, so the value in
                    // force is the one showing when next was pressed.
                    deleteSettings = deleteSettingsBox.isChecked();
                    if (deleteSettings) {
                        final String message = getString(R.string.id_lang_keypad_unpairing_confirm_delete_settings);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alertDialog_destructive).setTitle(R.string.id_lang_common_confirmation).setMessage(message)
                                .setPositiveButton(R.string.id_lang_keypad_unpairing_execute_with_delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        advanceFlow();
                                    }
                                }).setNegativeButton(R.string.id_lang_common_cancel, null);
                        activity.showDialog(builder, message);
                    } else {
                        final String message = getString(R.string.id_lang_keypad_unpairing_confirm_leave_settings);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alertDialog_destructive).setTitle(R.string.id_lang_common_confirmation).setMessage(message)
                                .setPositiveButton(R.string.id_lang_keypad_unpairing_execute, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        advanceFlow();
                                    }
                                }).setNegativeButton(R.string.id_lang_common_cancel, null);
                        activity.showDialog(builder, message);
                    }
                } else {
                    advanceFlow();
                }
            }
        });

        // The delete-settings choice is only shown when the lock side is actually being unpaired.
        // It starts checked, so by default settings are deleted.
        if (paired && device.ninjalockPaired) {
            deleteSettingsBox.setVisibility(View.VISIBLE);
            deleteSettingsBox.setChecked(true);

        } else {
            deleteSettingsBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setActionBarVisible(true);
        updateDescription();

        // When the app is active and its last result is Step.FIVE, the left bar button is
        // relabelled to return. It closes the activity with RESULT_OK, and the right bar button is
        // hidden.
        if (NinjaLockApp.getInstance().active && NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.FIVE) {
            activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            activity.setBarLeftVisibility(true, 0);
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            activity.setBarRightVisibility(false, 0);
        }
    }

    // -----------------------------------------------------------------------------
    // メソッド
    // -----------------------------------------------------------------------------
    void updateDescription() {
        // Posted through nextButton so the view changes run on the UI thread, even when
        // advanceFlow calls this from a presenter or handler thread. In pair mode the text names
        // the side still missing: if only the keypad is paired the lock text is used, and if both
        // are paired the done message is used. In unpair mode the title and button also switch. If
        // both sides, or neither side, are paired, the general unpair text is used.
        nextButton.post(new Runnable() {
            @Override
            public void run() {
                int resourceId;
                if (!paired) {
                    if (device.ninjalockPaired || device.keypadPaired) {
                        if (!device.ninjalockPaired) {
                            resourceId = R.string.id_lang_keypad_pairing_description_for_nl;
                        } else if (!device.keypadPaired) {
                            resourceId = R.string.id_lang_keypad_pairing_description_for_kp;
                        } else {
                            resourceId = R.string.id_lang_keypad_pairing_done_message;
                        }
                    } else {
                        resourceId = R.string.id_lang_keypad_pairing_description;
                    }
                } else {
                    titleView.setText(R.string.id_lang_keypad_unpairing);
                    nextButton.setText(R.string.id_lang_keypad_unpairing);

                    if (device.ninjalockPaired && device.keypadPaired) {
                        resourceId = R.string.id_lang_keypad_unpairing_description;
                    } else if (device.ninjalockPaired) {
                        resourceId = R.string.id_lang_keypad_unpairing_description_for_nl;
                    } else if (device.keypadPaired) {
                        resourceId = R.string.id_lang_keypad_unpairing_description_for_kp;
                    } else {
                        resourceId = R.string.id_lang_keypad_unpairing_description;
                    }
                }
                // Every branch above assigns a resource id, so the empty-text branch only runs if
                // a resource id were 0.
                if (resourceId != 0) {
                    descriptionView.setText(resourceId);
                } else {
                    descriptionView.setText("");
                }
            }
        });
    }

    /**
     * Final step of both flows. It drops any progress indicator and shows a completion dialog. The
     * real work happens when the user dismisses it.
     */
    void confirmPairing() {
        activity.dismissProgress();

        int message;

        if (!paired) {
            message = R.string.id_lang_keypad_pairing_done_message;
        } else {
            message = R.string.id_lang_keypad_unpairing_done_message;
        }

        // The final false argument is passed to showDialogRes as in the other calls here. The
        // click handler below either opens firmware update or pops back.
        activity.showDialogRes(R.string.id_lang_common_confirmation, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts a new lock connection with the updated dataSource before returning to
                // earlier screens.
                BleLockScanner.getInstance().connectLock(dataSource);
                // Looks for the fragment registered under that name. If it is missing and the app
                // is active, the next checks pick the root settings screen or end the activity.
                Fragment fragment = activity.findFragmentByName("0a790319b36c4f30");
                if (fragment == null && NinjaLockApp.getInstance().active) {
                    // For any step other than FIVE, the root fragment is used only if it is a
                    // SettingTopFragment. At Step.FIVE the activity finishes with RESULT_OK
                    // instead.
                    if (NinjaLockApp.getInstance().lastResult != NinjaLockApp.Step.FIVE) {
                        fragment = activity.findFragmentByName("RootFragmentName");
                        if (fragment instanceof SettingTopFragment) {
                            fragment = (SettingTopFragment) fragment;
                        } else {
                            fragment = null;
                        }
                    } else {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }

                // Copies the changed lock data into the settings screen's edited copy, so that
                // screen shows the new keypad state.
                if (fragment != null) {
                    ((SettingTopFragment) fragment).editedLock.copyFrom(dataSource);
                }

                // Only a new pairing of a supported device checks firmware. The keypad's version
                // string is compared with the latest keypad entry from the server, and any
                // difference counts as an update.
                if (!paired) {
                    if (device.isSupportedDevice()) {

                        try {
                            Map<DeviceInfo.DeviceType, DeviceInfo> latestFirmwares = NinjaLockApi.getLatestFirmwares();
                            DeviceInfo keypadInfo = latestFirmwares.get(DeviceInfo.DeviceType.KEYPAD);
                            String newVersion = keypadInfo.version;
                            String currentVersion = device.info.version;
                            // For example, a current version of "1.0" against a latest of "1.1"
                            // offers the update. Accepting opens KeypadDfuFragment with the same
                            // dataSource and device.
                            if (!currentVersion.equals(newVersion)) {
                                activity.showDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_keypad_new_firmware_found, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        KeypadDfuFragment dfuFragment = new KeypadDfuFragment();
                                        dfuFragment.dataSource = dataSource;
                                        dfuFragment.lockDevice = device;
                                        activity.pushFragmentTitled(dfuFragment);
                                    }
                                }, false);
                                // Returning skips the popToNameIfPresent below, so the firmware
                                // screen is pushed on top of this one instead.
                                return;
                            }
                        } catch (Exception e) {
                            // Any failure while fetching or comparing versions, such as a missing
                            // keypad entry, only resets Guard and falls through to the normal pop.
                            Guard.reset();
                        }
                    }
                }

                // Pops back to the fragment with that name if it is in the stack.
                activity.popToNameIfPresent("0a790319b36c4f30");

            }
        }, false);
    }

    /**
     * Finds the keypad's Bluetooth device and then connects the keypad presenter. The search runs
     * on the handler thread because it can block for up to about 15 seconds.
     */
    void scanForKeypad() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {

                    // If the keypad is not already ready, its stored Bluetooth device is cleared
                    // so bindDevices must find it afresh. Only a non-null device.device afterwards
                    // counts as found.
                    if (!device.isKeypadReady()) {
                        device.device = null;
                        BleLockScanner.getInstance().bindDevices(Arrays.asList(device));

                        // Not found at once, so the user is asked to press the keypad while the
                        // scan polls.
                        if (device.device == null) {
                            activity.showProgress(getString(R.string.id_lang_keypad_lock_unlock_press_progress));

                            Date start = new Date();
                            // The scan polls about once a second until found or until 15000 ms
                            // have passed since start. For example, started at t, the last attempt
                            // begins before t+15000 ms, so there are roughly 15 tries.
                            while (start.getTime() + 15000L > new Date().getTime()) {
                                BleLockScanner.getInstance().bindDevices(Arrays.asList(device));
                                if (device.device != null) {
                                    break;
                                }
                                AppUtils.sleepQuietly(1000);
                            }

                            activity.dismissProgress();
                        }
                    }
                    // Still not found: an error dialog is shown and the flow stops here. Pressing
                    // next calls advanceFlow again, which repeats this scan.
                    if (device.device == null) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_scan_not_found);
                        return;
                    }
                    // The keypad presenter then does the keypad-side pairing or factory reset in
                    // its onConnected.
                    keypadPresenter.connect();
                }
            }
        });
    }

    // -----------------------------------------------------------------------------
    // 内部クラス
    // -----------------------------------------------------------------------------
    final class NinjaLockPairingPresenter extends NinjaLockConnectPresenter {

        /**
         * Sets the base class's sleepFlag for this presenter. Its effect lies in
         * NinjaLockConnectPresenter.
         */
        protected NinjaLockPairingPresenter(PermissionFragment fragment) {
            super(fragment);

            sleepFlag = true;
        }

        /**
         * Runs on the connection thread after the lock connects. It returns a StatusCode value,
         * and that value reaches stopConnection.
         */
        @Override
        protected int onConnected() {
            // The lock connection is expected to be a NinjaLock2Connection. Its queue, lockId,
            // seed and sessionToken are used below.
            final NinjaLock2Connection adapter = (NinjaLock2Connection) dataSource.status;

            if (!paired) {

                // Waits for the async callback chain using a semaphore with one permit. The first
                // acquire takes the permit, and the second blocks until a callback releases it.
                // holder carries the status code back from the callback thread.
                final Semaphore semaphore = new Semaphore(1);
                final Holder holder = new Holder(0);

                // Pairing is two commands. sendKeys with the keypad's deviceId runs first, and
                // only on its success is the bond-keys command built and queued.
                adapter.sendKeys(device.deviceId, paired, new NinjaLockCommand.CommandCallback() {
                    @Override
                    public void onResponse(NinjaLockCommand command, int status) {
                        // Any nonzero status from sendKeys ends the chain with the send-keys error
                        // code.
                        if (status != 0) {
                            holder.value = StatusCode.NL_PAIRING_ERROR_SEND_KEYS.code;
                            semaphore.release();
                            return;
                        }

                        // Runs after the lock answers the bond-keys command. On success it records
                        // the pairing on the server. Each failure point has its own StatusCode,
                        // and every path releases the semaphore exactly once.
                        NinjaLockCommand.CommandCallback callback = new NinjaLockCommand.CommandCallback() {
                            @Override
                            public void onResponse(NinjaLockCommand command, int status) {
                                if (status != 0) {
                                    holder.value = StatusCode.NL_PAIRING_ERROR_BOND_KEYS.code;
                                    semaphore.release();
                                    return;
                                }

                                if (!setNinjaLockPaired(true)) {
                                    holder.value = StatusCode.NL_PAIRING_ERROR_SET_PAIRED.code;
                                    semaphore.release();
                                    return;
                                }

                                holder.value = StatusCode.SUCCESS.code;
                                semaphore.release();
                            }
                        };

                        // A single random byte is passed to NinjaLockApi as the initial vector for
                        // building the bond-keys command.
                        byte[] initialVector = new byte[1];
                        Random random = new Random();
                        random.nextBytes(initialVector);

                        // The command bytes come from NinjaLockApi using the lock's id, seed and
                        // session token. A null result is reported as a bond-keys error, not a
                        // send-keys error.
                        byte[] commandData = NinjaLockApi.getBondKeysForNinjaLock(adapter.lockId, device.deviceId, adapter.seed, adapter.sessionToken, initialVector);
                        if (commandData != null) {
                            NinjaLockCommand command2 = NinjaLockCommand.parse(commandData);
                            command2.responseCallback = callback;
                            adapter.queue.enqueue(command2);
                        } else {
                            holder.value = StatusCode.NL_PAIRING_ERROR_BOND_KEYS.code;
                            semaphore.release();
                        }
                    }
                });

                semaphore.acquireUninterruptibly();
                // 処理を待機
                semaphore.acquireUninterruptibly();
                // Returns the permit, so the semaphore ends with one permit as it started.
                semaphore.release();

                return holder.value;
            } else {
                // Unpairing uses the same one-permit wait but only one command: sendKeys with
                // paired set to true.
                final Semaphore semaphore = new Semaphore(1);
                final Holder holder = new Holder(0);

                adapter.sendKeys(device.deviceId, paired, new NinjaLockCommand.CommandCallback() {
                    @Override
                    public void onResponse(NinjaLockCommand command, int status) {
                        // Status 5 is accepted the same as 0. For example, a response of 5 still
                        // sets SUCCESS, and any other nonzero status gives the unpair send-keys
                        // error.
                        if (status != 0 && status != 5) {
                            holder.value = StatusCode.NL_UNPAIRING_ERROR_SEND_KEYS.code;
                            semaphore.release();
                            return;
                        }

                        holder.value = StatusCode.SUCCESS.code;
                        semaphore.release();
                    }
                });

                // 処理を待機
                semaphore.acquireUninterruptibly();
                // The first acquire above takes the permit, and this one waits for the sendKeys
                // callback to release it.
                semaphore.acquireUninterruptibly();
                semaphore.release();

                if (holder.value == StatusCode.SUCCESS.code) {
                    // With deleteSettings, the lock's group options are reset on the lock, then on
                    // the server, and only then is the pairing cleared on the server. Without it,
                    // only the server pairing is cleared.
                    if (deleteSettings) {
                        TimerConfig config = (TimerConfig) dataSource.settings;
                        // A clone is edited, so dataSource.settings keeps the old values until the
                        // server update succeeds.
                        TimerConfig updateConfig = config.cloneConfig();
                        // The device options are replaced with an object built by fromJson with no
                        // JSON. The old groupId is copied over so the options stay in the same
                        // group.
                        updateConfig.optionDevice = GroupOptions.fromJson((JSONObject) null);
                        updateConfig.optionDevice.groupId = config.optionDevice.groupId;
                        // Writes the new config to the lock, passing the previous settings. A
                        // failure returns before settingsApplied is set, so a retry writes the
                        // settings again.
                        if (!adapter.updateLockInfoWithPrevious(updateConfig, dataSource.settings)) {
                            return StatusCode.NL_UNPAIRING_ERROR_APPLY_SETTING.code;
                        }
                        // Set as soon as the lock holds the new settings. If a server step below
                        // fails, advanceFlow later skips this connection and only retries the
                        // server unpair.
                        settingsApplied = true;
                        // The new options go to the server first. Only if that works does the
                        // local settings change and the server pairing get cleared. Either failure
                        // returns the set-unpaired error.
                        boolean success = NinjaLockApi.updateGroupOptions(updateConfig.optionDevice);
                        if (success) {
                            dataSource.settings = updateConfig;
                            success = setNinjaLockPaired(false);
                        }
                        if (!success) {
                            return StatusCode.NL_UNPAIRING_ERROR_SET_UNPAIRED.code;
                        }
                        return StatusCode.SUCCESS.code;
                    } else {
                        if (!setNinjaLockPaired(false)) {
                            return StatusCode.NL_UNPAIRING_ERROR_SET_UNPAIRED.code;
                        }
                        return StatusCode.SUCCESS.code;
                    }
                } else {
                    return holder.value;
                }
            }
        }

        @Override
        public void onConnectResult(int result) {
            super.onConnectResult(result);
        }

        /**
         * Only success is passed on to the base stopConnection here. It flips the lock-paired flag
         * to match the mode and moves the flow forward.
         */
        @Override
        protected void stopConnection(int result) {
            if (result == StatusCode.SUCCESS.code) {
                super.stopConnection(result);
            }

            // The flag becomes true after pairing and false after unpairing, and advanceFlow uses
            // it to pick the next step.
            if (result == StatusCode.SUCCESS.code) {
                if (!paired) {
                    device.ninjalockPaired = true;
                } else {
                    device.ninjalockPaired = false;
                }

                advanceFlow();
            }
        }

        /**
         * Makes up to three server calls, sleeping 2 s after each failure. For example, two
         * failures and then a success take about 4 s of sleep. Three failures return false after
         * about 6 s.
         */
        boolean setNinjaLockPaired(boolean paired) {
            boolean success = false;
            for (int i = 0; i < 3; ++i) {
                success = NinjaLockApi.setNinjaLockPaired(dataSource.deviceId, device.deviceId, paired);
                if (success) {
                    break;
                }
                AppUtils.sleepQuietly(2000);
            }
            return success;
        }
    }

    /**
     * Handles the keypad side of pairing and unpairing over the keypad connection in ninjaLock.
     * Its finishConnect also switches to the after-pairing setup in the Step.FIVE case.
     */
    final class KeypadPairingPresenter extends KeypadConnectPresenter {

        protected KeypadPairingPresenter(PermissionFragment fragment) {
            super(fragment);
        }

        /**
         * Runs on the connection thread. The returned StatusCode value reaches finishConnect.
         */
        @Override
        protected int onConnected() {
            if (!paired) {

                final Semaphore semaphore = new Semaphore(1);
                final Holder holder = new Holder(0);

                // Mirrors the lock pairing but in the other direction. sendCommands goes to the
                // keypad with the lock's deviceId, then keypad bond keys are fetched and queued,
                // then the server records the keypad pairing.
                ninjaLock.sendCommands(dataSource.deviceId, paired, new NinjaLockCommand.CommandCallback() {
                    @Override
                    public void onResponse(NinjaLockCommand command, int status) {

                        if (status != 0) {
                            holder.value = StatusCode.KP_PAIRING_ERROR_SEND_KEYS.code;
                            semaphore.release();
                            return;
                        }

                        // The lock's deviceId is used as the group id when the keypad bond keys
                        // are built.
                        int groupId = dataSource.deviceId;

                        NinjaLockCommand.CommandCallback callback = new NinjaLockCommand.CommandCallback() {
                            @Override
                            public void onResponse(NinjaLockCommand command, int status) {
                                if (status != 0) {
                                    holder.value = StatusCode.KP_PAIRING_ERROR_BOND_KEYS.code;
                                    semaphore.release();
                                    return;
                                }

                                // A server failure after the keypad has bonded is reported as its
                                // own set-paired error.
                                if (!setKeypadPaired(true)) {
                                    holder.value = StatusCode.KP_PAIRING_ERROR_SET_PAIRED.code;
                                    semaphore.release();
                                    return;
                                }

                                holder.value = StatusCode.SUCCESS.code;
                                semaphore.release();
                            }
                        };

                        byte[] initialVector = new byte[1];
                        Random random = new Random();
                        random.nextBytes(initialVector);

                        // Built from the keypad connection's deviceId, seed and session token.
                        // Null command data is reported as a bond-keys error.
                        byte[] commandData = NinjaLockApi.getBondKeysForKeypad(groupId, ninjaLock.deviceId, ninjaLock.seed, ninjaLock.sessionToken, initialVector);
                        if (commandData != null) {
                            NinjaLockCommand command2 = NinjaLockCommand.parse(commandData);
                            command2.responseCallback = callback;
                            ninjaLock.queue.enqueue(command2);
                        } else {
                            holder.value = StatusCode.KP_PAIRING_ERROR_BOND_KEYS.code;
                            semaphore.release();
                        }
                    }
                });

                // The first acquire takes the single permit, and the second waits for one of the
                // callbacks to release it.
                semaphore.acquireUninterruptibly();
                // 処理を待機
                semaphore.acquireUninterruptibly();
                semaphore.release();

                return holder.value;
            } else {
                // Unpairing factory resets the keypad. unpairingFlag and the semaphore go to
                // FactoryResetCallback, and the flag's enabled value is read afterwards as the
                // reset result.
                final Semaphore semaphore = new Semaphore(1);
                final Flag unpairingFlag = new Flag();

                // The permit is taken before the command is queued, so the second acquire blocks
                // until the semaphore given to the callback is released.
                semaphore.acquireUninterruptibly();
                ninjaLock.queue.enqueue(NinjaLockCommand.factoryReset(new FactoryResetCallback(ninjaLock, unpairingFlag, semaphore)));
                semaphore.acquireUninterruptibly();
                semaphore.release();

                // The reset is recorded before the server call, so if setKeypadPaired fails,
                // advanceFlow only retries the server call.
                if (unpairingFlag.enabled) {
                    factoryResetDone = true;

                    // The server is only asked to clear the keypad pairing if the device still
                    // shows it as paired. Otherwise the reset alone counts as success.
                    if (device.keypadPaired) {
                        if (!setKeypadPaired(false)) {
                            return StatusCode.KP_UNPAIRING_ERROR_SET_UNPAIRED.code;
                        }
                        return StatusCode.SUCCESS.code;
                    } else {
                        return StatusCode.SUCCESS.code;
                    }
                } else {

                    return StatusCode.KP_UNPAIRING_ERROR_FACTORY_RESET.code;
                }
            }
        }

        @Override
        public void onConnectResult(int result) {
            super.onConnectResult(result);
        }

        /**
         * On success during a new pairing, when the app is active at Step.FIVE, the flow switches
         * to restartScan. It returns before the base finishConnect, the flag update and
         * advanceFlow.
         */
        @Override
        protected void finishConnect(int result) {

            if (result == StatusCode.SUCCESS.code) {

                // Both conditions, the app being active and its last result being Step.FIVE, must
                // hold for this switch. Unpairing and other app steps always take the normal path.
                if (NinjaLockApp.getInstance().active && NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.FIVE && !paired) {
                    restartScan();
                    return;
                } else {
                    super.finishConnect(result);
                }
            }

            // On success the keypad-paired flag follows the mode and the flow moves on. A failed
            // result changes no flags and does not call advanceFlow.
            if (result == StatusCode.SUCCESS.code) {
                if (!paired) {
                    ninjaLock.keypadPaired = true;
                } else {
                    ninjaLock.keypadPaired = false;
                }

                advanceFlow();
            }
        }

        /**
         * Same retry rule as setNinjaLockPaired: up to three server calls with a 2 s sleep after
         * each failure.
         */
        boolean setKeypadPaired(boolean paired) {
            boolean success = false;
            for (int i = 0; i < 3; ++i) {
                success = NinjaLockApi.setKeypadPaired(dataSource.deviceId, ninjaLock.deviceId, paired);
                if (success) {
                    break;
                }
                AppUtils.sleepQuietly(2000);
            }
            return success;
        }
    }

    /**
     * Picks and starts the next step from the mode and the device's flags. Each presenter's
     * success callback calls this again, so one run moves through the whole flow.
     */
    void advanceFlow() {
        updateDescription();
        // Pair mode handles the keypad first, then the lock, then shows completion. For example,
        // with keypadPaired true and ninjalockPaired false, only nlPresenter.connect runs.
        if (!paired) {
            if (!device.keypadPaired) {
                scanForKeypad();
            } else if (!device.ninjalockPaired) {
                // Keypadはペアリング済みなので、NinjaLock側のペアリングを行う
                nlPresenter.connect();
            } else {
                // NinjaLockもKeypadもペアリングを済ませているので、完了を表示する
                confirmPairing();
            }
        } else {
            // Unpair mode clears the lock side first, then the keypad. Progress is shown before
            // connecting or retrying.
            if (device.ninjalockPaired) {
                activity.showProgress(getString(R.string.id_lang_progress_connecting));

                // 設定の適用がまだなら接続から行う
                if (!settingsApplied) {
                    // A full connection runs sendKeys, the optional settings reset and the server
                    // unpair.
                    nlPresenter.connect();
                } else {
                    // The lock already holds the new settings, so only the server unpair is
                    // retried on the handler thread. Its result is handed to onConnectResult as if
                    // from a connection.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!nlPresenter.setNinjaLockPaired(false)) {
                                nlPresenter.onConnectResult(StatusCode.NL_UNPAIRING_ERROR_SET_UNPAIRED.code);
                            } else {
                                nlPresenter.onConnectResult(StatusCode.SUCCESS.code);
                            }
                        }
                    });
                }
            } else {
                if (device.keypadPaired) {
                    // The keypad is still marked paired. If it has not been reset, it is scanned
                    // and connected. If it has, only the server unpair is retried.
                    if (!factoryResetDone) {
                        scanForKeypad();
                    } else {
                        activity.showProgress(getString(R.string.id_lang_progress_connecting));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!keypadPresenter.setKeypadPaired(false)) {
                                    keypadPresenter.onConnectResult(StatusCode.KP_UNPAIRING_ERROR_SET_UNPAIRED.code);
                                } else {
                                    keypadPresenter.onConnectResult(StatusCode.SUCCESS.code);
                                }
                            }
                        });
                    }
                } else {
                    // Both sides are marked unpaired, but the keypad still needs a factory reset
                    // unless one has been done.
                    if (!factoryResetDone) {
                        scanForKeypad();
                    } else {
                        // After the reset, the keypad is deleted on the server once. A failure
                        // shows an error and leaves keypadBondDone false, so next tries again.
                        if (!keypadBondDone) {
                            if (!NinjaLockApi.deleteKeypad(device.groupId, device.deviceId)) {
                                activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_unpairing_failed_message);
                                return;
                            }
                            keypadBondDone = true;

                            // Keypads are matched by bleName to remove this keypad from the local
                            // lists.
                            String macAddress = device.bleName;
                            {
                                // Removal goes through the iterator so that every matching entry
                                // can be dropped while the list is being walked.
                                Iterator<NinjaLockDevice> iterator = dataSource.keypads.iterator();
                                while (iterator.hasNext()) {
                                    NinjaLockDevice ninjaLockDevice = iterator.next();
                                    if (ninjaLockDevice.bleName.equals(macAddress)) {
                                        iterator.remove();
                                    }
                                }
                            }
                            {
                                // The same removal is done on the scanner's copy of the lock,
                                // found by dataSource.deviceId, so later scans do not list the
                                // deleted keypad.
                                Iterator<NinjaLockDevice> iterator = BleLockScanner.getInstance().findLockById(dataSource.deviceId).keypads.iterator();
                                while (iterator.hasNext()) {
                                    NinjaLockDevice ninjaLockDevice = iterator.next();
                                    if (ninjaLockDevice.bleName.equals(macAddress)) {
                                        iterator.remove();
                                    }
                                }
                            }

                            confirmPairing();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after a new pairing at Step.FIVE. It disconnects, forgets cached keypad peripherals,
     * finds the keypad again and then runs FactoryResetPresenter to write the first settings.
     */
    void restartScan() {
        // The current connection is closed on the calling thread before the wait and rescan are
        // posted.
        device.disconnect();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    // Waits 3 s on the handler thread before clearing the device and rescanning.
                    AppUtils.sleepQuietly(3000);

                    device.device = null;
                    BleLockScanner scanner = BleLockScanner.getInstance();
                    // peripheralリストからKPで始まる名前のDeviceを除外する
                    Map<String, BluetoothDevice> keypads = new HashMap<>();
                    // Collects peripherals whose names start with "KP" and then removes them by
                    // name. This is done in two passes so foundPeripherals is not changed while
                    // its values are being walked.
                    for (BluetoothDevice peripheral : scanner.foundPeripherals.values()) {
                        String name = peripheral.getName();
                        if (name != null && name.startsWith("KP")) {
                            keypads.put(name, peripheral);
                        }
                    }
                    for (String name : keypads.keySet()) {
                        scanner.foundPeripherals.remove(name);
                    }

                    // A 1 s pause comes before the first bindDevices attempt, then the same
                    // polling as scanForKeypad runs: about once a second for up to 15000 ms.
                    AppUtils.sleepQuietly(1000);
                    BleLockScanner.getInstance().bindDevices(Arrays.asList(device));

                    // Shows the press prompt only if the first attempt did not find the keypad.
                    if (device.device == null) {
                        activity.showProgress(getString(R.string.id_lang_keypad_lock_unlock_press_progress));

                        Date start = new Date();
                        while (start.getTime() + 15000L > new Date().getTime()) {
                            BleLockScanner.getInstance().bindDevices(Arrays.asList(device));
                            if (device.device != null) {
                                break;
                            }
                            AppUtils.sleepQuietly(1000);
                        }
                        activity.dismissProgress();
                    }

                    // If the keypad is not found, next becomes a retry button that calls
                    // restartScan again, so the flow does not go back to advanceFlow.
                    if (device.device == null) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_scan_not_found);
                        showRetryButton();
                        return;
                    }

                    // The presenter's keypad reference is set before connecting, because
                    // onConnected writes to its settings.
                    factoryResetPresenter.ninjaLock = device;
                    factoryResetPresenter.connect();
                }
            }
        });
    }

    /**
     * Switches the next button to a retry label on the UI thread. The new listener replaces the
     * advanceFlow handler, so each later press reruns restartScan.
     */
    void showRetryButton() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextButton.setText("設定をリトライ");
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restartScan();
                    }
                });
            }
        });
    }

    /**
     * ペアリング直後のセットアップ
     */
    final class FactoryResetPresenter extends KeypadConnectPresenter {

        /**
         * After a successful pairing at Step.FIVE, this presenter connects to the keypad again to
         * apply its first settings.
         */
        protected FactoryResetPresenter(PermissionFragment fragment) {
            super(fragment);
        }

        @Override
        protected int onConnected() {
            // Edits the keypad's working settings: flagValue 1, iBeacon on, beep and lighting off.
            // sendSyncCommand then sends them, and its boolean result maps to SUCCESS or FAIL.
            ninjaLock.settings.working.flagValue = 1;
            ninjaLock.settings.working.iBeaconEnable = true;
            ninjaLock.settings.working.beepEnable = false;
            ninjaLock.settings.working.lightingEnable = false;

            if (ninjaLock.sendSyncCommand()) {
                return StatusCode.SUCCESS.code;
            }
            return StatusCode.FAIL.code;
        }

        @Override
        public void onConnectResult(int result) {
            super.onConnectResult(result);
        }

        /**
         * The base finishConnect runs for both results. Success shows a dialog whose OK closes the
         * activity with RESULT_OK, and failure offers the retry button.
         */
        @Override
        protected void finishConnect(int result) {
            super.finishConnect(result);
            if (result == StatusCode.SUCCESS.code) {
                activity.showOkCancelDialog("確認", "セットアップが完了しました", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }, false, null );
            } else {
                showRetryButton();
            }
        }
    }
}
