/*
 * Builds and drives the keypad settings screen for the device held in the inherited dataSource and
 * in keypadPresenter.dataSource. onViewCreated binds the views and wires listeners: switches write
 * into the shared GroupOptions object keypadSetting and then ask keypadPresenter to re-evaluate
 * the save state, while cells and buttons push sub-fragments that get keypadSetting or the
 * presenter's data source. refresh(), run on every resume or through refreshOnUiThread, picks the
 * first keypad, chooses between the register layout and the settings layout, reloads keypadSetting
 * from the device settings and redraws each group. keypadPresenter must be assigned before the
 * view is created, because both the listeners and refresh() dereference it.
 */
package com.pelrario.android.ninjalock.presenters.keypad;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.keypadtest.KeypadCommandTestFragment;
import com.pelrario.android.ninjalock.presenters.setting.SettingTopFragment;
import com.pelrario.android.ninjalock.presenters.main.setting.keypad.config.pass.PassListFragment;
import com.pelrario.android.ninjalock.presenters.keypad.dfu.KeypadDfuFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pairing.KeypadPairingFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pairing.PairingGuideFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * プロパティ画面: キーパッド
 */
public final class KeypadSettingFragment extends PermissionFragment {

    /**
     * Assigned by the code that creates this fragment. Its dataSource, editedLock,
     * refreshSaveState, hasUnsavedChanges and showFirmwareDialog are all used here.
     */
    public SettingTopFragment keypadPresenter;
    /**
     * Its label and purpose change with pairing state. refresh() sets the title, and the click
     * listener decides between discard confirmation, firmware dialog, pairing guide or pairing
     * screen.
     */
    Button registerButton;
    /**
     * First entry of keypadPresenter.dataSource.keypads, or null when that list is null or empty.
     * refresh() recomputes it, and the listeners, version display and battery fetch read it.
     */
    NinjaLockDevice firstLock;
    /**
     * Set in refresh() from the device settings. Sub-fragments receive this same reference as
     * their settings, so their edits land in this object and show up when refresh() runs again on
     * resume.
     */
    GroupOptions keypadSetting;

    /**
     * Latest firmware info per device type, loaded once in onCreate. refresh() reads the KEYPAD
     * entry to decide whether a firmware update is offered.
     */
    private Map<DeviceInfo.DeviceType, DeviceInfo> deviceInfoMap;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only views bound here are used later. onViewCreated runs before onResume, so every field
        // is set before refresh() touches it.
        settingsLayout = (RelativeLayout) view.findViewById(R.id.layout_keypad_setting);

        pinNoLimitEnableCell = (RelativeLayout) view.findViewById(R.id.cell_pin_no_limit_enable);
        pinNoLimitSwitch = (Switch) view.findViewById(R.id.switch_pin_no_limit);
        pinNoLimitEditCell = (RelativeLayout) view.findViewById(R.id.cell_pin_no_limit_edit);
        pinNoLimitCountText = (TextView) view.findViewById(R.id.text_view_pin_no_limit_count);

        pinLimitPeriodEnableCell = (RelativeLayout) view.findViewById(R.id.cell_pin_limit_period_enable);
        pinLimitPeriodSwitch = (Switch) view.findViewById(R.id.switch_pin_limit_period);
        pinLimitPeriodEditCell = (RelativeLayout) view.findViewById(R.id.cell_pin_limit_period_edit);
        pinLimitPeriodCountText = (TextView) view.findViewById(R.id.text_view_pin_limit_period_count);

        pinCyclePasswordEnableCell = (RelativeLayout) view.findViewById(R.id.cell_pin_cycle_password_enable);
        pinCyclePasswordSwitch = (Switch) view.findViewById(R.id.switch_pin_cycle_password);
        pinCyclePasswordEditCell = (RelativeLayout) view.findViewById(R.id.cell_pin_cycle_password_edit);
        pinCyclePasswordTypeText = (TextView) view.findViewById(R.id.text_view_pin_cycle_password_type);
        pinCyclePasswordCurrentCell = (RelativeLayout) view.findViewById(R.id.cell_pin_cycle_password_current);
        pinCyclePasswordCurrentText = (TextView) view.findViewById(R.id.text_view_pin_cycle_password_current);

