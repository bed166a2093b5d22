/*
 * Edits a keypad's LED brightness, NFC and fake-password options and saves them to the device and
 * the server. The controls write straight into lock.settings.working, and updateSelection redraws
 * them and enables Save only while hasChanges reports a difference from the saved settings. Save
 * posts a job to a private HandlerThread that scans for up to 15 seconds for
 * dataSource.keypads.get(0), then hands that device to SaveTask. On success, SaveTask copies the
 * working settings into saved. onResume installs the Save button, its listener and a back
 * interceptor on the shared activity.
 */
package com.pelrario.android.ninjalock.presenters.keypad;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.presenters.KeypadConnectPresenter;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class KeypadOtherSettingsFragment extends PermissionFragment {

    @Override
    public final String getTitle() { return "e5e334d819940d5b"; }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dedicated thread is needed because the save job sleeps and retries for seconds.
        // Posting to this handler keeps that waiting off the main thread.
        handlerThread = new HandlerThread("NL2KeypadOtherSettingsFragment thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        // Pending posts are dropped before quitSafely, so a queued save job never starts after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_other_settings, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ledBrightnessCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_led_brightness);
        brightnessSpinner = (Spinner)view.findViewById(R.id.spinner_keypad_led_brightness);

        nfcCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_nfc_enable);
        nfcSwitch = (Switch)view.findViewById(R.id.switch_keypad_nfc);
        nfcFooter = (RelativeLayout)view.findViewById(R.id.footer_keypad_nfc);

        fakePasswordCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_fake_password_enable);
        fakePasswordSwitch = (Switch)view.findViewById(R.id.switch_keypad_fake_password);
        fakePasswordAboutCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_fake_password_about);

        // Items are listed from level 3 down to level 1, so spinner index i stands for brightness
        // 3 - i.
        final List<String> itemStrings = Arrays.asList(
                getString(R.string.id_lang_common_brightness_level_3),
                getString(R.string.id_lang_common_brightness_level_2),
                getString(R.string.id_lang_common_brightness_level_1));

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item);
        adapter.addAll(itemStrings);
        brightnessSpinner.setAdapter(adapter);
        brightnessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 gives brightness 3, and index 2 gives brightness 1.
                lock.settings.working.lightingBrightness = 3 - i;
                updateSelection();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {  }
        });
        nfcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                lock.settings.working.nfcEnable = isOn;
                // updateSelection re-evaluates hasChanges, so turning a switch back to its saved
                // value disables Save again.
                updateSelection();
            }
        });

        fakePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                lock.settings.working.fakePasswordEnable = isOn;
                updateSelection();
            }
        });

        fakePasswordAboutCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FakePasswordFragment fragment = new FakePasswordFragment();
                NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
                activity.pushFragmentTitled(fragment);
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        activity.setActionBarVisible(true);
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_save));
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        // --- scan for the device if it is not bound yet ---
                        NinjaLockDevice device = dataSource.keypads.get(0);
                        // The bound handle is cleared first so the null check below reflects a
                        // fresh bind and not a handle left from an earlier scan.
                        device.device = null;
                        BleLockScanner.getInstance().bindDevices(Arrays.asList(device));
                        // Only when the first bind fails does the user see progress while binding
                        // is retried.
                        if (device.device == null) {
                            activity.showProgress(getString(R.string.id_lang_keypad_lock_unlock_press_progress));
                            Date begin = new Date();
                            // This retries about once a second until 15000 ms after begin. A
                            // device found on any attempt breaks out early.
                            while(begin.getTime() + 15000L > new Date().getTime() ) {
                                BleLockScanner.getInstance().bindDevices(Arrays.asList(device));
                                if (device.device != null) {
                                    break;
                                } else {
                                    AppUtils.sleepQuietly(1000L);
                                }
                            }
                            activity.dismissProgress();
                        }
                        // After the timeout, a still-unbound device gets an error dialog and
                        // SaveTask is never started.
                        if (device.device == null) {
                            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_scan_not_found);
                        } else {
                            // ninjaLock must be set before connect because onConnected reads it
                            // for the sync, the upload and the saved copy.
                            saveTask.ninjaLock = device;
                            saveTask.connect();
                        }
                    }
                };
                handler.post(runner);
            }
        });
        // This is provisional: the updateSelection call at the end of onResume sets the enabled
        // state again from hasChanges.
        activity.setViewEnabled(R.id.bar_right_button, true);
        activity.setBarRightVisibility(true, android.R.anim.fade_in);
        activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public boolean shouldPopOnBack() {
                // Returning false keeps this screen while the confirm dialog is open. Only the
                // discard choice pops it, after restoring working from saved.
                if (lock.settings.hasChanges()) {
                    activity.showConfirmDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_confirm_discard_changes, R.string.id_lang_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // A fresh copy is taken so that later edits to working do not also
                            // change saved.
                            lock.settings.working = lock.settings.saved.copy();
                            activity.popFragment();
                        }
                    },true, R.string.id_lang_common_cancel, null);
                    return false;
                } else {
                    return true;
                }
            }
        };

        updateSelection();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // This undoes what onResume set on the shared activity: the right button, its listener and
        // the back interceptor. Without it, another screen would keep this fragment's Save handler.
        activity.setBarRightVisibility(false, android.R.anim.fade_out);
        activity.setRightButtonListener(null);
        activity.backInterceptor = null;
    }

    final void updateSelection() {
        // --- LED brightness level
        int brightness = 3 - lock.settings.working.lightingBrightness;      // level 3 to 1 ==> spinner index 0 to 2
        // Values above 3 would give a negative index. For example, lightingBrightness 5 gives -2,
        // which is clamped to index 0, the level-3 row.
        if (brightness < 0) { brightness = 0; }
        brightnessSpinner.setSelection(brightness);
        // --- NFC
        nfcSwitch.setChecked(lock.settings.working.nfcEnable);
        // --- Fake Password
        fakePasswordSwitch.setChecked(lock.settings.working.fakePasswordEnable);
        // Save is enabled exactly when working differs from saved, so this runs after every edit
        // and on resume.
        activity.setViewEnabled(R.id.bar_right_button, lock.settings.hasChanges());
    }

    // --- task that connects to the keypad and saves the settings ---
    SaveTask saveTask = new SaveTask(this);
    /**
     * The result of onConnected is one of three status codes: BT_FAIL when the sync command fails,
     * SUCCESS when the upload succeeds, or BT_SUCCESS_SERVER_FAIL when every upload attempt fails.
     */
    final class SaveTask extends KeypadConnectPresenter {
        protected SaveTask(PermissionFragment fragment) { super(fragment); }
        @Override
        protected final int onConnected() {
            // --- sends sync command ---
            boolean success = ninjaLock.sendSyncCommand();
            if (!success) { return StatusCode.BT_FAIL.code; }
            // --- updates settings, up to 3 attempts ---
            NinjaLockDevice ninja = ninjaLock;
            success = false;
            // There are three attempts, with a 2000 ms sleep after each failure, including the
            // last one. A complete failure therefore spends about 6 seconds sleeping.
            for(int i = 0; i < 3; i++) {
                success = NinjaLockApi.updateNinjaLockSettings(ninja);
                if (success) { break; }
                AppUtils.sleepQuietly(2000L);
            }
            if (success) {
                // The saved copy is replaced only after a successful update, so hasChanges stays
                // true and the Save button stays enabled if every attempt fails.
                ninja.settings.saved = ninja.settings.working.copy();
            }
            return success ? StatusCode.SUCCESS.code : StatusCode.BT_SUCCESS_SERVER_FAIL.code;
        }

        @Override
        protected final void finishConnect(int status) {
            super.finishConnect(status);
            // Only a full success shows the confirmation. Pressing its button pops this screen;
            // other statuses are left to the superclass handling.
            if (status == StatusCode.SUCCESS.code) {
                KeypadOtherSettingsFragment.this.activity.showDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_keypad_other_settings_save_done, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { KeypadOtherSettingsFragment.this.activity.popFragment(); }
                }, false); }
        }
    }
    /**
     * The owner must assign this before resume. All edits go to its working settings, and the
     * saved settings serve as the baseline for hasChanges.
     */
    public NinjaLockDevice lock;
    /**
     * Both are created in onCreate and stopped in onDestroy. The Save listener posts its
     * scan-and-save job here.
     */
    Handler handler;
    HandlerThread handlerThread;
    private RelativeLayout ledBrightnessCell;
    private Spinner brightnessSpinner;
    private RelativeLayout nfcCell;
    private Switch nfcSwitch;
    private RelativeLayout nfcFooter;
    private RelativeLayout fakePasswordCell;
    private Switch fakePasswordSwitch;
    private RelativeLayout fakePasswordAboutCell;
}