        nfcEnableCell = (RelativeLayout) view.findViewById(R.id.cell_nfc_enable);
        nfcSwitch = (Switch) view.findViewById(R.id.switch_nfc_enable);
        nfcEditCell = (RelativeLayout) view.findViewById(R.id.cell_nef_edit);
        nfcCountText = (TextView) view.findViewById(R.id.text_view_nfc_count);

        batteryCell = (RelativeLayout) view.findViewById(R.id.cell_keypad_status_battery);
        batteryText = (TextView) view.findViewById(R.id.text_view_keypad_status_battery);
        firmwareCell = (RelativeLayout) view.findViewById(R.id.cell_keypad_status_firmware_version);
        firmwareVersionText = (TextView) view.findViewById(R.id.text_view_keypad_status_firmware_version);
        dfuDisclosure = (ImageView) view.findViewById(R.id.image_view_keypad_dfu_disclosure);

        otherSettingsSection = (LinearLayout) view.findViewById(R.id.section_other_settings);
        otherSettingsCell = (RelativeLayout) view.findViewById(R.id.cell_other_settings);
        unpairingButton = (Button) view.findViewById(R.id.button_unpairing);
        directCommandButton = (Button) view.findViewById(R.id.button_keypad_direct_command);

        registerLayout = (RelativeLayout) view.findViewById(R.id.layout_keypad_register);
        keypadImage = (ImageView) view.findViewById(R.id.image_view_keypad_image);
        inProgressText = (TextView) view.findViewById(R.id.text_view_in_progress);
        registerButton = (Button) view.findViewById(R.id.button_keypad_register);

        //region 設定画面のセットアップ

        // PIN無期限
        pinNoLimitSwitch.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            // Calling setChecked from refreshPinNoLimit fires this listener only when the state
            // actually changes. It then writes the same value and refreshes again, and the second
            // setChecked is a no-op, so the re-entry stops after one round.
            keypadSetting.pinNoLimitEnabled = isEnabled;
            refreshPinNoLimit();
            keypadPresenter.refreshSaveState();
        });
        pinNoLimitEditCell.setOnClickListener(v -> {
            PassListFragment fragment = new PassListFragment();
            fragment.settings = keypadSetting;
            fragment.passType = Pass.PassType.PIN_NO_LIMIT;
            // Every navigation in this fragment sets the app-wide mode to Phase.FOUR immediately
            // before pushing the next fragment.
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });

        // PIN期間限定
        pinLimitPeriodSwitch.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            keypadSetting.pinPeriodEnabled = isEnabled;
            refreshPinLimitPeriod();
            keypadPresenter.refreshSaveState();
        });
        pinLimitPeriodEditCell.setOnClickListener(v -> {
            PassListFragment fragment = new PassListFragment();
            fragment.settings = keypadSetting;
            fragment.passType = Pass.PassType.PIN_PERIOD;
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });

        // PINサイクル
        pinCyclePasswordSwitch.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            keypadSetting.pinCycleEnabled = isEnabled;
            // Turning the cycle password on fixes it at 6 digits. Turning it off sets the digit
            // count back to 0.
            keypadSetting.pinCycleNumberOfDigits = isEnabled ? 6 : 0;
            refreshPinCyclePassword();
            keypadPresenter.refreshSaveState();
        });
        pinCyclePasswordEditCell.setOnClickListener(v -> {
            CycleIntervalFragment fragment = new CycleIntervalFragment();
            fragment.settings = keypadSetting;
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });
        // Tapping the current-password cell re-runs the refresh, which requests the current value
        // again through NinjaLockApi.updateNinjaId.
        pinCyclePasswordCurrentCell.setOnClickListener(v -> {
            refreshPinCyclePassword();
        });

        // NFCタッチ
        nfcSwitch.setOnCheckedChangeListener((compoundButton, isEnabled) -> {
            keypadSetting.nfcEnabled = isEnabled;
            refreshNfc();
            keypadPresenter.refreshSaveState();
        });
        nfcEditCell.setOnClickListener(v -> {
            PassListFragment fragment = new PassListFragment();
            fragment.settings = keypadSetting;
            fragment.passType = Pass.PassType.NFC_ID;
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });

        // 電池レベル
        batteryCell.setOnClickListener(v -> {
            // Refreshes the battery reading, then shows a message explaining how the battery level
            // gets updated.
            refreshBattery();
            activity.showMessageDialogRes(R.string.id_lang_keypad_status_battery, R.string.id_lang_keypad_status_battery_how_to_update_msg);
        });

        // ファームウェア更新
        firmwareCell.setOnClickListener(v -> {
            // The disclosure icon's visibility doubles as state. refresh() makes it VISIBLE only
            // when the keypad version differs from the latest KEYPAD firmware, so only then does a
            // tap open the update screen.
            if (dfuDisclosure.getVisibility() == View.VISIBLE) {
                KeypadDfuFragment fragment = new KeypadDfuFragment();
                fragment.dataSource = keypadPresenter.dataSource;
                // Uses the first keypad of the presenter's data source, so at least one keypad
                // must be present when this cell is tapped.
                fragment.lockDevice = keypadPresenter.dataSource.keypads.get(0);
                NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
                activity.pushFragmentTitled(fragment);
            } else {
                activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_error_firmware_latest);
            }
        });

        // その他の設定
        otherSettingsCell.setOnClickListener(v -> {
            KeypadOtherSettingsFragment fragment = new KeypadOtherSettingsFragment();
            fragment.dataSource = keypadPresenter.dataSource;
            fragment.lock = firstLock;
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });

        // ペアリング解除
        unpairingButton.setOnClickListener(v -> {
            KeypadPairingFragment fragment = new KeypadPairingFragment();
            fragment.dataSource = keypadPresenter.dataSource;
            fragment.device = firstLock;
            fragment.paired = true;
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });

        // ペアリング
        registerButton.setOnClickListener(v -> {
            // When the presenter reports unsaved edits, a destructive-styled dialog asks before
            // leaving. Choosing discard replaces editedLock with a copy of dataSource and re-runs
            // this same listener from the top, so the firmware and pairing checks still follow.
            if (keypadPresenter.hasUnsavedChanges()) {
                String message = getString(R.string.id_lang_confirm_discard_changes);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.alertDialog_destructive)
                        .setTitle(R.string.id_lang_common_confirmation).setMessage(message)
                        .setPositiveButton(R.string.id_lang_discard, (dialogInterface, i) -> {
                            // ローカルの設定変更を戻す
                            keypadPresenter.editedLock = keypadPresenter.dataSource.copy();
                            // もう一度押下
                            registerButton.performClick();
                        })
                        .setNegativeButton(R.string.id_lang_common_cancel, null);
                activity.showDialog(alertDialog, message);
                return;
            }
            // The lock's firmware must equal the latest NINJALOCK2 version before pairing can
            // continue. Any mismatch, older or newer, shows the firmware dialog and stops here.
            DeviceInfo latest = (DeviceInfo) NinjaLockApi.getLatestFirmwares().get(DeviceInfo.DeviceType.NINJALOCK2);
            if (!latest.version.equals(dataSource.settings.firmwareVersion)) {
                NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
                keypadPresenter.showFirmwareDialog(false);
                return;
            }
            // With no keypad in the list the user is sent to the pairing guide. Otherwise the
            // pairing screen opens for firstLock with paired=true, the same way the unpairing
            // button does.
            if (firstLock == null) { // 未登録
                PairingGuideFragment fragment = new PairingGuideFragment();
                fragment.dataSource = keypadPresenter.dataSource;
                NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
                activity.pushFragmentTitled(fragment);
                return;
            }
            KeypadPairingFragment fragment = new KeypadPairingFragment();
            fragment.dataSource = keypadPresenter.dataSource;
            fragment.device = firstLock;
            fragment.paired = true;
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
            activity.pushFragmentTitled(fragment);
        });

        // ダイレクトコマンドテストボタン
        try {
            // The test button is wired and shown only when rawCommandEnabled is true and the
            // device type is 2. If raw commands are enabled but the type is different, the button
            // keeps its layout-defined visibility.
            if (dataSource.info.rawCommandEnabled) {
                if (dataSource.getType() == 2) {
                    directCommandButton.setOnClickListener(v -> {
                        Device device = keypadPresenter.dataSource;
                        if (device.keypads != null && device.keypads.size() > 0) {
                            KeypadCommandTestFragment fragment = new KeypadCommandTestFragment();
                            fragment.dataSource = device;
                            fragment.adapter = device.keypads.get(0);
                            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.FOUR;
                            activity.pushFragmentTitled(fragment);
                        }
                    });
                    directCommandButton.setVisibility(View.VISIBLE);
                }
            } else {
                directCommandButton.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            // Any exception while reading the flags or the type calls Guard.reset() and hides the
            // test button.
            Guard.reset();
            directCommandButton.setVisibility(View.GONE);
        }

        //endregion
    }

    //--------------------------------------------------------------------------------
    // カスタムビュー

    private RelativeLayout pinNoLimitEnableCell;
    private Switch pinNoLimitSwitch;
    private RelativeLayout pinNoLimitEditCell;
    private TextView pinNoLimitCountText;
    private RelativeLayout pinLimitPeriodEnableCell;
    private Switch pinLimitPeriodSwitch;
    private RelativeLayout pinLimitPeriodEditCell;
    private TextView pinLimitPeriodCountText;
    private RelativeLayout pinCyclePasswordEnableCell;
    private Switch pinCyclePasswordSwitch;
    private RelativeLayout pinCyclePasswordEditCell;
    private TextView pinCyclePasswordTypeText;
    private RelativeLayout pinCyclePasswordCurrentCell;
    private TextView pinCyclePasswordCurrentText;
    private RelativeLayout nfcEnableCell;
    private Switch nfcSwitch;
    private RelativeLayout nfcEditCell;
    private TextView nfcCountText;
    private RelativeLayout batteryCell;
    private TextView batteryText;
    private RelativeLayout firmwareCell;
    private TextView firmwareVersionText;
    /**
     * Package-private, unlike the other views. Its visibility is read by the firmware cell
     * listener as the "update available" flag.
     */
    ImageView dfuDisclosure;
    private LinearLayout otherSettingsSection;
    private RelativeLayout otherSettingsCell;
    private Button unpairingButton;
    private Button directCommandButton;
    private RelativeLayout settingsLayout;
    private RelativeLayout registerLayout;
    private ImageView keypadImage;
    private TextView inProgressText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded only in onCreate, so the comparison in refresh() uses the firmware list from
        // fragment creation, not from each resume.
        deviceInfoMap = NinjaLockApi.getLatestFirmwares();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing on every resume makes changes made in pushed sub-fragments visible after
        // returning to this screen.
        refresh();
    }

    /**
     * For callers off the main thread. It posts refresh() to the activity's UI thread, because
     * refresh() touches views.
     */
    public final void refreshOnUiThread() {
        activity.runOnUiThread(KeypadSettingFragment.this::refresh);
    }

    //--------------------------------------------------------------------------------
    // 画面の状態更新

    /**
     * 現在の編集データの状態を反映して画面を構築する
     */
    final void refresh() {
        if (keypadPresenter.dataSource.keypads != null && keypadPresenter.dataSource.keypads.size() > 0) {
            firstLock = keypadPresenter.dataSource.keypads.get(0);
        } else {
            firstLock = null;
        }

        // 状態更新中の表示
        boolean inProgress = false;

        // 登録済みのキーパッド端末が1つ以上あるか
        boolean registered = false;

        // Any keypad in the list counts as registered. If any keypad lacks either keypadPaired or
        // ninjalockPaired, the screen is "in progress". For example, a list with one fully paired
        // keypad A and a keypad B whose keypadPaired is false gives registered=true and
        // inProgress=true. That shows the register layout with the in-progress text and the
        // unpairing title.
        if (keypadPresenter.dataSource.keypads != null) {
            for (NinjaLockDevice lock : keypadPresenter.dataSource.keypads) {
                if (!lock.keypadPaired || !lock.ninjalockPaired) {
                    inProgress = true;
                }
                registered = true;
            }
        }

        // The settings layout appears only when at least one keypad exists and all of them are
        // fully paired. An empty or null list shows the register layout with the register-new
        // title.
        if (registered && !inProgress) {
            // 登録済み
            registerLayout.setVisibility(View.GONE);
            settingsLayout.setVisibility(View.VISIBLE);
        } else {
            // 未登録
            registerLayout.setVisibility(View.VISIBLE);
            settingsLayout.setVisibility(View.GONE);
        }

        inProgressText.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        String registerButtonTitle = getString(inProgress ? R.string.id_lang_keypad_unpairing : R.string.id_lang_common_register_new);
        registerButton.setText(registerButtonTitle);

        // Reads the inherited dataSource here, not keypadPresenter.dataSource. Its settings must
        // be a TimerConfig or the cast throws. Reassigning on every refresh picks up a settings
        // object replaced while the screen was away.
        keypadSetting = ((TimerConfig) dataSource.settings).optionDevice;

        // 現在の設定を反映する処理
        if (settingsLayout.getVisibility() == View.VISIBLE) {

            // The groups are redrawn only while the settings layout is visible, so the hidden
            // state never touches keypadSetting-driven views. Each call syncs one switch and the
            // cells that depend on it.
            refreshPinNoLimit();
            refreshPinLimitPeriod();
            refreshPinCyclePassword();
            refreshNfc();
            refreshBattery();

            // その他
            otherSettingsSection.setVisibility(View.VISIBLE);

            try {
                String versionText = null;
                // A non-empty receivedVersion is preferred over version. Any exception
                // while reading these leaves the version text and disclosure unchanged.
                if (firstLock.info.receivedVersion.length() > 0) {
                    versionText = firstLock.info.receivedVersion;
                } else {
                    versionText = firstLock.info.version;
                }
                if (versionText != null) {
                    firmwareVersionText.setText(versionText);
                }
                if (versionText != null) {
                    try {
                        // Any difference from the latest KEYPAD version counts as an update. For
                        // example, latest "B" and keypad "A" makes the disclosure visible. A
                        // missing map entry throws, which hides the disclosure and calls
                        // Guard.reset().
                        if (!deviceInfoMap.get(DeviceInfo.DeviceType.KEYPAD).version.equals(versionText)) {
                            dfuDisclosure.setVisibility(View.VISIBLE);
                        } else {
                            dfuDisclosure.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception ignored1) {
                        dfuDisclosure.setVisibility(View.INVISIBLE);
                        Guard.reset();
                    }
                }
            } catch (Exception ignored2) {
                Guard.reset();
            }
        }
        // Runs on every refresh, even when the settings layout is hidden, so the presenter's save
        // state tracks the reloaded keypadSetting.
        keypadPresenter.refreshSaveState();
    }

    /**
     * PINの有効/無効状態とカウントを反映する
     */
    final void refreshPinNoLimit() {
        // Setting the switch from the model can fire its listener. That listener writes the same
        // value and calls this method once more before settling.
        pinNoLimitSwitch.setChecked(keypadSetting.pinNoLimitEnabled);
        if (keypadSetting.pinNoLimitEnabled) {
            pinNoLimitEditCell.setVisibility(View.VISIBLE);
            // getPassList is read on each refresh, so counts changed in PassListFragment show up
            // on resume. Locale.ENGLISH keeps the digits in the count format ASCII whatever the
            // device locale is.
            int count = keypadSetting.getPassList(Pass.PassType.PIN_NO_LIMIT).size();
            String countText = String.format(Locale.ENGLISH, getString(R.string.id_lang_common_count_fmt), count);
            pinNoLimitCountText.setText(countText);
        } else {
            pinNoLimitEditCell.setVisibility(View.GONE);
        }
    }

    /**
     * PINの有効/無効状態とカウントを反映する
     */
    final void refreshPinLimitPeriod() {
        pinLimitPeriodSwitch.setChecked(keypadSetting.pinPeriodEnabled);
        if (keypadSetting.pinPeriodEnabled) {
            pinLimitPeriodEditCell.setVisibility(View.VISIBLE);
            // Same flow as the unlimited PIN group, but driven by pinPeriodEnabled and counting
            // PIN_PERIOD passes.
            int count = keypadSetting.getPassList(Pass.PassType.PIN_PERIOD).size();
            String countText = String.format(Locale.ENGLISH, getString(R.string.id_lang_common_count_fmt), count);
            pinLimitPeriodCountText.setText(countText);
        } else {
            pinLimitPeriodEditCell.setVisibility(View.GONE);
        }
    }

    /**
     * PINサイクルの有効/無効状態と設定値を反映する
     */
    final void refreshPinCyclePassword() {
        // When the firmware lacks the newer features, the whole cycle password group is
        // hidden and the switch is not synced.
        if (!AppUtils.supportsNewerFirmwareFeatures(dataSource.settings.firmwareVersion)) {
            pinCyclePasswordEnableCell.setVisibility(View.GONE);
            pinCyclePasswordEditCell.setVisibility(View.GONE);
            pinCyclePasswordCurrentCell.setVisibility(View.GONE);
            return;
        }
        pinCyclePasswordEnableCell.setVisibility(View.VISIBLE);

        // From here on the enable cell is always visible. The edit and current-value cells follow
        // pinCycleEnabled.
        pinCyclePasswordSwitch.setChecked(keypadSetting.pinCycleEnabled);
        if (keypadSetting.pinCycleEnabled) {
            pinCyclePasswordEditCell.setVisibility(View.VISIBLE);
            String text = "";
            // Only HOUR, DAY, WEEK and MONTH have labels. Any other interval type leaves the label
            // empty.
            switch (keypadSetting.pinCycleIntervalType) {
                case HOUR: text = NinjaLockApp.getInstance().getString(R.string.id_lang_keypad_pin_cycle_interval_hour); break;
                case DAY: text = NinjaLockApp.getInstance().getString(R.string.id_lang_keypad_pin_cycle_interval_day); break;
                case WEEK: text = NinjaLockApp.getInstance().getString(R.string.id_lang_keypad_pin_cycle_interval_week); break;
                case MONTH: text = NinjaLockApp.getInstance().getString(R.string.id_lang_keypad_pin_cycle_interval_month); break;
            }
            pinCyclePasswordTypeText.setText(text);

            pinCyclePasswordCurrentCell.setVisibility(View.VISIBLE);

            // new Handler() binds to the calling thread's looper, which is the main thread when
            // this runs from refresh() or a listener. The lookup therefore runs later in a posted
            // task, and the result is posted to the text view. A null or empty result shows the
            // "not set" string.
            new Handler().post(() -> {
                String result = NinjaLockApi.updateNinjaId(keypadSetting.groupId);
                pinCyclePasswordCurrentText.post(() -> {
                    if (result != null && result.length() > 0) {
                        pinCyclePasswordCurrentText.setText(result);
                    } else {
                        pinCyclePasswordCurrentText.setText(R.string.id_lang_common_not_set);
                    }
                });
            });
        } else {
            pinCyclePasswordEditCell.setVisibility(View.GONE);
            pinCyclePasswordCurrentCell.setVisibility(View.GONE);
        }
    }

    /**
     * NFC有効/無効化を反映する
     */
    final void refreshNfc() {
        // Same pattern as the PIN groups: the switch mirrors nfcEnabled, and the edit cell with
        // its NFC_ID pass count appears only while it is on.
        nfcSwitch.setChecked(keypadSetting.nfcEnabled);
        if (keypadSetting.nfcEnabled) {
            nfcEditCell.setVisibility(View.VISIBLE);
            int count = keypadSetting.getPassList(Pass.PassType.NFC_ID).size();
            String countText = String.format(Locale.ENGLISH, getString(R.string.id_lang_common_count_fmt), count);
            nfcCountText.setText(countText);
        } else {
            nfcEditCell.setVisibility(View.GONE);
        }
    }

    /**
     * バッテリーレベルを表示する
     */
    final void refreshBattery() {
        // Uses the same firmware-feature check as the cycle password group. Without those features
        // the battery cell is hidden and nothing is fetched.
        if (!AppUtils.supportsNewerFirmwareFeatures(dataSource.settings.firmwareVersion)) {
            batteryCell.setVisibility(View.GONE);
            return;
        }
        batteryCell.setVisibility(View.VISIBLE);

        try {
            new Handler().post(() -> {
                // fetchBatteryStatus receives firstLock's info object and returns a boolean. Only
                // a true result updates the label; on false the previous text stays as it is.
                if (NinjaLockApi.fetchBatteryStatus(firstLock.deviceId, firstLock.info, firstLock.groupId)) {
                    batteryText.post(() -> {
                        try {
                            // With a last-update time the label reads "<time>    <level>%" with
                            // four spaces, so a level of 80 ends in "    80%". With no time, or on
                            // any exception after calling Guard.reset(), the label is cleared to
                            // an empty string.
                            if (firstLock.info.lastUpdated != null) {
                                Date lastUpdated = AppUtils.toDeviceLocalTime(firstLock.info.lastUpdated);
                                String text = String.format(Locale.ENGLISH, "%s    %d%%", AppUtils.formatDateTimeMinuteUtc(lastUpdated), firstLock.info.batteryLevel);
                                batteryText.setText(text);
                                return;
                            }
                        } catch (Exception ignored) {
                            Guard.reset();
                        }
                        batteryText.setText("");
                    });
                }
            });
        } catch (Exception ignored1) {
        }
    }
}
